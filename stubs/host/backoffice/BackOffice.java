/*
 * Stand-in for the hotel's back-office server, on this machine. It serves a folder: a GET answers
 * the file at that path under the folder (404 when there is none), and a POST is a JSON-RPC call
 * answered from the folder's rpc/ files, chosen by method and params: rpc/<method>_<p1>_<p2>.json,
 * then with fewer params, down to rpc/<method>.json; with none of them, a JSON-RPC error.
 */
package backoffice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BackOffice implements Closeable {

	private final File root;
	private final HttpServer server;

	/** Serves root on 127.0.0.1; port 0 takes a free one. */
	public BackOffice(File root, int port) throws IOException {
		this.root = root.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/** The base URL, ending in "/". */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			if ("POST".equals(exchange.getRequestMethod())) {
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				send(exchange, 200, answer(new JSONObject(body)).toString().getBytes(StandardCharsets.UTF_8));
				return;
			}
			File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
			if (file.isFile() && file.getPath().startsWith(root.getPath() + File.separator)) {
				send(exchange, 200, Files.readAllBytes(file.toPath()));
			} else {
				send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (JSONException e) {
			send(exchange, 400, e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private JSONObject answer(JSONObject request) throws IOException, JSONException {
		String method = request.getString("method");
		JSONArray params = request.optJSONArray("params");
		JSONObject answer = new JSONObject();
		answer.put("id", request.opt("id"));
		for (int count = params == null ? 0 : params.length(); count >= 0; count--) {
			StringBuilder name = new StringBuilder(method);
			for (int i = 0; i < count; i++) {
				name.append('_').append(params.get(i).toString().replaceAll("[^A-Za-z0-9.-]", "_"));
			}
			File file = new File(root, "rpc/" + name + ".json");
			if (file.isFile()) {
				String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
				answer.put("result", new JSONTokener(text).nextValue());
				answer.put("error", JSONObject.NULL);
				return answer;
			}
		}
		answer.put("result", JSONObject.NULL);
		answer.put("error", new JSONObject().put("message", "no answer for " + method));
		return answer;
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}

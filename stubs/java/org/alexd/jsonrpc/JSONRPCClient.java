/*
 * Stand-in for the JSON-RPC client library (not served by the package registries), with only the
 * members the service calls. It POSTs a JSON-RPC request to the server's URL and returns the
 * "result" member of the answer.
 */
package org.alexd.jsonrpc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONRPCClient {

	private final String uri;
	private int connectionTimeout;
	private int soTimeout;
	private int lastId;

	private JSONRPCClient(String uri) {
		this.uri = uri;
	}

	/** The second argument is the protocol version; only one is spoken here, so it is ignored. */
	public static JSONRPCClient create(String uri, String version) {
		return new JSONRPCClient(uri);
	}

	public void setConnectionTimeout(int milliseconds) {
		connectionTimeout = milliseconds;
	}

	public void setSoTimeout(int milliseconds) {
		soTimeout = milliseconds;
	}

	public JSONObject callJSONObject(String method, Object... params) throws JSONRPCException {
		Object result = call(method, params);
		if (!(result instanceof JSONObject)) {
			throw new JSONRPCException("result of " + method + " is not an object: " + result);
		}
		return (JSONObject) result;
	}

	private Object call(String method, Object... params) throws JSONRPCException {
		try {
			JSONArray list = new JSONArray();
			for (Object param : params) {
				list.put(param);
			}
			JSONObject request = new JSONObject();
			request.put("id", ++lastId);
			request.put("method", method);
			request.put("params", list);

			HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setConnectTimeout(connectionTimeout);
			connection.setReadTimeout(soTimeout);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(request.toString().getBytes(StandardCharsets.UTF_8));
			}
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new JSONRPCException("HTTP " + status + " from " + uri);
			}
			JSONObject answer;
			try (InputStream in = connection.getInputStream()) {
				answer = new JSONObject(read(in));
			}
			if (!answer.isNull("error")) {
				throw new JSONRPCException(answer.get("error").toString());
			}
			return answer.get("result");
		} catch (IOException | JSONException e) {
			throw new JSONRPCException(e.toString(), e);
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int n;
		while ((n = in.read(chunk)) != -1) {
			buffer.write(chunk, 0, n);
		}
		return buffer.toString("UTF-8");
	}
}

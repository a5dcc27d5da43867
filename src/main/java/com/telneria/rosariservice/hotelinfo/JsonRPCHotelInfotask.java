/*
 * Fetches or reloads the hotel information JSON for one type in the background and hands it to the
 * delegate on the main thread. When no cached file exists or an update is forced, the server is
 * called over JSON-RPC and the reply is saved as a cached file. Otherwise the cached file is read
 * back. The result Hashtable always carries "method" and a "reponse" value, which holds either the
 * JSON object or a sentinel string naming the failure.
 */
package com.telneria.rosariservice.hotelinfo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.telneria.rosariservice.rosariservice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;
import org.json.JSONException;
import org.json.JSONObject;

// Extend the JSON request async task
public class JsonRPCHotelInfotask extends
		AsyncTask<String[], Integer, Hashtable<String, Object>> {

	String name;
	private final Context mContext;
	String etab_id;
	SharedPreferences sp;
	public AsyncResponse delegate = null;
	JSONObject jsonResponse;
	/**
	 * A single table per task; the last put for a key wins, so a later failure overwrites an
	 * earlier success.
	 */
	Hashtable<String, Object> reponse = new Hashtable<String, Object>();
	String infotype;
	boolean update;
	private String variant_lang_push;

	// constructor
	public JsonRPCHotelInfotask(Context context, SharedPreferences spref,
			boolean update, String infotype, String variant_lang_push) {
		this.mContext = context;
		this.sp = spref;
		name = infotype;
		// The establishment id is read from preferences, with a fixed fallback used when it is
		// absent.
		this.etab_id = sp.getString("etab_id", "65d2ea");
		this.update = update;
		this.variant_lang_push = variant_lang_push;

	}

	// method executed in the background
	@Override
	protected Hashtable<String, Object> doInBackground(String[]... arg0) {
		// The endpoint comes from the "serverjson" preference, and both the connect and socket
		// timeouts are 20000 ms.
		JSONRPCClient client = JSONRPCClient.create(
				sp.getString("serverjson", ""), null);
		client.setConnectionTimeout(20000);
		client.setSoTimeout(20000);

		String thejsondata;
		thejsondata = "";
		// Only the first string of the first array is used.
		infotype = arg0[0][0];
		Log.d("infotype", infotype);
		Log.d("this.name", name);
		Log.d("this.etab_id", etab_id);
		// create the right directory
		File savedir = new File(mContext.getFilesDir(),
				"/service_shared_by_provider/hotelinformation/jsonfiles/");
		if (!savedir.exists()) {
			savedir.mkdirs();
		}
		// check update and file existence
		File file = new File(
				mContext.getFilesDir(),
				"/service_shared_by_provider/hotelinformation/jsonfiles/"
						+ infotype.replace("/", "_") + ".json");
		// A forced update always goes to the network, even when a cached file exists.
		if (!file.exists() || update) {

			try {
				// Here name and infotype hold the same value when the task is started by
				// getHotelInformation.
				jsonResponse = client.callJSONObject("getHotelAppContent", name,
						etab_id);
				reponse.put("reponse", jsonResponse);
				reponse.put("method", name);
				// Create the new intent
				Intent dialog = new Intent("com.telneria.rosariservice.dialog");
				dialog.putExtra("message", "Downloading hotel informations :"
						+ infotype);
				// Broadcast the intent
				mContext.sendBroadcast(dialog);
				// The reply is cached only after a successful call, so a failed call never
				// replaces the old file.
				createFile(file, jsonResponse);
			} catch (JSONRPCException e) {
				rosariservice.desactiveUpdate("JsonRPCHotelInfotask",
						e.toString(), name, etab_id, mContext);
				reponse.put("reponse", "timeouterror");
				reponse.put("method", name);
				e.printStackTrace();
			}
		} else {
			BufferedReader br = null;
			JSONObject jsonObj = null;

			try {

				String sCurrentLine;

				br = new BufferedReader(new FileReader(file));

				// The lines are joined without newlines, which JSON parsing does not need.
				while ((sCurrentLine = br.readLine()) != null) {
					System.out.println(sCurrentLine);
					thejsondata += sCurrentLine;
				}
				try {
					jsonObj = new JSONObject(thejsondata);
				} catch (JSONException e) {
					rosariservice.desactiveUpdate("JsonRPCHotelInfotask",
							e.toString(), name, etab_id, mContext);
					e.printStackTrace();
				}
				// A parse failure is reported with the "invalidJSON" marker instead of a null
				// value.
				reponse.put("reponse", jsonObj != null ? jsonObj : "invalidJSON");
				reponse.put("method", name);

			} catch (IOException e) {
				rosariservice.desactiveUpdate("JsonRPCHotelInfotask",
						e.toString(), name, etab_id, mContext);
				reponse.put("reponse", "IOException");
				reponse.put("method", name);
				e.printStackTrace();
			} finally {
				try {
					if (br != null)
						br.close();
				} catch (IOException ex) {
					rosariservice.desactiveUpdate("JsonRPCHotelInfotask",
							ex.toString(), name, etab_id, mContext);
					// A failure to close replaces even a successfully parsed object with
					// "closeexception".
					reponse.put("reponse", "closeexception");
					reponse.put("method", name);
					ex.printStackTrace();
				}
			}
		}
		return reponse;
	}

	// create the Json files
	private void createFile(File file, JSONObject jsonContent) {
		try {
			// Any failure here is only reported, and the PrintWriter below still tries to create
			// or truncate the file.
			file.createNewFile();
		} catch (IOException e) {
			rosariservice.desactiveUpdate("JsonRPCHotelInfotask", e.toString(), name, etab_id, mContext);
			e.printStackTrace();
		}

		PrintWriter out;
		try {
			out = new PrintWriter(file);

			// Writes the compact JSON text, which the cache branch reads back with the same
			// parser.
			out.print(jsonContent.toString());
			out.close();
		} catch (FileNotFoundException e) {
			rosariservice.desactiveUpdate("JsonRPCHotelInfotask", e.toString(), name, etab_id, mContext);
			e.printStackTrace();
		}

	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
	}

	// get the response and send to the delegate
	@Override
	protected void onPostExecute(Hashtable<String, Object> result) {

		// Runs on the main thread, so the delegate must be set before the background work ends.
		delegate.processInfoFinish(result, update, variant_lang_push);
	}
}

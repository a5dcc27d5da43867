/*
 * Fetches one landing-page category's JSON over JSON-RPC from the serverjson preference and caches
 * it in a per-category file. cattypes selects the remote method, compared case-insensitively. A
 * response that passes CommonUtilities.isJSONValid is stored under "reponse" and written to disk.
 * An invalid one is stored as the string "invalidJSON", and any JSONRPCException produces
 * "timeouterror". Each case also sets a "method" tag. onPostExecute passes the table, cattypes and
 * justservice to delegate.processfinishedDownloadApps. For catmusic, or an unrecognised category,
 * no call is made and the table stays empty.
 */
package com.telneria.rosariservice.landingpage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.telneria.rosariservice.AsyncResponse;
import com.telneria.rosariservice.CommonUtilities;
import com.telneria.rosariservice.rosariservice;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;
import org.json.JSONObject;

public class JsonLandingAppsRPCtasks extends
AsyncTask<String[], Integer, Hashtable<String, Object>> {
	private static JsonLandingAppsRPCtasks asyncsigleton;
	public AsyncResponse delegate = null;
	/**
	 * Holds at most the two keys "reponse" and "method"; it stays empty when no branch makes a
	 * call.
	 */
	Hashtable<String, Object> reponse = new Hashtable<String, Object>();
	/**
	 * When true, createFile deletes the existing cache file before writing.
	 */
	boolean update;
	JSONObject jsonResponse;
	String cattypes;
	private final Context mContext;
	private SharedPreferences sp;
	/**
	 * Not used here; it is only passed back to the delegate alongside the result.
	 */
	private boolean justservice;
	String roomtype;
	private String id_etab;

	public JsonLandingAppsRPCtasks(Context mContext, String cattypes,
			boolean update, String roomtype, String id_etab, boolean justservice) {

		this.mContext = mContext;
		this.cattypes = cattypes;
		this.update = update;
		this.roomtype = roomtype;
		this.id_etab = id_etab;
		this.justservice = justservice;
		sp = PreferenceManager.getDefaultSharedPreferences(mContext);

	}

	@Override
	protected Hashtable<String, Object> doInBackground(String[]... param) {

		// An empty serverjson preference is passed to the client as is; both the connect and
		// socket timeouts are 20000 ms.
		JSONRPCClient service = JSONRPCClient.create(
				sp.getString("serverjson", ""), null);
		service.setConnectionTimeout(20000);
		service.setSoTimeout(20000);
		File file;
		File savedir = new File(mContext.getFilesDir(),
				"/service_shared_by_provider/landingpage/jsonfiles/");
		if (!savedir.exists()) {
			savedir.mkdirs();
		}
		// The name keeps cattypes exactly as given; "catmedia" gives jsonsouscatcatmedia.json,
		// while "CatMedia" reaches the same branch but writes a different file.
		file = new File(mContext.getFilesDir(),
				"/service_shared_by_provider/landingpage/jsonfiles/jsonsouscat"
						+ cattypes + ".json");
		Log.d("tesssssssssssst", "testttttttt");

		try {
			// Every branch follows the same steps: make the call, validate the string form, then
			// either store and cache the response or only tag it as invalid.
			if (cattypes.equalsIgnoreCase("catradio")) {

				jsonResponse = service.callJSONObject("getJsonsousCatradio",
						id_etab);
				if (CommonUtilities.isJSONValid(jsonResponse.toString())) {
					reponse.put("reponse", jsonResponse);
					reponse.put("method", "getJsonsousCatradio");
					createFile(file, jsonResponse);
				} else {
					reponse.put("reponse", "invalidJSON");
					reponse.put("method", "getJsonsousCatradio");
				}
			} else if (cattypes.equalsIgnoreCase("catjeux")) {
				jsonResponse = service.callJSONObject("getJsonapp", id_etab);

				if (CommonUtilities.isJSONValid(jsonResponse.toString())) {
					reponse.put("reponse", jsonResponse);
					reponse.put("method", "getJsonapp");
					createFile(file, jsonResponse);
				} else {
					reponse.put("reponse", "invalidJSON");
					reponse.put("method", "getJsonapp ");
				}
			} else if (cattypes.equalsIgnoreCase("catmedia")) {
				// catmedia is the only category that also sends roomtype as a second parameter.
				jsonResponse = service.callJSONObject("getJsonmedia", id_etab,
						roomtype);
				if (CommonUtilities.isJSONValid(jsonResponse.toString())) {
					reponse.put("reponse", jsonResponse);
					reponse.put("method", "getJsonmedia");
					createFile(file, jsonResponse);
				} else {
					reponse.put("reponse", "invalidJSON");
					reponse.put("method", "getJsonmedia ");
				}
			} else if (cattypes.equalsIgnoreCase("catservice")) {

				jsonResponse = service.callJSONObject("getJsonservice", id_etab);
				if (CommonUtilities.isJSONValid(jsonResponse.toString())) {
					reponse.put("reponse", jsonResponse);
					reponse.put("method", "getJsonservice");
					createFile(file, jsonResponse);
				} else {
					reponse.put("reponse", "invalidJSON");
					reponse.put("method", "getJsonservice");
				}
			} else if (cattypes.equalsIgnoreCase("catservice2")) {

				jsonResponse = service.callJSONObject("getJsonservice2", id_etab);
				if (CommonUtilities.isJSONValid(jsonResponse.toString())) {
					reponse.put("reponse", jsonResponse);
					reponse.put("method", "getJsonservice2");
					createFile(file, jsonResponse);
				} else {
					reponse.put("reponse", "invalidJSON");
					reponse.put("method", "getJsonservice2");
				}
			} else if (cattypes.equalsIgnoreCase("catservice3")) {

				jsonResponse = service.callJSONObject("getJsonservice3", id_etab);
				if (CommonUtilities.isJSONValid(jsonResponse.toString())) {
					reponse.put("reponse", jsonResponse);
					reponse.put("method", "getJsonservice3"); 
					createFile(file, jsonResponse);
				} else {
					reponse.put("reponse", "invalidJSON");
					reponse.put("method", "getJsonservice3");
				}
			} else if (cattypes.equalsIgnoreCase("catvod")) {

				jsonResponse = service.callJSONObject("getJsonsousCatvod", id_etab);
				if (CommonUtilities.isJSONValid(jsonResponse.toString())) {
					reponse.put("reponse", jsonResponse);
					reponse.put("method", "getJsonsousCatvod");
					createFile(file, jsonResponse);
				} else {
					reponse.put("reponse", "invalidJSON");
					reponse.put("method", "getJsonsousCatvod");
				}
			} else if (cattypes.equalsIgnoreCase("catmusic")) {
				// nothing is requested for this category
			} else if (cattypes.equalsIgnoreCase("catquestionnaire")) {
				// If the servicequists_id preference is missing, or is stored as "N/A", only
				// id_etab is sent; otherwise the stored id is added as a second argument.
				String servicequists_id = sp.getString("servicequists_id",
						"N/A");

				if (servicequists_id.equalsIgnoreCase("N/A")) {
					jsonResponse = service.callJSONObject("getJsonquestionnaire",
							id_etab);

				} else {
					jsonResponse = service.callJSONObject("getJsonquestionnaire",
							id_etab, servicequists_id);
				}
				if (CommonUtilities.isJSONValid(jsonResponse.toString())) {
					reponse.put("reponse", jsonResponse);
					reponse.put("method", "getJsonquestionnaire");
					createFile(file, jsonResponse);
				} else {
					reponse.put("reponse", "invalidJSON");
					reponse.put("method", "getJsonquestionnaire");
				}
			}
		} catch (JSONRPCException e) {
			// Whatever the category, an RPC failure is reported with the fixed method tag
			// "getJsonApps" and the value "timeouterror", and nothing is cached.
			rosariservice.desactiveUpdate("JsonLandingAppsRPCtasks", e.toString(),
					roomtype,id_etab, mContext);
			reponse.put("reponse", "timeouterror");
			reponse.put("method", "getJsonApps");
			e.printStackTrace();
		}
		return reponse; 
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
	}

	@Override
	protected void onPostExecute(Hashtable<String, Object> result) {
		// delegate must be set before execute.
		delegate.processfinishedDownloadApps(result, cattypes, justservice);
	}

	/**
	 * Writes the full json.toString() to the file. When update is false the old file is not
	 * deleted first, but PrintWriter(File) truncates an existing file anyway, so the content is
	 * replaced either way.
	 */
	private void createFile(File file, JSONObject json) {
		if (update == true) {
			file.delete();
		}
		try {
			file.createNewFile();
		} catch (IOException e) {
			rosariservice.desactiveUpdate("JsonLandingAppsRPCtasks", e.toString(),
					roomtype, id_etab, mContext);
			e.printStackTrace();
		}

		PrintWriter out;
		try {
			out = new PrintWriter(file);
			out.print(json.toString());
			out.close();
		} catch (FileNotFoundException e) {
			rosariservice.desactiveUpdate("JsonLandingAppsRPCtasks", e.toString(),
					roomtype,id_etab, mContext);
			e.printStackTrace();
		}

	}
}

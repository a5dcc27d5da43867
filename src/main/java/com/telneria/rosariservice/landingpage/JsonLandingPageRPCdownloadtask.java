/*
 * Downloads one update apk, named by the first string argument, from the server preference base
 * URL plus "updateapk/<name>.apk". It saves it as <name>.apk in the app's apk folder, replacing
 * any earlier copy. The result list holds a status string, "true" or "false", followed by the
 * local absolute path. Every failure inside createFile broadcasts an ERROR_UPDATE intent. The
 * delegate receives progress values and the final list, and must be set before execute.
 */
package com.telneria.rosariservice.landingpage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class JsonLandingPageRPCdownloadtask extends
AsyncTask<String, Integer, ArrayList<String>> {

	/**
	 * Called from both onProgressUpdate and onPostExecute without a null check.
	 */
	public LandingPageAsyncUpdaterResponse delegate = null;
	private SharedPreferences sp;
	private Context mContext;
	ArrayList<String> savedapklist = new ArrayList<String>();
	String[] fromparampagetype;

	public JsonLandingPageRPCdownloadtask() {

	}

	/**
	 * Sets mContext and sp, which doInBackground and createFile both need.
	 */
	public JsonLandingPageRPCdownloadtask(Context mContext) {
		this.mContext = mContext;
		sp = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);

		delegate.processDownloadProgress(progress[0]); 
	}

	@Override
	protected ArrayList<String> doInBackground(String... arg0) {
		String apklist = arg0[0];
		File file;
		File savedir = new File(mContext.getFilesDir(), "/apk/");
		if (!savedir.exists()) {
			savedir.mkdirs();
		}
		// For example, the argument "app" becomes files/apk/app.apk.
		file = new File(mContext.getFilesDir(), "/apk/" + apklist +".apk");

		// Element 0 of the result is the status and element 1 is the path; the path is added even
		// when the status is "false".
		String filecreated = createFile(file, apklist);
		this.savedapklist.add(filecreated);

		this.savedapklist.add(file.getAbsolutePath());

		return savedapklist;
	}

	@Override
	protected void onPostExecute(ArrayList<String> result) {
		delegate.processDownloadFinished(result,mContext);
	}

	/**
	 * Returns "true" only after a full copy, close and disconnect; any failure stops at once,
	 * broadcasts the error action and returns "false".
	 */
	private String createFile(File file, String apk) {
		file.delete();
		try {
			file.createNewFile();
		} catch (IOException e) {
			Intent i2 = new Intent("com.telneria.rosariservice.ERROR_UPDATE");
			mContext.sendBroadcast(i2);
			return "false";
		}
		URL u = null;
		try {
			// The base comes from the "server" preference, not from the serverimages preference
			// used for landing-page apks.
			u = new URL(sp.getString("server","") + "updateapk/" + apk+".apk");
		} catch (MalformedURLException e2) { 
			Intent i2 = new Intent("com.telneria.rosariservice.ERROR_UPDATE");
			mContext.sendBroadcast(i2);
			return "false";
		}

		HttpURLConnection c = null;
		try {
			c = (HttpURLConnection) u.openConnection();
		} catch (IOException e3) {
			Intent i2 = new Intent("com.telneria.rosariservice.ERROR_UPDATE");
			mContext.sendBroadcast(i2);
			return "false";
		}

		try {
			c.connect();
		} catch (IOException e3) {
			Intent i2 = new Intent("com.telneria.rosariservice.ERROR_UPDATE");
			mContext.sendBroadcast(i2);
			return "false";
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
		} catch (FileNotFoundException e2) {
			Intent i2 = new Intent("com.telneria.rosariservice.ERROR_UPDATE");
			mContext.sendBroadcast(i2);
			return "false";
		}

		InputStream is = null;
		try {
			is = c.getInputStream();
		} catch (IOException e) {
			Intent i2 = new Intent("com.telneria.rosariservice.ERROR_UPDATE");
			mContext.sendBroadcast(i2);
			return "false";
		}

		int len1 = 0;
		int total = 0;
		byte[] buffer = new byte[1024];
		try {
			// Copies the body in 1024-byte chunks until read returns -1; total is only logged.
			while ((len1 = is.read(buffer)) > 0) {
				fos.write(buffer, 0, len1);
				total += len1; 
			}
		} catch (IOException e) {
			try { fos.close(); } catch (IOException e1) { }
			Intent i2 = new Intent("com.telneria.rosariservice.ERROR_UPDATE");
			mContext.sendBroadcast(i2);
			return "false";
		}
		Log.i("xmlresponse", "" + total);
		try {
			fos.close();
			c.disconnect();
			return "true";
		} catch (IOException e) {
			Intent i2 = new Intent("com.telneria.rosariservice.ERROR_UPDATE");
			mContext.sendBroadcast(i2);
			return "false";
		}

	}
}

/*
 * Ensures that every named apk is present under the app's service_shared_by_provider/apk folder
 * and passes the local paths to delegate.processDownloadAppsFinish. doInBackground checks each
 * name in turn and reuses files that already exist. For a missing file it first broadcasts a
 * progress message, then downloads from the serverimages preference base URL. Only apks that end
 * up on disk are added to the single list carried in the result vector. The Context constructor
 * must be used, because both mContext and sp are read during the download.
 */
package com.telneria.rosariservice.landingpage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.telneria.rosariservice.AsyncResponse;
import com.telneria.rosariservice.rosariservice;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Vector;

public class JsonLandingAppsRPCdownloadtask extends AsyncTask<Vector, Integer, Vector> {

	public AsyncResponse delegate=null;
	private SharedPreferences sp;
	private static JsonLandingAppsRPCdownloadtask asyncsigleton;
	private Context mContext;
	ArrayList<String> savedapklist = new ArrayList<String>();
	String[] fromparampagetype;


	public JsonLandingAppsRPCdownloadtask() {
		super();
	}

	/**
	 * Sets both mContext and sp; the no-argument constructor leaves them null, and doInBackground
	 * and createFile need both.
	 */
	public JsonLandingAppsRPCdownloadtask(Context mContext) {
		this.mContext = mContext;
		sp = PreferenceManager.getDefaultSharedPreferences(mContext);
	}


	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}


	@Override
	protected void onProgressUpdate(Integer... progress) {
		Log.i("onProgressUpdate", ""+progress[0]);
		super.onProgressUpdate(progress);
	}


	@SuppressWarnings({  "unchecked" })
	@Override
	protected Vector doInBackground(Vector... arg0) {
		// Element 0 of the input vector is a list of apk base names without extension; for
		// example, "player" maps to .../service_shared_by_provider/apk/player.apk.
		ArrayList<String> apklist = (ArrayList<String>) arg0[0].get(0);
		File file;
		File savedir = new File(mContext.getFilesDir(), "/service_shared_by_provider/apk/");
		if (!savedir.exists()) {
			savedir.mkdirs();
		}
		Vector apkwithnames = new Vector(); 
		for (int i = 0; i < apklist.size(); i++) {
			file = new File(mContext.getFilesDir(),
					"/service_shared_by_provider/apk/"+ apklist.get(i)+".apk"); 

			if (!file.exists()) {   
				// For the second of three names, say "player", the message reads "Downloading App
				// 2 of 3 : player".
				Intent i2 = new Intent("com.telneria.rosariservice.dialog");
				i2.putExtra("message", "Downloading App "+ (i+1) +" of "+apklist.size() + " : "+apklist.get(i));
				mContext.sendBroadcast(i2);
				Log.d("not exist JsonAppsRPCdownloadtask", file.getAbsolutePath());
				// an apk that did not arrive is neither listed for install nor kept as downloaded
				if (createFile(file, apklist, i))
					this.savedapklist.add(file.getAbsolutePath());
				else
					file.delete();
			}
			else 
			{
				// A file already present is listed as is, with no download and no size check.
				Log.d("JsonAppsRPCdownloadtask", file.getAbsolutePath());
				this.savedapklist.add(file.getAbsolutePath());
			}
		}

		apkwithnames.add(this.savedapklist);

		return apkwithnames;
	}

	@Override
	protected void onPostExecute(Vector apkwithnames) {
		delegate.processDownloadAppsFinish(apkwithnames);
	}


	/**
	 * Returns true only after the whole body has been read, the stream closed and the connection
	 * released. Every failure path returns false, and the caller then deletes the file.
	 */
	private boolean createFile(File file, ArrayList<String> apklist, int indice) {
		// Removing any leftover file first means createNewFile always starts from an empty file.
		file.delete();
		try {
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} 
		Log.i("storage file name " + indice, file.getAbsolutePath());
		URL u = null;
		try {
			// URL is serverimages + "apk/" + name + ".apk"; if the preference is empty,
			// "apk/player.apk" has no protocol, so MalformedURLException makes this return false.
			u = new URL(sp.getString("serverimages","")+"apk/"+apklist.get(indice)+".apk"); 
		} catch (MalformedURLException e2) {
			e2.printStackTrace();
			return false;
		}

		HttpURLConnection c = null;
		try {
			c = (HttpURLConnection) u.openConnection();
		} catch (IOException e3) {
			e3.printStackTrace();
			return false;
		} 

		try {
			c.connect();
		} catch (IOException e3) {
			e3.printStackTrace();
			return false;
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
		} catch (FileNotFoundException e2) {
			e2.printStackTrace();
			return false;
		} 

		InputStream is = null;
		try {
			is = c.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			try { fos.close(); } catch (IOException e1) { }
			return false;
		}

		int len1 = 0;
		int total = 0;
		c.getContentLength(); 

		byte[] buffer = new byte[1024];
		try {
			// read gives -1 at the end of the stream, and the > 0 test stops the loop there.
			while ((len1 = is.read(buffer)) > 0) {
				fos.write(buffer, 0, len1);
				total += len1;

			}
		} catch (IOException e) {
			rosariservice.desactiveUpdate("JsonLandingAppsRPCdownloadtask", e.toString(),
					"", "", mContext);
			e.printStackTrace();
			try { fos.close(); } catch (IOException e1) { }
			return false;
		}
		try {
			fos.close();
			// The connection is released only on the success path.
			c.disconnect();
			return true;
		} catch (IOException e) {
			rosariservice.desactiveUpdate("JsonLandingAppsRPCdownloadtask", e.toString(),
					"", "", mContext);
			e.printStackTrace();
			return false;
		}

	}
}

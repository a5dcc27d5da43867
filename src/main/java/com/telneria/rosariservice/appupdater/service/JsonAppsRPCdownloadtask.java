/*
 * Downloads one APK over HTTP into the app's files/apk directory in the background and reports
 * back through a delegate. doInBackground takes the package name and builds the file name, and
 * createFile reads the server base from default shared preferences, streams the response to disk
 * and returns "true" or "false"; every failure also sends an ERROR_UPDATE_SERVICE broadcast. The
 * result list goes to delegate.processDownloadFinished on the main thread, so the Context
 * constructor and a delegate are needed before execute.
 */
package com.telneria.rosariservice.appupdater.service;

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

public class JsonAppsRPCdownloadtask extends AsyncTask<String, Integer, ArrayList<String>> {
	public AsyncUpdaterResponse delegate=null; //Call back interface
	private Context mContext;
	private SharedPreferences sp;
	public JsonAppsRPCdownloadtask(){
	}
	public JsonAppsRPCdownloadtask(Context con){
		this.mContext=con;
		sp = PreferenceManager.getDefaultSharedPreferences(mContext);
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	@Override
	protected void onProgressUpdate(Integer... progress){
		super.onProgressUpdate(progress);
		delegate.processDownloadProgress(progress[0]);//CALLING BACK
	}
	/**
	 * Filled once per run as [status, absolute path]; an AsyncTask instance can only be executed
	 * once, so it holds just those two entries.
	 */
	ArrayList<String> savedapklist=new ArrayList<String>();
	String[] fromparampagetype;
	@Override
	protected ArrayList<String> doInBackground(String... arg0){
		String apklist=arg0[0];
		final File savedir=new File(mContext.getFilesDir(),"/apk/");
		if(!savedir.exists()){
			savedir.mkdirs();
		}
		// For package name "app" this is <files dir>/apk/app.apk.
		File file=new File(mContext.getFilesDir(),"/apk/"+apklist+".apk");
		String filecreated = createFile(file, apklist);
		savedapklist.add(filecreated);
		savedapklist.add(file.getAbsolutePath());
		return savedapklist;
	}
	@Override
	protected void onPostExecute(ArrayList<String> result) {
		delegate.processDownloadFinished(result,mContext);
	}
	private String createFile(File file,String apklist){
		// Removes an APK from an earlier run so the download starts from an empty file.
		file.delete();
		//create the file
		try {file.createNewFile();} catch (IOException e) {
			Intent inte= new Intent("com.telneria.watchdog.ERROR_UPDATE_SERVICE");
			mContext.sendBroadcast(inte);
			return "false";
		}
		//create the url
		URL url;
		// The URL is the stored server base plus updateapk/<name>.apk: base "<server>/" and name
		// "app" give "<server>/updateapk/app.apk". The base must end with a slash, because none is
		// added here.
		try {url = new URL(sp.getString("server","")+"updateapk/"+apklist+".apk");
			Log.d("element", sp.getString("server","")+"updateapk/"+apklist+".apk");
		} catch (MalformedURLException e){
			Intent inte= new Intent("com.telneria.watchdog.ERROR_UPDATE_SERVICE");
			mContext.sendBroadcast(inte);
			return "false";
		}

		//Open a connection to that URL
		HttpURLConnection urlConnection;
		try {urlConnection = (HttpURLConnection) url.openConnection();} catch (IOException e) {
			Intent inte= new Intent("com.telneria.watchdog.ERROR_UPDATE_SERVICE");
			mContext.sendBroadcast(inte);

			return "false";
		}
		try {urlConnection.connect();} catch (IOException e) {
			Intent inte= new Intent("com.telneria.watchdog.ERROR_UPDATE_SERVICE");
			mContext.sendBroadcast(inte);
			return "false";
		}
		//opens a stream to write the file
		FileOutputStream fileOutput;
		try{fileOutput = new FileOutputStream(file);}catch (FileNotFoundException e){

			Intent inte= new Intent("com.telneria.watchdog.ERROR_UPDATE_SERVICE");
			mContext.sendBroadcast(inte);
			return "false";
		}

		InputStream inputStream;
		// HttpURLConnection throws here for HTTP error statuses, so such responses end as "false"
		// too.
		try {inputStream = urlConnection.getInputStream();} catch (IOException e) {
			try {fileOutput.close();} catch (IOException e1) {}
			Intent inte= new Intent("com.telneria.watchdog.ERROR_UPDATE_SERVICE");
			mContext.sendBroadcast(inte);
			return "false";
		}



		int downloadedSize = 0;
		byte[] buffer = new byte[1024];
		int bufferLength = 0;
		try {
			// read returns -1 at end of stream, which ends the loop; each chunk is at most 1024
			// bytes.
			while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
				fileOutput.write(buffer, 0, bufferLength);
				downloadedSize += bufferLength;
			}
		} catch (IOException e) {
			try {fileOutput.close();} catch (IOException e1) {}
			Intent inte= new Intent("com.telneria.watchdog.ERROR_UPDATE_SERVICE");
			mContext.sendBroadcast(inte);
			return "false";
		}
		Log.i("xmlresponse", downloadedSize+"");
		String response="false";
		// Success is reported only once the file is fully closed.
		try {fileOutput.close();
			response= "true";
		} catch (IOException e) {
			Intent inte= new Intent("com.telneria.watchdog.ERROR_UPDATE_SERVICE");
			mContext.sendBroadcast(inte);
			response= "false";
		}
		urlConnection.disconnect();

		return response;
	}
}

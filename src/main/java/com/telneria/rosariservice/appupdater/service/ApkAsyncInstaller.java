/*
 * Runs a root shell in the background to install the service's APK from the app's files directory
 * and hands the outcome to a callback. It must be built with the Context constructor and given a
 * delegate before execute; the String parameter is only logged, as the APK path is fixed. The
 * result is "ok" on success or the exception text, delivered to delegate.processInstallFinished on
 * the main thread.
 */
package com.telneria.rosariservice.appupdater.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.DataOutputStream;

public class ApkAsyncInstaller extends AsyncTask<String, Integer, String> {
	
	public static final String TAG = "InstallInBackgroundSample";

	public AsyncUpdaterResponse delegate = null;// Call back interface
	private Context mContext;

	
	public ApkAsyncInstaller(){
		Log.i("ApkAsyncInstaller","constructor called");
	}

	
	public ApkAsyncInstaller(Context con) {
		this.mContext = con;
		Log.i("ApkAsyncInstaller","ApkAsyncInstaller contect cons called");
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
	}

	@Override
	protected String doInBackground(String... arg0) {
		Log.i("ApkAsyncInstaller","doInBackground called");
		String apklist=arg0[0];
		
		System.out.println("ApkAsyncInstaller apklist"+apklist );
		Log.i("ApkAsyncInstaller ", apklist.toString());
		Process process = null;
		DataOutputStream os = null;
		try
		{
			Log.i("ApkAsyncInstaller","try doInBackground called");
			process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());
			// Makes the apk directory enterable and the file readable for other users so the
			// package manager can read it; -r then replaces the installed package while keeping
			// its data.
			os.writeBytes("chmod 755 "+mContext.getFilesDir()+"/apk/ \n");
			os.flush();

			os.writeBytes("chmod 644 "+mContext.getFilesDir()+"/apk/com.telneria.rosariservice.apk \n");
			os.flush();

			os.writeBytes("pm install -r "+mContext.getFilesDir()+"/apk/com.telneria.rosariservice.apk \n");
			os.flush();
			// Exit terminal
			os.writeBytes("exit\n");
			os.flush();
			// Returns only after the shell reads exit, since stdin stays open until the finally
			// block.
			process.waitFor();
			return "ok";
		}
		catch (Exception e)
		{
			Log.e("Exception ","" + e.toString());
			return e.toString();
		}
		finally
		{
			try
			{
				if (os != null)
				{

					os.close();
				}

				process.destroy();
			}
			catch (Exception e)
			{
			}
		}
	}

	@Override
	protected void onPostExecute(String result) {
		Log.d("process", result);
		if(delegate==null)
			Log.d("nullite", "treu");
		else
			Log.d("nullite", "not nulle");
		delegate.processInstallFinished(result);
	}
}

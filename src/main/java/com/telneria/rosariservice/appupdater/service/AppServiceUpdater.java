/*
 * Updates the service package: update starts a JsonAppsRPCdownloadtask that saves the package's
 * APK, and when it reports back, processDownloadFinished starts an ApkAsyncInstaller only if the
 * download succeeded. Both tasks get this object as delegate and the same Context. Progress is
 * logged and the install result is not acted on.
 */
package com.telneria.rosariservice.appupdater.service;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;

public class AppServiceUpdater implements AsyncUpdaterResponse {
	private Context mContext;
	public AppServiceUpdater(Context con){
		this.mContext=con;
	}
	public void update(){
		Log.d("watch", "update service 3");
		JsonAppsRPCdownloadtask japp=new JsonAppsRPCdownloadtask(mContext);
		String [] packages={"com.telneria.rosariservice"};
		japp.delegate=this;
		japp.execute(packages);
	}
	@Override
	public void processDownloadFinished(ArrayList<String> result, Context con) {
		Log.d("watch", "update service 2" + result.toString());
		// The list comes from the download task: element 0 is "true" or "false" from createFile,
		// element 1 the saved file path; an empty list does nothing.
		if(result.size() > 0) {
			if (result.get(0).equalsIgnoreCase("true")) {
				Log.d("processDownloadFinished", "Download Finidhed");
				ApkAsyncInstaller aai = new ApkAsyncInstaller(mContext);
				aai.delegate = this;
				String[] params = {"com.telneria.rosariservice.apk"};
				aai.execute(params);
			} else {
				Log.d("error", "error dowmaloading apk");
			}
		}
	}
	@Override
	public void processDownloadProgress(Integer progression) {
		Log.d("progression","" +progression );
		if(progression==100)
		{
			Log.d("progression","Download Finished" );
		}
	}
	@Override
	public void processInstallFinished(String result) {
	}
	private boolean appInstalledOrNot(String uri) {
		PackageManager pm = mContext.getPackageManager();
		boolean app_installed = false;
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}
}

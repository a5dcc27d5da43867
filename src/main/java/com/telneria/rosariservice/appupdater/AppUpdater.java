/*
 * Drives an update of the watchdog package: update starts a download task with this object as
 * callback, and processDownloadFinished then starts an ApkAsyncInstaller with the same Context.
 * Download progress is only logged, and the install result is not acted on.
 */
package com.telneria.rosariservice.appupdater;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class AppUpdater implements AsyncUpdaterResponse {
	private Context mContext;


	public AppUpdater(Context con){
		this.mContext=con;
	}
	public void update(){

		JsonAppsRPCdownloadtask japp=new JsonAppsRPCdownloadtask(mContext);
		String [] packages={"com.telneria.watchdog"};
		japp.delegate=this;
		japp.execute(packages);

	}

	@Override
	public void processDownloadFinished(String result,Context con) {

		Log.d("processDownloadFinished","Download Finidhed" );
		// The download result string is not checked, so the install starts whenever this callback
		// runs.
		ApkAsyncInstaller aai=new ApkAsyncInstaller(mContext);
		aai.delegate = this;
		String [] params={"com.telneria.watchdog.apk"};
		aai.execute(params);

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
	/**
	 * getPackageInfo throws NameNotFoundException when no package has that name, which maps to
	 * false.
	 */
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

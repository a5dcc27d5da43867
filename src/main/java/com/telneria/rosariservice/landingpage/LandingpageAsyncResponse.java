/*
 * Callback contract for the landing page background steps. It covers wait and setup dialog
 * updates, shared JSON, categories, images, zips, app downloads, UI, weather, APK installation,
 * establishment and room type, backgrounds and logos. Several methods carry an update or force
 * flag alongside their results.
 */
package com.telneria.rosariservice.landingpage;

import java.util.Hashtable;
import java.util.Vector;

public interface LandingpageAsyncResponse {

	//update dialog
	public void changeWaitingDialogAsync(Integer i);
	
	public void sharedJsonUpdatedFinished(Vector<String> output);
	
	public void changeSetupDialogAsync(Integer i);
	public void processfinished(Hashtable<String, Object> hash, boolean update);
	public void processImgFinish(Hashtable hash,boolean forceUpadte);
	public void processZipFinish(Vector list);
	public void processfinishedDownloadApps(Hashtable<String, Object> hash,Hashtable<String, Integer> hashappsdetails);
	public void processUIfinished(Hashtable<String, Object> hash);

	public void processWeatherFinish(Vector list,boolean update);
	
	//apkinstaller
	public void processApkInstallerupdatenumber(int number);
	/**
	 * Signals the end of installation with no arguments, while processApkInstallerupdatenumber
	 * reports a running number.
	 */
	public void processApkInstallerFinish();

	public void processPutEtabIdfinished(Hashtable<String, Object> hash);
	public void processPutRoomTypefinished(Hashtable<String, Object> hash);

	public void processBgfinished(Hashtable<String, Object> hash);
	public void processImgAppsFinish(Vector list);

	public void sharedJsonFinished(Vector<String> output);

	public void processLogocommandFinish(String cmd);
	public void processLogoImgFinish(Vector list);
	public void processLogoBgFinish(Vector list);
	public void processDownloadAppsFinish(Vector list);
}

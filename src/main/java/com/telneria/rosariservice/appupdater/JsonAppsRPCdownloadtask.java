package com.telneria.rosariservice.appupdater;

import android.content.Context;

import java.util.ArrayList;

/**
 * Downloads server + "updateapk/<package>.apk" into files/apk/ with the service updater's own
 * download task, and hands its result ("true" or "false") to this package's callback.
 */
public class JsonAppsRPCdownloadtask extends com.telneria.rosariservice.appupdater.service.JsonAppsRPCdownloadtask {
	public AsyncUpdaterResponse delegate = null;
	private final Context mContext;

	public JsonAppsRPCdownloadtask(Context con) {
		super(con);
		mContext = con;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		delegate.processDownloadProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(ArrayList<String> result) {
		delegate.processDownloadFinished(result.get(0), mContext);
	}
}

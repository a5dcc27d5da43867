/*
 * Callbacks for the service update tasks; a download finishes with a list whose first entry is a
 * status string.
 */
package com.telneria.rosariservice.appupdater.service;

import android.content.Context;

import java.util.ArrayList;

public interface AsyncUpdaterResponse  {
	void processDownloadFinished(ArrayList<String> result, Context con);
	void processDownloadProgress(Integer progression);
	void processInstallFinished(String string);
}

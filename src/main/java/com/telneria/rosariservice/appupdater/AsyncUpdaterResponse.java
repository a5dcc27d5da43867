/*
 * Callbacks through which update tasks report download progress, download completion with a
 * Context, and install completion.
 */
package com.telneria.rosariservice.appupdater;

import android.content.Context;

public interface AsyncUpdaterResponse  {

	void processDownloadFinished(String result,Context con);
	void processDownloadProgress(Integer progression);
	void processInstallFinished(String string);

}

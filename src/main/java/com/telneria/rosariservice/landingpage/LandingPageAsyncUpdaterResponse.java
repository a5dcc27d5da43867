/*
 * Callbacks that the landing page download and install tasks send to their caller: download
 * completion with a result list and a Context, progress values, and the install result string.
 */
package com.telneria.rosariservice.landingpage;

import android.content.Context;

import java.util.ArrayList;

public interface LandingPageAsyncUpdaterResponse {
    public void  processDownloadFinished(ArrayList<String> result,Context con);
    public void processDownloadProgress(Integer progression);
    public void LandingPageProcessInstallFinished(String result);
}

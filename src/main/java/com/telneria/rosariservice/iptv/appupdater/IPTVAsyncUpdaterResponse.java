/*
 * Callback contract for the IPTV updater: download progress, download done and install finished.
 */
package com.telneria.rosariservice.iptv.appupdater;

import android.content.Context;

public interface IPTVAsyncUpdaterResponse {
    void processDownloadFinished(String response,Context con);
    void processDownloadProgress(Integer progression);
    void iptvProcessInstallFinished(String result);
}

/*
 * Callbacks an updater implements to get download progress, download completion and the install
 * result.
 */
package com.telneria.rosariservice.installappupdater;

import android.content.Context;

public interface AsyncUpdaterResponse {
    void processDownloadFinished(String response,Context con);
    void processDownloadProgress(Integer progression);
    void processInstallFinished(String result);

}

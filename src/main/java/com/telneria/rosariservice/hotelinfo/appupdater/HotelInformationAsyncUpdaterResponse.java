/*
 * Callback contract the hotel-information updater implements for download progress, download
 * completion and install completion.
 */
package com.telneria.rosariservice.hotelinfo.appupdater;

import android.content.Context;

public interface HotelInformationAsyncUpdaterResponse {
    void processDownloadFinished(String response,Context con);
    void processDownloadProgress(Integer progression);

    void hotelInformationProcessInstallFinished(String result);
}

/*
 * Runs a two-stage update of the hotel-information app. update() starts a download task with this
 * object as its callback. When processDownloadFinished is called, it starts the root installer,
 * again with itself as the delegate. hotelInformationProcessInstallFinished then clears the shared
 * rosariservice.IS_UPDATING flag, so code reading that flag sees the update as over once the
 * install step returns.
 */
package com.telneria.rosariservice.hotelinfo.appupdater;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.telneria.rosariservice.rosariservice;

public class HotelInformationAppUpdater implements HotelInformationAsyncUpdaterResponse {
    private Context mContext;

    public HotelInformationAppUpdater(Context con) {

        this.mContext = con;
    }




    public void update(){
        JsonHotelInformationAppsRPCdownloadtask japp = new JsonHotelInformationAppsRPCdownloadtask(mContext);
        String[] packages = {"com.telneria.android.hotelinfo"};
        // The delegate is set before execute() so the task has its callback from the start.
        japp.delegate = this;
        japp.execute(packages);
    }


    @Override
    public void processDownloadFinished(String response,Context con) {
        // response and con are not used; the installer always works on the fixed apk name under
        // mContext's files directory.
        Log.d("processDownloadFinished", "Download Finidhed");
        // Install the downloaded apk
        HotelInformationApkAsyncInstaller aai = new HotelInformationApkAsyncInstaller(mContext);
        aai.delegate = this;
        aai.execute(new String[]{"com.telneria.android.hotelinfo.apk"});

    }

    @Override
    public void processDownloadProgress(Integer progression) {
        Log.d("progression", "" + progression);
        if (progression == 100) {
            Log.d("progression", "Download Finished");
        }
    }

    @Override
    public void hotelInformationProcessInstallFinished(String result) {
        Log.d("iptv hotelInformationProcessInstallFinished" , result);
        // Cleared whatever the result is; the installer returns "ok" on every path.
        rosariservice.IS_UPDATING = false;
    }


    /**
     * Reports whether a package with this name is installed; getPackageInfo throws
     * NameNotFoundException when it is not.
     */
    private boolean appInstalledOrNot(String uri)
    {
        PackageManager pm = mContext.getPackageManager();
        boolean app_installed ;
        try
        {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {

            app_installed = false;
        }
        return app_installed ;
    }
}

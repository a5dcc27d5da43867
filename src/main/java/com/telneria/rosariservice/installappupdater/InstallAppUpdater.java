/*
 * Chains a download of the updater package into its root install. update() launches the download
 * task with this object as the delegate. processDownloadFinished then starts ApkAsyncInstaller,
 * which also reports back here. The install result reaches processInstallFinished, which does
 * nothing with it. Unlike the other two updaters, nothing here touches a shared updating flag.
 */
package com.telneria.rosariservice.installappupdater;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class InstallAppUpdater implements AsyncUpdaterResponse {
    private Context mContext;

    public InstallAppUpdater(Context con) {

        this.mContext = con;
    }




    public void update(){
        JsonAppsRPCdownloadtask japp = new JsonAppsRPCdownloadtask(mContext);
        String[] packages = {"com.ipsotv.updater"};
        japp.delegate = this;
        japp.execute(packages);
    }


    @Override
    public void processDownloadFinished(String response,Context con) {
        Log.d("processDownloadFinished", "Download Finidhed");
        // Install the downloaded apk
        ApkAsyncInstaller aai = new ApkAsyncInstaller(mContext);
        aai.delegate = this;
        aai.execute(new String[]{"com.ipsotv.updater.apk"});

    }

    @Override
    public void processDownloadProgress(Integer progression) {
        Log.d("progression", "" + progression);
        // Comparing an Integer with an int literal unboxes it, so this is a numeric check; a
        // progression of 100 logs the finish line.
        if (progression == 100) {
            Log.d("progression", "Download Finished");
        }
    }

    @Override
    public void processInstallFinished(String result) {

    }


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

/*
 * Updates the IPTV app in two asynchronous steps chained through callbacks. update() starts
 * JsonIPTVRPCdownloadtask for the package with itself as the delegate. processDownloadFinished
 * then runs IPTVApkAsyncInstaller, and iptvProcessInstallFinished clears the shared
 * rosariservice.IS_UPDATING flag. The mContext given to the constructor is passed to both tasks.
 */
package com.telneria.rosariservice.iptv.appupdater;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.telneria.rosariservice.rosariservice;

public class IPTVAppUpdater implements IPTVAsyncUpdaterResponse {
    private Context mContext;

    public IPTVAppUpdater(Context con) {

        this.mContext = con;
    }




    public void update(){
        JsonIPTVRPCdownloadtask japp = new JsonIPTVRPCdownloadtask(mContext);
        String[] packages = {"com.telneria.iptv"};
        japp.delegate = this;
        japp.execute(packages);
    }


    @Override
    public void processDownloadFinished(String response,Context con) {
        // response and con are ignored; the installer reads the fixed apk name from mContext's
        // files directory.
        Log.d("processDownloadFinished", "Download Finidhed");
        // Install the downloaded apk
        IPTVApkAsyncInstaller aai = new IPTVApkAsyncInstaller(mContext);
        aai.delegate = this;
        aai.execute(new String[]{"com.telneria.iptv.apk"});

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
    public void iptvProcessInstallFinished(String result) {
        Log.d("iptv processInstallFinished" , result);
        rosariservice.IS_UPDATING = false;
    }


    /**
     * True when getPackageInfo finds the package, false when it throws NameNotFoundException.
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

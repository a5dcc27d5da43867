/*
 * Drives the update of one app in two chained asynchronous steps, with this object acting as
 * delegate for both. update() starts a download task for the package list. When
 * processDownloadFinished receives "true" as its first element, it starts the APK installer. The
 * installer's result string is only logged.
 */
package com.telneria.rosariservice.landingpage;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public class LandingPageAppUpdater implements LandingPageAsyncUpdaterResponse {
    private Context mContext;
    public LandingPageAppUpdater(Context con)
    {
        mContext = con;
    }

    public void update()
    {
        JsonLandingPageRPCdownloadtask japp = new JsonLandingPageRPCdownloadtask(mContext);
        String[] packages = {"com.telneria.ristv"};
        japp.delegate = this;
        japp.execute(packages);
    }

    @Override
    public void  processDownloadFinished(ArrayList<String> result,Context con){
        // An empty result does nothing. Any first element other than "true" (case-insensitive)
        // logs an error, and no install takes place.
        if ((result.size()>0))
            if (result.get(0).equalsIgnoreCase("true"))
            {
                Log.d("processDownloadFinished","Download Finidhed");
                LandingPageApkAsyncInstaller aai = new LandingPageApkAsyncInstaller(mContext);
                aai.delegate = this;
                aai.execute("com.telneria.ristv.apk");
            }
            else
                Log.d("error","error dowmaloading apk");
    }

    @Override
    public void processDownloadProgress(Integer progression){
        Log.d("progression",""+progression);
        // A value of 100 counts as completion, but it is only logged.
        if ((progression)==100)Log.d("progression","Download Finished");
    }

    @Override
    public void LandingPageProcessInstallFinished(String result){
            Log.d("LandingPageProcessInstallFinished",result);
    }
}

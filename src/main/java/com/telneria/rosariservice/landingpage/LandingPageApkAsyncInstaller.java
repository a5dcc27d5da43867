/*
 * Installs an APK with root rights in the background. It starts an su shell, makes the apk folder
 * traversable and the fixed com.telneria.ristv.apk file readable, then runs pm install -r and
 * exits the shell, waiting for it to end. The result string is "ok" or the text of the exception,
 * and onPostExecute hands it to delegate.LandingPageProcessInstallFinished. Exceptions in the
 * shell steps or in the cleanup also broadcast com.telneria.rosariservice.ERROR_UPDATE.
 */
package com.telneria.rosariservice.landingpage;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.io.DataOutputStream;

public class LandingPageApkAsyncInstaller extends AsyncTask<String, Integer, String> {
    private Context mContext;
    public LandingPageAsyncUpdaterResponse delegate = null;



    public static final String TAG = "InstallInBackgroundSample";

    /**
     * Leaves mContext null, while doInBackground uses mContext for the paths and broadcasts, so
     * the Context constructor is the one that works with execute.
     */
    public LandingPageApkAsyncInstaller()
    {
        Log.i("ApkAsyncInstaller", "constructor called");
    }

    public LandingPageApkAsyncInstaller(Context con)
    {
        mContext = con;
        Log.i("ApkAsyncInstaller", "ApkAsyncInstaller contect cons called");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

        // Update progress
        super.onProgressUpdate(values);
    }


    @Override
    protected String doInBackground(String... apklist) {


        Log.i("ApkAsyncInstaller", "doInBackground called");

        // Only the first argument is read, and only for logging; the path installed below is fixed
        // whatever is passed.
        String apk = apklist[0];
        System.out.println("ApkAsyncInstaller apklist" + apk);

        Log.i("ApkAsyncInstaller ", apk.toString() + "");
        Process process = null;
        DataOutputStream os = null;

        try {
            Log.i("ApkAsyncInstaller", "try doInBackground called");
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes("chmod 755 " + mContext.getFilesDir()+"/apk/" + " " + "\n");
            os.flush();
            os.writeBytes("chmod 644 " + mContext.getFilesDir()+"/apk/com.telneria.ristv.apk" + " " + "\n");
            os.flush();
            // The -r option makes pm replace an already installed package while keeping its data.
            os.writeBytes("pm install -r " + mContext.getFilesDir()+"/apk/com.telneria.ristv.apk"+" " + "\n");
            os.flush();
            // Ending the shell with exit lets waitFor return once the commands have run.
            os.writeBytes("exit\n");
            os.flush();
            process.waitFor();

        } catch (Exception e) {
            Intent errr = new Intent("com.telneria.rosariservice.ERROR_UPDATE");
            mContext.sendBroadcast(errr);
            return e.toString();
        } finally {

            // The finally block also runs after the catch returns, so the streams are closed and
            // the process destroyed on both paths.
            try {
                if (os != null) {
                    os.close();
                }
                process.destroy();
            } catch (Exception e) {
                Intent errr = new Intent("com.telneria.rosariservice.ERROR_UPDATE");
                mContext.sendBroadcast(errr);
            }

        }

        return "ok";
    }

    @Override
    protected void onPostExecute(String result) {
        Log.d("process", result);

        // Only logs whether a delegate is set; the call below runs in both cases.
        if (delegate == null)
            Log.d("nullite", "treu");
        else
            Log.d("nullite", "not nulle");
        delegate.LandingPageProcessInstallFinished(result);
    }
}

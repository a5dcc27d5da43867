/*
 * Installs the updater apk from the app's files directory in the background through a root shell.
 * It passes the outcome to an AsyncUpdaterResponse delegate on the main thread. Unlike the
 * hotel-information installer it does not uninstall first; pm install -r replaces the existing
 * package in place. doInBackground returns the exception text instead of "ok" when a step throws.
 */
package com.telneria.rosariservice.installappupdater;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.DataOutputStream;

public class ApkAsyncInstaller extends AsyncTask<String, Integer, String> {
    public static final String TAG = "InstallInBackgroundSample";
    /**
     * Set only by the Context constructor; doInBackground needs it to build the apk path.
     */
    private Context mContext;

    /**
     * Has to be assigned before the task completes, since onPostExecute calls
     * processInstallFinished on it directly.
     */
    public AsyncUpdaterResponse delegate = null;//Call Back

    public ApkAsyncInstaller() {
        Log.i("ApkAsyncInstaller", "constructor called");
    }

    public ApkAsyncInstaller(Context con) {
        this.mContext = con;
        Log.i("ApkAsyncInstaller", "ApkAsyncInstaller contect cons called");

    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected String doInBackground(String... params) {
        Log.i("ApkAsyncInstaller", "doInBackground called");
        // Only params[0] is read, and only for logging.
        String apklist = params[0];
        System.out.println("ApkAsyncInstaller apklist" + apklist);

        Log.i("ApkAsyncInstaller ", apklist.toString());
        Process process = null;
        DataOutputStream os = null;
        try {
            Log.i("ApkAsyncInstaller", "try doInBackground called");
            // Runs the install commands in a root shell
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());

            os.writeBytes("chmod 755 " + mContext.getFilesDir() + "/apk/" +
                    " \n");
            os.flush();
            os.writeBytes("chmod 644 " + mContext.getFilesDir() + "/apk/com.ipsotv.updater.apk \n");
            os.flush();

            // -r makes pm reinstall over an existing package and keep its data.
            os.writeBytes("pm install -r " + mContext.getFilesDir() + "/apk/com.ipsotv.updater.apk  \n");


            os.flush();
            // exit closes the shell so that waitFor() can return.
            os.writeBytes("exit\n");
            os.flush();

            process.waitFor();
        } catch (Exception e) {
            // Returns the exception text so the delegate can tell a failure from "ok"; the finally
            // block still closes the stream and destroys the process.
            return e.toString();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                process.destroy();
            } catch (Exception e) {
            }
        }
        return "ok";
    }

    @Override
    protected void onPostExecute(String result) {

        Log.d("process", result);
        if(delegate==null)
            Log.d("nullite","treu");
        else
            Log.d("nullite","not nulle");
        delegate.processInstallFinished(result);

    }
}

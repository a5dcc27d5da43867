/*
 * Downloads a list of image URLs into the app's private landing-page image folder on a background
 * thread, then hands the local paths to a callback. doInBackground takes the URL list from the
 * first Vector argument and maps each URL to a file named after its last path segment. It calls
 * createFile only for files not yet on disk and records the absolute path of each file it keeps.
 * onPostExecute passes a Vector holding that path list to delegate, so delegate must be set before
 * execute is called.
 */
package com.telneria.rosariservice.landingpage;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.telneria.rosariservice.AsyncResponse;
import com.telneria.rosariservice.rosariservice;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Vector;

public class JsonLandingSousCatRadioRPCImagetask extends AsyncTask<Vector, Integer, Vector> {

    String[] fromparampagetype;
    private Context mContext;
    public AsyncResponse delegate = null; //Call back interface

/**
 * Filled by doInBackground and returned inside the result Vector as this same list object, so a
 * caller holding the result sees the task's own list.
 */
ArrayList<String> savedimglist = new ArrayList<String>();

    private static JsonLandingSousCatRadioRPCImagetask asynsigleton;

    public JsonLandingSousCatRadioRPCImagetask() {
    }

    /**
     * doInBackground reads mContext.getFilesDir(), so a task built with the no-argument
     * constructor has a null context and fails there.
     */
    public JsonLandingSousCatRadioRPCImagetask(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }
    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
    }

    @Override
    protected Vector doInBackground(Vector... params) {

    // Unchecked cast: the first argument's element 0 must be an ArrayList<String> of URLs, or a
    // ClassCastException is thrown on the background thread.
    ArrayList<String> imglist = (ArrayList<String>)params[0].get(0);

    File savedir = new File(mContext.getFilesDir()
            , "/service_shared_by_provider/landingpage/images/");
    // mkdirs creates every missing parent folder. Its result is not checked, so a failure shows up
    // later when the files are created.
    if (!savedir.exists())
        savedir.mkdirs();
    for (int i = 0 ; i<imglist.size() ; i++){
        Uri myuri = Uri.parse(imglist.get(i));

        File file = new File(mContext.getFilesDir()
            , "/service_shared_by_provider/landingpage/images/" +
            myuri.getLastPathSegment());

        // A segment such as ".." resolves outside savedir. Such entries are skipped and left out
        // of savedimglist, so the result can be shorter than imglist.
        if (!isInsideDir(savedir, file)) {
            continue;
        }

        // An image already on disk is reused without downloading, so a cached file keeps its old
        // content even if the server image changes.
        if (!file.exists()){

            createFile(file,imglist,i);
        }

        savedimglist.add(file.getAbsolutePath());
    }

        Vector imagewithnames = new Vector<>();
        imagewithnames.add(savedimglist);
        return imagewithnames;
    }

    @Override
    protected void onPostExecute(Vector result) {
            // Runs on the UI thread with the Vector built in doInBackground. delegate is
            // dereferenced without a null check.
            delegate.processLandingImgSousCatRadioFinish(result);
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links before comparing. The trailing
     * separator stops a sibling such as ".../images2/x" from matching the base ".../images/". Any
     * IOException counts as outside, so that entry is skipped.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }



    /**
     * Creates the empty target file, opens an HTTP connection to imglist.get(i) and copies the
     * response body into the file. A malformed URL or a failed openConnection deletes the file and
     * returns. When the response stream can't be obtained, the packaged raw resource is copied in
     * its place.
     */
    private void createFile(File file, ArrayList<String> imglist, int i) {



        try {
            // createNewFile returns false without error if the file already exists. An IOException
            // here is only reported, and FileOutputStream below opens or creates the file again.
            file.createNewFile();
        } catch (IOException e) {
            rosariservice.desactiveUpdate("JsonLandingAppsRPCImagetask", e.toString(), "", "", mContext);
            e.printStackTrace();
        }

        Log.i("storage file name " + i, file.getAbsolutePath());
        URL myFileUrl = null;
        try {
            myFileUrl= new URL(imglist.get(i));
        } catch (MalformedURLException e) {
            rosariservice.desactiveUpdate("JsonLandingAppsRPCImagetask", e.toString(), "", "", mContext);
            e.printStackTrace();
            file.delete();
            return;
        }
        HttpURLConnection conn= null;
        try {
            conn= (HttpURLConnection)myFileUrl.openConnection();
        } catch (IOException e) {
            rosariservice.desactiveUpdate("JsonLandingAppsRPCImagetask", e.toString(), "", "", mContext);
            e.printStackTrace();
            file.delete();
            return;
        }
        try {
            conn.connect();
        } catch (IOException e) {
            rosariservice.desactiveUpdate("JsonLandingAppsRPCImagetask", e.toString(), "", "", mContext);
            e.printStackTrace();
        }

        FileOutputStream fileOutput = null;
        try {
            // If the file can't be opened for writing, the method returns before reading anything
            // from the connection.
            fileOutput = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            rosariservice.desactiveUpdate("JsonLandingAppsRPCImagetask", e.toString(), "", "", mContext);
            e.printStackTrace();
            return;
        }
        InputStream inputStream = null;
        try {
            inputStream = conn.getInputStream();
        } catch (IOException e) {
            // fall back to the bundled default icon when the download fails
            inputStream = mContext.getResources().openRawResource
                    (mContext.getResources().getIdentifier("raw/default_icon", "raw", mContext.getPackageName()));

        }
        conn.getContentLength();
        int downloadedSize = 0;


        byte[] buffer = new byte[1024];
        int bufferLength = 0;
        if (inputStream != null){
            try {
                // Copies in 1024-byte chunks until read returns -1. A read error ends the copy
                // and removes the file, so that the next run fetches it again.
                while ((bufferLength = inputStream.read(buffer)) > 0 ) {

                    fileOutput.write(buffer, 0, bufferLength);
                    downloadedSize += bufferLength;

                }
            } catch (IOException e) {
                file.delete();
            }
        }else {
            // Copies the same raw resource when no stream was set. Read errors in this loop are
            // ignored and the file is kept.
            inputStream = mContext.getResources().openRawResource
                    (mContext.getResources().getIdentifier("raw/default_icon", "raw", mContext.getPackageName()));
            try {
                while ((bufferLength = inputStream.read(buffer)) > 0 ) {

                    fileOutput.write(buffer, 0, bufferLength);
                    downloadedSize += bufferLength;

                }
            } catch (IOException e) {

            }
        }


        // downloadedSize is the number of bytes written from whichever source was copied.
        Log.i("xmlresponse", "" +  downloadedSize);
        try {
            // Closed on both copy paths. A close failure is reported through
            // rosariservice.desactiveUpdate like the other errors.
            fileOutput.close();
        } catch (IOException e) {
            rosariservice.desactiveUpdate("JsonLandingAppsRPCImagetask", e.toString(), "", "", mContext);
            e.printStackTrace();
        }


    }
}

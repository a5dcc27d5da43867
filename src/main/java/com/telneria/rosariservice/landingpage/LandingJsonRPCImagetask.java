/*
 * Downloads a list of images into the app's files directory under landingpage/images and hands
 * their local paths, together with other values passed through, to a delegate. doInBackground
 * reads one Vector: element 0 is the list of image URLs, and elements 1 to 6 are forwarded
 * unchanged under keys 2 to 7. For each URL, createFile streams the body into the matching file. A
 * file that already exists is downloaded again only when update is true. Every failure inside
 * createFile is reported through rosariservice.desactiveUpdate. onPostExecute then passes the
 * Hashtable and the update flag to delegate.processLandingImgFinish.
 */
package com.telneria.rosariservice.landingpage;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.telneria.rosariservice.AsyncResponse;
import com.telneria.rosariservice.CommonUtilities;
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
import java.util.Hashtable;
import java.util.Vector;

public class LandingJsonRPCImagetask extends AsyncTask<Vector, Integer, Hashtable<Integer, ArrayList<String>>> {
    String[] fromparampagetype;
    /**
     * When true, images already on disk are downloaded again, and the flag is passed on to the
     * delegate.
     */
    boolean update;
    /**
     * Collects one absolute path per input URL, in input order, during a single execution of this
     * task.
     */
    ArrayList<String> savedimglist = new ArrayList<String>();
    public AsyncResponse delegate = null;
    private Context mContext;
    private static LandingJsonRPCImagetask asyncsigleton;


    // constructor
    public LandingJsonRPCImagetask(Context context, boolean update) {
        this.mContext = context;
        this.update = update;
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
    protected Hashtable<Integer, ArrayList<String>> doInBackground(Vector... _params) {


        ArrayList<String> imglist = null;

        // Only the first Vector is used, and it must hold at least seven elements (indices 0 to
        // 6), otherwise Vector.get throws ArrayIndexOutOfBoundsException.
        Vector params = _params[0];

        imglist = (ArrayList<String>) params.get(0);

        // create files

        File savedir = new File(mContext.getFilesDir(), "/service_shared_by_provider/landingpage/images/");
        // mkdirs also creates any missing parent folders in the chain.
        if(!savedir.exists())
            savedir.mkdirs();

        for (int i = 0; i < imglist.size(); i++) {

            // The local name comes from each URL through CommonUtilities.fileName, so the folder
            // holds one file per distinct derived name.
            File file = new File(mContext.getFilesDir(), "/service_shared_by_provider/landingpage/images/"+CommonUtilities.fileName(imglist.get(i)));

            // For example, with update false and the file already present, nothing is broadcast or
            // downloaded, but its path is still recorded below.
            if (!file.exists() || this.update == true) {
                // update dialog
                Intent dialog = new Intent("com.telneria.rosariservice.dialog");
                // The counter is 1-based, so i = 2 of five URLs shows "image 3 of 5".
                dialog.putExtra("message", "Downloading launcher categorie image "+(i + 1)+" of "+imglist.size()+" : "+imglist.get(i));
                mContext.sendBroadcast(dialog);
                // create file  and store in in the specified place
                createFile( file,  imglist,  i);
            }
            // The path is added whatever createFile did, which keeps each index of savedimglist
            // matched to the same index of imglist.
            savedimglist.add(file.getAbsolutePath());
        }//end for

        // Key 1 holds the local paths, and keys 2 to 7 hold params elements 1 to 6 as they were
        // passed.
        Hashtable imagewithnames = new Hashtable();
        imagewithnames.put(1, savedimglist);

        imagewithnames.put(2, params.get(1));
        imagewithnames.put(3, params.get(2));
        imagewithnames.put(4, params.get(3));
        imagewithnames.put(5, params.get(4));
        imagewithnames.put(6, params.get(5));

        imagewithnames.put(7, params.get(6));


        return imagewithnames;

    }

    @Override
    protected void onPostExecute(Hashtable<Integer, ArrayList<String>> result) {
        // Runs on the UI thread; delegate must be assigned before execute, because it is
        // dereferenced here without a check.
        delegate.processLandingImgFinish(result,update);
        Log.i("onPostExecute", "json image list  finished");

    }


    /**
     * Makes an empty target file, opens an HTTP connection to imglist[i] and copies the response
     * into the file in 1 KB chunks; each failure step reports and returns early.
     */
    private void createFile(File file, ArrayList<String> imglist, int i) {
        try {
            // createNewFile returns false when the file already exists (the update case), so it is
            // deleted and created again to start from an empty file.
            if(!file.createNewFile()){
                file.delete();
                file.createNewFile();
            }
        } catch (IOException e) {
            rosariservice.desactiveUpdate("LandingJsonRPCImagetask",e.toString(),"","",mContext);
            return;
        }
        Log.i("storage file name "+i, file.getAbsolutePath());


        URL url = null;
        try {
            url = new URL(imglist.get(i));
        } catch (MalformedURLException e) {
            rosariservice.desactiveUpdate("LandingJsonRPCImagetask",e.toString(),"","",mContext);
            file.delete();
            return;
        }

        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
        } catch (IOException e) {
            rosariservice.desactiveUpdate("LandingJsonRPCImagetask",e.toString(),"","",mContext);
            file.delete();
            return;
        }

        FileOutputStream fileOutput = null;
        try {
            fileOutput = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            rosariservice.desactiveUpdate("LandingJsonRPCImagetask",e.toString(),"","",mContext);
            return;
        }

        InputStream inputStream = null;
        try {
            inputStream = urlConnection.getInputStream();
        } catch (IOException e) {
            rosariservice.desactiveUpdate("LandingJsonRPCImagetask",e.toString(),"","",mContext);
            file.delete();
            try {
                fileOutput.close();
            } catch (IOException e1) {
                rosariservice.desactiveUpdate("LandingJsonRPCImagetask",e1.toString(),"","",mContext);
                return;
            }
            return;
        }

        int totalSize = urlConnection.getContentLength();

        int downloadedSize = 0;

        byte[] buffer = new byte[1024];
        int bufferLength = 0;  //used to store a  temporary size of the buffer

        try {
            // read returns -1 at end of stream, which ends the loop; each chunk writes only
            // bufferLength bytes, so a short last read adds no stale bytes.
            while ((bufferLength = inputStream.read(buffer)) > 0) {
                fileOutput.write(buffer, 0, bufferLength);
                downloadedSize += bufferLength;
            }
        } catch (IOException e) {
            rosariservice.desactiveUpdate("LandingJsonRPCImagetask",e.toString(),"","",mContext);
            file.delete();
            try {
                fileOutput.close();
            } catch (IOException e1) {
                rosariservice.desactiveUpdate("LandingJsonRPCImagetask",e1.toString(),"","",mContext);
                return;
            }
            return;
        }


        // Logs the total number of bytes copied, which may differ from totalSize when the server
        // sends no Content-Length (getContentLength then returns -1).
        Log.i("xmlresponse", "" + downloadedSize);
        try {
            fileOutput.close();
            inputStream.close();
        } catch (IOException e) {
            rosariservice.desactiveUpdate("LandingJsonRPCImagetask",e.toString(),"","",mContext);
        }
        urlConnection.disconnect();

    }
}

/*
 * Downloads a list of category image URLs into app-private storage in the background, and reuses
 * any file already on disk unless update is true. Before each download it broadcasts a
 * "com.telneria.rosariservice.dialog" intent that carries a progress message. doInBackground reads
 * the URL list and three pass-through values from the input vector, and calls createFile for each
 * image that must be fetched. It then packs one absolute path per input URL, in input order,
 * together with the pass-through values into the vector handed to delegate.processImgFinish on the
 * UI thread.
 */
package com.telneria.rosariservice;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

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

public class JsonRPCImagetask   extends AsyncTask<Vector, Integer, Vector> {

    /**
     * Must be set before the task finishes, because onPostExecute calls it without a null check.
     */
    public AsyncResponse delegate = null;
    /**
     * When true, every image is downloaded again even if its file already exists.
     */
    private boolean update;

    String[] fromparampagetype;
    /**
     * Collects absolute paths during doInBackground and becomes element 0 of the result.
     */
    ArrayList<String> savedimglist = new ArrayList<String>();

    private Context mContext;
    /**
     * Not used by the download itself; it is only handed back to the delegate.
     */
    boolean switchcat;
    public JsonRPCImagetask(Context context, boolean update, boolean switchcat){
        this.mContext = context;
        this.update =update;
        this.switchcat=switchcat;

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
    protected Vector doInBackground(Vector... params) {



        // params[0] must hold the URL list at index 0 and three more elements at indexes 1 to 3,
        // which are copied unchanged into the result; a shorter vector makes Vector.get throw.
        ArrayList<String> imglist = (ArrayList<String>) params[0].get(0);
        File savedir = new File(mContext.getFilesDir(),"/service_shared_by_provider/iptv/catimages/");
        if (!savedir.exists()) {
            savedir.mkdirs();
        }
        for (int i = 0; i < imglist.size(); i++) {


            Log.d("ffzsss",imglist.get(i).toString());

            // The local name comes from CommonUtilities.fileName of the URL, so two URLs that
            // yield the same name share one file.
            File imageid = new File(mContext.getFilesDir(),"/service_shared_by_provider/iptv/catimages/"+ CommonUtilities.fileName(imglist.get(i)));
            if(!imageid.exists() || update) {

                Intent dialog = new Intent("com.telneria.rosariservice.dialog");
		// The counter i is zero-based, so the first of five images reads "0 of 5".
		dialog.putExtra("message", "Downloading categories images "+i+" of "+imglist.size()+" : "+imglist.get(i));
		mContext.sendBroadcast(dialog);

                createFile(imageid,imglist,i);
            }
            // The path is added whether the image was reused, downloaded, or deleted after a
            // failed download.
            savedimglist.add(imageid.getAbsolutePath());


        }
        Vector imagewithnames = new Vector<>();
        imagewithnames.add(savedimglist);
        imagewithnames.add(params[0].get(1));
        imagewithnames.add(params[0].get(2));
        imagewithnames.add(params[0].get(3));
        return imagewithnames;
    }



    @Override
    protected void onPostExecute(Vector result) {
        // Runs on the UI thread with the vector built above and the two flags given to the
        // constructor.
        delegate.processImgFinish(result,update,switchcat);
        Log.i("onPostExecute", "json image list  finished");
    }

    /**
     * Creates the target file, opens an HTTP connection to the URL and copies the response body
     * into the file in 1024-byte chunks; a malformed URL, a failed openConnection or
     * getInputStream, or a read error deletes the file.
     */
    private void  createFile(File imageid , ArrayList<String> imglist, int i ) {
        try {
            Log.d("ffffffffffff",imageid.getAbsolutePath());

            imageid.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.i("storage file name "+i,imageid.getAbsolutePath());

        URL url = null;
        try {
            url = new URL(imglist.get(i).replace(" ", "%20"));

        } catch (MalformedURLException e1) {
            e1.printStackTrace();
            imageid.delete();
            return;
        }
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
            imageid.delete();
            return;
        }

        try {
            // A connect failure is only logged; getInputStream below connects implicitly, and its
            // failure branch closes the output and deletes the file.
            urlConnection.connect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        FileOutputStream fileOutput = null;
        try {
            fileOutput = new FileOutputStream(imageid);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        InputStream inputStream = null;
        try {
            inputStream = urlConnection.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                fileOutput.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            imageid.delete();
            return;
        }
        urlConnection.getContentLength();
        int downloadedSize = 0;
        byte[] buffer = new byte[1024];
        int bufferLength = 0;
        try {
            // read returns -1 at end of stream, which ends the loop; downloadedSize sums the bytes
            // written for the log below.
            while ((bufferLength = inputStream.read(buffer)) > 0) {
                fileOutput.write(buffer, 0, bufferLength);
                downloadedSize += bufferLength;
            }
        } catch (IOException e) {
            e.printStackTrace();
            imageid.delete();
        }
        Log.i("xmlresponse",""+downloadedSize);

        try {
            fileOutput.close();
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        urlConnection.disconnect();

    }
}

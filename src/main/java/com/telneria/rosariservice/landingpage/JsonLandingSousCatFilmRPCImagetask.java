/*
 * Downloads a list of image URLs into a shared cache directory, skipping files already there, and
 * returns their local paths. The caller passes a Vector whose first element is an ArrayList of URL
 * strings. The result is a Vector holding one ArrayList of absolute paths, one per URL and in the
 * same order. onPostExecute gives it to delegate.processLandingImgSousCatFilmFinish. Use the
 * Context constructor, because doInBackground reads the files directory through mContext.
 */
package com.telneria.rosariservice.landingpage;

import android.content.Context;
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
import java.util.Vector;

public class JsonLandingSousCatFilmRPCImagetask extends AsyncTask<Vector, Integer, Vector>{
	public AsyncResponse delegate=null;
	private Context mContext;
	String[] fromparampagetype;
	/**
	 * Paths are collected in URL order. An AsyncTask instance executes only once, so this list
	 * starts empty for each run.
	 */
	ArrayList<String> savedimglist=new ArrayList<String>();
	private static JsonLandingSousCatFilmRPCImagetask asyncsigleton;
	public JsonLandingSousCatFilmRPCImagetask() {
	}
	
	public JsonLandingSousCatFilmRPCImagetask(Context context) {
		this.mContext=context;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate( Integer... values) {
		super.onProgressUpdate(values);
	}
	

	@Override
	protected Vector doInBackground(Vector...params) {
		// Only element 0 of the first Vector is read, and it must be an ArrayList of URL strings.
		ArrayList<String> imglist=(ArrayList<String>) params[0].get(0);
		File savedir=new File(mContext.getFilesDir(),"/service_shared_by_provider/landingpage/images/");
		if (!savedir.exists()){
			savedir.mkdirs();
		}
		for (int i=0;i<imglist.size();i++){
			// CommonUtilities.fileName maps each URL to its cache name, so two URLs with the same
			// name share one file.
			File file=new File(mContext.getFilesDir(),"/service_shared_by_provider/landingpage/images/"+CommonUtilities.fileName(imglist.get(i)));
			// only download images that are not cached yet
			if(file.exists()==false){
				createFile(file,imglist,i);
			}
			// The path is added even when createFile removed the file, so callers should check
			// that it exists.
			savedimglist.add(file.getAbsolutePath());
		}	
		Vector imagewithnames=new Vector();
		imagewithnames.add(savedimglist);
		return imagewithnames;
	}
	
	@Override
	protected void onPostExecute (Vector result){
		delegate.processLandingImgSousCatFilmFinish(result);
	}
	
	/**
	 * Each failed step is reported through desactiveUpdate and the method continues, unless there is no
	 * URL, connection or output file to go on with. A download cut off midway leaves no file.
	 */
	private void createFile(File file,ArrayList<String> imglist, int i) {
		try {
			file.createNewFile();
		} catch (IOException e) {
		     rosariservice.desactiveUpdate("JsonLandingAppsRPCImagetask", e.toString(),"","",this.mContext);
			e.printStackTrace();
		}
		Log.i("storage file name "+i, file.getAbsolutePath());
		URL url = null;
		try {
			url = new URL(imglist.get(i));
		} catch (MalformedURLException e1) {
		     rosariservice.desactiveUpdate("JsonLandingAppsRPCImagetask", e1.toString(),"","",this.mContext);              
			e1.printStackTrace();
			file.delete();
			// The empty file made above is removed here, so a later run tries the download again.
			return;
		}
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection) url.openConnection();
		} catch (IOException e) {
		     rosariservice.desactiveUpdate("JsonLandingAppsRPCImagetask", e.toString(),"","",this.mContext);				
			e.printStackTrace();
			file.delete();
			return;
		}
		try {
			// A failed connect is only reported; getInputStream below decides whether the download
			// or the fallback runs.
			urlConnection.connect();
		} catch (IOException e) {
		     rosariservice.desactiveUpdate("JsonLandingAppsRPCImagetask", e.toString(),"","",this.mContext);				
			e.printStackTrace();
		}
		FileOutputStream fileOutput=null;
		try {
	  	fileOutput = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
		     rosariservice.desactiveUpdate("JsonLandingAppsRPCImagetask", e.toString(),"","",this.mContext);
			e.printStackTrace();
			return;
		}
		// downloadedSize is used only for the log line below.
		int downloadedSize = 0;
		byte[] buffer = new byte[1024];
		int bufferLength =0;
		InputStream inputStream=null;
		try {
			inputStream = urlConnection.getInputStream();
		} catch (IOException e) {
		     rosariservice.desactiveUpdate("JsonLandingAppsRPCImagetask", e.toString(),"","",this.mContext);				
			e.printStackTrace();
		}
		urlConnection.getContentLength();
		if(inputStream!=null){
			try {
				// Copies the body in chunks of up to 1024 bytes until read returns -1.
				while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
					fileOutput.write(buffer, 0, bufferLength);
					downloadedSize += bufferLength;
				}
				
			} catch (IOException e) {
				file.delete();
			}
		}
		else{
            // Loads raw resource as input stream
            InputStream in = mContext.getResources().openRawResource(mContext.getResources().getIdentifier("raw/"+ "default_icon", "raw", mContext.getPackageName()));
            // With no stream, the file is filled from the app's raw "default_icon" resource so the
            // returned path still opens as an image.
            try {
	            while ( (bufferLength = in.read(buffer)) > 0 ) {
					fileOutput.write(buffer, 0, bufferLength);
					downloadedSize += bufferLength;
	            }
			} catch (IOException e) {

			}
       	 }
		Log.i("xmlresponse",""+downloadedSize);
		try {
			// fileOutput is closed on every path that reaches here, including after a deletion on
			// a read error.
			fileOutput.close();
		} catch (IOException e) {
		     rosariservice.desactiveUpdate("JsonLandingAppsRPCImagetask", e.toString(),"","",this.mContext);				
			e.printStackTrace();
		}
	}
}

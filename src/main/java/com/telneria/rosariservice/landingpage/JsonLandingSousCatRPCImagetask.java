/*
 * Downloads a list of image URLs into one of two cache directories, skipping files already there,
 * and returns their local paths together with the caller's extra values. justservice picks
 * images_services instead of images, both for the directory and for each file. The input Vector
 * holds the URL ArrayList first, then at least three more elements and up to five, which are
 * copied to the result after the paths list. onPostExecute gives the result and justservice to
 * delegate.processLandingImgSousCatFinish. Use the two-argument constructor, because
 * doInBackground reads the files directory through mContext.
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

public class JsonLandingSousCatRPCImagetask extends AsyncTask<Vector, Integer, Vector>{
	public AsyncResponse delegate=null;
	private Context mContext;
	String[] fromparampagetype;
	ArrayList<String> savedimglist=new ArrayList<String>();
	private static JsonLandingSousCatRPCImagetask asyncsigleton;
	/**
	 * Chooses between the images_services and images subdirectories and is passed back to the
	 * delegate.
	 */
	private boolean justservice;
	public JsonLandingSousCatRPCImagetask() {
	}
	
	public JsonLandingSousCatRPCImagetask(Context context, boolean justservice) {
		this.mContext=context;
		this.justservice=justservice;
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
		File savedir;
		// params[0] must have at least four elements, since elements 1 to 3 are read below without
		// checks.
		ArrayList<String> imglist=(ArrayList<String>) params[0].get(0);
		if(justservice){
			savedir=new File(mContext.getFilesDir(),"/service_shared_by_provider/landingpage/images_services/");
			if (!savedir.exists()){
				savedir.mkdirs();
			}
		}
		else{
			savedir=new File(mContext.getFilesDir(),"/service_shared_by_provider/landingpage/images/");
			if (!savedir.exists()){
				savedir.mkdirs();
			}
		}
		for (int i=0;i<imglist.size();i++){
			File file;
			if(justservice){
				// The file path must match the directory created above; both depend on
				// justservice.
				file=new File(mContext.getFilesDir(),"/service_shared_by_provider/landingpage/images_services/"+CommonUtilities.fileName(imglist.get(i)));				
			}
			else{
				file=new File(mContext.getFilesDir(),"/service_shared_by_provider/landingpage/images/"+CommonUtilities.fileName(imglist.get(i)));
			}
			// only download images that are not cached yet
			if(file.exists()==false){
				createFile(file,imglist,i);
			}
			// The path is added even when the download failed and the file was deleted.
			savedimglist.add(file.getAbsolutePath());
		}	
		Vector imagewithnames=new Vector();
		imagewithnames.add(savedimglist);
		// The extra elements are copied unchanged: input [urls, a, b, c, d] gives [paths, a, b, c,
		// d].
		imagewithnames.add(params[0].get(1));
		imagewithnames.add(params[0].get(2));
		imagewithnames.add(params[0].get(3));
		if(params[0].size()>4){
			imagewithnames.add(params[0].get(4));
		}
		if(params[0].size()>5){
			imagewithnames.add(params[0].get(5));
		}
		return imagewithnames;
	}
	
	@Override
	protected void onPostExecute (Vector result){
		delegate.processLandingImgSousCatFinish(result,justservice);
	}
	
	/**
	 * Each failed step is reported through desactiveUpdate and the method continues, unless there is no
	 * URL, connection or output file to go on with. A download cut off midway leaves no file.
	 */
	private void createFile(File file,ArrayList<String> imglist, int i) {
		// A failure here is only reported; opening FileOutputStream below creates the file anyway.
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
			// The empty file is removed, so this URL is tried again on the next run.
			file.delete();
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
			// A failed connect is only reported; a missing input stream below then leads to the
			// default icon.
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
            // With no stream, the file is filled from the raw "default_icon" resource so the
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
			// The stream is closed after either branch, so the file is written out before the
			// delegate reads the path.
			fileOutput.close();
		} catch (IOException e) {
		     rosariservice.desactiveUpdate("JsonLandingAppsRPCImagetask", e.toString(),"","",this.mContext);				
			e.printStackTrace();
		}
	}
}

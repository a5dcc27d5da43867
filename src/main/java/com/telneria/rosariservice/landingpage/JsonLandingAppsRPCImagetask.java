/*
 * Downloads a list of image URLs into the app's private landing-page image folder and reports the
 * local paths to the delegate. doInBackground runs off the main thread and fetches only images
 * whose file is missing. It returns a vector holding the path list first, followed by input
 * elements 1 to 4 copied unchanged. createFile does each fetch and reports every failure through
 * rosariservice.desactiveUpdate. If no input stream can be opened, it writes the bundled
 * default_icon raw resource in place of the image. onPostExecute hands the vector to delegate on
 * the UI thread, so delegate must be set before execute.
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

public class JsonLandingAppsRPCImagetask extends AsyncTask<Vector, Integer, Vector> {

	/**
	 * Must be assigned before execute, because onPostExecute calls it without a null check.
	 */
	public AsyncResponse delegate=null;
	private static JsonLandingAppsRPCImagetask asyncsigleton;
	private Context mContext;
	/**
	 * Collects absolute paths in the same order as the input URLs; the list lives on the instance,
	 * so each task object serves one run.
	 */
	ArrayList<String> savedimglist = new ArrayList<String>();
	String[] fromparampagetype;


	public JsonLandingAppsRPCImagetask() {
		super();
	}

	public JsonLandingAppsRPCImagetask(Context mContext) {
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


	@SuppressWarnings({ "unchecked"})
	@Override
	protected Vector doInBackground(Vector... arg0) {
		// Input layout is a single Vector: element 0 is the list of image URLs, and elements 1 to
		// 4 are passed through untouched, so a vector shorter than five elements fails at the
		// copies below.
		ArrayList<String> imglist = (ArrayList<String>) arg0[0].get(0);
		File file;
		File savedir = new File(mContext.getFilesDir(), "/service_shared_by_provider/landingpage/images/");
		if (!savedir.exists()) {
			savedir.mkdirs();
		}

		for (int i = 0; i < imglist.size(); i++) {
			// The local name comes from CommonUtilities.fileName applied to the URL, so two URLs
			// that give the same name share one file and only the first is fetched.
			String imagename =CommonUtilities.fileName(imglist.get(i));
			file = new File(mContext.getFilesDir(),
					"/service_shared_by_provider/landingpage/images/" + imagename); 

			// An existing file counts as a cached copy and is not downloaded again; its path is
			// listed either way.
			if (!file.exists()) {
				this.createFile(file, imglist, i);
			}

			this.savedimglist.add(file.getAbsolutePath());
		}
		Vector imagewithnames = new Vector();
		imagewithnames.add(this.savedimglist);
		imagewithnames.add(arg0[0].get(1));
		imagewithnames.add(arg0[0].get(2));
		imagewithnames.add(arg0[0].get(3));
		imagewithnames.add(arg0[0].get(4));

		return imagewithnames;
	}

	@Override
	protected void onPostExecute(Vector img) {
		delegate.processLandingImgAppsFinish(img);
	}


	/**
	 * Creates the empty target first, then streams the URL at position indice into it in 1024-byte
	 * chunks. A malformed URL, or a connection that cannot be opened, deletes the file and returns
	 * before anything is written.
	 */
	private void createFile(File file, ArrayList<String> imglist,
			int indice) { 
		try {
			file.createNewFile();
		} catch (IOException e) {
			rosariservice.desactiveUpdate("JsonLandingAppsRPCImagetask", e.toString(),
					"", "", mContext);
			e.printStackTrace();
		}
		Log.i("storage file name " + indice, file.getAbsolutePath());
		URL u = null;
		try {
			u = new URL(imglist.get(indice));
		} catch (MalformedURLException e2) {
			rosariservice.desactiveUpdate("JsonLandingAppsRPCImagetask", e2.toString(),
					"", "", mContext);
			e2.printStackTrace();
			file.delete();
			return;
		}

		HttpURLConnection c = null;
		try {
			c = (HttpURLConnection) u.openConnection();
		} catch (IOException e3) { 
			rosariservice.desactiveUpdate("JsonLandingAppsRPCImagetask", e3.toString(),
					"", "", mContext);
			e3.printStackTrace();
			file.delete();
			return;
		}

		try {
			c.connect();
		} catch (IOException e3) {
			rosariservice.desactiveUpdate("JsonLandingAppsRPCImagetask", e3.toString(),
					"", "", mContext);
			e3.printStackTrace();
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
		} catch (FileNotFoundException e2) {
			rosariservice.desactiveUpdate("JsonLandingAppsRPCImagetask", e2.toString(),
					"", "", mContext);
			e2.printStackTrace();
			return;
		}

		// When getInputStream fails, is stays null, and the else branch below fills the file with
		// the default icon instead.
		InputStream is = null;
		try {
			is = c.getInputStream();
		} catch (IOException e) {
			rosariservice.desactiveUpdate("JsonLandingAppsRPCImagetask", e.toString(),
					"", "", mContext);
			e.printStackTrace();
		}

		c.getContentLength(); 
		int total = 0;
		if (is != null) {
			try {
				int len1 = 0;
				byte[] buffer = new byte[1024];
				while ((len1 = is.read(buffer)) > 0) {
					fos.write(buffer, 0, len1);
					total += len1;
				}
			} catch (IOException e) {
				file.delete();
			}
		}  
		else {
			// no image could be fetched: store the bundled default icon instead
			InputStream ims = null;
			// The raw resource is looked up by name at run time through getIdentifier, using the
			// type raw and this context's package.
			ims = mContext.getResources().openRawResource(
					mContext.getResources().getIdentifier("raw/default_icon",
							"raw", mContext.getPackageName()));
			try {
				int len1 = 0;
				byte[] buffer = new byte[1024];
				while ((len1 = ims.read(buffer)) > 0) {
					fos.write(buffer, 0, len1);
					total += len1;
				}
			} catch (IOException e) {
			}
		}
		// total counts the bytes written from either the network or the fallback resource.
		Log.i("xmlresponse", "" + total);
		try {
			fos.close();
		} catch (IOException e) {
			rosariservice.desactiveUpdate("JsonLandingAppsRPCImagetask", e.toString(),
					"", "", mContext);
			e.printStackTrace();
		}
	}
}

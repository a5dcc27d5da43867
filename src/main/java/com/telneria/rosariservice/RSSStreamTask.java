/*
 * Downloads the document at link into rss.xml under the app files directory on a background thread
 * and reports back to the delegate. doInBackground ignores its parameters and returns a Vector
 * whose last element is the file's absolute path, preceded by one "error" entry for each step that
 * failed; any such failure also sets erreur. onPostExecute passes that Vector, the update flag and
 * erreur to delegate, which must be assigned before execute.
 */
package com.telneria.rosariservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.GridLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

public class RSSStreamTask extends AsyncTask<Vector, Integer, Vector> {
	
	SharedPreferences sp;
	public rosariservice delegate=null;
	String savedimglist = "";
	boolean erreur=false;
	private boolean update;
	private int px;
	private int py;
	
	private Context mContext;
	String link="";
	Vector imagewithnames;
	private GridLayout thecatgridlayout;
	String[] fromparampagetype;

	/**
	 * Leaves mContext and link unset, so doInBackground needs the four-argument constructor.
	 */
	public RSSStreamTask() {

	}

	public RSSStreamTask(Context context, boolean update, SharedPreferences sp, String link) {
		
		this.mContext = context;
		this.update=  update;
		this.sp=sp;
		this.link=link;

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

	}

	protected void onProgressUpdate(Integer... progress) {

		super.onProgressUpdate(progress);

	}

	@Override
	protected Vector doInBackground(Vector... params) {
				
		File savedir = new File( mContext.getFilesDir() , "/service_shared_by_provider/landingpage/xml/");
		if (!savedir.exists()) {
			savedir.mkdirs();
		}
		File file = new File( mContext.getFilesDir() , "/service_shared_by_provider/landingpage/xml/rss.xml");
		imagewithnames = new Vector();
		createFile(file);
		imagewithnames.add(file.getAbsolutePath());
		return imagewithnames;
 }

	@Override
	protected void onPostExecute(Vector result) {
		
		    delegate.processRSSStreamFinish(result,update, erreur);
			Log.i("onPostExecute", "json image list  finished");
		
	}

	private void createFile(File file) {
		try {
			// The result is ignored; an existing rss.xml is still overwritten because
			// FileOutputStream truncates it.
			file.createNewFile();
		} catch (IOException e) {
			erreur = true;
			imagewithnames.add("error");
			e.printStackTrace();
		}
		URL url = null;
		try {
			url = new URL(link);
		} catch (MalformedURLException e1) {
			erreur = true;
			imagewithnames.add("error");
			e1.printStackTrace();
		}
		// A link with no scheme, such as "example", ends here, and doInBackground then returns
		// ["error", path].
		if (url == null) {
			return;
		}
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection) url.openConnection();
		} catch (IOException e) {
			erreur = true;
			imagewithnames.add("error");
			e.printStackTrace();
		}

		try {
			urlConnection.connect();
		} catch (IOException e) {
			erreur = true;
			imagewithnames.add("error");
			e.printStackTrace();
		}
		FileOutputStream fileOutput = null;
		try {
			fileOutput = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			erreur = true;
			imagewithnames.add("error");
			e.printStackTrace();
		}
		InputStream inputStream = null;

		try {
			inputStream = urlConnection.getInputStream();
		} catch (IOException e) {
			erreur = true;
			imagewithnames.add("error");
			e.printStackTrace();
		}
		urlConnection.getContentLength();
		int downloadedSize = 0;
		byte[] buffer = new byte[1024];
		int bufferLength = 0;
		try {
			// Copies in 1024-byte chunks until read returns -1 or 0; an erreur set by an earlier
			// step skips the copy. A 3000-byte body takes reads of 1024, 1024 and 952 bytes.
			while (!erreur && (bufferLength = inputStream.read(buffer)) > 0) {
				fileOutput.write(buffer, 0, bufferLength);
				downloadedSize += bufferLength;
			}
		} catch (IOException e) {
			imagewithnames.add("error");
			erreur = true;
			e.printStackTrace();
		}
		Log.i("xmlresponse", "" + downloadedSize);
		try {
			fileOutput.close();
		} catch (IOException e) {
			imagewithnames.add("error");
			erreur = true;
			e.printStackTrace();
		}
		urlConnection.disconnect();

	}

}

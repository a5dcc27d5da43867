/*
 * Downloads one hotel information zip into the app's private zips folder in the background and
 * tells the delegate where it is. A zip is downloaded only when it is missing or an update is
 * forced, and the result records whether a fresh copy arrived. createhttpFile removes any old copy
 * first and deletes partial files on read errors, so file existence shows whether the download
 * succeeded. getContentTypeOfURL issues a separate HEAD request and reports the Content-Type.
 */
package com.telneria.rosariservice.hotelinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.telneria.rosariservice.CommonUtilities;
import com.telneria.rosariservice.rosariservice;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Vector;

import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

// Async task downloading the hotel information zip files
public class JsonRPCHotelZiptask extends AsyncTask<Vector, Integer, Vector> {
	public AsyncResponse delegate = null;
	private Context mContext;
	private SharedPreferences sp;
	boolean update;
	String[] fromparampagetype;
	String savedzip;

	// constructor
	public JsonRPCHotelZiptask(Context context, boolean update) {
		this.mContext = context;
		this.update = update;
		// The server base address for downloads comes from the default shared preferences.
		this.sp = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	// constructor
	public JsonRPCHotelZiptask() {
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
	protected Vector doInBackground(Vector... arg0) {
		// get parameters
		String type = (String) arg0[0].get(0);
		String zipname = (String) arg0[0].get(1);

		// create the right directory
		File savedir = new File(mContext.getFilesDir(),
				"/service_shared_by_provider/hotelinformation/zips");
		if (!savedir.exists()) {
			savedir.mkdirs();
		}
		// check update and file existence
		File file = new File(mContext.getFilesDir()
				+ "/service_shared_by_provider/hotelinformation/zips/",
				CommonUtilities.fileName(zipname));
		boolean unzipfirst = false;
		// Cached zips are left untouched unless an update is requested.
		if (!file.exists() || update) {
			createhttpFile(file, zipname);
			// True only when the download arrived, so neither a cached zip nor a failed one is
			// unpacked.
			unzipfirst = file.exists();

		}
		this.savedzip = file.getAbsolutePath();
		// It holds five items, in the order processZipFinish reads them: type, absolute path,
		// parent folder, file name and unzip flag. The initial capacity of 3 only sets the
		// starting size, and the Vector grows as items are added.
		Vector zipresult = new Vector(3);
		zipresult.add(type);
		zipresult.add(this.savedzip);
		zipresult.add(file.getParent());
		zipresult.add(file.getName());
		zipresult.add(unzipfirst);
		return zipresult;

	}

	@Override
	protected void onPostExecute(Vector result) {
		delegate.processZipFinish(result);
		Log.i("processLogoBgFinish", result.toString());
	}

	public void createhttpFile(File file, String urltxt) {
		// The old copy is removed first, and a failed download leaves none.
		file.delete();

		BufferedInputStream input = null;
		FileOutputStream output = null;
		try {

			// The relative path is appended to the "server" preference with no separator added, so
			// the base value must end where the path begins.
			URL url = new URL(sp.getString("server", "") + urltxt);

			input = new BufferedInputStream(url.openStream());
			output = new FileOutputStream(file);

			byte data[] = new byte[1024];
			int count;
			// Copies in 1024-byte chunks until the stream ends.
			while ((count = input.read(data, 0, 1024)) != -1) {
				output.write(data, 0, count);
			}

		} catch (MalformedURLException mue) {
			mue.printStackTrace();
			rosariservice.desactiveUpdate("JsonRPCHotelZiptask", mue.toString(), "", "", mContext);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			// A partial download is removed so that the caller's existence check reports failure.
			file.delete();
			rosariservice.desactiveUpdate("JsonRPCHotelZiptask", ioe.toString(), "", "", mContext);
		} finally {

			// Both streams are closed separately, so a failure on one still lets the other close.
			if (input != null) {
				try {
					input.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		System.out.println("Done");

	}

	public String getContentTypeOfURL(URL url) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpHead httphead = null;
		try {
			// The HEAD request fetches only the headers, so the body is never downloaded.
			httphead = new HttpHead(url.toURI());
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		Header contenttypehead = null;
		try {
			contenttypehead = httpclient.execute(httphead).getFirstHeader("Content-Type");

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String contenttype = null;
		// The instanceof test also covers null, so the result is null when the header is absent or
		// the request threw.
		if (contenttypehead instanceof Header) {
			contenttype = contenttypehead.getValue();
		}
		return contenttype;
	}

}

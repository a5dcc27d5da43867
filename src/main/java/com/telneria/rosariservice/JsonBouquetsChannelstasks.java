/*
 * Runs in the background and gives delegate.processBouquetsChannelsfinished a Hashtable whose
 * "reponse" holds the channel JSON or an error string, together with the update and reboot flags
 * from the constructor. A download is first announced with a "com.telneria.rosariservice.dialog"
 * broadcast, and a valid answer overwrites the cache file. Cache reads are labelled with the
 * method "getJsonIPTVCat" and downloads with "getChannelsByBouquet", so the receiver can tell the
 * two apart. A failed RPC call makes the task return null instead of a map, so the delegate then
 * receives null.
 */
package com.telneria.rosariservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the channels of bouquet idbouquet via getChannelsByBouquet. When update is false and the
 * cache file holds something, it reads allbouquetschannels.json instead.
 */
public class JsonBouquetsChannelstasks extends AsyncTask<String[], Integer, Hashtable<String, Object>>{
	/**
	 * Assigned by the caller after construction; onPostExecute uses it whether or not it has been
	 * set.
	 */
	public AsyncBouquetResponse delegate = null;
    private final Context mContext;
    SharedPreferences sp;
    JSONObject jsonResponse;
    Hashtable<String, Object> reponse = new Hashtable<String, Object>();
    boolean switchcat;
    private boolean reboot;
    boolean update;
    private String idbouquet;
    
    /**
     * idbouquet is the single RPC parameter; reboot is not used here and is only passed back to
     * the delegate.
     */
    public JsonBouquetsChannelstasks(Context context, boolean updateyesorno, String idbouquet, boolean reboot) {
        this.mContext = context;
        update = updateyesorno;
        this.idbouquet = idbouquet;
        this.reboot = reboot;
        sp = PreferenceManager.getDefaultSharedPreferences(mContext);
    }


	
	@Override
	protected Hashtable<String, Object> doInBackground(String[]... params) {
        JSONRPCClient client = JSONRPCClient.create(sp.getString("serverjson", ""), null);
        // Connect and read timeouts are both 20 seconds.
        client.setConnectionTimeout(20000);
        client.setSoTimeout(20000);
        
		// The directory must exist before createFile can write allbouquetschannels.json; otherwise
		// the write failure is only logged.
		File savedir = new File(mContext.getFilesDir(), "/service_shared_by_provider/landingpage/jsonfiles/");
		if (!savedir.exists()) {
            savedir.mkdirs();
        }
        File file = new File(mContext.getFilesDir(), "/service_shared_by_provider/landingpage/jsonfiles/allbouquetschannels.json");
		// An empty file, such as the placeholder JsonBouquetstasks creates, is not a cache.
		if(file.exists() && file.length() > 0 && update==false){
			// use the cached bouquet channels
        	BufferedReader br = null;
 
        	String thejsondata = "";
        	JSONObject jsonObj = null;

        	String sCurrentLine;

        	try {

        		br = new BufferedReader(new FileReader(file));

        		// Lines are joined without separators, and JSON tolerates the lost line breaks.
        		while ((sCurrentLine = br.readLine()) != null) {
            
        			thejsondata = thejsondata+sCurrentLine;
        		}
        		// A truncated file fails here and is reported as "invalidJSON".
        		try{
	        		jsonObj = new JSONObject(thejsondata);
        		}catch(JSONException e) {
        	        e.printStackTrace();
        	    }

        		if(jsonObj != null && CommonUtilities.isJSONValid(jsonObj.toString())){
        			reponse.put("reponse", jsonObj);
        			reponse.put("method", "getJsonIPTVCat");
        		}
        		else{
        			reponse.put("reponse", "invalidJSON");
        			reponse.put("method", "getJsonIPTVCat");
        		}

        	} catch (IOException e) {
        		// A read failure yields an error string in "reponse" rather than null, unlike a
        		// network failure.
        		reponse.put("reponse", "IOException");
    			reponse.put("method", "getJsonIPTVCat");
        		e.printStackTrace();
        	} finally {
        		try {
        			if (br != null)br.close();
        		} catch (IOException ex) {
        			// A close failure overwrites whatever result the read had already stored.
        			reponse.put("reponse", "closeexception");
        			reponse.put("method", "getJsonIPTVCat");
        			ex.printStackTrace();
        		}
        	}
        	
            return reponse;
		}else{
			// Sent before the network call so that a listener for this action can show the
			// progress message while the download runs.
			Intent dialog = new Intent("com.telneria.rosariservice.dialog");
	    	dialog.putExtra("message", "Downloading All Bouquets Channels");
	    	mContext.sendBroadcast(dialog);
			Log.d("updating", String.valueOf(update));
			Log.d("id idbouquet", idbouquet);
	        try{
				jsonResponse = client.callJSONObject("getChannelsByBouquet", idbouquet);
			} catch (JSONRPCException e) {
				// The delegate receives null instead of a map, and the cache file is left as it
				// was.
				return null;
			}
			if(CommonUtilities.isJSONValid(jsonResponse.toString())){
				reponse.put("reponse", jsonResponse);
				reponse.put("method", "getChannelsByBouquet");
				// "switch" carries switchcat as it stands when the task runs; this class never
				// assigns it.
				reponse.put("switch", switchcat);
				this.createFile(file, jsonResponse);
			}else{
				// An invalid answer is not cached, so an earlier file or empty placeholder stays
				// in place.
				reponse.put("reponse", "invalidgeBouquetByRoom");
				reponse.put("method", "getChannelsByBouquet");
			}
			
	           
				return reponse;
		}
      
	}
	/**
	 * An existing file is truncated by PrintWriter and rewritten in full. Errors are only logged,
	 * so the success result is returned even if the write failed.
	 */
	private void createFile(File file, JSONObject jsonobject) {
		try {
			file.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		try {
			PrintWriter out = new PrintWriter(file);
			out.print(jsonobject.toString());
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

	}
	@Override
	protected void onProgressUpdate(Integer... values) {
	}
	
	
	
		@Override
	    protected void onPostExecute(final Hashtable<String, Object> reponse) { 

			// Only logs whether a delegate was set; the call below runs either way.
			if(delegate==null)
				Log.d("nonPostExecuteullite", "treu");
			else
				Log.d("nonPostExecuteullite", "not nulle");
	        delegate.processBouquetsChannelsfinished(reponse, update, reboot);
	        
	    }
}

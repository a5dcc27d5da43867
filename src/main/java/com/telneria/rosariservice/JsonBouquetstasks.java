/*
 * Gets the list of bouquets for the room named by the "name" preference, either from the cached
 * allbouquets.json or from the JSON-RPC method getBouquetByRoom. It then passes the result map,
 * together with the update and reboot flags, to delegate.processBouquetsfinished. Before choosing
 * a path it tries to create empty allbouquetschannels.json files that JsonBouquetsChannelstasks
 * later reads or downloads over. Unlike that task, the cache check here does not look at file
 * length, so an empty allbouquets.json is parsed, fails, and is reported as "invalidJSON". A
 * download is announced by a dialog broadcast, and only a valid answer rewrites the cache.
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

public class JsonBouquetstasks extends AsyncTask<String[], Integer, Hashtable<String, Object>>{
	/**
	 * Must be assigned before the task finishes, because onPostExecute calls
	 * processBouquetsfinished on it.
	 */
	public AsyncBouquetResponse delegate = null;
    private final Context mContext;
    SharedPreferences sp;
    JSONObject jsonResponse;
    Hashtable<String, Object> reponse = new Hashtable<String, Object>();
    boolean switchcat;
    private boolean reboot;
    boolean update;
    
    /**
     * reboot does not affect the work done here; it is only handed back to the delegate.
     */
    public JsonBouquetstasks(Context context, boolean updateyesorno, boolean reboot) {
        this.mContext = context;
        update = updateyesorno;
        this.reboot = reboot;
        sp = PreferenceManager.getDefaultSharedPreferences(mContext);
    }


	
	@Override
	protected Hashtable<String, Object> doInBackground(String[]... params) {
        // Both connect and read timeouts are 20 seconds.
        JSONRPCClient client = JSONRPCClient.create(sp.getString("serverjson", ""), null);
        client.setConnectionTimeout(20000);
        client.setSoTimeout(20000);
        
		File savedir = new File(mContext.getFilesDir(), "/service_shared_by_provider/landingpage/jsonfiles/");
		
		// Creates empty placeholder files for the channel cache, which JsonBouquetsChannelstasks
		// downloads over. createNewFile never overwrites existing content and throws if the parent
		// directory is missing, and that exception is only logged. The landingpage_working
		// directory is not created here.
		File filech = new File(mContext.getFilesDir(), "/service_shared_by_provider/landingpage_working/jsonfiles/allbouquetschannels.json");
        try {
			filech.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
        
        // This is the exact file JsonBouquetsChannelstasks reads as its cache; an empty
        // placeholder fails that task's length check, so it downloads instead.
        File filechl = new File(mContext.getFilesDir(), "/service_shared_by_provider/landingpage/jsonfiles/allbouquetschannels.json");
        try {
			filechl.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// The landingpage directory is created only here, after the placeholder attempts and
		// before allbouquets.json is read or written by createFile.
		if (!savedir.exists()) {
            savedir.mkdirs();
        }
        
        
        
        
        File file = new File(mContext.getFilesDir(), "/service_shared_by_provider/landingpage/jsonfiles/allbouquets.json");
		// No length check is made, so an empty file takes this branch and ends as "invalidJSON"
		// rather than triggering a download.
		if(file.exists() && update==false){
			// use the cached bouquet list
        	BufferedReader br = null;
 
        	String thejsondata = "";
        	JSONObject jsonObj = null;

        	String sCurrentLine;

        	try {

        		br = new BufferedReader(new FileReader(file));

        		// Line breaks are dropped while joining, which JSON parsing tolerates.
        		while ((sCurrentLine = br.readLine()) != null) {
            
        			thejsondata = thejsondata+sCurrentLine;
        		}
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
        		// A read failure reports "IOException" while still using the "getJsonIPTVCat"
        		// label, as the successful read does.
        		reponse.put("reponse", "IOException");
    			reponse.put("method", "getJsonIPTVCat");
        		e.printStackTrace();
        	} finally {
        		try {
        			if (br != null)br.close();
        		} catch (IOException ex) {
        			// A close failure replaces whatever result the read stored, even a parsed
        			// list.
        			reponse.put("reponse", "closeexception");
        			reponse.put("method", "getJsonIPTVCat");
        			ex.printStackTrace();
        		}
        	}
        	
            return reponse;
		}else{
			// Announces the download to listeners for this action before the blocking network call
			// begins.
			Intent dialog = new Intent("com.telneria.rosariservice.dialog");
	    	dialog.putExtra("message", "Downloading All Bouquets");
	    	mContext.sendBroadcast(dialog);
			Log.d("updating", String.valueOf(update));
			Log.d("id rss", sp.getString("etab_id", ""));
			try {
				// The room is looked up by the "name" preference, not by "etab_id", which is only
				// logged; if the preference is unset, the empty string is sent.
				jsonResponse = client.callJSONObject("getBouquetByRoom", sp.getString("name", ""));
			} catch (JSONRPCException e) {
				// A task instance runs only once, so jsonResponse is still null after a failed call,
				// and the else branch below sets these same values again.
				reponse.put("reponse", "invalidgeBouquetByRoom");
				reponse.put("method", "geBouquetByRoom");
			}
			// The null check covers a failed call, so a network failure still produces a map for
			// the delegate instead of an exception.
			if(jsonResponse != null && CommonUtilities.isJSONValid(jsonResponse.toString())){
				reponse.put("reponse", jsonResponse);
				reponse.put("method", "geBouquetByRoom");
				reponse.put("switch", switchcat);
				// Only a valid answer overwrites allbouquets.json, so a later run with update
				// false reads this response.
				this.createFile(file, jsonResponse);
			}else{
				reponse.put("reponse", "invalidgeBouquetByRoom");
				reponse.put("method", "geBouquetByRoom");
			}
			
	           
				return reponse;
		}

	}
	/**
	 * An existing file is truncated by PrintWriter and fully rewritten. Both failures are only
	 * logged, so the success result still goes out even if the cache was not written.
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
		// Logs whether a delegate was set; the call below is made in either case.
		if(delegate==null)
			Log.d("nonPostExecuteullite", "treu");
		else
			Log.d("nonPostExecuteullite", "not nulle");
	        // update and reboot are passed back unchanged, so the receiver can tell a forced
	        // refresh from a cache read.
	        delegate.processBouquetsfinished(reponse, update, reboot);
	        
	    }
}

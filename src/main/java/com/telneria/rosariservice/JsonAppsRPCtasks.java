/*
 * Loads the IPTV channel list for the establishment id stored under "etab_id" in the default
 * shared preferences, as a background task that gives its result map and the country passed to the
 * constructor to the delegate. With update false and jsonchannels.json present, the cached file is
 * read and parsed. Otherwise it calls the JSON-RPC method getJsonIPTVChannels on the endpoint
 * stored under "serverjson", and a valid answer is written back to that file. Either way the map
 * carries "reponse" (a JSONObject or an error string), "method" and "displayit". The delegate must
 * be assigned before the task finishes, because onPostExecute calls it without a check.
 */
package com.telneria.rosariservice;

import android.content.Context;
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

public class JsonAppsRPCtasks extends AsyncTask<String[], Integer, Hashtable<String, Object>>{
	/**
	 * Receives the result map and country in onPostExecute on the UI thread; it is null until a
	 * caller assigns it.
	 */
	public AsyncResponse delegate = null;
    private final Context mContext;
    SharedPreferences sp;
    JSONObject jsonResponse;
    /**
     * One map per task instance; later puts under the same key replace earlier ones, so the last
     * outcome written wins.
     */
    Hashtable<String, Object> reponse = new Hashtable<String, Object>();
    String catid;
    private int catnumber;
    private int lang;
    private String country;
    boolean displayit;
    boolean update;
    
    /**
     * A true updateyesorno bypasses the cache and forces a network fetch. countr is not used for
     * the fetch and is only handed back to the delegate.
     */
    public JsonAppsRPCtasks(Context context, String countr,boolean updateyesorno) {
        this.mContext = context;
        update = updateyesorno;
        country = countr;
        sp = PreferenceManager.getDefaultSharedPreferences(mContext);
    }


	
	@Override
	protected Hashtable<String, Object> doInBackground(String[]... params) {
        JSONRPCClient client = JSONRPCClient.create(sp.getString("serverjson", ""), null);
        // Connect and read timeouts are both 20000 ms, so each phase of a stalled call gives up
        // after about 20 seconds.
        client.setConnectionTimeout(20000);
        client.setSoTimeout(20000);
        
		// The directory must exist before createFile writes the cache; otherwise PrintWriter fails
		// and that failure is only logged.
		File savedir = new File(mContext.getFilesDir(), "/service_shared_by_provider/iptv/jsonfiles/");
		if (!savedir.exists()) {
            savedir.mkdirs();
        }
		Log.d("sp.getString", sp.getString("etab_id", ""));
        File file = new File(mContext.getFilesDir(), "/service_shared_by_provider/iptv/jsonfiles/jsonchannels.json");
		if(file.exists() && update==false){
			// use the cached channel list
        	BufferedReader br = null;
 
        	String thejsondata = "";
        	JSONObject jsonObj = null;

        	String sCurrentLine;

        	try {

        		br = new BufferedReader(new FileReader(file));

        		// readLine strips line breaks and the lines are joined with nothing between them,
        		// which JSON tolerates because an unescaped newline can only be whitespace between
        		// tokens.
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
        			reponse.put("method", "getJsonIPTVChannels");
        		}
        		else{
        			reponse.put("reponse", "invalidJSON");
        			reponse.put("method", "getJsonIPTVChannels");
        		}

        	} catch (IOException e) {
        		reponse.put("reponse", "IOException");
    			reponse.put("method", "getJsonIPTVChannels");
        		e.printStackTrace();
        	} finally {
        		try {
        			if (br != null)br.close();
        		} catch (IOException ex) {
        			// A close failure replaces whatever the read produced, even a successfully
        			// parsed list.
        			reponse.put("reponse", "closeexception");
        			reponse.put("method", "getJsonIPTVChannels");
        			ex.printStackTrace();
        		}
        	}
        	reponse.put("displayit", displayit);
            return reponse;
		}else{
	        try{
				// The establishment id is the only RPC parameter; an unset preference sends the
				// empty string.
				jsonResponse = client.callJSONObject("getJsonIPTVChannels", sp.getString("etab_id", ""));
				Log.d("jsonreponse", jsonResponse.toString());
				if(CommonUtilities.isJSONValid(jsonResponse.toString())){
					reponse.put("reponse", jsonResponse);
					// "catnumber" is added only on the network path and not when the result comes
					// from the cache.
					reponse.put("catnumber", catnumber);
					reponse.put("method", "getJsonIPTVChannels");
					// The cache is rewritten only when the answer passes the validity check, so an
					// invalid reply leaves the previous file in place.
					this.createFile(file, jsonResponse);
				}else{
					reponse.put("reponse", "invalidJSON");
					reponse.put("method", "getJsonIPTVChannels");
				}
			} catch (JSONRPCException e) {
				// Every JSONRPCException is reported as "timeouterror", whatever caused it, and no
				// cache write happens.
				reponse.put("reponse", "timeouterror");
    			reponse.put("method", "getJsonIPTVChannels");
				e.printStackTrace();
			}
	        reponse.put("displayit", displayit);

	           
				return reponse;
		}

	}
	/**
	 * createNewFile does nothing when the file already exists, and PrintWriter truncates it, so
	 * the old cache is replaced completely. Both failures are only logged, so the caller still
	 * gets its success result even if the write did not happen.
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
	        delegate.processfinishedDownloadChannels(reponse, country);
	        
	    }
}

/*
 * Downloads the detail JSON of one sub-category over JSON-RPC and caches it in a file named after
 * the category type and sub-category id. The type picks the call: "catradio" uses getJsonradio and
 * "catvod" uses getJsonVod, both with the establishment id and the sub-category id. Other types
 * add nothing, so the result table may be empty. Valid replies go under "reponse" and into the
 * file, and invalid ones become "invalidJSON". onPostExecute hands the table, the type and the
 * sub-category number to delegate.
 */
package com.telneria.rosariservice.landingpage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.telneria.rosariservice.AsyncResponse;
import com.telneria.rosariservice.CommonUtilities;
import com.telneria.rosariservice.rosariservice;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;
import org.json.JSONObject;

public class JsonLandingRadioDetailSousCatRPCtask extends AsyncTask<String[], Integer, Hashtable<String,Object>>{
	private final Context mContext;
	public AsyncResponse delegate=null;
	Hashtable<String,Object> reponse=new Hashtable<String, Object>();
	String roomtype;
	boolean update;
	JSONObject jsonResponse;
	private SharedPreferences sp;
	String cattypes;
	String souscatid;
	private String id_etab;
	private int souscatnumberfromjsonresponsedetailradio;

	private static JsonLandingRadioDetailSousCatRPCtask asyncsigleton;
	
	public JsonLandingRadioDetailSousCatRPCtask(Context context, String souscatid, String cattypes, String id_etab, int souscatnumberfromjsonresponsedetailradio) {
		this.mContext=context;
		this.cattypes=cattypes;
		this.souscatid=souscatid;
		this.id_etab=id_etab;
		this.souscatnumberfromjsonresponsedetailradio=souscatnumberfromjsonresponsedetailradio;
		// Preferences come from the default store, so "serverjson" must be set there.
		sp=PreferenceManager.getDefaultSharedPreferences(mContext);
		Log.d("cattypes",cattypes);
		Log.d("souscatid",souscatid);
		Log.d("etabid",id_etab);
		Log.d("souscatnumberfromjsonresponsedetailradio",souscatnumberfromjsonresponsedetailradio+"");
	}
	
	@Override
	protected Hashtable<String,Object> doInBackground(String[]... params) {
		
		JSONRPCClient client = JSONRPCClient.create(sp.getString("serverjson",""), null);
		
		client.setConnectionTimeout(20000);
		client.setSoTimeout(20000);
		
		File savedir=new File(mContext.getFilesDir(),"/service_shared_by_provider/landingpage/jsonfiles/");
		if (!savedir.exists()){
			savedir.mkdirs();
		}	
		// Example: cattypes "catradio" and souscatid "12" give "jsonsouscatcatradio12.json". The
		// type keeps its case here, although the checks below ignore case.
		File file=new File(mContext.getFilesDir(),"/service_shared_by_provider/landingpage/jsonfiles/"+"jsonsouscat"+this.cattypes+souscatid+".json");
		Log.d("souscatid tttt",souscatid);
		try {
			
			// Category matching is case-insensitive, so "CatRadio" takes this branch too.
			if(cattypes.equalsIgnoreCase("catradio")){
				jsonResponse=client.callJSONObject("getJsonradio",this.id_etab,souscatid);
				// The reply is checked again in its string form before it is returned or cached.
				if(CommonUtilities.isJSONValid(jsonResponse.toString())){
					reponse.put("reponse", jsonResponse);
					Log.d("getjsonradio "+souscatid,jsonResponse.toString());
					reponse.put("method", "getJsonRadio");
					createFile(file,jsonResponse);
				}
				else{
					reponse.put("reponse", "invalidJSON");
					reponse.put("method", "getJsonRadio");
				}
			}
			else if(cattypes.equalsIgnoreCase("catjeux")){
			}
			else if(cattypes.equalsIgnoreCase("catvod")){
				Log.d("catvod stataement","OK");
				jsonResponse=client.callJSONObject("getJsonVod",this.id_etab,souscatid);
				Log.d("getJsonVod",jsonResponse.toString());
				if(CommonUtilities.isJSONValid(jsonResponse.toString())){
					reponse.put("reponse", jsonResponse);
					reponse.put("method", "getJsonsousCatvod");
					createFile(file,jsonResponse);
				}
				else{
					reponse.put("reponse", "invalidJSON");
					reponse.put("method", "getJsonsousCatvod");
				}
			}
			else if(cattypes.equalsIgnoreCase("catmusic")){
					
			}
			else if(cattypes.equalsIgnoreCase("catquestionnaire")){
					
			}
		} catch (JSONRPCException e) {
	    	// Any RPC failure is reported through desactiveUpdate and marked "timeouterror" with
	    	// method "getJsonApps", whatever the category.
	    	rosariservice.desactiveUpdate("JsonLandingAppsRPCtasks", e.toString(),this.roomtype,this.id_etab,this.mContext);
			reponse.put("reponse", "timeouterror");
			reponse.put("method", "getJsonApps");
			e.printStackTrace();
		}
		return reponse;
	}

	@Override
	protected void onProgressUpdate( Integer... values) {
		super.onProgressUpdate(values);
	}
	
	@Override
	protected void onPostExecute (Hashtable<String,Object> result){
		// delegate must be assigned before execute, or this call throws NullPointerException on
		// the UI thread.
		this.delegate.processfinishedDownloadDetailElementsRadio(result, cattypes, souscatnumberfromjsonresponsedetailradio);
	}
	
	private void createFile(File file, JSONObject jsonResponse) {
		// When update is true the old file is deleted first; PrintWriter would also truncate it.
		if(update){
			file.delete();				
		}
		try {
			file.createNewFile();
		} catch (IOException e) {
	    	// Each failure here is reported and the method carries on to the next step.
	    	rosariservice.desactiveUpdate("JsonLandingAppsRPCtasks", e.toString(),this.roomtype,this.id_etab,this.mContext);
			e.printStackTrace();
		}
		PrintWriter out;
		try {
			out = new PrintWriter(file);
			out.print(jsonResponse.toString());
			out.close();
		} catch(FileNotFoundException e) {
	    	rosariservice.desactiveUpdate("JsonLandingAppsRPCtasks", e.toString(),this.roomtype,this.id_etab,this.mContext);
			e.printStackTrace();}
	}
	

}

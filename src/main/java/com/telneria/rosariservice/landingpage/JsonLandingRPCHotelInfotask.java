/*
 * Fetches one hotel-information JSON object over JSON-RPC in the background, or reads it from a
 * local cache file, and returns it in a table under the keys "reponse" and "method". The
 * constructor takes the preferences, the refresh flag and the content name, while doInBackground
 * takes params[0][0] to build the cache file name. A fetch happens when the cache file is absent
 * or update is true, and a successful reply is also written to the file through createFile.
 * Otherwise the file is read back and parsed. Failures are never thrown; they show up as marker
 * strings in the "reponse" entry.
 */
package com.telneria.rosariservice.landingpage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.telneria.rosariservice.AsyncResponse;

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

public class JsonLandingRPCHotelInfotask extends AsyncTask<String[], Integer, Hashtable<String,Object>>{
	private final Context mContext;
	String name;
	String infotype;
	JSONObject jsonResponse;
    SharedPreferences sp;
    String etab_id;
    private String variant_lang_push;
	public AsyncResponse delegate=null;
	Hashtable<String,Object> reponse=new Hashtable<String, Object>();
	
	boolean update;
	
	public JsonLandingRPCHotelInfotask(Context context, SharedPreferences sp, boolean update, String infotype, String variant_lang_push) {
		this.mContext=context;
		this.sp=sp;
		this.name=infotype;
		// When the preference has no "etab_id", a fixed default establishment id is used instead.
		this.etab_id=sp.getString("etab_id","65d2ea");
		this.update=update;
		this.variant_lang_push=variant_lang_push;

	}

	@Override
	protected void onProgressUpdate( Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected Hashtable<String,Object> doInBackground(String[]... params) {
		
		// The server address comes from the "serverjson" preference; connecting and reading each
		// time out after 20 seconds.
		JSONRPCClient client = JSONRPCClient.create(sp.getString("serverjson",""), null); 
		client.setConnectionTimeout(20000);
		client.setSoTimeout(20000);		
		  
		// infotype only names the cache file and a log line; the RPC call below sends name, which
		// was set in the constructor.
		infotype=params[0][0];
		
		Log.d("infotype",infotype);
	    Log.d("this.name",this.name);
	    Log.d("this.etab_id",this.etab_id);
	    
		File savedir=new File(mContext.getFilesDir(),"/service_shared_by_provider/hotelinformation/jsonfiles/");
		if (!savedir.exists()){
			savedir.mkdirs();
		}	
		
		
		// Slashes become underscores so the value stays a single file name: "a/b" gives "a_b.json"
		// inside the cache directory.
		File file=new File(mContext.getFilesDir(),"/service_shared_by_provider/hotelinformation/jsonfiles/"+infotype.replace("/","_")+".json");
		// no cached copy, or a refresh is requested: fetch from the server
		if(file.exists()==false||update==true){
		  try {
			// On success the reply goes into both the result and the cache file; on
			// JSONRPCException nothing is written, and "reponse" holds "timeouterror".
			jsonResponse=client.callJSONObject("getHotelAppContent",this.name,this.etab_id);
			reponse.put("reponse", jsonResponse);
			reponse.put("method", this.name);
			createFile(file,jsonResponse);
		  } catch (JSONRPCException e) {
			reponse.put("reponse", "timeouterror"); 
			reponse.put("method", this.name);
			e.printStackTrace();
		  }
		 return reponse;
		}
		else{
			// Lines are joined without separators, which leaves JSON valid because a line break
			// there is only whitespace.
			String thejsondata="";
			BufferedReader br = null;
			  JSONObject jsonObj = null;
			try {
			    String sCurrentLine;
			    br = new BufferedReader(new FileReader(file));
			    
			    while ((sCurrentLine = br.readLine()) != null) {
			    	System.out.println(sCurrentLine);
			        thejsondata=thejsondata+sCurrentLine;
			    }
			    
				try {
					jsonObj = new JSONObject(thejsondata);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A parse failure leaves jsonObj null, which is reported as "invalidJSON".
				reponse.put("reponse", jsonObj != null ? jsonObj : "invalidJSON");
				reponse.put("method", this.name);

			} catch (IOException e) {
				reponse.put("reponse", "IOException");
				reponse.put("method", this.name);
				e.printStackTrace();
			} finally {
			    try {
			        if (br != null)br.close();
			    } catch (IOException ex) {
			    	// A close failure overwrites whatever "reponse" the read stored, even a parsed
			    	// object.
			    	reponse.put("reponse", "closeexception");
			    	reponse.put("method", this.name);
			        ex.printStackTrace();
			    }
			}
			return reponse;
		}
	}
	
	@Override
	protected void onPostExecute (Hashtable<String,Object> result){
	
	}
	

	/**
	 * Failures are only printed. PrintWriter truncates an existing file, so a refresh replaces the
	 * old cached content.
	 */
	private void createFile(File file, JSONObject jsonResponse) {
		try {
			file.createNewFile();
		} catch (IOException e) {

			e.printStackTrace();
		}
		PrintWriter out;
		try {
			out = new PrintWriter(file);
			out.print(jsonResponse.toString());
			out.close();
		} catch(FileNotFoundException e) {
			e.printStackTrace();
		}
	}
}

/*
 * Gets the landing page category JSON through the JSON-RPC method getJsonCat and keeps a copy in
 * jsoncat.json. The network is called when no copy exists or update is true. Otherwise the cached
 * file is read and parsed. The server address is read from the default SharedPreferences key
 * "serverjson". The result is a Hashtable with "reponse", which is either the JSONObject or an
 * error string, and "method". It goes to delegate.processLandingfinished together with the update
 * flag.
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

public class LandingpageJsonRPCtasks extends AsyncTask<String[], Integer, Hashtable<String, Object>> {
    String roomtype;
    JSONObject jsonResponse;
    boolean update;
    String lang;
    /**
     * Filled during doInBackground and returned as the task result, so it holds the outcome of one
     * execution.
     */
    Hashtable<String,Object> reponse = new Hashtable<String,Object>();
    private final Context mContext;
    public AsyncResponse delegate = null;

    private String id_etab;
    private SharedPreferences sp;
    private static LandingpageJsonRPCtasks asyncsigleton;


    // constructor
    public LandingpageJsonRPCtasks(Context context, boolean update, String lang, String roomtype,String id_etab) {
        Log.d("JsonRPCtasks", "cons");
        this.mContext = context;
        this.update = update;
        this.lang = lang;
        this.roomtype = roomtype;
        this.id_etab = id_etab;
        sp = PreferenceManager.getDefaultSharedPreferences(mContext);
    }



    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    protected Hashtable<String, Object> doInBackground(String[]... strings) {
        Log.d("doInBackground", "cons");

        BufferedReader br = null;
        JSONObject jsonObj = null;

        // With no "serverjson" preference set, the client is created with an empty URL.
        JSONRPCClient client = JSONRPCClient.create(sp.getString("serverjson", ""), null);
        // set timeout
        client.setConnectionTimeout(20000);
        client.setSoTimeout(20000);

        //create the jsonResponse file
        File savedir = new File(mContext.getFilesDir(), "/service_shared_by_provider/landingpage/jsonfiles/");
        if(!savedir.exists())
            savedir.mkdirs();

        File file = new File(mContext.getFilesDir(), "/service_shared_by_provider/landingpage/jsonfiles/jsoncat.json");

        //perform the remote call
        if (!file.exists() || this.update == true) {
            Log.d("doInBackground", "file.exists()");
            try {

                Log.d("id_etab",id_etab);
                Log.d("roomtype",roomtype);
                Log.d("lang", lang);

                // Only id_etab is sent; lang and roomtype are just logged here and used in error
                // reports.
                jsonResponse = client.callJSONObject("getJsonCat", id_etab);
                Log.d("getjsoncat", jsonResponse.toString());
                // test if the response is valid json or not
                if (CommonUtilities.isJSONValid(jsonResponse.toString())) {
                    reponse.put("reponse", jsonResponse);
                    reponse.put("method", "getJsonCat");
                    //create a file
                    createFile(file, jsonResponse);
                } else {
                    reponse.put("reponse", "invalidJSON");
                    reponse.put("method", "getJsonCat");
                }
            } catch (JSONRPCException e) {
                rosariservice.desactiveUpdate("getJsonCat",e.toString(),roomtype,id_etab,mContext);
                reponse.put("reponse", "timeouterror");
                // In this case "method" holds the exception text instead of the method name.
                reponse.put("method", e.toString());
            }
            return reponse;
        }


        String sCurrentLine;
        String thejsondata = "";

        try {
            br = new BufferedReader(new FileReader(file));

            // Lines are joined with no separator, which still parses as JSON, since a newline
            // between tokens is only whitespace.
            while ((sCurrentLine = br.readLine()) != null) {
                thejsondata = thejsondata + sCurrentLine;
            }

            try {
                jsonObj = new JSONObject(thejsondata);
            } catch (JSONException e) {
                // A parse error leaves jsonObj null, so the check below reports "invalidJSON".
                rosariservice.desactiveUpdate("getJsonCat",e.toString(),roomtype,id_etab,mContext);

            }
            /// test if the response is valid json or not
            if (jsonObj != null && CommonUtilities.isJSONValid(jsonObj.toString())) {
                reponse.put("reponse", jsonObj);
                reponse.put("method", "getJsonCat");
            } else {
                reponse.put("reponse", "invalidJSON");
                reponse.put("method", "getJsonCat");
            }

        } catch (IOException e) {
            rosariservice.desactiveUpdate("getJsonCat",e.toString(),roomtype,id_etab,mContext);
            reponse.put("reponse", "IOException");
            reponse.put("method", "getJsonCat");
        } finally {
            try {
                if (br != null) br.close();
            } catch (IOException ex) {
                rosariservice.desactiveUpdate("getJsonCat",ex.toString(),roomtype,id_etab,mContext);
                // A close failure overwrites any result already stored in the two keys.
                reponse.put("reponse", "closeexception");
                reponse.put("method", "getJsonCat");
            }
        }

        return reponse;
    }


    /**
     * Writes the JSON text into the cache file. Deleting the file first when update is true forces
     * createNewFile to start afresh, and PrintWriter truncates any existing content in either
     * case.
     */
    private void createFile(File file, JSONObject jsonResponse) {

        if (this.update == true) file.delete();

        try {
            file.createNewFile();
        } catch (IOException e) {
            rosariservice.desactiveUpdate("getJsonCat",e.toString(),roomtype,id_etab,mContext);
        }
        PrintWriter out = null;
        try {
            out = new PrintWriter(file);
            out.print(jsonResponse.toString());
            out.close();
        } catch (FileNotFoundException e) {
            rosariservice.desactiveUpdate("getJsonCat",e.toString(),roomtype,id_etab,mContext);
        }


    }

    @Override
    protected void onPostExecute(Hashtable<String, Object> result) {
        // delegate must be set before execute, because it is called here with no null check.
        delegate.processLandingfinished(result, update);

    }


}

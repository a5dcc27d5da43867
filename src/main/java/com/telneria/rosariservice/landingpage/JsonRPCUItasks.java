/*
 * Loads an establishment's logo configuration through the same cache-or-fetch flow as the
 * background task, using jsonlogo.json and the RPC method "getjsonlogo". If the cache file exists
 * and update is false, the file is parsed. Otherwise the server is called and a valid response is
 * written to the file. Every result in reponse carries the method label "getJsonHotel" and is
 * passed to delegate.processUIfinished on the UI thread.
 */
package com.telneria.rosariservice.landingpage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.telneria.rosariservice.AsyncResponse;
import com.telneria.rosariservice.CommonUtilities;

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

public class JsonRPCUItasks extends AsyncTask<String[], Integer, Hashtable<String, Object>> {

    private String id_etab;
    private final Context mContext;
    boolean update;
    JSONObject jsonResponse;

    public AsyncResponse delegate = null; //Call back interface
    Hashtable<String, Object> reponse = new Hashtable<String, Object>();
    private SharedPreferences sp;


    /**
     * With update true, the cached jsonlogo.json is ignored and overwritten by a fresh server
     * response when that response is valid.
     */
    public JsonRPCUItasks(Context mContext, boolean update, String etabid) {

        this.mContext = mContext;
        this.update = update;
        this.id_etab = etabid;
        sp = PreferenceManager.getDefaultSharedPreferences(mContext);

    }

    @Override
    protected Hashtable<String, Object> doInBackground(String[]... params) {
        // The server URL comes from the "serverjson" preference, and an unset value gives an empty
        // string.
        JSONRPCClient client = JSONRPCClient.create(sp.getString("serverjson",""), null);

        // Set connectivity timeouts
        client.setConnectionTimeout(20000);
        // The connect and read timeouts are both 20 seconds. Exceeding either one ends in the
        // "timeouterror" result below.
        client.setSoTimeout(20000);


        File savedir = new File(mContext.getFilesDir()
                ,"/service_shared_by_provider/landingpage/jsonfiles/");
        if (!savedir.exists())
            savedir.mkdirs();

        File file = new File(mContext.getFilesDir()
                ,"/service_shared_by_provider/landingpage/jsonfiles/jsonlogo.json");

        // use the cached file unless an update is requested
        if (file.exists() && (!update)) {

            BufferedReader br = null;
            String sCurrentLine;
            JSONObject jsonObj = null;
            String thejsondata = "";

            try {

                br = new BufferedReader(new FileReader(file));

                // Lines are joined without their line breaks. This is harmless for JSON because a
                // line break can only be whitespace between tokens.
                while ((sCurrentLine = br.readLine()) != null) {

                    thejsondata = thejsondata + sCurrentLine;
                }
                // A parse failure leaves jsonObj null, so an empty or truncated cache file gives
                // "invalidJSON" rather than an exception.
                try {
                    jsonObj = new JSONObject(thejsondata);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (jsonObj != null && CommonUtilities.isJSONValid(jsonObj.toString())) {
                    reponse.put("reponse", jsonObj);
                    reponse.put("method", "getJsonHotel");
                } else {
                    reponse.put("reponse", "invalidJSON");
                    reponse.put("method", "getJsonHotel");
                }

            } catch (IOException e) {
                reponse.put("reponse", "IOException");
                reponse.put("method", "getJsonHotel");
                e.printStackTrace();
            } finally {
                try {
                    // If closing fails, "closeexception" overwrites whatever result was stored
                    // above.
                    if (br != null)br.close();
                } catch (IOException ex) {
                    reponse.put("reponse", "closeexception");
                    reponse.put("method", "getJsonHotel");
                    ex.printStackTrace();
                }
            }

        }else {

            try {
                jsonResponse = client.callJSONObject("getjsonlogo", id_etab);
                if (CommonUtilities.isJSONValid(jsonResponse.toString())) {
                    reponse.put("reponse", jsonResponse);
                    reponse.put("method", "getJsonHotel");
                    // Only a valid response is written to the cache, so an invalid reply leaves
                    // any earlier file untouched.
                    createFile(file, jsonResponse);
                } else {
                    reponse.put("reponse", "invalidJSON");
                    reponse.put("method", "getJsonHotel");
                }
            } catch (JSONRPCException e) {
                reponse.put("reponse", "timeouterror");
                reponse.put("method", "getJsonHotel");
                e.printStackTrace();
            }

        }

        return reponse;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {

    }

    @Override
    protected void onPostExecute(Hashtable<String, Object> result) {
        delegate.processUIfinished(result);


    }

    /**
     * Overwrites the cache file: createNewFile is a no-op when the file exists, and PrintWriter
     * truncates it before writing. Failures are only printed.
     */
    private void createFile(File file,JSONObject response){

        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        PrintWriter out = null;
        try {
            out = new PrintWriter(file);
            out.print(response.toString());
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }


}

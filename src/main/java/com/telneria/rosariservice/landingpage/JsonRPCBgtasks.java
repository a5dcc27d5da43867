/*
 * Loads an establishment's background configuration, preferring a cached JSON file over the
 * network. If jsonhotelbg.json exists and update is false, it reads and parses that file.
 * Otherwise it calls the RPC method "getBackground" with id_etab and writes a valid response to
 * the same file. Both paths fill reponse with "reponse" (a JSONObject or an error string) and
 * "method", which is always "getBackground". onPostExecute hands the result to
 * delegate.processBgfinished.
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

public class JsonRPCBgtasks extends AsyncTask<String[], Integer, Hashtable<String, Object>> {

    boolean update;
    JSONObject jsonResponse;
    private final Context mContext;
    private String id_etab;
    public AsyncResponse delegate = null; //Call back interface
    Hashtable<String, Object> reponse = new Hashtable<String, Object>();
    private SharedPreferences sp;

    /**
     * Passing update as true forces a network fetch even when the cache file exists, and the
     * fetched response then replaces it.
     */
    public JsonRPCBgtasks(Context mContext, boolean update, String etab) {

        this.mContext = mContext;
        this.update = update;
        this.id_etab = etab;
        sp = PreferenceManager.getDefaultSharedPreferences(mContext);


    }

    private static JsonRPCBgtasks asynsigleton;

    @Override
    protected Hashtable<String, Object> doInBackground(String[]... params) {

        // Only the "serverjson" preference is used here, with an empty string when it is unset.
        JSONRPCClient client = JSONRPCClient.create(sp.getString("serverjson",""), null);

        // Set connectivity timeouts
        client.setConnectionTimeout(20000);
        client.setSoTimeout(20000);



        File savedir = new File(mContext.getFilesDir()
                ,"/service_shared_by_provider/landingpage/jsonfiles/");
        if (!savedir.exists())
            savedir.mkdirs();

        File file = new File(mContext.getFilesDir()
                ,"/service_shared_by_provider/landingpage/jsonfiles/jsonhotelbg.json");

        // use the cached file unless an update is requested
        if (file.exists() && (!update)){

            BufferedReader br = null;
            String sCurrentLine;
            JSONObject jsonObj = null;
            String thejsondata = "";
            try {

                br = new BufferedReader(new FileReader(file));

                // readLine strips line breaks, so the lines are joined directly. This leaves valid
                // JSON intact, since line breaks outside strings are only whitespace. Each line is
                // also printed to standard output.
                while ((sCurrentLine = br.readLine()) != null) {
                    System.out.println(sCurrentLine);
                    thejsondata = thejsondata + sCurrentLine;
                }
                // An empty or corrupt cache file throws JSONException and leaves jsonObj null,
                // which gives the result "invalidJSON".
                try {
                    jsonObj = new JSONObject(thejsondata);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (jsonObj != null && CommonUtilities.isJSONValid(jsonObj.toString())) {
                    reponse.put("reponse", jsonObj);
                    reponse.put("method", "getBackground");
                } else {
                    reponse.put("reponse", "invalidJSON");
                    reponse.put("method", "getBackground");
                }

            } catch (IOException e) {
                reponse.put("reponse", "IOException");
                reponse.put("method", "getBackground");
                e.printStackTrace();
            } finally {
                // A close failure replaces any result already stored with "closeexception".
                try {
                    if (br != null)br.close();
                } catch (IOException ex) {
                    reponse.put("reponse", "closeexception");
                    reponse.put("method", "getBackground");
                    ex.printStackTrace();
                }
            }

        }else {

            try {


                // A timeout or any other RPC failure arrives as JSONRPCException and is reported
                // as "timeouterror".
                jsonResponse = client.callJSONObject("getBackground", id_etab);
                if (CommonUtilities.isJSONValid(jsonResponse.toString())) {
                    reponse.put("reponse", jsonResponse);
                    reponse.put("method", "getBackground");
                    createFile(file, jsonResponse);
                } else {
                    reponse.put("reponse", "invalidJSON");
                    reponse.put("method", "getBackground");
                }
            } catch (JSONRPCException e) {
                reponse.put("reponse", "timeouterror");
                reponse.put("method", "getBackground");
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
        delegate.processBgfinished(result);

    }

    /**
     * createNewFile does nothing if the file exists. PrintWriter then truncates the file, so a
     * refresh fully replaces the cached content. Errors are only printed.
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

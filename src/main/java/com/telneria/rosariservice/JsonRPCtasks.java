/*
 * Loads the IPTV category JSON either from the cached file jsoncat.json in app storage or from the
 * JSON-RPC method "getJsonIPTVCat" on the server named by the "serverjson" preference. The server
 * is used when that file is missing or update is true, and a valid reply from it is written back
 * to the cache. The outcome goes into a Hashtable under "reponse", holding the JSONObject or an
 * error string such as "invalidJSON", "IOException", "closeexception" or "timeouterror", and under
 * "method". That table is passed with update and switchcat to delegate.processfinished on the UI
 * thread.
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

public class JsonRPCtasks extends AsyncTask<String[], Integer, Hashtable<String, Object>> {

    public AsyncResponse delegate = null;
    Hashtable<String, Object> reponse = new Hashtable<String, Object>();
    JSONObject jsonResponse;
    SharedPreferences sp;
    private final Context mContext;
    boolean update;
    boolean switchcat;
    public JsonRPCtasks(Context context, boolean update ,boolean switchcat){
        mContext = context;
        this.update = update;
        this.switchcat =switchcat;
        // The default preferences supply "serverjson" and "etab_id", and both fall back to an
        // empty string when absent.
        sp = PreferenceManager.getDefaultSharedPreferences(mContext);


    }

    @Override
    protected Hashtable<String, Object> doInBackground(String[]... params  ) {
        // The client is built on every run, even when the cached file is used instead.
        JSONRPCClient client = JSONRPCClient.create(sp.getString("serverjson", ""), null);
        // Both timeouts are 20000 ms, that is 20 seconds, one for connecting and one for reading.
        client.setConnectionTimeout(20000);
        client.setSoTimeout(20000);
        File savedir = new File (mContext.getFilesDir() ,"/service_shared_by_provider/iptv/jsonfiles/");
        if (!savedir.exists()) {
            savedir.mkdirs();
        }
        File file = new File(mContext.getFilesDir(),"/service_shared_by_provider/iptv/jsonfiles/jsoncat.json");
        // The cache is read only when it exists and no update was requested; otherwise the server
        // is queried.
        if(file.exists() && !update) {
            BufferedReader br = null;
            JSONObject jsonObj = null;
            try {
                String sCurrentLine;
                String thejsondata = "";
                br = new BufferedReader(new FileReader(file));

                // readLine drops line breaks, so lines are joined directly; createFile writes
                // JSONObject.toString, which is a single line.
                while ((sCurrentLine = br.readLine()) != null) {
                    thejsondata += sCurrentLine;

                }
                try {
                    // A parse failure leaves jsonObj null, which selects the "invalidJSON" branch
                    // below.
                    jsonObj = new JSONObject(thejsondata);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(jsonObj != null && CommonUtilities.isJSONValid(jsonObj.toString())) {
                    reponse.put("reponse", jsonObj);
                    reponse.put("method", "getJsonIPTVCat");
                }
                else {
                    reponse.put("reponse", "invalidJSON");
                    reponse.put("method", "getJsonIPTVCat");
                }

            } catch (IOException e) {
                reponse.put("reponse", "IOException");
                reponse.put("method", "getJsonIPTVCat");
                e.printStackTrace();
            } finally {
                try {
                    if (br != null)br.close();
                } catch (IOException ex) {
                    // Hashtable.put replaces the earlier value, so a close failure overrides a
                    // successful "reponse" with "closeexception".
                    reponse.put("reponse", "closeexception");
                    reponse.put("method", "getJsonIPTVCat");
                    ex.printStackTrace();
                }
            }
        }
        else {
            Log.d("updating", update + "");
            try {
                // The "etab_id" preference is sent as the single positional argument of the RPC.
                jsonResponse = client.callJSONObject("getJsonIPTVCat", sp.getString("etab_id", ""));
                if (CommonUtilities.isJSONValid(jsonResponse.toString())) {
                    reponse.put("reponse", jsonResponse);
                    reponse.put("method", "getJsonIPTVCat");
                    // The "switch" key is only added on a successful network fetch, never on the
                    // cache path.
                    reponse.put("switch", switchcat);
                    createFile(file, jsonResponse);
                } else {
                    reponse.put("reponse", "invalidJSON");
                    reponse.put("method", "getJsonIPTVCat");
                }
            }
            catch (JSONRPCException e) {
                reponse.put("reponse", "timeouterror");
                // On an RPC failure "method" holds the exception text rather than the method name.
                reponse.put("method", e.toString());
                e.printStackTrace();
            }
        }
        return reponse;
    }



    @Override
    protected void onProgressUpdate(Integer... values) {}

    @Override
    protected void onPostExecute(Hashtable<String, Object> result) {
        if(delegate  == null) {
            Log.d("nonPostExecuteullite", "treu");

        }
        else {

            Log.d("nonPostExecuteullite", "not nulle");
        }
        // delegate is dereferenced after the log whether or not it is null, so it must be assigned
        // before execute.
        delegate.processfinished(result,update,switchcat);
    }


    /**
     * PrintWriter on a File truncates any existing content, so the cache always holds only the
     * latest reply.
     */
    private void createFile(File file ,  JSONObject  result  ) {
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        PrintWriter out;
        try {
            out = new PrintWriter(file);
            out.print(result.toString());
            out.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }
}

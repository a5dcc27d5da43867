/*
 * Fetches the detail data for one sub-category over JSON-RPC on a background thread, caches it as
 * a JSON file and reports to a callback. Only cattypes "catvod" does any work: it calls
 * "getfilmbyid" with souscatid and id_etab, and writes a valid response to disk. The result
 * Hashtable has the keys "reponse" (the JSONObject or an error string) and "method". For the other
 * types it stays empty. onPostExecute passes the result, cattypes and
 * souscatnumberfromjsonresponsedetailvod to delegate.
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

public class JsonLandingVODDetailSousCatFilmsRPCtask extends AsyncTask<String[], Integer, Hashtable<String, Object>> {

    private final Context mContext;
    String roomtype;
    private String id_etab;
    boolean update;
    JSONObject jsonResponse;

    public AsyncResponse delegate = null; //Call back interface
    Hashtable<String, Object> reponse = new Hashtable<String, Object>();
    private SharedPreferences sp;
    String souscatid , cattypes;

    /**
     * cattypes, souscatid and etab are logged and used in string calls, so they should be
     * non-null. cattypes.equalsIgnoreCase in doInBackground throws on null.
     */
    public JsonLandingVODDetailSousCatFilmsRPCtask(Context mContext, String souscatid, String cattypes, String etab, int souscatnumberfromjsonresponsedetailvod) {

        this.mContext = mContext;
        this.cattypes = cattypes;
        this.souscatid = souscatid;
        this.id_etab = etab;
        sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        this.souscatnumberfromjsonresponsedetailvod = souscatnumberfromjsonresponsedetailvod;
        Log.d("cattypes" , cattypes);
        Log.d("souscatid" , souscatid);
        Log.d("etabid" , etab);
        Log.d("souscatnumberfromjsonresponsedetailvod" ,""+ souscatnumberfromjsonresponsedetailvod);

    }

    private static JsonLandingVODDetailSousCatFilmsRPCtask asynsigleton;
    private int souscatnumberfromjsonresponsedetailvod;

    @Override
    protected Hashtable<String, Object> doInBackground(String[]... params) {


        // The server URL is the "serverjsonairwave" preference. If that is absent, it falls back
        // to "serverjson", then to an empty string.
        JSONRPCClient client = JSONRPCClient.create(sp.getString("serverjsonairwave", sp.getString("serverjson", "")), null);

        // Set connectivity timeouts
        client.setConnectionTimeout(20000);
        // Both the connect timeout and the read timeout are 20000 ms (20 s).
        client.setSoTimeout(20000);

        Log.d("vodsouscatid" , souscatid);

        File savedir = new File(mContext.getFilesDir()
                , "/service_shared_by_provider/landingpage/jsonfiles/");
        if (!savedir.exists())
            savedir.mkdirs();


        // The cache name joins fixed text with cattypes and souscatid. For example, "catvod" and
        // "12" give jsonsouscatcatvod12.json.
        File file = new File(mContext.getFilesDir()
                , "/service_shared_by_provider/landingpage/jsonfiles/" + "json" + "sous" + "cat"
                + cattypes + souscatid + ".json");

        try {
            // The "catjeux", "catmusic" and "catquestionnaire" branches are empty. Those types,
            // and any unmatched type, return an empty Hashtable that is still passed to delegate.
            if (cattypes.equalsIgnoreCase("catjeux")){


            }else if (cattypes.equalsIgnoreCase("catvod")){
                Log.d("catvod stataement" ,"OK");
                Log.d("catvod client" ,sp.getString("serverjsonairwave", sp.getString("serverjson", "")));
                // rosariservice.stratovod is a shared static string. Each call appends the id,
                // then the response text or the exception text, so it grows with every call.
                rosariservice.stratovod = rosariservice.stratovod + souscatid;
                jsonResponse = client.callJSONObject("getfilmbyid", souscatid, id_etab);
                 rosariservice.stratovod =  rosariservice.stratovod + jsonResponse.toString();
                Log.d("getJsonVod" , jsonResponse.toString());
                // Only a valid response is cached. An invalid one is reported as "invalidJSON" and
                // nothing is written.
                if (CommonUtilities.isJSONValid(jsonResponse.toString())) {
                    reponse.put("reponse", jsonResponse);
                    reponse.put("method", "getJsonsousCatvod");
                    createFile(file, jsonResponse);
                } else {
                    reponse.put("reponse", "invalidJSON");
                    reponse.put("method", "getJsonsousCatvod");
                }

            }else if (cattypes.equalsIgnoreCase("catmusic")){


            }else if (cattypes.equalsIgnoreCase("catquestionnaire")){


            }



        } catch (JSONRPCException e) {
            // Any JSONRPCException, including a timeout, is reported as "timeouterror" with method
            // "getJsonApps", not "getJsonsousCatvod".
            rosariservice.stratovod = rosariservice.stratovod+ e.toString();
            rosariservice.desactiveUpdate("JsonLandingAppsRPCtasks" , e.toString() , roomtype , id_etab , mContext);
            reponse.put("reponse", "timeouterror");
            reponse.put("method", "getJsonApps");
            e.printStackTrace();
        }

        return reponse;
    }

    private void createFile(File file, JSONObject response) {
        // update is never assigned in this class, so it stays false. The existing file is then
        // overwritten, because PrintWriter truncates it.
        if (update){
            file.delete();
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            rosariservice.desactiveUpdate("JsonLandingAppsRPCtasks" , e.toString() , roomtype , id_etab , mContext);
            e.printStackTrace();
        }
        PrintWriter out = null;
        try {
            // PrintWriter keeps write errors to itself instead of throwing, so only a failure to
            // open the file reaches the catch.
            out = new PrintWriter(file);
            out.print(response.toString());
            out.close();
        } catch (FileNotFoundException e) {
            rosariservice.desactiveUpdate("JsonLandingAppsRPCtasks" , e.toString() , roomtype , id_etab , mContext);
            e.printStackTrace();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {

    }

    @Override
    protected void onPostExecute(Hashtable<String, Object> result) {
        // delegate must be set before execute, since it is called here on the UI thread without a
        // null check.
        delegate.processfinishedDownloadDetailElements(result , cattypes , souscatnumberfromjsonresponsedetailvod);

    }
}

/*
 * Reads a date string over HTTP from the "server" preference followed by "newone/datebox.php".
 * Unless the body is "vide", it sets the device clock by piping a "date -s" command into a root
 * shell. All work happens in doInBackground through getTime, errors are swallowed, the task always
 * returns "OK", and onPostExecute does nothing.
 */
package com.telneria.rosariservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import org.json.JSONObject;

public class JsonTimetasks   extends AsyncTask<String[], Integer, String > {

    public AsyncTimeResponse delegate = null;
    Hashtable<String, Object> reponse = new Hashtable<String, Object>();
    JSONObject jsonResponse;

    private final Context mContext;
    boolean switchcat;

    SharedPreferences sp;
    public JsonTimetasks(Context context){
        mContext = context;
        sp = PreferenceManager.getDefaultSharedPreferences(mContext);

    }

    @Override
    protected String doInBackground(String[]... params  ) {

        // Blocks until the HTTP read and any shell command finish; the returned value does not
        // reflect success.
        getTime();

        return "OK";
    }

    /**
     * Starts su, writes the quoted date command and then exit to its standard input, and waits for
     * the shell to end; it needs a device where su is available.
     */
    private void changeSystemTime(String total){

        try {

            Process process = Runtime.getRuntime().exec("su"); //escalate privilege

            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            // Each whitespace-separated word of total is quoted separately, so the shell passes
            // them to date as distinct arguments.
            String command ="date -s "+shellQuote(total)+"\n";

            Log.e("command",command);
            os.write(command.getBytes("UTF-8"));
            os.flush();
            // exit ends the root shell so that waitFor below returns.
            os.writeBytes("exit\n");
            os.flush();

            process.waitFor();
        } catch (InterruptedException e) {
            e.toString();

        } catch (IOException e) {
            e.toString();

        }

    }

    /**
     * Splits the trimmed value on runs of whitespace and wraps each word in single quotes, so "a
     * b" becomes "'a' 'b'"; an empty or blank value gives an empty string.
     */
    private static String shellQuote(String value) {
        StringBuilder quoted = new StringBuilder();
        for (String part : value.trim().split("\\s+")) {
            if (part.isEmpty()) continue;
            if (quoted.length() > 0) quoted.append(' ');
            // An embedded quote closes the quoting, adds an escaped quote and reopens it, so it's
            // becomes 'it'\''s'.
            quoted.append('\'').append(part.replace("'", "'\\''")).append('\'');
        }
        return quoted.toString();
    }

    private void getTime(){
        URL time = null;
        try {
            // The path is appended directly, so the "server" value must end with a slash.
            time = new URL(sp.getString("server", "")+"newone/datebox.php");
        } catch (MalformedURLException e) {
            e.toString();
        }
        BufferedReader in = null;

        try {
            // If the URL was malformed, time is null and this throws a NullPointerException, which
            // is caught below and leaves in null.
            InputStream stream = time.openStream();
            if ( stream != null )
                in = new BufferedReader(
                        new InputStreamReader(stream));
        } catch (Exception e) {
            e.toString();
        }
        StringBuilder total = new StringBuilder();
        try {
            if(in != null) {
                String inputLine;
                // Lines are appended without separators, so a multi-line body becomes one string.
                while ((inputLine = in.readLine()) != null) {
                    System.out.println(inputLine);
                    total.append(inputLine);
                }

                Log.d("timefromserver", "hadi achi " + total.toString());

                // Only the exact body "vide" skips the update; any other text, including an empty
                // body, is passed to date -s.
                if (!"vide".equals(total.toString()))
                    changeSystemTime(total.toString());
            }
            else Log.e("Time from server","in null response");

        } catch (IOException e) {
            e.toString();
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

    }


    @Override
    protected void onProgressUpdate(Integer... values) {}

    @Override
    protected void onPostExecute(String result) {

    }


}

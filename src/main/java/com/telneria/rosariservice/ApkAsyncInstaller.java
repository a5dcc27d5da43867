package com.telneria.rosariservice;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.DataOutputStream;

/**
 * Runs the command it is given in the box's root shell, then ends the shell.
 */
public class ApkAsyncInstaller extends AsyncTask<String, Integer, String> {

	/** USBDetector hands in its Context; the shell needs none. */
	public ApkAsyncInstaller(Context con) {
	}

	@Override
	protected String doInBackground(String... commands) {
		Process process = null;
		try {
			process = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			os.write((commands[0] + "\n").getBytes("UTF-8"));
			os.writeBytes("exit\n");
			os.flush();
			os.close();
			process.waitFor();
			return "ok";
		} catch (Exception e) {
			Log.e("ApkAsyncInstaller", e.toString());
			return "error";
		} finally {
			if (process != null)
				process.destroy();
		}
	}
}

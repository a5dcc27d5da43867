/*
 * Loads the hotel information list for one type and downloads and unpacks the zip archives it
 * names, then refreshes the copies of the shared folder. getHotelInformation starts a
 * JsonRPCHotelInfotask, and its result comes back to processInfoFinish. That method walks each
 * entry, and every "html" entry's language map leads to one JsonRPCHotelZiptask per chosen
 * variant. Each zip result returns to processZipFinish, which unpacks a freshly downloaded archive
 * and calls activateUpdate. The entry counter is shared across these callbacks, and the broadcast
 * is sent once the counter reaches the expected count.
 */
package com.telneria.rosariservice.hotelinfo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.telneria.rosariservice.rosariservice;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HotelInformation implements AsyncResponse {
	Context ctx;
	/**
	 * Counts the entries passed to testinfotype; it is compared with hotelinfonumber and reset to
	 * 0 when they match.
	 */
	private int hotelinfonumberinc;
	/**
	 * The number of entries expected, set by the constructor; testinfotype zeroes it together with
	 * the counter.
	 */
	private int hotelinfonumber;

	public HotelInformation(Context context, int hotelinfonumber) {
		this.ctx = context;
		this.hotelinfonumber = hotelinfonumber;
	}

	public void getHotelInformation(String type, boolean update,
			String variant_lang_push, SharedPreferences sp) {
		JsonRPCHotelInfotask jrhit = new JsonRPCHotelInfotask(ctx, sp, update,
				type, variant_lang_push);

		// Run asynchronously to network API call
		String[] param = new String[1];
		param[0] = type;
		// The single type string arrives as arg0[0][0] in doInBackground.
		jrhit.execute(param);

		jrhit.delegate = this;
	}

	@Override
	public void processInfoFinish(Hashtable<String, Object> result,
			boolean update, String variant_lang_push) {

		// The "reponse" value is either a parsed JSONObject or one of the sentinel strings that
		// checkReposne rejects.
		Log.d("processInfoFinish", result.get("reponse").toString());
		// get the json object
		if (checkReposne(result)) {
			JSONObject theresultapp = (JSONObject) result.get("reponse");
			Iterator<?> keys = theresultapp.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				Log.d(key, "not a json object");
				// The "md5" key is not an entry, so it is neither dispatched nor counted.
				if (key.equalsIgnoreCase("md5")) {
					Log.d(key, "not a json object");
					continue;
				}
				try {
					Log.d(key, theresultapp.get(key).toString());
					// Only object-valued keys are entries; any other value is skipped without
					// counting.
					if (theresultapp.get(key) instanceof JSONObject) {
						JSONObject row = (JSONObject) theresultapp.get(key);
						String appname = (String) row.get("app_name");
						String type = (String) row.get("type");
						String content = (String) row.get("content");
						String websitepath = (String) row.get("websitePath");

						// Each of the four fields is read with get, so a missing one throws
						// JSONException, which is logged before the loop moves on to the next key.
						testinfotype(appname, type, content, websitepath,
								update, variant_lang_push);
					}
				} catch (JSONException e) {
					rosariservice.desactiveUpdate("processInfoFinish",
							e.toString(), "", "", ctx);
					e.printStackTrace();
				}
			}
		}
		// activation de la copie des fichiers
		activateUpdate();

		// Create the new intent
		Intent i = new Intent("com.telneria.rosariservice.hotelinformation");
		// Broadcast the intent
		ctx.sendBroadcast(i);

	}

	private void testinfotype(String appname, String type, String content,
			String websitepath, boolean update, String variant_lang_push) {
		Log.d("testinfotype", type);
		// Only "html" entries start downloads, but every entry still counts toward the total
		// below.
		if (type.equalsIgnoreCase("html")) {
			// get the page
			displayHTMLContent(websitepath, update, variant_lang_push);

		}
		hotelinfonumberinc++;

		Log.d("hotelinfonumberinc", "" + hotelinfonumberinc);
		Log.d("hotelinfonumber", "" + hotelinfonumber);
		// With hotelinfonumber 3, the third entry brings the counter to 3, sends the broadcast and
		// zeroes both fields.
		if (hotelinfonumberinc == hotelinfonumber) {
			// Create the new intent
			Intent i = new Intent("com.telneria.rosariservice.hotelinformation");
			// Broadcast the intent
			ctx.sendBroadcast(i);
			hotelinfonumberinc = 0;
			hotelinfonumber = 0;
		}
	}

	private void displayHTMLContent(String websitepath, boolean update,
			String variant_lang_push) {
		// convert in json
		try {
			// The websitePath value is JSON text that maps each language variant to a zip path,
			// for example {"fr":"a.zip","en":"b.zip"}.
			JSONObject theresultapp = new JSONObject(websitepath);
			// With "all", one zip task runs per variant; otherwise only the named variant runs, so
			// "en" in the example above fetches just "b.zip".
			if (variant_lang_push.equalsIgnoreCase("all")) {
				for (int index = 0; index < theresultapp.length(); index++) {
					String languagevariant = theresultapp.names().get(index)
							.toString();
					getHotelZip(theresultapp.getString(languagevariant), update);
				}
			} else {
				// A variant missing from the map makes getString throw, which disables the update
				// for this entry only.
				try {
					String languagevariant = theresultapp
							.getString(variant_lang_push);
					getHotelZip(languagevariant, update);
				} catch (Exception e) {
					rosariservice.desactiveUpdate("displayHTMLContent",
							e.toString(), "", "", ctx);
					Log.d("displayHTMLContent", e.toString());
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

	}

	private void getHotelZip(String zipname, boolean update) {
		Log.d("zipname", zipname);
		JsonRPCHotelZiptask jrbgt = new JsonRPCHotelZiptask(ctx, update);

		// The task reads index 0 as the type and index 1 as the zip path.
		Vector paramszipasync = new Vector(2);
		paramszipasync.add("zip");
		paramszipasync.add(zipname);

		jrbgt.execute(paramszipasync);
		jrbgt.delegate = this;
	}

	// Finish process zip file
	@SuppressWarnings({ "unused", "rawtypes" })
	@Override
	public void processZipFinish(Vector result) {
		// Indexes follow the order in which the zip task fills its Vector: 2 is the parent folder,
		// 3 is the file name and 4 is the unzip flag.
		String foldername = (String) result.get(2);
		String zipname = (String) result.get(3);
		// Drops the last extension, so "lobby.zip" unpacks into a "lobby" folder next to the
		// archive.
		String destdir = zipname.substring(0, zipname.lastIndexOf("."));
		boolean unzipfirst = (Boolean) result.get(4);
		Log.d("unzip first", unzipfirst + "");
		// Only unpacks a zip that was just downloaded.
		if (unzipfirst) {
			unpackZip(foldername, zipname, destdir);
		}
		// Runs for cached zips as well, so every zip callback refreshes the working copy.
		activateUpdate();
	}

	private boolean unpackZip(String path, String zipname, String destdir) {
		InputStream is;
		ZipInputStream zis;
		try {
			String filename;
			is = new FileInputStream(path + "/" + zipname);
			zis = new ZipInputStream(new BufferedInputStream(is));
			File baseDir = new File(path + "/" + destdir);
			String basePath = baseDir.getCanonicalPath();

			byte[] buffer = new byte[1024];
			ZipEntry ze;

			while ((ze = zis.getNextEntry()) != null) {
				filename = ze.getName();
				Log.d("filename", filename);

				// Entry names are resolved against the destination folder, and entries whose
				// canonical path falls outside it are skipped.
				File fmd = new File(baseDir, filename);
				if (!isInsideFolder(basePath, fmd)) {
					zis.closeEntry();
					continue;
				}

				if (ze.isDirectory()) {
					fmd.mkdirs();
					continue;
				}

				// The parent folders are created for every file entry, because an archive may list
				// a file before its folder or omit the folder.
				File parentDir = new File(fmd.getParent());
				parentDir.mkdirs();

				FileOutputStream fout = new FileOutputStream(fmd);

				int count;

				// Copies in 1024-byte chunks until the entry's stream reports its end.
				while ((count = zis.read(buffer)) != -1) {
					fout.write(buffer, 0, count);
				}

				fout.close();
				zis.closeEntry();
			}

			zis.close();
			return true;
		} catch (IOException e) {
			// Any read or write failure stops the whole archive and disables the update, and the
			// method then returns false.
			rosariservice.desactiveUpdate("displayHTMLContent", e.toString(),
					"", "", ctx);
			e.printStackTrace();
		}
		return false;
	}

	private boolean isInsideFolder(String basePath, File f) throws IOException {
		String p = f.getCanonicalPath();
		// The separator stops a sibling such as "/x/lobby2" from matching the base "/x/lobby",
		// while the base itself still counts as inside.
		return p.equals(basePath) || p.startsWith(basePath + File.separator);
	}

	private boolean checkReposne(Hashtable<String, Object> result) {
		// These four strings are the failure markers that JsonRPCHotelInfotask stores; the
		// comparison ignores case, and a JSON object's text never equals any of them.
		if (result.get("reponse").toString().equalsIgnoreCase("timeouterror")
				|| result.get("reponse").toString()
				.equalsIgnoreCase("IOException")
				|| result.get("reponse").toString()
				.equalsIgnoreCase("closeexception")
				|| result.get("reponse").toString()
				.equalsIgnoreCase("invalidJSON")) {
			return false;
		} else {
			return true;
		}
	}

	private void activateUpdate() {
		File src_folder = new File(ctx.getFilesDir(),
				"/service_shared_by_provider/hotelinformation");

		File backup_folder = new File(ctx.getFilesDir(),
				"/service_shared_by_provider/hotelinformation_backup");

		File working_folder = new File(ctx.getFilesDir(),
				"/service_shared_by_provider/hotelinformation_working");

		// The backup is copied only once, from the first state seen, and is never overwritten
		// afterwards.
		if (!backup_folder.exists()) {
			try {
				FileUtils.copyDirectory(src_folder, backup_folder);
			} catch (IOException e) {
				rosariservice.desactiveUpdate("activateUpdate", e.toString(),
						"", "", ctx);
				e.printStackTrace();
			}
		}

		try {
			working_folder.delete();
			// The working folder is copied again from the source on every call.
			FileUtils.copyDirectory(src_folder, working_folder);
		} catch (IOException e) {
			rosariservice.desactiveUpdate("activateUpdate IOException",
					e.toString(), "", "", ctx);
			e.printStackTrace();
		}

	}
}

package com.telneria.rosariservice;

import android.net.Uri;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtilities {

	/** True when the text is a JSON object or a JSON array. */
	public static boolean isJSONValid(String text) {
		try {
			new JSONObject(text);
		} catch (JSONException notAnObject) {
			try {
				new JSONArray(text);
			} catch (JSONException notAnArray) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The name a download from this URL is saved under: the decoded last path segment ("null" when
	 * there is none) without any folder part, so that the file stays in the folder it is put in.
	 */
	public static String fileName(String url) {
		return new File(String.valueOf(Uri.parse(url).getLastPathSegment())).getName();
	}
}

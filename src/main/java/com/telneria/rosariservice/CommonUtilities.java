package com.telneria.rosariservice;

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
}

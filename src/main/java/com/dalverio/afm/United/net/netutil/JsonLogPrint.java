package com.dalverio.afm.United.net.netutil;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonLogPrint {
	/**
	 * Logs json indented. Text that is not JSON is logged as it is.
	 */
	public static void printJson(String tag, String json) {
		String message;
		try {
			if(json.trim().startsWith("["))
				message = new JSONArray(json).toString(4);
			else
				message = new JSONObject(json).toString(4);
		} catch (JSONException e) {
			message = json;
		}
		Log.i(tag, message);
	}
}

/*
 * Request contract: builds a JSON body and reports its target URL.
 */
package com.dalverio.afm.United.net.data;

import org.json.JSONException;
import org.json.JSONObject;

public interface IBaseData {
	public JSONObject makeJson(Object data) throws JSONException;

	public String getConnUrl();
}

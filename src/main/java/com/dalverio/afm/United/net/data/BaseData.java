package com.dalverio.afm.United.net.data;

import android.content.Context;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every request and reply. Subclasses set conn_url and json_obj_name and put their fields
 * into getBaseJsonObj(). The fields here are transient so Gson neither sends nor parses them.
 */
public abstract class BaseData implements IBaseData {
	public transient String conn_url;
	protected transient String json_obj_name;

	protected transient Context mContext;
	protected transient String mJsonString;

	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * Keeps the reply text this object was parsed from.
	 */
	public void setJsonString(Context context, String jsonString) {
		mContext = context;
		mJsonString = jsonString;
	}

	protected JSONObject getBaseJsonObj() throws JSONException {
		return new JSONObject();
	}

	/**
	 * Fallback for data that is not the subclass's RequestData: its public fields as JSON.
	 */
	@Override
	public JSONObject makeJson(Object data) throws JSONException {
		if(data == null)
			return getBaseJsonObj();
		return new JSONObject(new Gson().toJson(data));
	}

	@Override
	public String getConnUrl() {
		return conn_url;
	}
}

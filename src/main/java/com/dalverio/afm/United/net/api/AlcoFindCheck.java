/*
 * Describes the check call: it posts col_off_key and col_id to the prefix plus
 * "/uvis/alcofind/check" and reads back result, errCode, errMsg and col_off_name. Its only
 * constructor takes a String, so createTrClass cannot build it; callers pass an instance to doApi.
 */
package com.dalverio.afm.United.net.api;

import com.dalverio.afm.United.net.data.BaseData;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class AlcoFindCheck extends BaseData {
    public static class RequestData {
        public String col_off_key;
        public String col_id;
    }

    @SerializedName("result")
    public boolean result = false;

    @SerializedName("errCode")
    public String errCode = "";

    @SerializedName("errMsg")
    public String errMsg = "";

    @SerializedName("col_off_name")
    public String col_off_name = "";

    public AlcoFindCheck(String url_prefix) {
        this.conn_url = url_prefix + "/uvis/alcofind/check";
        this.json_obj_name = "";
    }

    @Override
	public JSONObject makeJson(Object data) throws JSONException {
		if(data instanceof RequestData)
		{
			JSONObject jsonBuffer = getBaseJsonObj();
            RequestData reqData = (RequestData)data;

            jsonBuffer.put("col_off_key", reqData.col_off_key);
            jsonBuffer.put("col_id", reqData.col_id);

            return jsonBuffer;
		}

		// Any other data type falls back to BaseData's makeJson.
		return super.makeJson(data);
	}

}

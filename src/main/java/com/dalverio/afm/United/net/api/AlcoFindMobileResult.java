/*
 * Posts the RequestData fields to the prefix plus "/uvis/alcofind/mobile/resultNew" and reads back
 * result, errCode and errMsg. makeJson copies each field under its own key and adds fixed values
 * that the caller cannot change. The only constructor takes a String, so an instance, not a Class,
 * must be passed to doApi.
 */
package com.dalverio.afm.United.net.api;

import com.dalverio.afm.United.net.data.BaseData;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class AlcoFindMobileResult extends BaseData {
	public static class RequestData {
		public String col_off_key;
		public String col_number;
		public String col_id_length;
		public String col_id;
		public String col_img_type;
		public String col_img_size;
		public String col_img_base64;
		public String col_img_name;
		public String col_result;
		public String col_time;
		public String col_location;
		public String col_service_date;
		public String col_count_normal;
		public String col_remain_date;
		public String col_error_code;
	}

	@SerializedName("result")
	public boolean result;
	
	@SerializedName("errCode")
	public String errCode;
	
	@SerializedName("errMsg")
	public String errMsg;

	public AlcoFindMobileResult(String url_prefix) {
		this.conn_url = url_prefix + "/uvis/alcofind/mobile/resultNew";
		this.json_obj_name = "";
	}

    @Override
	public JSONObject makeJson(Object data) throws JSONException {
		if(data instanceof RequestData)
		{
			JSONObject jsonBuffer = getBaseJsonObj();
			RequestData reqData = (RequestData)data;

			// org.json's put drops the key when the value is null, so a RequestData field left
			// null is missing from the body rather than sent as null.
			jsonBuffer.put("col_off_key", reqData.col_off_key);
			jsonBuffer.put("col_number", reqData.col_number);
			// The fixed entries are col_id_type "1", col_result_type "N", device_type "M", and
			// empty strings for col_count_quick and col_empty1 to col_empty3.
			jsonBuffer.put("col_id_type", "1");
			jsonBuffer.put("col_id_length", reqData.col_id_length);
			jsonBuffer.put("col_id", reqData.col_id);
			jsonBuffer.put("col_img_type", reqData.col_img_type);
			jsonBuffer.put("col_img_size", reqData.col_img_size);
			// The Base64 text contains "/" characters, which NetworkModule unescapes after
			// toString, so the image data reaches the server unchanged.
			jsonBuffer.put("col_img_base64", reqData.col_img_base64);
			jsonBuffer.put("col_img_name", reqData.col_img_name);
			jsonBuffer.put("col_result_type", "N");
			jsonBuffer.put("col_result", reqData.col_result);
			jsonBuffer.put("col_time", reqData.col_time);
			jsonBuffer.put("col_location", reqData.col_location);
			jsonBuffer.put("col_service_date", reqData.col_service_date);
			jsonBuffer.put("col_count_quick", "");
			jsonBuffer.put("col_count_normal", reqData.col_count_normal);
			jsonBuffer.put("col_remain_date", reqData.col_remain_date);
			jsonBuffer.put("col_error_code", reqData.col_error_code);
			jsonBuffer.put("col_empty1", "");
			jsonBuffer.put("col_empty2", "");
			jsonBuffer.put("col_empty3", "");
			jsonBuffer.put("device_type", "M");

			return jsonBuffer;
		}

		// Any other data type falls back to BaseData's makeJson.
		return super.makeJson(data);
	}

}

package com.dalverio.afm.United.net.api;

import com.dalverio.afm.United.net.data.BaseData;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has a public no-argument constructor, so the Class-based doApi overloads can create it, and Gson
 * runs it when parsing. conn_url is not assigned in this class: the sender sets it to the URL saved
 * for direct input.
 */
public class Tr_save_result extends BaseData {
	public static class RequestData {
		public String usercode;//APP계정코드
		public String col_number;//커스터머번호
		public String col_id_length;//ID타입길이
		public String col_id;//id
		public String col_img_type;//이미지파일타입
		public String col_img_size;//이미지파일사이즈
		public String col_img_base64;//이미지파일
		public String col_result;//결과
		public String col_time;//시간
		public String col_location;//위도.경도
		public String col_service_date;//서비스날짜
		public String col_count_normal;//나머지 일반 횟수
		public String col_remain_date;
		public String col_error_code;
	}

	@SerializedName("result")
	public boolean result;
	
	@SerializedName("errCode")
	public String errCode;
	
	@SerializedName("errMsg")
	public String errMsg;

	public Tr_save_result() {
		this.json_obj_name = "";
	}

	@Override
	public JSONObject makeJson(Object data) throws JSONException {
		if(data instanceof RequestData)
		{
			JSONObject jsonBuffer = getBaseJsonObj();
			RequestData reqData = (RequestData)data;

			// Null RequestData fields are dropped from the body, because org.json put with null
			// removes the key.
			jsonBuffer.put("usercode", reqData.usercode);
			// userpswd is always sent empty. Unlike AlcoFindMobileResult, no col_img_name or
			// device_type is sent.
			jsonBuffer.put("userpswd", "");
			jsonBuffer.put("col_number", reqData.col_number);
			jsonBuffer.put("col_id_type", "1");
			jsonBuffer.put("col_id_length", reqData.col_id_length);
			jsonBuffer.put("col_id", reqData.col_id);
			jsonBuffer.put("col_img_type", reqData.col_img_type);
			jsonBuffer.put("col_img_size", reqData.col_img_size);
			jsonBuffer.put("col_img_base64", reqData.col_img_base64);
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

			return jsonBuffer;
		}

		return super.makeJson(data);
	}

}

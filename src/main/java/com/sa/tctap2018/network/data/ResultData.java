/*
 * Reads the fields of a response's "result" object, which JSONRequest checks to decide whether the
 * request succeeded.
 */
package com.sa.tctap2018.network.data;

import com.sa.tctap2018.network.IJSonData;

import org.json.JSONObject;

/**
 * The "result" object of a response: its code, message and error message.
 */
public class ResultData extends BaseData {

	private static final long serialVersionUID = 4650915262370145842L;

	public ResultData(String methodName, JSONObject jsonObject) throws Exception {
		super(methodName, jsonObject);
	}

	public int getCode() {
		// Returns -1 when the code is missing or is not a number.
		return jsonObject.optInt(IJSonData.ATTR_CODE, -1);
	}

	public String getMessage() {
		// Null when the key is absent or holds JSON null, through BaseData.getString.
		return getString(IJSonData.ATTR_MESSAGE);
	}

	public String getErrorMessage() {
		return getString(IJSonData.ATTR_ERROR_MESSAGE);
	}
}

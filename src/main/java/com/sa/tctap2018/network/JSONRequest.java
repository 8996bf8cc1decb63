/*
 * Turns the text that a StringRequest has read into the server's JSON envelope. After either
 * processing route lets the superclass fill responseText, parse builds jsonObject and a
 * ResponseData that holds the result object and, when present, the data object. Callers read both
 * through the getters, and any failure becomes an ActionException that is reported as the
 * request's error.
 */
package com.sa.tctap2018.network;

import android.content.Context;

import com.prinotix.network.Request;
import com.prinotix.network.RequestException;
import com.prinotix.network.StringRequest;
import com.sa.tctap2018.network.action.ActionException;
import com.sa.tctap2018.network.action.RequestStateAction;
import com.sa.tctap2018.network.data.DataData;
import com.sa.tctap2018.network.data.ResponseData;
import com.sa.tctap2018.network.data.ResultData;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.json.JSONObject;

/**
 * Reads the body as the server's JSON: a "result" object (code, message, error_message) and a
 * "data" object. A result code other than RES_CODE_SUCCESS fails the request with that code.
 */
public class JSONRequest extends StringRequest {

	/**
	 * Set by parse; null until a response has been parsed, and still null if the body was not
	 * JSON.
	 */
	protected JSONObject jsonObject;
	protected ResponseData responseData;

	public JSONRequest(Context context) {
		super(context);
	}

	public JSONObject getJSONObject() {
		return jsonObject;
	}

	public ResponseData getResponseData() {
		return responseData;
	}

	@Override
	protected void onProcess(HttpClient httpClient, HttpResponse httpResponse) throws RequestException {
		// The superclass reads the body into responseText first, and parse depends on that.
		super.onProcess(httpClient, httpResponse);
		parse();
	}

	@Override
	protected void onProcess(InputStream is) throws RequestException {
		super.onProcess(is);
		parse();
	}

	private void parse() throws RequestException {
		ResultData result;
		try {
			jsonObject = new JSONObject(responseText);
			responseData = new ResponseData(requestURL, jsonObject);
			// getJSONObject throws when "result" is missing or is not an object, so such a body is
			// reported as invalid JSON rather than as a server error.
			result = new ResultData(requestURL, jsonObject.getJSONObject(IJSonData.OBJECT_RESULT));
			responseData.setResult(result);
			// "data" is optional, unlike "result": a missing or non-object value leaves the
			// response without data.
			JSONObject data = jsonObject.optJSONObject(IJSonData.OBJECT_DATA);
			if (data != null) {
				responseData.setData(new DataData(requestURL, data));
			}
		} catch (Exception e) {
			// Every parse failure becomes the same kind of error, with RES_CODE_ERROR as its code
			// and the exception's message as the detail.
			throw new ActionException(Request.TYPE_RESPONSE_ERROR, ActionException.ERROR_TITLE_INVALID_JSON, e.getMessage(), RequestStateAction.RES_CODE_ERROR);
		}
		// This check sits outside the try so that a failure reported by the server is not caught
		// and rewritten as invalid JSON. A missing code reads as -1. jsonObject and responseData
		// are already set at this point, so an error listener can still read them.
		if (result.getCode() != RequestStateAction.RES_CODE_SUCCESS) {
			throw new ActionException(Request.TYPE_RESPONSE_ERROR, result.getMessage(), result.getErrorMessage(), result.getCode());
		}
	}
}

/*
 * Top-level response wrapper holding a ResultData part and a DataData payload;
 * SetApplicationInfoAction reaches the payload through getData.
 */
package com.sa.tctap2018.network.data;

import org.json.JSONObject;

public class ResponseData extends BaseData {

	private static final long serialVersionUID = -5211886978448427141L;

	protected ResultData result;
	protected DataData data;

	public ResponseData(String methodName, JSONObject jsonObject) throws Exception {
		super(methodName, jsonObject);
	}

	public ResultData getResult() {
		return this.result;
	}

	public void setResult(ResultData result) {
		this.result = result;
	}

	public DataData getData() {
		return this.data;
	}

	public void setData(DataData data) {
		this.data = data;
	}
}

package com.sa.tctap2018.network.data;

import org.json.JSONObject;

/**
 * A response's data read as a news item (SetApplicationInfoAction's notice).
 */
public class NewsData extends BaseData {

	private static final long serialVersionUID = 471351658L;

	public NewsData(String methodName, JSONObject jsonObject) throws Exception {
		super(methodName, jsonObject);
	}
}

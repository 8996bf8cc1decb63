package com.sa.tctap2018.network.data;

import org.json.JSONObject;

/**
 * A response's data read as the app's version details.
 */
public class VersionData extends BaseData {

	private static final long serialVersionUID = 523507482L;

	public VersionData(String methodName, JSONObject jsonObject) throws Exception {
		super(methodName, jsonObject);
	}
}

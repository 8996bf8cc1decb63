/*
 * Carries the access token and faculty id of a response's data section alongside what BaseData
 * builds from the JSON; SetApplicationInfoAction reads nested objects and strings from it.
 */
package com.sa.tctap2018.network.data;

import org.json.JSONObject;

public class DataData extends BaseData {

	private static final long serialVersionUID = 3739391645294234923L;

	protected String accessToken;
	protected String facultyID;

	public DataData(String methodName, JSONObject jsonObject) throws Exception {
		super(methodName, jsonObject);

	}

	public String getAccessToken() {
		return this.accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getFacultyId() {
		return this.facultyID;
	}

	public void setFacultyId(String facultyID) {
		this.facultyID = facultyID;
	}



}

/*
 * Wraps a JSON object response and also keeps its serialized text.
 */
package com.sa.tctap2018.network.data;

import org.json.JSONObject;

public class JSONObjectData extends BaseData {

	private static final long serialVersionUID = 7206342087853372746L;
	String jsonString;

	public JSONObjectData(String methodName, JSONObject object) throws Exception {
		super(methodName, object);
		// The text is serialized once, at construction, after the super call returns.
		jsonString = object.toString();
	}
}

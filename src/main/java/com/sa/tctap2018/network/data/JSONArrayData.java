/*
 * Wraps a JSON array response, handing it with its method name straight to BaseData.
 */
package com.sa.tctap2018.network.data;

import org.json.JSONArray;

public class JSONArrayData extends BaseData {

	private static final long serialVersionUID = -4525012058020376390L;

	public JSONArrayData(String methodName, JSONArray array) throws Exception {
		super(methodName, array);

	}


}

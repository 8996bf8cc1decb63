package com.sa.tctap2018.network.data;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Base of the response data: the JSON object or array one server method answered with.
 */
public class BaseData implements Serializable {

	private static final long serialVersionUID = -2376093434616425186L;

	protected String methodName;
	protected transient JSONObject jsonObject;
	protected transient JSONArray jsonArray;

	public BaseData(String methodName, JSONObject jsonObject) throws Exception {
		this.methodName = methodName;
		this.jsonObject = jsonObject;
	}

	public BaseData(String methodName, JSONArray jsonArray) throws Exception {
		this.methodName = methodName;
		this.jsonArray = jsonArray;
	}

	/**
	 * The value under key as text, or null when the object has no such key.
	 */
	public String getString(String key) {
		if (jsonObject == null || !jsonObject.has(key) || jsonObject.isNull(key)) {
			return null;
		}
		return jsonObject.optString(key);
	}

	/**
	 * The same JSON object read as another data class, which has this class's object constructor.
	 */
	public BaseData getData(Class<? extends BaseData> clazz) throws Exception {
		return clazz.getConstructor(String.class, JSONObject.class).newInstance(methodName, jsonObject);
	}
}

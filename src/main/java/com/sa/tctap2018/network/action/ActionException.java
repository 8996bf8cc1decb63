/*
 * Wraps a request failure as an exception carrying a type, an optional title, a message and a
 * numeric code. Every constructor funnels into the four-argument one, which passes all fields to
 * RequestException.
 */
package com.sa.tctap2018.network.action;

import com.prinotix.network.Request;
import com.prinotix.network.RequestException;

public class ActionException extends RequestException {

	private static final long serialVersionUID = 7090048424332169228L;

	/**
	 * Named numeric values for the code an instance carries.
	 */
	public static final int ERROR_EXIST_ID_CONNENT_FACEBOOK = 104;
	public static final int ERROR_NO_TOKEN = 125;
	public static final int ERROR_NO_ID = 151;
	public static final int ERROR_NOT_OPENED = 152;
	public static final int ERROR_NO_OWNER = 153;
	
	static public final String ERROR_TITLE_INVALID_JSON = "Invalid Data.";
	
	/**
	 * Copies type, title, message and code from a library exception so it can be passed wherever
	 * an ActionException is required.
	 */
	public ActionException(RequestException re) {
		this(re.getType(), re.getTitle(), re.getMessage(), re.getCode());
	}

	/**
	 * Without a type, TYPE_ERROR is used, and the title is always null on these shorter paths.
	 */
	public ActionException(String msg, int code) {
		this(Request.TYPE_ERROR, msg, code);
	}
	public ActionException(int type, String msg, int code) {
		this(type, null, msg, code);
	}
	public ActionException(int type, String title, String msg, int code) {
		super(type, title, msg, code);
	}
}

/*
 * Key names for server JSON replies: the result and data objects and the code, message and
 * error-message fields.
 */
package com.sa.tctap2018.network;

public class IJSonData {
	public final static String	OBJECT_RESULT		= "result";
	public final static String	OBJECT_DATA			= "data";
	public final static String	ATTR_CODE			= "code";
	public final static String	ATTR_MESSAGE		= "message";
	public final static String	ATTR_ERROR_MESSAGE	= "error_message";
}

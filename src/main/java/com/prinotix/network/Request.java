/*
 * Base type for HTTP requests whose subclasses turn a response into a result. Each request carries
 * an id, index, method (GET unless changed), URL, caller data, a listener and an optional body
 * entity, all set through setters before it is run. A subclass implements the two onProcess
 * variants: one reads a live HttpResponse, the other reads an already opened stream, and both
 * report failure by throwing RequestException. onRequestSuccess and onRequestError pass the
 * outcome to the listener when one is set.
 */
package com.prinotix.network;

import android.content.Context;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;

public abstract class Request {

	/**
	 * TYPE_ values classify a RequestException; TYPE_ERROR is the type the two-argument
	 * RequestException constructor fills in.
	 */
	public static final int	         TYPE_ERROR	         = -1;
	public static final int	         TYPE_RESPONSE_ERROR	= -20;

	/**
	 * ERROR_ values go into a RequestException's code; StringRequest reports every read failure as
	 * ERROR_NETWORK_ERROR.
	 */
	public static final int	         ERROR_NONE	         = 0;
	public static final int	         ERROR_NETWORK_ERROR	= -10;
	public static final int	         ERROR_INVALID_METHOD	= -11;
	public static final int	         ERROR_INVALID_STORAGE	= -12;
	public static final int	         ERROR_WRITE_FILE	= -13;
	public static final int	         ERROR_NO_SPACE	     = -14;

	/**
	 * Values for method; the constructor starts each request as GET.
	 */
	public final static int	         REQUEST_HTTP_METHOD_GET	   = 1;
	public final static int	         REQUEST_HTTP_METHOD_POST	   = 2;

	public final static int	         STATE_BEFORE_DOWNLOAD	     = 1;
	public final static int	         STATE_CONINUTE_DOWNLOAD	 = 2;
	public final static int	         STATE_FINISH	             = 3;

	protected int	                 requestId;
	protected int	                 index;
	protected int	                 method;
	protected String	             requestURL;
	protected Object	             userData;
	/**
	 * May be null; onRequestSuccess and onRequestError then do nothing.
	 */
	protected OnRequestListener	     onRequestListener;
	protected Context	             context;
	/**
	 * Request body, read and written through getParamList and setParamList.
	 */
	protected HttpEntity	         paramEntity;

	/**
	 * The context is kept for subclasses; for example, StringRequest loads its error message text
	 * from its resources.
	 */
	protected Request(Context context) {
		this.context = context;
		this.method = REQUEST_HTTP_METHOD_GET;
	}

	public int getId() {
		return requestId;
	}

	public void setId(int requestId) {
		this.requestId = requestId;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getMethod() {
		return method;
	}

	public void setMethod(int method) {
		this.method = method;
	}

	public String getURL() {
		return requestURL;
	}

	public void setURL(String downloadURL) {
		this.requestURL = downloadURL;
	}

	public Object getUserData() {
		return userData;
	}

	public void setUserData(Object userData) {
		this.userData = userData;
	}

	public OnRequestListener getOnDownloadStateListener() {
		return onRequestListener;
	}

	public void setListener(OnRequestListener onDownloadStateListener) {
		this.onRequestListener = onDownloadStateListener;
	}

	public HttpEntity getParamList() {
		return paramEntity;
	}

	public void setParamList(HttpEntity paramEntity) {
		this.paramEntity = paramEntity;
	}

	/**
	 * Reports success to the listener, passing this request so the listener can read its result
	 * and user data.
	 */
	protected void onRequestSuccess() {
		if (onRequestListener != null) {
			onRequestListener.onSuccess(this);
		}
	}

	protected void onRequestError(RequestException requestException) {
		if (onRequestListener != null) {
			onRequestListener.onError(this, requestException);
		}
	}

	/**
	 * Reads the result from a live response; implementations wrap any I/O failure in a
	 * RequestException instead of letting it escape.
	 */
	protected abstract void onProcess(HttpClient httpClient, HttpResponse httpResponse) throws RequestException;

	/**
	 * Reads the result from a stream the caller opened; StringRequest closes that stream when it
	 * is done, so callers should not reuse it.
	 */
	protected abstract void onProcess(InputStream buffer) throws RequestException;
}

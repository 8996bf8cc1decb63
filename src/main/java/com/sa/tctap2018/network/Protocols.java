/*
 * Builds every server address from the server_url string resource and sends JSONRequests through
 * the shared URLRequestHandler. Each public sender goes through createRequest, which sets the URL
 * and the listener and switches to POST only when a body entity is given. The senders differ only
 * in whether they send with requestAlone or queue with addRequest.
 */
package com.sa.tctap2018.network;

import android.content.Context;

import com.prinotix.network.OnRequestListener;
import com.prinotix.network.Request;
import com.prinotix.network.URLRequestHandler;
import com.prinotix.network.multipart.MultipartEntity;
import com.sa.tctap2018.MainApplication;
import com.sa.tctap2018.R;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;

/**
 * The server's addresses, from the server_url resource, and the sending of JSON requests.
 */
public class Protocols {

	/**
	 * Needs MainApplication.onCreate to have run first, because the context comes from there.
	 */
	private static String getServerUrl() {
		return MainApplication.getGlobalApplicationContext().getString(R.string.server_url);
	}

	/** The web app's main page; page names are appended to it. */
	public static String getAppWebMainUrl() {
		// The trailing slash lets callers append a page name directly.
		return getServerUrl() + "/";
	}

	public static String getHttpUrl() {
		return getServerUrl();
	}

	/** The same server: the address setting names one scheme. */
	public static String getHttpsUrl() {
		return getServerUrl();
	}

	/**
	 * A null entity leaves the request's own default method and no body; the senders that take no
	 * entity rely on this.
	 */
	private static JSONRequest createRequest(Context context, OnRequestListener listener, String url, HttpEntity postEntity) {
		JSONRequest request = new JSONRequest(context);
		request.setURL(url);
		request.setListener(listener);
		if (postEntity != null) {
			request.setMethod(Request.REQUEST_HTTP_METHOD_POST);
			request.setParamList(postEntity);
		}
		return request;
	}

	public static void request(Context context, OnRequestListener listener, String url) {
		// requestAlone is used for one-off sends. The addRequest variants put the request into the
		// handler's queue, which pause, resume and removeAll act on.
		URLRequestHandler.getHandler().requestAlone(createRequest(context, listener, url, null));
	}

	public static void request(Context context, OnRequestListener listener, String url, UrlEncodedFormEntity postEntity) {
		URLRequestHandler.getHandler().requestAlone(createRequest(context, listener, url, postEntity));
	}

	public static void request(Context context, OnRequestListener listener, String url, MultipartEntity postEntity) {
		URLRequestHandler.getHandler().requestAlone(createRequest(context, listener, url, postEntity));
	}

	public static void addRequest(Context context, OnRequestListener listener, String url, UrlEncodedFormEntity postEntity) {
		URLRequestHandler.getHandler().addRequest(createRequest(context, listener, url, postEntity));
	}

	/**
	 * Same as addRequest, but for a multipart body.
	 */
	public static void addrRequest(Context context, OnRequestListener listener, String url, MultipartEntity postEntity) {
		URLRequestHandler.getHandler().addRequest(createRequest(context, listener, url, postEntity));
	}

	/**
	 * Built and sent exactly like request(context, listener, url); the url is used as given and is
	 * not joined to the server address.
	 */
	public static void requestExternalApi(Context context, OnRequestListener listener, String url) {
		URLRequestHandler.getHandler().requestAlone(createRequest(context, listener, url, null));
	}
}

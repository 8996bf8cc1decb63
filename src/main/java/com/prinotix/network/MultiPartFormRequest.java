/*
 * A POST request that holds form fields and file fields as name-to-value maps, kept by reference,
 * so later changes by the caller show through.
 */
package com.prinotix.network;

import android.content.Context;

import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;

/**
 * Always sent as POST.
 */
public class MultiPartFormRequest extends Request {

	protected Map<String, String> params;
	protected Map<String, String> fileParams;

	public MultiPartFormRequest(Context context) {
		super(context);
		this.method = REQUEST_HTTP_METHOD_POST;
	}
	
	public void setParameters(Map<String, String> params) {
		this.params = params;
	}
	
	public void setFileParameters(Map<String, String> params) {
		this.fileParams = params;
	}

	/**
	 * Left empty: the response is neither read nor stored, and the downloader goes straight on to
	 * the success callback.
	 */
	@Override
	protected void onProcess(HttpClient httpClient, HttpResponse httpResponse)
			throws RequestException {
		
	}

	@Override
	protected void onProcess(InputStream inputStream) throws RequestException {
		
	}
}

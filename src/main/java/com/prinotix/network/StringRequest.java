/*
 * Reads an HTTP response body or a given stream completely into responseText, decoding it as UTF-8
 * in chunks of 8192 chars. Any failure becomes a RequestException coded ERROR_NETWORK_ERROR, with
 * a localized message followed by the cause's message in brackets. The reader and the stream are
 * closed in finally whether the read works or fails.
 */
package com.prinotix.network;

import android.content.Context;

import com.sa.tctap2018.R;

import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;

public class StringRequest extends Request {

	/**
	 * Set only after a complete read; a failed read leaves the previous value, which is null
	 * before any success.
	 */
	protected String	responseText;

	public StringRequest(Context context) {
		super(context);
	}

	public String getResponseText() {
		return responseText;
	}

	@Override
	protected void onProcess(HttpClient httpClient, HttpResponse httpResponse) throws RequestException {
		HttpEntity httpEntity = null;
		InputStream httpInputStream = null;
		InputStreamReader resultInputStreamReader = null;
		try {
			httpEntity = httpResponse.getEntity();
			httpInputStream = httpEntity.getContent();
			StringBuffer stringBuffer = new StringBuffer();
			char[] by = new char[8192];
			int iRead;
			resultInputStreamReader = new InputStreamReader(httpInputStream, "utf-8");
			// read returns the number of chars it placed in by, or -1 at end; appending only
			// 0..iRead keeps leftover chars from an earlier, longer read out of the text.
			while ((iRead = resultInputStreamReader.read(by)) != -1) {
				stringBuffer.append(by, 0, iRead);
			}
			responseText = stringBuffer.toString();
		} catch (Exception e) {
			// the entity is only consumed when reading failed
			try {
				if (httpEntity != null) {
					httpEntity.consumeContent();
				}
			} catch (Exception e2) {
			}
			// For example, a cause message "Connection reset" becomes the network error text
			// followed by "[Connection reset]".
			throw new RequestException(context.getResources().getString(R.string.error_network_error) + "[" + e.getMessage() + "]", Request.ERROR_NETWORK_ERROR);
		} finally {
			// The reader is closed before its underlying stream, each in its own try, so one
			// failing close does not skip the other; close errors are swallowed so they never
			// replace the result or the exception being thrown.
			try {
				if (resultInputStreamReader != null) {
					resultInputStreamReader.close();
				}
			} catch (Exception e) {
			}
			try {
				if (httpInputStream != null) {
					httpInputStream.close();
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onProcess(InputStream is) throws RequestException {
		InputStreamReader resultInputStreamReader = null;
		try {
			StringBuffer stringBuffer = new StringBuffer();
			char[] by = new char[8192];
			int iRead;
			resultInputStreamReader = new InputStreamReader(is, "utf-8");
			while ((iRead = resultInputStreamReader.read(by)) != -1) {
				stringBuffer.append(by, 0, iRead);
			}
			responseText = stringBuffer.toString();
		} catch (Exception e) {
			throw new RequestException(context.getResources().getString(R.string.error_network_error) + "[" + e.getMessage() + "]", Request.ERROR_NETWORK_ERROR);
		} finally {
			try {
				if (resultInputStreamReader != null) {
					resultInputStreamReader.close();
				}
			} catch (Exception e) {
			}
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
			}
		}
	}
}

package com.prinotix.network.ui;

import android.app.Activity;
import android.os.Bundle;

import com.prinotix.network.OnRequestListener;
import com.prinotix.network.Request;
import com.prinotix.network.RequestException;
import com.prinotix.network.URLRequestHandler;

/**
 * Base screen for issuing requests. Success results and error alerts are handed to the UI
 * thread.
 */
public abstract class RequestActivity extends Activity implements
		OnRequestListener {

	protected URLRequestHandler reqHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		reqHandler = URLRequestHandler.getHandler();
		super.onCreate(savedInstanceState);
	}

	public void onSuccess(Request req) {

		// Posting here means onSucessForUIThread always runs on the UI thread, whichever thread
		// delivered the result.
		runOnUiThread(new UIRunnable(req));
	}

	// 重载此方法处理消息
	public void onError(Request req, RequestException e) {
		// The library reports errors on its worker thread, so the alert is posted to the UI thread.
		SASimpleAlert.showOnUIThread(this, SASimpleAlert.ALERT_TYPE_ERROR, "Error Code:"
				+ e.getCode() + "[" + e.getMessage() + "]");

	}

	class UIRunnable implements Runnable {

		Request req;

		UIRunnable(Request req) {
			this.req = req;
		}

		public void run() {
			onSucessForUIThread(req);
		}
	}

	protected void onSucessForUIThread(Request req) {

	}

}

/*
 * Checks that RequestActivity and RequestTabActivity, when used as a request's listener, deliver
 * success on the main thread and show an error alert on failure. Two small subclasses record which
 * thread their success hook runs on, and sendAlone sends a GET for a.txt with the screen as
 * listener.
 */
package com.prinotix.network.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.prinotix.network.OnRequestListener;
import com.prinotix.network.Request;
import com.prinotix.network.StringRequest;
import com.prinotix.network.URLRequestHandler;
import com.sa.tctap2018.AppTestSupport;
import com.sa.tctap2018.R;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RequestScreensTest extends AppTestSupport {

	public static class Screen extends RequestActivity {
		/**
		 * volatile because it is written in the callback and read in waitFor's polling loop.
		 */
		volatile Thread uiThread;

		@Override
		protected void onSucessForUIThread(Request req) {
			uiThread = Thread.currentThread();
		}
	}

	public static class TabScreen extends RequestTabActivity {
		volatile Thread uiThread;

		@Override
		public void onSucessForUIThread(Request req) {
			uiThread = Thread.currentThread();
		}
	}

	/** Sends a GET for the server's a.txt the way a screen does, with the screen as listener. */
	private void sendAlone(Activity screen) {
		StringRequest request = new StringRequest(screen);
		request.setURL(app.getString(R.string.server_url) + "/a.txt");
		// The screens are used directly as listeners; the cast requires them to implement
		// OnRequestListener.
		request.setListener((OnRequestListener) screen);
		URLRequestHandler.getHandler().requestAlone(request);
	}

	@Test
	public void successReachesTheUiThreadAndErrorsShowAnAlert() throws Exception {
		serverFile("a.txt", "a".getBytes(StandardCharsets.UTF_8));
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		TabScreen tab = Robolectric.buildActivity(TabScreen.class).setup().get();
		sendAlone(screen);
		sendAlone(tab);
		waitFor(() -> screen.uiThread != null && tab.uiThread != null);
		// Both hooks must run on the main looper's thread, whichever thread finished the request.
		assertSame(Looper.getMainLooper().getThread(), screen.uiThread);
		assertSame(Looper.getMainLooper().getThread(), tab.uiThread);

		// With the server gone every request fails, and each failure must bring up an alert on its
		// screen.
		server.stop();
		for (Activity activity : new Activity[] {screen, tab}) {
			// The last dialog is kept before sending, so the wait ends only when a new one appears
			// and not on the previous screen's alert.
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			sendAlone(activity);
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Error", shadowOf(alert).getTitle().toString());
			// The message joins the error code and the network error string as "Error
			// Code:<code>[<message>]".
			assertEquals("Error Code:-10[" + app.getString(R.string.error_network_error) + "]", shadowOf(alert).getMessage().toString());
			assertEquals(app.getString(R.string.alert_btn_confirm), alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		}
	}
}

/*
 * Drives a push from broadcast to screen: a broadcast to ChannelMessageReceiver starts
 * PushControlActivity, which either vibrates and posts a notification or, when the app is in
 * front, shows a popup, and the intent it produces opens MainActivity on the matching detail page.
 * The helpers send the broadcast and return the started intent, build the activity from it, fake a
 * foreground process, and read the WebView's last loaded URL. Each test also waits until the
 * server has recorded the device under Preference.getUUID().
 */
package com.sa.tctap2018.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.webkit.WebView;
import android.widget.TextView;

import com.sa.tctap2018.AppTestSupport;
import com.sa.tctap2018.MainActivity;
import com.sa.tctap2018.R;
import com.sa.tctap2018.network.Protocols;
import com.sa.tctap2018.preference.Preference;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestSupport {

	/** Sends the push broadcast and returns the PushControlActivity intent that the receiver starts. */
	private Intent pushIntent(String idKey, String id) {
		// The broadcast is limited to this app's package, and it carries the message, title and
		// one id extra whose key picks the detail page.
		Intent message = new Intent(ChannelMessageReceiver.ACTION_NAME).setPackage(app.getPackageName());
		message.putExtra("msg", "Session starts soon").putExtra("title", "TCTAP").putExtra(idKey, id);
		app.sendBroadcast(message);
		// The receiver runs only when the main looper is idled, so it must run before the started
		// activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(PushControlActivity.class.getName(), started.getComponent().getClassName());
		return started;
	}

	private PushControlActivity push(String idKey, String id) {
		return Robolectric.buildActivity(PushControlActivity.class, pushIntent(idKey, id)).setup().get();
	}

	private void appInFront() throws Exception {
		ActivityManager.RunningAppProcessInfo front = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
		front.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		// processState is set through reflection rather than by field name.
		ActivityManager.RunningAppProcessInfo.class.getField("processState").setInt(front, 2);
		// This one process becomes the running list, so any ActivityManager query sees the app as
		// foreground.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(front));
	}

	private static String loaded(MainActivity main) {
		return shadowOf((WebView) main.findViewById(R.id.main_webview)).getLastLoadedUrl();
	}

	@Test
	public void aPushInTheBackgroundPostsANotificationThatOpensTheSession() throws Exception {
		PushControlActivity activity = push("session_id", "42");
		// Idling lets the work the activity posted run, so the finish, vibration and notification
		// are in place before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertNull(ShadowDialog.getLatestDialog());
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// With default preferences a background push is expected to vibrate for 1000 ms and to
		// show no dialog.
		assertEquals(1000, shadowOf(vibrator).getMilliseconds());

		// The notification is expected under id 0, titled with the app name and holding the push
		// message as its text.
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
		assertEquals("Session starts soon", shadowOf(notification).getContentText());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(PushControlActivity.ACTION_PUSH_INDICATOR, open.getAction());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		String session = Protocols.getAppWebMainUrl() + "get_session_info?session_id=42";
		// At first only the main page is loaded; the session page waits for that page to finish
		// loading.
		assertEquals(Protocols.getAppWebMainUrl(), loaded(main));
		WebView web = main.findViewById(R.id.main_webview);
		// This reports the main page as finished, which the test expects to trigger loading
		// get_session_info with session_id=42.
		shadowOf(web).getWebViewClient().onPageFinished(web, Protocols.getAppWebMainUrl());
		assertEquals(session, loaded(main));
		waitFor(() -> server.devices().containsKey(Preference.getUUID()));
	}

	@Test
	public void aPushWithTheAppInFrontAsksAndOpensThePageAtOnce() throws Exception {
		appInFront();
		// Vibration is switched off here, so none is expected even though the push arrives.
		Preference.setEnablePushVibrate(false);
		PushControlActivity activity = push("lecture_id", "7");
		assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		// The popup's txt_no label is expected to read as the confirm text, and btn_no is the
		// button that accepts.
		assertEquals(app.getString(R.string.btn_confirm), ((TextView) popup.findViewById(R.id.txt_no)).getText().toString());
		popup.findViewById(R.id.btn_no).performClick();
		assertTrue(activity.isFinishing());
		// With the app in front, no notification is posted; the page is opened through the
		// returned intent instead.
		assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0));
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(PushControlActivity.ACTION_PUSH_POPUP, open.getAction());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		// On the popup path the detail page loads during setup, with no onPageFinished needed,
		// unlike the background path.
		assertEquals(Protocols.getAppWebMainUrl() + "get_lecture_info?lecture_id=7", loaded(main));
		waitFor(() -> server.devices().containsKey(Preference.getUUID()));

		ActivityController<PushControlActivity> shown = Robolectric.buildActivity(PushControlActivity.class, pushIntent("lecture_id", "8")).setup();
		// A second push reaching the open PushControlActivity through newIntent replaces the
		// first, so news_id=3 wins over lecture_id=8.
		shown.newIntent(pushIntent("news_id", "3"));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
		// MainActivity is already open here, so the new page reaches it through onNewIntent
		// instead of a fresh launch.
		main.onNewIntent(shadowOf(shown.get()).getNextStartedActivity());
		assertEquals(Protocols.getAppWebMainUrl() + "get_news_info?news_id=3", loaded(main));
	}
}

/*
 * A single test runs the app's start path under Robolectric. It starts AppServer on the port of
 * R.string.server_url, with a generated PNG as the ad image, then builds IntroActivity from the
 * launcher intent. If the intro asked for permissions, the test grants them and feeds the result
 * back itself. runUntil then alternates main-looper time with real sleeps so network replies can
 * arrive, first until the ad shows, then until the intro starts its next screen. The test ends by
 * building MainActivity from that intent, printing its WebView URL and user agent, and stopping
 * the server.
 */
package com.sa.tctap2018;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.AppServer;
import stubs.CalendarProvider;

/**
 * Runs the app as the phone does, under Robolectric: the server stand-in up with an ad image, the
 * launcher intent into IntroActivity, the calendar permission granted as a user would, then the
 * looper and the network run until MainActivity shows. Prints each step.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/**
	 * Up to 1000 rounds of 10 ms looper time plus 10 ms of real sleep, about 10 s in all; a
	 * timeout just returns, and the callers check the state again themselves.
	 */
	private static void runUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// ANDROID_ID is given a fixed value before the intro starts.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		CalendarProvider.install("owner@example.com");
		File files = Files.createTempDirectory("server-files").toFile();
		// A 160x240 bitmap filled with one colour is saved as ad.png, so AppServer finds a file
		// named ad.* and names it as the ad image.
		Bitmap ad = Bitmap.createBitmap(160, 240, Bitmap.Config.ARGB_8888);
		ad.eraseColor(Color.rgb(30, 90, 168));
		try (FileOutputStream out = new FileOutputStream(new File(files, "ad.png"))) {
			ad.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		String serverUrl = app.getString(R.string.server_url);
		// The port comes from the app's own configured URL, so the app's requests reach this
		// server.
		AppServer server = new AppServer(Uri.parse(serverUrl).getPort(), files);
		System.out.println("server stand-in up at " + serverUrl + ", files in " + files);

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, launch).setup().get();
		ShadowActivity shadow = shadowOf(intro);
		System.out.println("screen: " + intro.getClass().getSimpleName());
		ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
		if (asked != null) {
			System.out.println("asked for: " + String.join(", ", asked.requestedPermissions) + " -> granted");
			shadowOf(app).grantPermissions(asked.requestedPermissions);
			// Every requested permission is reported as granted, in the form the user's answer
			// would arrive in.
			int[] granted = new int[asked.requestedPermissions.length];
			java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
			intro.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
			// Clearing the started-activity queue means the later peeks see only activities
			// started from here on.
			shadow.clearNextStartedActivities();
		}

		View adLayout = intro.findViewById(R.id.layout_ad);
		// Stops when the ad is visible, or sooner if the intro has already moved on without
		// showing one.
		runUntil(() -> adLayout.getVisibility() == View.VISIBLE || shadow.peekNextStartedActivity() != null);
		server.devices().forEach((device, form) -> System.out.println("server recorded: device_id=" + device + " " + form));
		System.out.println("ad shown: " + (adLayout.getVisibility() == View.VISIBLE));

		runUntil(() -> shadow.peekNextStartedActivity() != null);
		Intent next = shadow.getNextStartedActivity();
		// After a runUntil timeout nothing was started, so the intro is still the screen.
		if (next == null) {
			System.out.println("no main screen: the intro stays");
		} else {
			Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
			System.out.println("screen: " + main.getClass().getSimpleName());
			WebView web = main.findViewById(R.id.main_webview);
			System.out.println("WebView loaded: " + shadowOf(web).getLastLoadedUrl());
			System.out.println("user agent: " + web.getSettings().getUserAgentString());
		}
		// Stopping the server closes its port once the exchanges in hand are answered.
		server.stop();
	}
}

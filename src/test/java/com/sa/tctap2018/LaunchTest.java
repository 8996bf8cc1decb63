/*
 * Launches IntroActivity the way the launcher would and follows its start-up. It asks once for the
 * calendar permission, registers the device with the server, shows an ad image when the server has
 * one, and starts MainActivity after a delay, on a skip, on a tap or straight away. Further cases
 * cover no network, no ad, no device ID, a failing push token and a second launch, checking which
 * steps still happen. server.devices() shows which registrations reached the server.
 */
package com.sa.tctap2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.sa.tctap2018.preference.Preference;
import com.sa.tctap2018.util.PermissionManager;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTestSupport {

	/**
	 * A real 40 x 20 PNG, so the ad download decodes to an image.
	 */
	private static byte[] png() {
		Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * Uses the package's launch intent, so IntroActivity starts as it would from the launcher.
	 */
	private IntroActivity launch() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(IntroActivity.class, launch).setup().get();
	}

	private static Intent mainStartedBy(IntroActivity intro) throws InterruptedException {
		// Starting MainActivity can follow network work, so the test waits until the start is
		// recorded.
		waitFor(() -> shadowOf(intro).peekNextStartedActivity() != null);
		return shadowOf(intro).getNextStartedActivity();
	}

	@Test
	public void launchRegistersTheDeviceShowsTheAdAndOpensTheMainScreen() throws Exception {
		serverFile("ad.png", png());
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		launch.putExtra("from", "launcher");
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, launch).setup().get();
		ShadowActivity shadow = shadowOf(intro);
		assertNotNull(intro.findViewById(R.id.img_ad));

		ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
		// On first launch the intro asks for the calendar permission with request code 1.
		assertEquals(1, asked.requestCode);
		shadowOf(app).grantPermissions(PermissionManager.CALENDAR_PERMISSION);
		intro.onRequestPermissionsResult(1, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		// Drops any activities started so far, so the assertions below see only what the ad's
		// timer starts.
		shadow.clearNextStartedActivities();

		View ad = intro.findViewById(R.id.layout_ad);
		waitFor(() -> ad.getVisibility() == View.VISIBLE);
		// The device is stored under the app's UUID with the push token as push_id, which must not
		// be empty.
		Map<String, String> device = server.devices().get(Preference.getUUID());
		assertEquals(Preference.getFcmToken(), device.get("push_id"));
		assertTrue(device.get("push_id").length() > 0);

		// Back is ignored while the ad shows, so the screen must not finish.
		intro.onBackPressed();
		assertFalse(intro.isFinishing());
		// Nothing may start within 2.9 s of looper time. 0.1 s later, 3 s in all, the main screen
		// starts with the launch's "from" extra passed on, and the intro finishes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(shadow.getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent main = shadow.getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("launcher", main.getStringExtra("from"));
		assertTrue(intro.isFinishing());
	}

	@Test
	public void withoutNetworkTheIntroStaysAndSendsNothing() throws Exception {
		shadowOf(app).grantPermissions(PermissionManager.CALENDAR_PERMISSION_LIST);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		IntroActivity intro = launch();
		// The toast is the only feedback. After 5 s of looper time, nothing has been registered
		// and nothing has started.
		assertEquals("Network is unavailable.", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(server.devices().isEmpty());
		assertNull(shadowOf(intro).getNextStartedActivity());
	}

	@Test
	public void aServerErrorOrNoAdGoesStraightToTheMainScreen() throws Exception {
		shadowOf(app).grantPermissions(PermissionManager.CALENDAR_PERMISSION_LIST);
		IntroActivity intro = launch();
		assertEquals(MainActivity.class.getName(), mainStartedBy(intro).getComponent().getClassName());
		// Without ad.png the main screen starts directly, after a single registration.
		assertEquals(1, server.devices().size());

		// With no device ID the launch still goes straight to the main screen with the ad hidden,
		// and no second device is recorded even though an ad is now served.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		serverFile("ad.png", png());
		intro = launch();
		assertEquals(MainActivity.class.getName(), mainStartedBy(intro).getComponent().getClassName());
		assertEquals(View.GONE, intro.findViewById(R.id.layout_ad).getVisibility());
		assertEquals(1, server.devices().size());
	}

	@Test
	public void aFailedPushTokenStillRegistersTheDeviceAndGoesOn() throws Exception {
		shadowOf(app).grantPermissions(PermissionManager.CALENDAR_PERMISSION_LIST);
		// Replaces the library's static instance so that getting the token fails.
		ReflectionHelpers.setStaticField(FirebaseInstanceId.class, "instance", new FirebaseInstanceId() {
			public Task<InstanceIdResult> getInstanceId() {
				return Tasks.forException(new IllegalStateException("SERVICE_NOT_AVAILABLE"));
			}
		});
		try {
			IntroActivity intro = launch();
			assertEquals(MainActivity.class.getName(), mainStartedBy(intro).getComponent().getClassName());
			// Registration still happens, with an empty push_id.
			assertEquals("", server.devices().get(Preference.getUUID()).get("push_id"));
		} finally {
			// Restored in finally so the replacement cannot leak into later tests.
			ReflectionHelpers.setStaticField(FirebaseInstanceId.class, "instance", null);
		}
	}

	@Test
	public void skipOrATapOnTheAdOpensTheMainScreenAtOnce() throws Exception {
		shadowOf(app).grantPermissions(PermissionManager.CALENDAR_PERMISSION_LIST);
		serverFile("ad.png", png());
		// Both the skip button and the ad image are tried, each on a fresh launch.
		for (int view : new int[] {R.id.btn_skip, R.id.img_ad}) {
			IntroActivity intro = launch();
			View ad = intro.findViewById(R.id.layout_ad);
			waitFor(() -> ad.getVisibility() == View.VISIBLE);
			intro.findViewById(view).performClick();
			// idle runs pending main-thread work without advancing the clock, so the start must
			// come from the click and not from the 3 s timer.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
			assertTrue(intro.isFinishing());
		}
	}

	@Test
	public void theSecondLaunchDoesNotAskForThePermissionAgain() throws Exception {
		IntroActivity first = launch();
		ShadowActivity.PermissionsRequest asked = shadowOf(first).getLastRequestedPermission();
		// Denying both permissions must still record that the first ask has happened.
		first.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		assertFalse(Preference.getIsFirstAskCalendarPermission());
		// Clears anything started before the result, so the wait sees the start that follows it.
		shadowOf(first).clearNextStartedActivities();
		assertEquals(MainActivity.class.getName(), mainStartedBy(first).getComponent().getClassName());

		IntroActivity second = launch();
		// The second launch must not ask again, yet it must still reach the main screen.
		assertNull(shadowOf(second).getLastRequestedPermission());
		assertEquals(MainActivity.class.getName(), mainStartedBy(second).getComponent().getClassName());
	}
}

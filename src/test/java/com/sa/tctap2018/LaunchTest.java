package com.sa.tctap2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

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

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTestSupport {

	private static byte[] png() {
		Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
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
		assertEquals(1, asked.requestCode);
		shadowOf(app).grantPermissions(PermissionManager.CALENDAR_PERMISSION);
		intro.onRequestPermissionsResult(1, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		shadow.clearNextStartedActivities();

		View ad = intro.findViewById(R.id.layout_ad);
		waitFor(() -> ad.getVisibility() == View.VISIBLE);
		Map<String, String> device = server.devices().get(Preference.getUUID());
		assertEquals(Preference.getFcmToken(), device.get("push_id"));
		assertTrue(device.get("push_id").length() > 0);

		intro.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(shadow.getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent main = shadow.getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("launcher", main.getStringExtra("from"));
		assertTrue(intro.isFinishing());
	}
}

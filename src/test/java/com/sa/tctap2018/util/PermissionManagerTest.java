/*
 * Tests PermissionManager's permission lists, its grant checks, its request flow and its rationale
 * dialog. Before each test the static permissions are reset and a manager is built whose caller
 * appends its argument to calls, with request code 1. Each VerifyParam's callerEx1 appends
 * "before" and its callParam1 is "param", so the order of entries in calls shows which callbacks
 * ran and when. Permissions are granted through the application shadow, and the test reads what
 * the activity requested and which dialog or settings intent followed.
 */
package com.sa.tctap2018.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.sa.tctap2018.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
	private Activity activity;
	private final List<Object> calls = new ArrayList<>();
	private PermissionManager manager;

	@Before
	public void open() {
		// resetPermissions is static, so it is reset before each test, and no grant or list from
		// an earlier test carries over.
		PermissionManager.resetPermissions();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Request code 1 is what the permission request is expected to carry; calls::add is the
		// caller that receives callParam1.
		manager = new PermissionManager(calls::add, 1);
	}

	private PermissionManager.VerifyParam param(boolean first) {
		PermissionManager.VerifyParam vp = new PermissionManager.VerifyParam();
		// isFirst=true takes the path that asks the system for permissions; false takes the path
		// that does not ask again.
		vp.isFirst = first;
		vp.callParam1 = "param";
		vp.callerEx1 = o -> calls.add("before");
		vp.rationales = new String[] {"Calendar is needed."};
		return vp;
	}

	@Test
	public void onlyDeclaredPermissionsAreKept() {
		// The calendar list is expected to be kept whole and the camera list to be empty.
		assertArrayEquals(PermissionManager.CALENDAR_PERMISSION_LIST, PermissionManager.CALENDAR_PERMISSION);
		assertEquals(0, PermissionManager.CAMERA_PERMISSION.length);
		// With nothing granted, both the no-argument check and the calendar check are expected to
		// be false.
		assertFalse(manager.permissionsGranted());
		assertFalse(manager.permissionsGranted(PermissionManager.CALENDAR_PERMISSION));
		// Granting READ_CALENDAR alone is enough for the calendar group to count as granted.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
		assertTrue(manager.permissionsGranted(PermissionManager.CALENDAR_PERMISSION));
	}

	@Test
	public void ungrantedPermissionsAreRequestedFirstThenTheCallerRuns() {
		manager.verifyPermissions(activity, param(true), PermissionManager.CALENDAR_PERMISSION);
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(PermissionManager.CALENDAR_PERMISSION_LIST, asked.requestedPermissions);
		assertEquals(1, asked.requestCode);
		// callerEx1 runs as soon as the request is made; the main caller waits until callOnResult.
		assertEquals("[before]", calls.toString());
		manager.callOnResult();
		assertEquals("[before, param]", calls.toString());

		calls.clear();
		shadowOf(activity.getApplication()).grantPermissions(PermissionManager.CALENDAR_PERMISSION_LIST);
		manager.verifyPermissions(activity, param(false), PermissionManager.CALENDAR_PERMISSION);
		// Once granted, only the main caller runs: no request and no "before".
		assertEquals("[param]", calls.toString());
	}

	@Test
	public void aPermissionThatIsNoLongerAskedForShowsTheRationale() {
		// isFirst=false with nothing granted is expected to make no request and go straight to the
		// caller with "param".
		manager.verifyPermissions(activity, param(false), PermissionManager.CALENDAR_PERMISSION);
		assertNull(shadowOf(activity).getLastRequestedPermission());
		assertEquals("[param]", calls.toString());

		calls.clear();
		manager.setPositiveCaller(o -> calls.add("settings"));
		manager.verifyPermissionsWithRationale(activity, param(false), PermissionManager.CALENDAR_PERMISSION);
		AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Calendar is needed.", shadowOf(rationale).getMessage().toString());
		// The negative button reads CLOSE; the positive one opens settings.
		assertEquals(activity.getString(R.string.CLOSE), rationale.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the settings activity start run before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		// The intent opens this package's app details page in system settings.
		assertEquals("package:" + activity.getPackageName(), settings.getDataString());
		// "before" runs when the dialog is shown, and the positive caller runs on the click; the
		// main caller does not run.
		assertEquals("[before, settings]", calls.toString());

		calls.clear();
		ShadowAlertDialog.reset();
		PermissionManager.VerifyParam quiet = param(false);
		// rationaleIgnore1 suppresses the rationale dialog on the second variant, so only
		// callerEx1 is expected to run.
		quiet.rationaleIgnore1 = true;
		manager.verifyPermissionsWithRationale2(activity, quiet, PermissionManager.CALENDAR_PERMISSION);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("[before]", calls.toString());

		calls.clear();
		activity.getPackageManager();
		// Once the system reports a rationale should be shown, verifyPermissionsWithRationale is
		// expected to request READ_CALENDAR again and show no dialog.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CALENDAR, true);
		manager.verifyPermissionsWithRationale(activity, param(false), PermissionManager.CALENDAR_PERMISSION);
		assertArrayEquals(new String[] {Manifest.permission.READ_CALENDAR}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
	}
}

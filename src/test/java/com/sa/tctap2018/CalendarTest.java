/*
 * Drives the calendar calls of MainActivity's JavaScript bridge against an installed calendar
 * provider, then reads the result back from the calendar. Events are found by their custom app
 * URI. The test checks that an insert waits for the calendar permission, and that update and
 * delete then act on the same event.
 */
package com.sa.tctap2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CalendarContract.Events;

import com.sa.tctap2018.util.PermissionManager;

import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.CalendarProvider;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest extends AppTestSupport {
	/**
	 * The custom app URI that the bridge's "session" and "42" arguments must produce; event()
	 * looks events up by it.
	 */
	private static final String EVENT = "com.sa.tctap2018/session/42";
	private MainActivity main;

	@Before
	public void openMainWithACalendar() {
		// Installed before MainActivity is built, so the calendar is in place from the start.
		CalendarProvider.install("owner@example.com");
		main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
	}

	/** title, description, start and end (in whole minutes) of the event, or null. */
	private String event() {
		try (Cursor c = app.getContentResolver().query(Events.CONTENT_URI, new String[] {Events.TITLE, Events.DESCRIPTION, Events.DTSTART, Events.DTEND},
				Events.CUSTOM_APP_URI + " = ?", new String[] {EVENT}, null)) {
			// Times are stored in milliseconds, and dividing by 60000 compares them in whole
			// minutes; for example, 5,400,000 ms apart is 90 minutes. Returns null when no row
			// matches.
			return c.moveToFirst() ? c.getString(0) + "|" + c.getString(1) + "|" + c.getLong(2) / 60000 + "|" + c.getLong(3) / 60000 : null;
		}
	}

	private static long seoulMinutes(int day, int hour, int minute) {
		// Seconds since the epoch divided by 60 give minutes, the same unit event() uses. The
		// bridge's time arguments are expected to be read as Seoul local time.
		return ZonedDateTime.of(2026, 11, day, hour, minute, 0, 0, ZoneId.of("Asia/Seoul")).toEpochSecond() / 60;
	}

	@Test
	public void sessionsAreAddedChangedAndRemovedOnceThePermissionIsGranted() throws Exception {
		callBridge(main, "insertCalendar", "session", "42", "Opening", "Room A", "202611201000", "202611201130");
		// The insert asks for the permission first, on the main looper, so the test waits until
		// that request shows up.
		waitFor(() -> shadowOf(main).getLastRequestedPermission() != null);
		ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
		// Nothing may be written before the permission is granted.
		assertNull(event());
		shadowOf(app).grantPermissions(asked.requestedPermissions);
		// Passing the grant back through onRequestPermissionsResult lets the held insert run.
		main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		String added = "Opening|Room A|" + seoulMinutes(20, 10, 0) + "|" + seoulMinutes(20, 11, 30);
		waitFor(() -> added.equals(event()));

		callBridge(main, "updateCalendar", "session", "42", "Opening talk", "Hall B", "202611211400", "202611211500");
		String changed = "Opening talk|Hall B|" + seoulMinutes(21, 14, 0) + "|" + seoulMinutes(21, 15, 0);
		waitFor(() -> changed.equals(event()));

		callBridge(main, "deleteCalendar", "session", "42");
		waitFor(() -> event() == null);
		// The single permission request asked for the whole calendar permission list.
		assertEquals(PermissionManager.CALENDAR_PERMISSION_LIST.length, asked.requestedPermissions.length);
	}
}

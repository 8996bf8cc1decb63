/*
 * Robolectric tests of the CustomAlertDialog factory methods and of the simple alert helper, each
 * run against a plain Activity built fresh before every test. text reads a TextView by id from a
 * dialog's layout, which is how titles, messages and button labels are checked.
 */
package com.sa.tctap2018.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.prinotix.network.ui.SASimpleAlert;
import com.sa.tctap2018.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	private Activity activity;

	@Before
	public void open() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void alertDialogsHaveOneOrTwoButtons() {
		// The one-message form titles the dialog with the app name, shows the message as literal
		// text with its tags kept, hides btn_yes and dismisses when OK is clicked.
		Dialog one = CustomAlertDialog.makeAlertDialog(activity, "Saved <b>now</b>");
		one.show();
		assertEquals(activity.getString(R.string.app_name), text(one, R.id.txt_title));
		assertEquals("Saved <b>now</b>", text(one, R.id.txt_message));
		assertEquals(View.GONE, one.findViewById(R.id.btn_yes).getVisibility());
		one.findViewById(R.id.btn_ok).performClick();
		assertFalse(one.isShowing());

		View[] clicked = new View[1];
		// The full form replaces an empty title with the app name, renders the message as HTML so
		// its tags disappear, and hides btn_ok; the yes listener receives a view tagged with its
		// dialog, which lets the listener reach that dialog.
		Dialog two = CustomAlertDialog.makeAlertDialog(activity, "", "Leave <b>now</b>?", "Yes", "No", v -> clicked[0] = v, null);
		assertEquals(activity.getString(R.string.app_name), text(two, R.id.txt_title));
		assertEquals("Leave now?", text(two, R.id.txt_message));
		assertEquals("Yes", text(two, R.id.txt_yes));
		assertEquals("No", text(two, R.id.txt_no));
		assertEquals(View.GONE, two.findViewById(R.id.btn_ok).getVisibility());
		two.findViewById(R.id.btn_yes).performClick();
		assertSame(two, clicked[0].getTag());

		// The constructor alone puts the layout in place, so its views exist before show is
		// called.
		assertTrue(new CustomAlertDialog(activity).findViewById(R.id.txt_message) instanceof TextView);

		// The resource-id overload resolves each string and fills the same views as the String
		// form.
		Dialog ids = CustomAlertDialog.makeAlertDialog(activity, R.string.app_name, R.string.notify_finish_app, R.string.btn_confirm, R.string.btn_cancel, null, null);
		assertEquals(activity.getString(R.string.notify_finish_app), text(ids, R.id.txt_message));
		assertEquals(activity.getString(R.string.btn_cancel), text(ids, R.id.txt_no));
	}

	@Test
	public void listDialogsOfferTheirItems() {
		int[] picked = {-1};
		// With an item-click listener, the list dialog uses its own ListView and tags it with the
		// dialog.
		Dialog list = CustomAlertDialog.makeCustomListDialog(activity, "Rooms", new String[] {"A", "B"}, (parent, view, position, id) -> picked[0] = position);
		list.show();
		ListView items = list.findViewById(R.id.list_items);
		// populateItems creates the adapter's item views, so getChildAt works without a layout
		// pass.
		shadowOf(items).populateItems();
		assertEquals("B", ((TextView) items.getChildAt(1)).getText().toString());
		shadowOf(items).performItemClick(1);
		assertEquals(1, picked[0]);
		assertSame(list, items.getTag());

		// With a DialogInterface listener the dialog is built as an AlertDialog, and here an empty
		// title stays empty instead of becoming the app name.
		CustomAlertDialog.makeCustomListDialog(activity, "", new String[] {"A", "B"}, (dialog, which) -> picked[0] = which).show();
		AlertDialog builder = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("", shadowOf(builder).getTitle().toString());
		shadowOf(builder).clickOnItem(0);
		assertEquals(0, picked[0]);
	}

	@Test
	public void simpleAlertsAreTitledByTheirType() {
		// The warning type gives the title "Warning"; the positive click is delivered through the
		// looper, so it is idled before the dismissal is checked.
		SASimpleAlert.show(activity, SASimpleAlert.ALERT_TYPE_WARNING, "Low battery", "Fine", null, "Later", null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Warning", shadowOf(alert).getTitle().toString());
		assertEquals("Later", alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(alert.isShowing());

		// showOnUIThread posts its work, so no dialog exists until the looper has been idled.
		SASimpleAlert.showOnUIThread(activity, SASimpleAlert.ALERT_TYPE_NOTIFICATION, R.string.notify_finish_app);
		shadowOf(Looper.getMainLooper()).idle();
		alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Notification", shadowOf(alert).getTitle().toString());
		assertTrue(alert.isShowing());

		// The reset clears the latest dialog, so a null afterwards shows that type 3 opened
		// nothing.
		ShadowAlertDialog.reset();
		SASimpleAlert.show(activity, 3, "No such type");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}

/*
 * Robolectric tests of the JSON request path, covering raw results from Protocols.request and the
 * error dialogs that RequestAction shows in an activity. get serves a body under a name, requests
 * that name and waits until the inherited Outcome records a success or an error. runAction serves
 * a body in the same way, runs it through an anonymous RequestAction and returns the first dialog
 * it finds showing.
 */
package com.sa.tctap2018.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.prinotix.network.RequestException;
import com.sa.tctap2018.AppTestSupport;
import com.sa.tctap2018.MainActivity;
import com.sa.tctap2018.R;
import com.sa.tctap2018.network.action.ActionException;
import com.sa.tctap2018.network.action.RequestAction;
import com.sa.tctap2018.network.action.RequestStateAction;
import com.sa.tctap2018.network.data.ResponseData;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class JSONRequestTest extends AppTestSupport {

	/**
	 * Records only the errors passed to onErrorActivity; volatile so that a write from another
	 * thread is visible to the waiting test thread.
	 */
	static class ActionOutcome extends Outcome implements RequestStateAction.OnChangeStateListener {
		volatile ActionException actionError;

		public void onChangeState(RequestStateAction action, int state) {
		}

		public void onErrorActivity(RequestStateAction action, ActionException e) {
			actionError = e;
		}
	}

	private Outcome get(String name, String body) throws Exception {
		serverFile(name, body.getBytes(StandardCharsets.UTF_8));
		Outcome outcome = new Outcome();
		Protocols.request(app, outcome, Protocols.getHttpUrl() + "/" + name);
		waitFor(outcome::done);
		return outcome;
	}

	@Test
	public void onlyResultCodeZeroSucceedsAndABodyThatIsNotJsonFails() throws Exception {
		// Result code 0 gives a JSONRequest as the success, and a key missing from data reads as
		// null.
		ResponseData data = ((JSONRequest) get("ok.json", "{\"result\":{\"code\":0},\"data\":{\"ad_img_url\":\"a.png\"}}").success).getResponseData();
		assertEquals(0, data.getResult().getCode());
		assertEquals("a.png", data.getData().getString("ad_img_url"));
		assertNull(data.getData().getString("ad_link"));

		// Any other code becomes a RequestException that carries the code, with message as its
		// title and error_message as its error message.
		RequestException refused = get("no.json", "{\"result\":{\"code\":7,\"message\":\"Closed\",\"error_message\":\"Registration closed\"}}").error;
		assertEquals(7, refused.getCode());
		assertEquals("Closed", refused.getTitle());
		assertEquals("Registration closed", refused.getErrorMessage());

		// An HTML body cannot be parsed as JSON, so the error carries the invalid-JSON title.
		RequestException invalid = get("page.html", "<html></html>").error;
		assertEquals(ActionException.ERROR_TITLE_INVALID_JSON, invalid.getTitle());
	}

	private Dialog runAction(Activity activity, String name, String body, ActionOutcome outcome) throws Exception {
		serverFile(name, body.getBytes(StandardCharsets.UTF_8));
		RequestAction action = new RequestAction(activity) {
			@Override
			protected void request() throws ActionException {
				request(HTTP_URL + "/" + name);
			}
		};
		action.isShowDialog(false);
		action.setOnChangeStateListener(outcome);
		action.start();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void aSessionErrorLeadsToTheMainScreenAndOtherErrorsReachTheListener() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ActionOutcome session = new ActionOutcome();
		// Code 125 shows its message, and OK finishes the activity and starts MainActivity; the
		// listener never receives this error.
		Dialog dialog = runAction(activity, "session.json", "{\"result\":{\"code\":125,\"message\":\"Please log in again.\"}}", session);
		assertEquals("Please log in again.", ((TextView) dialog.findViewById(R.id.txt_message)).getText().toString());
		dialog.findViewById(R.id.btn_ok).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(activity.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertNull(session.actionError);

		ActionOutcome other = new ActionOutcome();
		// Code 3 shows error_message rather than message, and the error does reach onErrorActivity
		// with its code.
		dialog = runAction(Robolectric.buildActivity(Activity.class).setup().get(), "busy.json", "{\"result\":{\"code\":3,\"message\":\"Busy\",\"error_message\":\"Try later\"}}", other);
		assertEquals("Try later", ((TextView) dialog.findViewById(R.id.txt_message)).getText().toString());
		assertEquals(3, other.actionError.getCode());
	}
}

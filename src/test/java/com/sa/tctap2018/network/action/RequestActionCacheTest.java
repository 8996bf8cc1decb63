/*
 * Checks how RequestAction names its offline cache folder and file from a request's parameters,
 * how it writes JSON to a cache file and reads it back, and how the offline flag changes the
 * events a failed request reports. The nested ProgramAction sends a plain GET to /get_program, or
 * a form POST when a form is set, and counts the errors it reports. Tests start actions on a
 * Robolectric activity, wait on that error count or on the listener log, then check names, files
 * or the recorded events.
 */
package com.sa.tctap2018.network.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.sa.tctap2018.AppTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestActionCacheTest extends AppTestSupport {

	/** Sends a form to /get_program, or a plain GET when the form is null. */
	static class ProgramAction extends RequestAction {
		List<NameValuePair> form;

		/**
		 * The test thread reads this inside waitFor polling; volatile makes each increment from
		 * requestOnError visible there.
		 */
		volatile int errors;

		ProgramAction(Activity activity, boolean offline) {
			super(activity, offline);
			isShowDialog(false);
			isShowErrorDialog(false);
		}

		@Override
		protected void requestOnError(ActionException e) {
			// The count goes up before the base handling runs, so the base class still handles
			// every error in full.
			errors++;
			super.requestOnError(e);
		}

		@Override
		protected void request() throws ActionException {
			if (form == null) {
				request(HTTP_URL + "/get_program");
			} else {
				try {
					request(HTTP_URL + "/get_program", new UrlEncodedFormEntity(form, "utf-8"));
				} catch (Exception e) {
					// request() may only throw ActionException, so form encoding failures are
					// wrapped with code -1.
					throw new ActionException(e.getMessage(), -1);
				}
			}
		}
	}

	@Test
	public void theCacheFileIsNamedFromTheParametersLessTheDeviceOnes() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ProgramAction get = new ProgramAction(activity, false);
		get.start();
		assertEquals("get_program", get.getOfflineFolderName());
		// The test expects a plain GET with no form to still get annual=2021 in its cache name.
		assertEquals("annual=2021.json", get.getOfflineFileName());

		ProgramAction post = new ProgramAction(activity, false);
		post.form = new ArrayList<>();
		for (String[] p : new String[][] {{"model", "X1"}, {"device_id", "d"}, {"annual", "2021"}, {"platform", "2"}, {"platform_version", "35"}, {"app_version", "1.5"}}) {
			post.form.add(new BasicNameValuePair(p[0], p[1]));
		}
		post.start();
		// device_id, platform, platform_version and app_version are expected to be dropped; model
		// and annual stay in form order, joined by & and ended with .json.
		assertEquals("model=X1&annual=2021.json", post.getOfflineFileName());
		post.form = Arrays.asList(new BasicNameValuePair("device_id", "d"));
		post.start();
		// A form holding only device_id leaves nothing of its own, so the name falls back to the
		// same one the plain GET gets.
		assertEquals("annual=2021.json", post.getOfflineFileName());
		// One failed request on get and two on post must be reported before the file checks, so no
		// request is still running.
		waitFor(() -> get.errors == 1 && post.errors == 2);

		String folder = Files.createTempDirectory("json").toFile().getPath() + File.separator;
		post.JsonToFile("{\"data\":{\"n\":1}}", folder, post.getOfflineFileName());
		JSONObject cached = post.FileToJson(folder, post.getOfflineFileName());
		assertEquals(1, cached.getJSONObject("data").getInt("n"));
		post.JsonToFile("not json", folder, "bad.json");
		// Content that is not JSON and a file that does not exist are both expected to read back
		// as null rather than throw.
		assertNull(post.FileToJson(folder, "bad.json"));
		assertNull(post.FileToJson(folder, "missing.json"));
	}

	@Test
	public void offlineModeEndsAFailedRequestAsAStop() throws Exception {
		server.stop();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<String> heard = new ArrayList<>();
		for (boolean offline : new boolean[] {true, false}) {
			ProgramAction action = new ProgramAction(activity, offline);
			action.setOnChangeStateListener(new RequestStateAction.OnChangeStateListener() {
				public void onChangeState(RequestStateAction a, int state) {
					heard.add(offline + ":" + (state == RequestStateAction.STATE_FINISH ? "finish" : "doing"));
				}

				public void onErrorActivity(RequestStateAction a, ActionException e) {
					heard.add(offline + ":error " + e.getCode());
				}
			});
			action.start();
			waitFor(() -> heard.size() == (offline ? 2 : 4));
		}
		assertEquals("[true:doing, true:finish, false:doing, false:error -10]", heard.toString());
	}
}

/*
 * Robolectric tests that build MainActivity and drive its WebView through the clients and
 * JavaScript bridge the activity installs, covering link routing, JavaScript dialogs, full-screen
 * video, back-button handling and push settings. openMain builds a fresh activity before every
 * test and keeps the WebView, its shadow and the main page URL in fields that the helpers and
 * tests share. bridge calls a named bridge method and then drains the main looper, so work the
 * method posts has run before anything is asserted. open hands a URL to the installed
 * WebViewClient as though the page had navigated to it.
 */
package com.sa.tctap2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.sa.tctap2018.network.Protocols;
import com.sa.tctap2018.preference.Preference;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestSupport {
	private MainActivity main;
	private WebView web;
	private ShadowWebView shadowWeb;
	private String mainUrl;

	@Before
	public void openMain() {
		main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
		web = main.findViewById(R.id.main_webview);
		shadowWeb = shadowOf(web);
		mainUrl = Protocols.getAppWebMainUrl();
	}

	/**
	 * Idling the main looper after the call lets any work the bridge method posts to the UI thread
	 * finish, so a getter called next reads the value a setter just stored.
	 */
	private Object bridge(String method, String... args) throws Exception {
		Object answer = callBridge(main, method, args);
		shadowOf(Looper.getMainLooper()).idle();
		return answer;
	}

	/**
	 * Returns the client's verdict: true means the activity handled the URL itself instead of
	 * letting the WebView load it.
	 */
	private boolean open(String url) {
		return shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	/** Robolectric's JsResult records cancel() and calls the receiver on confirm() only. */
	private static class Result {
		/**
		 * Stays null until confirm() hands a result to the receiver; a cancel leaves it null, so
		 * the cancel path is checked with wasCancelled on the shadow instead.
		 */
		Boolean confirmed;
		final JsResult js = new JsResult(r -> confirmed = r.getResult());
	}

	/**
	 * AlertDialog buttons deliver their listener through a handler message, so the looper is idled
	 * before the caller inspects the JsResult.
	 */
	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theMainScreenLoadsTheWebAppWithTheAgentAndRoutesLinks() {
		// After setup the WebView shows the main URL, and the user agent ends with a devicesId
		// entry built from the stored UUID.
		assertEquals(mainUrl, shadowWeb.getLastLoadedUrl());
		assertTrue(web.getSettings().getUserAgentString().endsWith(" devicesId:" + Preference.getUUID() + ";"));

		// tel: and mailto: links leave the WebView and become ACTION_DIAL and ACTION_SENDTO
		// intents.
		assertTrue(open("tel:0212345678"));
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0212345678", dial.getDataString());
		assertTrue(open("mailto:desk@example.org"));
		assertEquals(Intent.ACTION_SENDTO, shadowOf(main).getNextStartedActivity().getAction());

		// With a non-empty token, in-app navigation reloads in the WebView and the agent gains an
		// accessToken entry after the device id; once the token is set to an empty string, the
		// next navigation drops that entry again.
		Preference.setAccessToken("tok1");
		assertTrue(open(mainUrl + "program"));
		assertEquals(mainUrl + "program", shadowWeb.getLastLoadedUrl());
		assertTrue(web.getSettings().getUserAgentString().endsWith("devicesId:" + Preference.getUUID() + ";accessToken:tok1;"));
		Preference.setAccessToken("");
		assertTrue(open(mainUrl + "news"));
		assertFalse(web.getSettings().getUserAgentString().contains("accessToken"));

		// A URL outside the main URL goes to the browser through ACTION_VIEW, and the WebView
		// stays on the last in-app page.
		assertTrue(open("https://example.org/other"));
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://example.org/other", browser.getDataString());
		assertEquals(mainUrl + "news", shadowWeb.getLastLoadedUrl());
	}

	@Test
	public void aNewWindowOpensItsLinkInTheBrowser() {
		// onCreateWindow receives a WebViewTransport inside the Message; the test expects the
		// chrome client to place a new WebView there whose own client sends any link out to the
		// browser.
		WebView.WebViewTransport transport = web.new WebViewTransport();
		Message created = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
		assertTrue(shadowWeb.getWebChromeClient().onCreateWindow(web, false, true, created));
		WebViewClient popup = shadowOf(transport.getWebView()).getWebViewClient();
		assertTrue(popup.shouldOverrideUrlLoading(transport.getWebView(), "https://example.org/map"));
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.org/map", view.getDataString());
	}

	@Test
	public void alertsAndConfirmsBecomeNativeDialogs() {
		WebChromeClient chrome = shadowWeb.getWebChromeClient();
		Result alert = new Result();
		// The alert is shown with its HTML tags stripped ("Saved <b>now</b>" becomes "Saved now"),
		// and the positive button confirms the JsResult.
		assertTrue(chrome.onJsAlert(web, mainUrl, "Saved <b>now</b>", alert.js));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Saved now", shadowOf(dialog).getMessage().toString());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue(alert.confirmed);

		// A plain confirm gets the btn_confirm label, and the negative button cancels the result.
		Result confirm = new Result();
		chrome.onJsConfirm(web, mainUrl, "Delete?", confirm.js);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.btn_confirm), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(shadowOf(confirm.js).wasCancelled());

		// On the accommodation page, a confirm message whose first line is "Hotel booking" gets
		// that line as a custom title view and a btn_connect positive button.
		web.loadUrl(mainUrl + "accommodation");
		Result hotel = new Result();
		chrome.onJsConfirm(web, mainUrl + "accommodation", "Hotel booking\nOpen the <i>booking</i> site?", hotel.js);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.btn_connect), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Hotel booking", ((android.widget.TextView) shadowOf(dialog).getCustomTitleView()).getText().toString());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue(hotel.confirmed);
	}

	@Test
	public void videoGoesFullScreenAndBack() {
		WebChromeClient chrome = shadowWeb.getWebChromeClient();
		// Showing wraps the video in a holder attached to the decor view and sets FLAG_FULLSCREEN;
		// hiding detaches the holder, runs the callback and clears the flag.
		View video = new View(main);
		boolean[] hidden = {false};
		chrome.onShowCustomView(video, () -> hidden[0] = true);
		ViewGroup holder = (ViewGroup) video.getParent();
		assertSame(main.getWindow().getDecorView(), holder.getParent());
		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

		chrome.onHideCustomView();
		assertNull(holder.getParent());
		assertTrue(hidden[0]);
		assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Test
	public void backTwiceOnTheMainPageLeavesAndElsewhereGoesBack() {
		// The first press on the main page only shows the exit toast. Waiting 2100 ms outlasts the
		// double-press window, so the next press shows the toast again; only a second press
		// straight after it finishes the activity.
		main.onBackPressed();
		assertEquals(main.getString(R.string.notify_finish_app), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		main.onBackPressed();
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void backOffTheMainPageGoesBackInHistoryOrInThePage() {
		// As before the first page has loaded: no original URL yet.
		ReflectionHelpers.setField(shadowWeb, "originalUrl", null);
		// With no original URL yet, back reloads the main URL.
		main.onBackPressed();
		assertEquals(mainUrl, shadowWeb.getLastLoadedUrl());

		// On a page under the main URL with no history, back also returns to the main URL.
		web.loadUrl(mainUrl + "program");
		main.onBackPressed();
		assertEquals(mainUrl, shadowWeb.getLastLoadedUrl());

		// With in-app history, back asks the page itself to step back by loading its goBack()
		// script.
		shadowWeb.pushEntryToHistory(mainUrl);
		shadowWeb.pushEntryToHistory(mainUrl + "program");
		main.onBackPressed();
		assertEquals("javascript:goBack()", shadowWeb.getLastLoadedUrl());

		// Once the current history entry lies outside the main URL, back uses WebView history, and
		// the activity stays open.
		shadowWeb.pushEntryToHistory("https://example.org/page");
		main.onBackPressed();
		assertEquals(1, shadowWeb.getGoBackInvocations());
		assertFalse(main.isFinishing());
	}

	@Test
	public void theBridgeAndTheSchemeSetAndReadThePushSettings() throws Exception {
		// Bridge setters store values in Preference and getters answer "y" or "n"; an upper-case
		// "N" for sound reads back as "n".
		bridge("setAccessToken", "tok2");
		assertEquals("tok2", Preference.getAccessToken());
		bridge("setEnablePush", "n");
		assertEquals("n", bridge("getEnablePush"));
		bridge("setPushSound", "N");
		assertEquals("n", bridge("getPushSound"));
		bridge("setPushVibrate", "n");
		assertEquals("n", bridge("getPushVibrate"));

		assertTrue(open("tctap://setEnablePush?y"));
		assertTrue(Preference.getEnablePush());
		open("tctap://getEnablePush?");
		assertEquals("javascript:setEnablePush(\"y\")", shadowWeb.getLastLoadedUrl());
		open("tctap://setPushSound?y");
		open("tctap://getPushSound?");
		assertEquals("javascript:setPushSound(\"y\")", shadowWeb.getLastLoadedUrl());
		open("tctap://setPushVibrate?y");
		open("tctap://getPushVibrate?");
		assertEquals("javascript:setPushVibrate(\"y\")", shadowWeb.getLastLoadedUrl());
		open("tctap://setAccessToken?tok3");
		assertEquals("tok3", Preference.getAccessToken());
	}
}

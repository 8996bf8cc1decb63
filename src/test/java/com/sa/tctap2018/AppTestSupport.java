/*
 * Before each test, takes the Robolectric application, fixes the device's ANDROID_ID and starts an
 * AppServer on the port of the server_url setting, serving a fresh temporary folder; after the
 * test it stops the server. Subclasses put files into that folder with serverFile, record how
 * requests end with Outcome, drive the main looper with waitFor until a condition holds, and call
 * the main screen's JavaScript bridge with callBridge.
 */
package com.sa.tctap2018;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.prinotix.network.OnRequestListener;
import com.prinotix.network.Request;
import com.prinotix.network.RequestException;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

import stubs.AppServer;

/** Starts the server stand-in at the app's server setting, with a files folder of its own. */
public abstract class AppTestSupport {
	protected Application app;
	protected AppServer server;
	protected File serverFiles;

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Gives code that reads the device ID a fixed value in every test; LaunchTest sets it to
		// null to cover the other case.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		serverFiles = Files.createTempDirectory("server").toFile();
		// Only the port is taken from server_url, so the app's requests to that address reach this
		// server.
		server = new AppServer(Uri.parse(app.getString(R.string.server_url)).getPort(), serverFiles);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Records how a request ended. */
	public static class Outcome implements OnRequestListener {
		/**
		 * volatile so that values written by the request's callbacks are seen by waitFor's
		 * polling.
		 */
		public volatile Request success;
		public volatile RequestException error;

		public void onSuccess(Request request) {
			success = request;
		}

		public void onError(Request request, RequestException e) {
			error = e;
		}

		public boolean done() {
			return success != null || error != null;
		}
	}

	/** Runs the main looper as time goes by until the condition holds; fails after 10 s. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The deadline uses wall-clock time, not the looper clock that idleFor advances.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in 10 s");
			}
			// Advancing the looper clock by 10 ms runs posted and delayed main-thread work, such
			// as listener callbacks and timers. The real sleep gives background request threads
			// time to progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}

	/** Calls a method of MainActivity's JavaScript bridge (Android.*) as the page does. */
	public static Object callBridge(Activity main, String method, String... args) throws Exception {
		// The bridge is the object registered as "Android" on main_webview, which is how the page
		// reaches it.
		Object bridge = shadowOf((WebView) main.findViewById(R.id.main_webview)).getJavascriptInterface("Android");
		Class<?>[] types = new Class<?>[args.length];
		// The method is looked up with as many String parameters as there are arguments, so only
		// methods that take nothing but Strings can be called.
		Arrays.fill(types, String.class);
		Method m = bridge.getClass().getMethod(method, types);
		// Lets the call go through when the bridge's class is not public.
		m.setAccessible(true);
		return m.invoke(bridge, (Object[]) args);
	}

	/**
	 * Writes into the folder the server serves, so the file can be fetched at server_url plus "/"
	 * plus name.
	 */
	protected File serverFile(String name, byte[] content) throws Exception {
		File file = new File(serverFiles, name);
		Files.write(file.toPath(), content);
		return file;
	}
}

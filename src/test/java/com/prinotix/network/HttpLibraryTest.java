/*
 * Tests the request library end to end. The app's server from AppTestSupport serves files, and a
 * second local HttpServer, started before each test, records every request it gets as one line in
 * echoed and answers with fixed bodies. Tests go through send, which points a request at a URL
 * with an Outcome listener, hands it to the shared URLRequestHandler and runs the looper until the
 * request ends. Assertions then read the outcome, the saved files or echoed. The tests cover
 * cookies, queue control, downloads, multipart posts, error codes and the image downloader's
 * one-at-a-time order.
 */
package com.prinotix.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sa.tctap2018.AppTestSupport;
import com.sa.tctap2018.R;
import com.sa.tctap2018.network.action.ActionException;
import com.sa.tctap2018.network.action.RequestAction;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.mime.content.StringBody;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpLibraryTest extends AppTestSupport {
	private String base;
	/** A second server for what the app's server stand-in has no call for: cookies and echoes. */
	private HttpServer echo;
	private String echoBase;
	/**
	 * A copy-on-write list, because the server's handler thread adds to it while the test thread
	 * reads it.
	 */
	private final List<String> echoed = new CopyOnWriteArrayList<>();

	@Before
	public void startEcho() throws Exception {
		base = app.getString(R.string.server_url);
		// Port 0 lets the system pick a free port on the loopback address, which is read back
		// below for echoBase; a backlog of 0 means the system default.
		echo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		echo.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// Each line reads "METHOD path cookie=... type=... body=...", and the tests match it
			// by prefix and by substring.
			echoed.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " cookie=" + exchange.getRequestHeaders().getFirst("cookie")
					+ " type=" + exchange.getRequestHeaders().getFirst("Content-Type") + " body=" + body);
			// Only /login sets a cookie, so later requests show whether the library keeps the
			// cookie and sends it back.
			if (exchange.getRequestURI().getPath().equals("/login")) {
				exchange.getResponseHeaders().add("Set-Cookie", "SID=abc");
			}
			byte[] answer = "echoed".getBytes(StandardCharsets.UTF_8);
			// /notes.txt is answered in EUC-KR and names that charset in its Content-Type, so a
			// text download can be checked without setting its encoding.
			if (exchange.getRequestURI().getPath().equals("/notes.txt")) {
				exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=EUC-KR");
				exchange.getResponseHeaders().add("Content-Encoding", "identity");
				answer = "회의 notes".getBytes(Charset.forName("EUC-KR"));
			}
			// The exact length is sent, so the body is not chunked and the client gets a
			// Content-Length.
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		echo.start();
		echoBase = "http://localhost:" + echo.getAddress().getPort();
		// Clears cookies held from earlier requests so that one test's session does not carry into
		// the next.
		URLRequestHandler.clearSession();
	}

	@After
	public void stopEcho() {
		// Waits up to 1 s for exchanges in progress before stopping.
		echo.stop(1);
	}

	/** Points request at url and returns what will record its outcome. */
	private static Outcome prepare(Request request, String url) {
		Outcome outcome = new Outcome();
		request.setURL(url);
		request.setListener(outcome);
		return outcome;
	}

	/**
	 * Returns only after onSuccess or onError has been called, or fails once waitFor's 10 s run
	 * out.
	 */
	private Outcome send(Request request, String url) throws InterruptedException {
		Outcome listener = prepare(request, url);
		URLRequestHandler.getHandler().requestAlone(request);
		waitFor(listener::done);
		return listener;
	}

	@Test
	public void aStringRequestReadsTheBodyAndCookiesGoBackUntilTheSessionIsCleared() throws Exception {
		// The text is stored as UTF-8 and must come back unchanged from getResponseText.
		serverFile("hello.txt", "안녕 hello".getBytes(StandardCharsets.UTF_8));
		StringRequest text = (StringRequest) send(new StringRequest(app), base + "/hello.txt").success;
		assertEquals("안녕 hello", text.getResponseText());

		// The cookie set by /login must go out with /next, and after clearSession it must not go
		// out with /after; the first and last lines are expected with an empty cookie value.
		send(new StringRequest(app), echoBase + "/login");
		send(new StringRequest(app), echoBase + "/next");
		URLRequestHandler.clearSession();
		send(new StringRequest(app), echoBase + "/after");
		assertTrue(echoed.get(0), echoed.get(0).startsWith("GET /login cookie= "));
		assertTrue(echoed.get(1), echoed.get(1).startsWith("GET /next cookie=SID=abc "));
		assertTrue(echoed.get(2), echoed.get(2).startsWith("GET /after cookie= "));
	}

	@Test
	public void theQueuePausesResumesAndDropsWhatIsRemoved() throws Exception {
		URLRequestHandler handler = URLRequestHandler.getHandler();
		handler.pause();
		StringRequest first = new StringRequest(app);
		Outcome dropped = prepare(first, echoBase + "/dropped");
		handler.addRequest(first);
		// removeAll drops the queued first request, so its listener is never called and it never
		// reaches the server.
		handler.removeAll();
		StringRequest second = new StringRequest(app);
		Outcome kept = prepare(second, echoBase + "/queued");
		handler.addRequest(second);
		// Gives the paused handler time in which it must send nothing; the queue must still hold
		// exactly the second request.
		Thread.sleep(300);
		assertEquals(1, handler.getQueueSize());
		handler.resume();
		waitFor(kept::done);
		assertEquals("echoed", ((StringRequest) kept.success).getResponseText());
		assertNull(dropped.success);
		// Only /queued reached the echo server.
		assertEquals(1, echoed.size());
	}

	@Test
	public void downloadsAreSavedUnderTheUrlsNameWithProgressAndCache() throws Exception {
		File folder = Files.createTempDirectory("downloads").toFile();
		byte[] data = new byte[10000];
		java.util.Arrays.fill(data, (byte) 7);
		serverFile("data.bin", data);
		// The file is saved in the given folder under the URL's last path segment.
		BinaryFileDownloadRequest download = new BinaryFileDownloadRequest(app, folder.getPath());
		// progress[0] receives the length reported at the start and progress[1] the latest running
		// count; both must reach the full 10000 bytes.
		long[] progress = {-1, 0};
		download.setCallbackDownloadedSizeListener(new OnFileDownloadRequestListener() {
			public void onDownloadStart(Request request, long length) {
				progress[0] = length;
			}

			public void onDownloading(Request request, long current) {
				progress[1] = current;
			}
		});
		send(download, base + "/data.bin");
		assertEquals(new File(folder, "data.bin").getPath(), download.getDownloadedFileName());
		assertEquals(10000, progress[0]);
		assertEquals(10000, progress[1]);

		byte[] local = new byte[10000];
		// Overwrites the saved file with zeros, so a reused local copy (first byte 0) can be told
		// apart from a fresh download (first byte 7).
		Files.write(new File(folder, "data.bin").toPath(), local);
		BinaryFileDownloadRequest cached = new BinaryFileDownloadRequest(app, folder.getPath());
		// With the cache on, the existing file must be kept rather than downloaded again.
		cached.setUseCache(true);
		send(cached, base + "/data.bin");
		assertEquals(0, Files.readAllBytes(new File(folder, "data.bin").toPath())[0]);
		// The ui package's FileDownloadRequest is also expected to leave the local file as it is.
		send(new com.prinotix.network.ui.FileDownloadRequest(app, folder.getPath()), base + "/data.bin");
		assertEquals(0, Files.readAllBytes(new File(folder, "data.bin").toPath())[0]);
		// A plain BinaryFileDownloadRequest without the cache downloads again and overwrites the
		// zeros.
		send(new BinaryFileDownloadRequest(app, folder.getPath()), base + "/data.bin");
		assertEquals(7, Files.readAllBytes(new File(folder, "data.bin").toPath())[0]);

		serverFile("notes.txt", "회의 notes".getBytes(Charset.forName("EUC-KR")));
		TextFileDownloadRequest text = new TextFileDownloadRequest(app, folder.getPath());
		// The encoding is set by hand for the app's server. The saved file is expected in the
		// platform default charset, so the text is decoded as EUC-KR and then written out again.
		text.setEncoding("EUC-KR");
		send(text, base + "/notes.txt");
		assertEquals("회의 notes", new String(Files.readAllBytes(new File(folder, "notes.txt").toPath()), Charset.defaultCharset()));

		new File(folder, "notes.txt").delete();
		// Without setEncoding, the charset comes from the echo server's Content-Type header, and
		// the saved text must still match.
		assertNotNull(send(new TextFileDownloadRequest(app, folder.getPath()), echoBase + "/notes.txt").success);
		assertEquals("회의 notes", new String(Files.readAllBytes(new File(folder, "notes.txt").toPath()), Charset.defaultCharset()));
	}

	@Test
	public void aMultipartFormIsPosted() throws Exception {
		MultiPartFormRequest form = new MultiPartFormRequest(app);
		com.prinotix.network.multipart.MultipartEntity entity = new com.prinotix.network.multipart.MultipartEntity();
		entity.addPart("title", new StringBody("Hello", org.apache.http.entity.ContentType.TEXT_PLAIN));
		form.setParamList(entity);
		// The request must succeed, and the echo server must see a POST whose Content-Type is
		// multipart/form-data with a boundary and whose body holds the title part.
		assertNotNull(send(form, echoBase + "/upload").success);
		assertTrue(echoed.get(0), echoed.get(0).startsWith("POST /upload cookie= type=multipart/form-data; boundary="));
		assertTrue(echoed.get(0), echoed.get(0).contains("name=\"title\"") && echoed.get(0).contains("Hello"));
	}

	@Test
	public void aRequestActionPostsItsMultipartEntity() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		com.prinotix.network.multipart.MultipartEntity entity = new com.prinotix.network.multipart.MultipartEntity();
		entity.addPart("title", new StringBody("Hello", org.apache.http.entity.ContentType.TEXT_PLAIN));
		entity.addPart("room", new StringBody("B2", org.apache.http.entity.ContentType.TEXT_PLAIN));
		// An anonymous RequestAction whose request() posts the entity. There is no listener to
		// wait on, so the test waits for the echo server to record the POST.
		new RequestAction(activity) {
			@Override
			protected void request() throws ActionException {
				request(echoBase + "/upload", entity);
			}
		}.start();
		waitFor(() -> !echoed.isEmpty());
		assertTrue(echoed.get(0), echoed.get(0).startsWith("POST /upload cookie= type=multipart/form-data; boundary="));
		assertTrue(echoed.get(0), echoed.get(0).contains("name=\"title\"") && echoed.get(0).contains("Hello") && echoed.get(0).contains("name=\"room\""));
	}

	@Test
	public void failuresCarryTheirCodes() throws Exception {
		// With the echo server stopped, the connection fails and the error code must be
		// ERROR_NETWORK_ERROR.
		echo.stop(0);
		assertEquals(Request.ERROR_NETWORK_ERROR, send(new StringRequest(app), echoBase + "/gone").error.getCode());

		StringRequest put = new StringRequest(app);
		// Method number 3 is expected to fail with ERROR_INVALID_METHOD.
		put.setMethod(3);
		assertEquals(Request.ERROR_INVALID_METHOD, send(put, base + "/x").error.getCode());

		serverFile("a.bin", new byte[] {1});
		// A folder that does not exist makes saving fail; the code must be ERROR_WRITE_FILE and
		// the message must be the error_write_file string.
		RequestException write = send(new BinaryFileDownloadRequest(app, "/nonexistent/folder"), base + "/a.bin").error;
		assertEquals(Request.ERROR_WRITE_FILE, write.getCode());
		assertEquals(app.getString(R.string.error_write_file), write.getErrorMessage());
	}

	@Test
	public void theImageDownloaderWorksThroughItsQueue() throws Exception {
		serverFile("one.bin", new byte[] {1, 2, 3});
		File folder = Files.createTempDirectory("images").toFile();
		AsyncImageDownloader downloader = new AsyncImageDownloader();
		AtomicInteger working = new AtomicInteger();
		AtomicInteger mostAtOnce = new AtomicInteger();
		Outcome[] listeners = new Outcome[3];
		for (int i = 0; i < 3; i++) {
			// The third argument names the saved file, so the three copies land in copy0, copy1
			// and copy2 instead of under the URL's name.
			BinaryFileDownloadRequest request = new BinaryFileDownloadRequest(app, folder.getPath(), "copy" + i) {
				@Override
				protected void onProcess(HttpClient client, HttpResponse response) throws RequestException {
					// working counts how many downloads are inside onProcess at once, and
					// mostAtOnce keeps its highest value. The 100 ms sleep widens the window in
					// which two could overlap.
					mostAtOnce.accumulateAndGet(working.incrementAndGet(), Math::max);
					try {
						Thread.sleep(100);
						super.onProcess(client, response);
					} catch (InterruptedException e) {
						throw new AssertionError(e);
					} finally {
						working.decrementAndGet();
					}
				}
			};
			listeners[i] = prepare(request, base + "/one.bin");
			// The third request is added only after the first two finish, so the test also checks
			// that the downloader takes new work after its queue has emptied.
			if (i == 2) {
				waitFor(() -> listeners[0].done() && listeners[1].done());
			}
			downloader.addRequest(request);
		}
		waitFor(() -> listeners[2].done());
		assertEquals(3, new File(folder, "copy0").length());
		assertEquals(3, new File(folder, "copy1").length());
		assertEquals(3, new File(folder, "copy2").length());
		// 1 means no two downloads were ever processed at the same time.
		assertEquals(1, mostAtOnce.get());
	}
}

package com.sa.tctap2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PdfTest extends AppTestSupport {
	/** A one-page PDF, 200 x 100 points. */
	static final String PDF = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
			+ "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
			+ "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 100]>>endobj\n"
			+ "trailer<</Root 1 0 R>>\n%%EOF\n";

	private MainActivity main;

	@Before
	public void openMain() throws Exception {
		serverFile("guide.pdf", PDF.getBytes(StandardCharsets.US_ASCII));
		main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
	}

	/**
	 * Peeks first, so the intent is taken off the queue only once it exists.
	 */
	private Intent started() throws InterruptedException {
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		return shadowOf(main).getNextStartedActivity();
	}

	/** PdfActivity itself is not built: Robolectric cannot run PdfRenderer's native pdfium. */
	@Test
	public void withoutAPdfAppTheFileOpensInTheAppsOwnViewer() throws Exception {
		// The path of the copied file arrives in the EXTRA_PDF_FILENAME extra; its length equals
		// PDF.length() because every character is one byte in US-ASCII.
		callBridge(main, "openPdf", app.getString(R.string.server_url) + "/../guide.pdf");
		Intent viewer = started();
		assertEquals(PdfActivity.class.getName(), viewer.getComponent().getClassName());
		File file = new File(viewer.getStringExtra(PdfActivity.EXTRA_PDF_FILENAME));
		assertEquals(PDF.length(), file.length());
	}

	@Test
	public void aPdfAppGetsTheFileThroughTheFileProvider() throws Exception {
		// Registering an activity whose ACTION_VIEW filter accepts application/pdf makes a PDF app
		// resolvable, so the file goes out as a fileprovider content URI with read permission
		// granted, and reading it back through the content resolver returns the original text.
		ComponentName reader = new ComponentName("org.example.reader", "org.example.reader.View");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("application/pdf");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(reader);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(reader, filter);
		WebView web = main.findViewById(R.id.main_webview);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tctap://openPdf?" + app.getString(R.string.server_url) + "/guide.pdf");
		Intent view = started();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals("content://com.sa.tctap2018.fileprovider/downloads/guide.pdf", view.getDataString());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		try (InputStream in = app.getContentResolver().openInputStream(view.getData())) {
			assertEquals(PDF, new String(in.readAllBytes(), StandardCharsets.US_ASCII));
		}
	}

	@Test
	public void aFailedDownloadShowsTheError() throws Exception {
		// Stopping the server makes the download fail, and the error_network_error text appears in
		// the txt_message view of a showing dialog.
		server.stop();
		callBridge(main, "openPdf", app.getString(R.string.server_url) + "/guide.pdf");
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.error_network_error), ((TextView) dialog.findViewById(R.id.txt_message)).getText().toString());
		assertTrue(dialog.isShowing());
	}
}

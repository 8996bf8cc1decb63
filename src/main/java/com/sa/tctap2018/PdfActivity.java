/*
 * Renders every page of the PDF at the path in the EXTRA_PDF_FILENAME extra into a bitmap as wide
 * as the screen, and stacks the bitmaps in a scrolling vertical list. The renderer is opened in
 * onCreate, kept in mRenderer and closed in onDestroy. Any failure while opening or drawing logs
 * the path and closes the screen.
 */
package com.sa.tctap2018;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.sa.tctap2018.util.CLog;

import java.io.File;

/**
 * The in-app PDF viewer that BaseActivity.openPDF falls back to when no PDF app is installed: it
 * shows the file named by EXTRA_PDF_FILENAME, page under page.
 */
public class PdfActivity extends Activity {
	public static final String EXTRA_PDF_FILENAME = "net.sf.andpdf.extra.PDFFILENAME";

	/**
	 * Stays open for the activity's whole life and is closed only in onDestroy; it is null when
	 * opening failed.
	 */
	private PdfRenderer mRenderer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout pages = new LinearLayout(this);
		pages.setOrientation(LinearLayout.VERTICAL);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(pages);
		setContentView(scroll);

		String path = getIntent().getStringExtra(EXTRA_PDF_FILENAME);
		try {
			mRenderer = new PdfRenderer(ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY));
			int width = getResources().getDisplayMetrics().widthPixels;
			for (int i = 0; i < mRenderer.getPageCount(); i++) {
				PdfRenderer.Page page = mRenderer.openPage(i);
				// The height keeps the page's aspect ratio at the screen width: a 612 x 792 page
				// on a 1080 px screen gives 1080 * 792 / 612 = 1397 px after integer division.
				// Both Math.max calls keep a zero-sized page from dividing by zero or making a
				// zero-height bitmap.
				Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth())), Bitmap.Config.ARGB_8888);
				// render draws the page over whatever the bitmap holds, so without this fill the
				// page background would stay transparent.
				bitmap.eraseColor(Color.WHITE);
				page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
				// PdfRenderer allows one open page at a time, so each page is closed before the
				// loop opens the next.
				page.close();
				ImageView view = new ImageView(this);
				view.setAdjustViewBounds(true);
				view.setImageBitmap(bitmap);
				pages.addView(view);
			}
		} catch (Exception e) {
			// A missing extra, an unreadable file or a bad PDF all end up here and close the
			// screen, even when some pages were already added.
			CLog.e("PdfActivity: " + path + ": " + e);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		if (mRenderer != null) {
			mRenderer.close();
		}
		super.onDestroy();
	}
}

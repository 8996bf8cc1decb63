/*
 * Robolectric tests, using native graphics, of the image download helpers and of the image classes
 * they rely on. serveAnImage serves an 80 x 40 solid blue PNG and keeps its URL; the tests load it
 * into ImageViews, check the cached copy, rounded-corner masking, cropping to a mask, a view
 * request callback and ScalableImageView measuring. Downloads finish later, so each test polls
 * with waitFor until a bitmap is shown.
 */
package com.sa.tctap2018.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;

import com.prinotix.network.AsyncronousViewRequest;
import com.prinotix.network.IAsychronousView;
import com.prinotix.network.URLRequestHandler;
import com.prinotix.network.ui.ImageUtil;
import com.prinotix.network.ui.ScalableImageView;
import com.sa.tctap2018.AppTestSupport;
import com.sa.tctap2018.R;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Native graphics, so that the rounded corners are really drawn. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class ImageLoadingTest extends AppTestSupport {
	private Activity activity;
	private String url;

	@Before
	public void serveAnImage() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Bitmap bitmap = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		serverFile("photo.png", out.toByteArray());
		url = app.getString(R.string.server_url) + "/photo.png";
	}

	/**
	 * Null while nothing is set; otherwise the bitmap behind the BitmapDrawable that the helpers
	 * install.
	 */
	private static Bitmap shown(ImageView view) {
		return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	@Test
	public void anImageIsDownloadedOnceThenShownFromTheCache() throws Exception {
		ImageView view = new ImageView(activity);
		// The first load fetches the file and stores it, and getDonwloadFilePath and isExistFile2
		// must agree on that cached path.
		ImageDownloadUtil.downloadImage(activity, url, view, ImageView.ScaleType.FIT_XY);
		waitFor(() -> shown(view) != null);
		assertEquals(80, shown(view).getWidth());
		assertEquals(ImageView.ScaleType.FIT_XY, view.getScaleType());
		String cached = ImageDownloadUtil.getDonwloadFilePath(activity, url);
		assertEquals(cached, ImageDownloadUtil.isExistFile2(activity, url));

		// With the server copy gone, these loads can only come from the cache, and they show a
		// bitmap at once, with no waiting: with 2, the 80-pixel image is shown 40 wide, and the
		// 20, 10 form yields a bitmap 20 wide.
		new File(serverFiles, "photo.png").delete();
		ImageView again = new ImageView(activity);
		ImageDownloadUtil.downloadImage(activity, url, again, 2, ImageView.ScaleType.CENTER_CROP);
		assertEquals(40, shown(again).getWidth());
		assertEquals(ImageView.ScaleType.CENTER_CROP, again.getScaleType());
		ImageView sized = new ImageView(activity);
		ImageDownloadUtil.downloadImage(activity, url, sized, 20, 10);
		assertEquals(20, shown(sized).getWidth());

		// The test waits until the cached file is gone; after that the URL has no cache entry, and
		// an empty URL has no path at all.
		ImageDownloadUtil.deleteAllFiles(activity);
		waitFor(() -> !new File(cached).exists());
		assertNull(ImageDownloadUtil.isExistFile2(activity, url));
		assertNull(ImageDownloadUtil.getDonwloadFilePath(activity, ""));
	}

	@Test
	public void roundedCornersAreCutAllRoundOrOnTopOnly() throws Exception {
		// With radius 10 on 80 x 40 views, the all-round version is transparent at (0,0) and
		// (0,39) but blue at the centre (40,20); passing true cuts only the top corners, so (0,39)
		// stays blue.
		ImageView round = new ImageView(activity);
		round.layout(0, 0, 80, 40);
		ImageDownloadUtil.downloadImage(activity, url, round, ImageView.ScaleType.CENTER, 10);
		ImageView top = new ImageView(activity);
		top.layout(0, 0, 80, 40);
		ImageDownloadUtil.downloadImage(activity, url, top, ImageView.ScaleType.CENTER, 10, true);
		waitFor(() -> shown(round) != null && shown(top) != null);
		assertEquals(0, Color.alpha(shown(round).getPixel(0, 0)));
		assertEquals(0, Color.alpha(shown(round).getPixel(0, 39)));
		assertEquals(Color.BLUE, shown(round).getPixel(40, 20));
		assertEquals(0, Color.alpha(shown(top).getPixel(0, 0)));
		assertEquals(Color.BLUE, shown(top).getPixel(0, 39));
		assertEquals(ImageView.ScaleType.CENTER, top.getScaleType());

		// A view that was never laid out has no size, yet its bitmap keeps the full 80-pixel width
		// and still gets its corner cut.
		ImageView notLaidOut = new ImageView(activity);
		ImageDownloadUtil.downloadImage(activity, url, notLaidOut, ImageView.ScaleType.CENTER, 10);
		waitFor(() -> shown(notLaidOut) != null);
		assertEquals(80, shown(notLaidOut).getWidth());
		assertEquals(0, Color.alpha(shown(notLaidOut).getPixel(0, 0)));
	}

	/** A red bitmap with a green band across its middle: columns (or rows) 300 to 500 of 800. */
	private static Bitmap greenMiddle(boolean wide) {
		Bitmap source = Bitmap.createBitmap(wide ? 800 : 200, wide ? 200 : 800, Bitmap.Config.ARGB_8888);
		source.eraseColor(Color.RED);
		Paint green = new Paint();
		green.setColor(Color.GREEN);
		new Canvas(source).drawRect(wide ? new Rect(300, 0, 500, 200) : new Rect(0, 300, 200, 500), green);
		return source;
	}

	@Test
	public void aMaskCropsTheSourceToItsMiddle() {
		// Against a 100 x 100 mask, bringing the 800 x 200 source to the mask's height gives 400 x
		// 100, whose middle 100 columns (150 to 250) are source columns 300 to 500, all green; so
		// green at x 5 and x 95 shows the crop came from the middle.
		Bitmap mask = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		mask.eraseColor(Color.WHITE);
		Bitmap wide = ImageUtil.getSRC_InImage(greenMiddle(true), mask);
		assertEquals(Color.GREEN, wide.getPixel(5, 50));
		assertEquals(Color.GREEN, wide.getPixel(95, 50));

		// The same crop runs vertically here, with the mask's size taken from a view whose white
		// background is bounded to 100 x 100.
		ImageView view = new ImageView(activity);
		view.layout(0, 0, 100, 100);
		ColorDrawable background = new ColorDrawable(Color.WHITE);
		background.setBounds(0, 0, 100, 100);
		view.setBackground(background);
		Bitmap tall = ImageUtil.getSRC_InImage(greenMiddle(false), view);
		assertEquals(Color.GREEN, tall.getPixel(50, 5));
		assertEquals(Color.GREEN, tall.getPixel(50, 95));
	}

	@Test
	public void aViewRequestRedrawsItsViewWithThePath() throws Exception {
		// redraw receives the request id and a local path; the test expects the file to be named
		// after the URL's last segment, inside the directory passed to the request.
		String[] redrawn = new String[1];
		IAsychronousView view = new IAsychronousView() {
			public boolean hasAsychronousImage() {
				return true;
			}

			public String getAsychronousImageURL() {
				return url;
			}

			public void redraw(int reqCode, String imagePath) {
				redrawn[0] = reqCode + ":" + imagePath;
			}
		};
		AsyncronousViewRequest request = new AsyncronousViewRequest(activity, view, activity.getCacheDir().getPath());
		request.setId(5);
		request.setURL(view.getAsychronousImageURL());
		URLRequestHandler.getHandler().requestAlone(request);
		waitFor(() -> redrawn[0] != null);
		assertEquals("5:" + new File(activity.getCacheDir(), "photo.png").getPath(), redrawn[0]);
	}

	@Test
	public void aScalableImageKeepsItsAspectForTheGivenWidth() {
		ScalableImageView image = new ScalableImageView(activity);
		image.setImageBitmap(Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888));
		// With an EXACTLY width of 200, the height keeps the 2:1 aspect: 200 / 80 * 40 = 100.
		image.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertEquals(200, image.getMeasuredWidth());
		assertEquals(100, image.getMeasuredHeight());
		// Under AT_MOST 500 in both directions the image keeps its own 80 x 40 size.
		image.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST));
		assertEquals(80, image.getMeasuredWidth());
		assertEquals(40, image.getMeasuredHeight());
		// When both dimensions are EXACTLY, the measured size is exactly what was given, whatever
		// the aspect.
		image.measure(View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(70, View.MeasureSpec.EXACTLY));
		assertEquals(70, image.getMeasuredHeight());
		assertTrue(image.getMeasuredWidth() == 30);
		assertFalse(image.getDrawable() == null);
	}
}

/*
 * Writes the screen's size in pixels and in density-independent pixels, along with its density, to
 * the app log.
 */
package com.sa.tctap2018.util;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Logs the screen's size in px and dp, and its density.
 */
public class UtilDp {
	public static void printDp(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// dp is px divided by density, truncated by the cast: 1080 px at density 2.625 logs 411
		// dp, since 1080 / 2.625 = 411.4.
		CLog.i("screen px: " + metrics.widthPixels + "x" + metrics.heightPixels
				+ ", dp: " + (int) (metrics.widthPixels / metrics.density) + "x" + (int) (metrics.heightPixels / metrics.density)
				+ ", density: " + metrics.density + " (" + metrics.densityDpi + "dpi)");
	}
}

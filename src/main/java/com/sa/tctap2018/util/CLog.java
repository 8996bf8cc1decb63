/*
 * Forwards info, debug, warning and error messages to Android's log, all under one tag so the
 * app's lines can be filtered together.
 */
package com.sa.tctap2018.util;

import android.util.Log;

/**
 * The app's log, under one tag.
 */
public class CLog {
	private static final String TAG = "tctap2018";

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void w(String msg) {
		Log.w(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}

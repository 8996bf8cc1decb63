package com.sa.tctap2018;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application: keeps the application context for the static helpers (Preference,
 * PermissionManager, Protocols) that have no context of their own.
 */
public class MainApplication extends Application {
	private static Context mContext;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
	}

	public static Context getGlobalApplicationContext() {
		return mContext;
	}
}

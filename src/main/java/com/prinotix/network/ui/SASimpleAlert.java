/*
 * Shows a titled alert dialog. The title is taken from the alert_title string array, indexed by
 * the alert type. The dialog has a message, a positive button that falls back to a confirm label
 * and a plain dismiss, and an optional negative button. Every constructor chains to the
 * seven-argument one. The static show methods build the dialog and run it at once on the calling
 * thread. The showOnUIThread methods instead post the alert, as a Runnable, to the activity's UI
 * thread.
 */
package com.prinotix.network.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.res.Resources;

import com.sa.tctap2018.R;

public class SASimpleAlert implements Runnable {
	/**
	 * These values index R.array.alert_title, so they must follow that array's order. An index
	 * past its end throws inside run, and then no dialog appears.
	 */
	public final static int ALERT_TYPE_ERROR = 0;
	public final static int ALERT_TYPE_WARNING = 1;
	public final static int ALERT_TYPE_NOTIFICATION = 2;

	int alertType;
	String message;
	String positiveButtonName;
	OnClickListener positiveListener;
	String negativeButtonName;
	OnClickListener negativeListener;
	/**
	 * Supplies both the resources and the window that owns the dialog.
	 */
	Context context;

	public SASimpleAlert(Context context, int alertType, String message) {

		this(context, alertType, message, null, null);
	}

	public SASimpleAlert(Context context, int alertType, String message,
			String positiveButtonName, OnClickListener positiveListener) {

		this(context, alertType, message, positiveButtonName, positiveListener,
				null, null);
	}

	public SASimpleAlert(Context context, int alertType, String message,
			String positiveButtonName, OnClickListener positiveListener,
			String negativeButtonName, OnClickListener negativeListener) {

		this.context = context;
		this.alertType = alertType;
		this.message = message;
		this.positiveButtonName = positiveButtonName;
		this.positiveListener = positiveListener;

		this.negativeButtonName = negativeButtonName;
		this.negativeListener = negativeListener;
	}

	/**
	 * Missing button defaults are written back into the fields, so a second call on the same
	 * instance reuses them rather than looking them up again.
	 */
	protected Builder createBuilder() {
		Resources res = context.getResources();
		String title = res.getStringArray(R.array.alert_title)[alertType];
		AlertDialog.Builder abuilder = new AlertDialog.Builder(context);
		abuilder.setCancelable(true);
		abuilder.setTitle(title);
		abuilder.setMessage(message);
		if (positiveButtonName == null)
			positiveButtonName = context.getResources().getString(
					R.string.alert_btn_confirm);
		if (positiveListener == null)
			positiveListener = new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};

		abuilder.setPositiveButton(positiveButtonName, positiveListener);

		// The negative button is added only when it has a name, and with whatever listener was
		// given, even null.
		if (this.negativeButtonName != null)
			abuilder.setNegativeButton(negativeButtonName, negativeListener);
		return abuilder;
	}

	public void run() {
		// Every exception here is swallowed, including a bad title index or resource lookup, so a
		// failed alert leaves no trace.
		try {
			createBuilder().create().show();
		} catch (Exception e) {
			// 可能在动态kill掉activity后ui线程出现绑定异常
		}
	}

	/**
	 * Builds and shows synchronously on the caller's thread, so callers must already be on the UI
	 * thread.
	 */
	public static void show(Context context, int alertType, String message) {
		new SASimpleAlert(context, alertType, message).run();
	}

	/**
	 * The message id is resolved through the given context before the dialog is built.
	 */
	public static void show(Context context, int alertType, int messageID) {
		show(context, alertType, context.getResources().getString(messageID));
	}

	public static void show(Context context, int alertType, String message,
			String positiveButtonName, OnClickListener positiveListener) {
		new SASimpleAlert(context, alertType, message, positiveButtonName,
				positiveListener).run();
	}

	public static void show(Context context, int alertType, String message,
			String positiveButtonName, OnClickListener positiveListener,
			String negativeButtonName, OnClickListener negativeListener) {
		new SASimpleAlert(context, alertType, message, positiveButtonName,
				positiveListener, negativeButtonName, negativeListener).run();
	}

	public static void showOnUIThread(Activity activity, int alertType,
			String message) {
		// Activity.runOnUiThread runs the alert immediately when already on the UI thread, and
		// otherwise queues it.
		activity.runOnUiThread(new SASimpleAlert(activity, alertType, message));
	}

	public static void showOnUIThread(Activity activity, int alertType,
			int messageID) {
		showOnUIThread(activity, alertType, activity.getResources().getString(messageID));
	}

	public static void showOnUIThread(Activity activity, int alertType,
			String message, String positiveButtonName,
			OnClickListener positiveListener) {
		activity.runOnUiThread(new SASimpleAlert(activity, alertType, message,
				positiveButtonName, positiveListener));
	}

	public static void showOnUIThread(Activity activity, int alertType,
			String message, String positiveButtonName,
			OnClickListener positiveListener, String negativeButtonName,
			OnClickListener negativeListener) {
		activity.runOnUiThread(new SASimpleAlert(activity, alertType, message,
				positiveButtonName, positiveListener, negativeButtonName,
				negativeListener));
	}
}

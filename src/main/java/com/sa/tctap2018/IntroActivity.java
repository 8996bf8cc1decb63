/*
 * Runs the splash screen's startup chain: once the calendar permission check reports back and a
 * network is present, it fetches a Firebase messaging token, stores it, sends it with the device
 * info to the server, and reads an ad image URL from the reply. Each step posts the next one as a
 * message to a single Handler, so the order is token, device info, data check, ad check, optional
 * ad display, then the jump to the main screen. mAdURL and mLockBackpress are the state shared
 * across those steps. A token failure, a request error or an ad download error still moves the
 * chain forward; a missing network stops it at a toast.
 */
package com.sa.tctap2018;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.sa.tctap2018.common.BaseActivity;
import com.sa.tctap2018.network.ImageDownloadUtil;
import com.sa.tctap2018.util.Utils;
import com.sa.tctap2018.network.action.ActionException;
import com.sa.tctap2018.network.action.RequestStateAction;
import com.sa.tctap2018.network.action.SetApplicationInfoAction;
import com.sa.tctap2018.preference.Preference;
import com.sa.tctap2018.util.CLog;
import com.sa.tctap2018.util.CommonInterface;
import com.sa.tctap2018.util.ImageUtils;
import com.sa.tctap2018.util.PermissionManager;
import com.prinotix.network.BinaryFileDownloadRequest;
import com.prinotix.network.OnRequestListener;
import com.prinotix.network.Request;
import com.prinotix.network.RequestException;

public class IntroActivity extends BaseActivity {
	public static final int MESSAGE_REGISTER_FCM = 1;
	public static final int MESSAGE_REGISTER_DEVICE_INFO = 2;
	public static final int MESSAGE_CHECK_DATA = 5;
	public static final int MESSAGE_CHECK_AD = 6;
	public static final int MESSAGE_SHOW_AD = 7;
	public static final int MESSAGE_GOTO_MAIN = 8;

	/**
	 * Set in onCreate; the token callback uses it to show its error toast.
	 */
	private Context mContext;
	/**
	 * Ad image URL from the server's reply; null or empty makes MESSAGE_CHECK_AD skip the ad and
	 * go straight to the main screen.
	 */
	private String mAdURL = "";
	/**
	 * True only while the ad is on screen, from MESSAGE_SHOW_AD until MESSAGE_GOTO_MAIN, and Back
	 * is ignored during that time.
	 */
	private boolean mLockBackpress = false;
	/**
	 * Delay in milliseconds before the shown ad gives way to the main screen: 3000 ms is 3
	 * seconds.
	 */
	private final static int AD_TIMER = 3000;

	/**
	 * Callback handed to the PermissionManager below; it starts the chain only when Utils reports
	 * a network, otherwise the user sees a toast and the screen stays put.
	 */
	private CommonInterface caller = new CommonInterface() {
		@Override
		public void call(Object o) {
			if (Utils.isNetworkStatus(getApplicationContext())) {
				handler.sendEmptyMessageDelayed(MESSAGE_REGISTER_FCM, 0);
			} else {
				Toast.makeText(IntroActivity.this, "Network is unavailable.", Toast.LENGTH_LONG).show();
			}
		}
	};
	/**
	 * The request code must match the check in onRequestPermissionsResult.
	 */
	private PermissionManager pm = new PermissionManager(caller, PermissionManager.PERMISSION_RQ_CALENDAR);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Uses the base class's direct setContentView, so the intro layout is not wrapped in
		// activity_base, and the class name becomes TAG.
		setContentViewWithoutMenu(R.layout.activity_intro, getClass().getSimpleName());
		mContext = this;

		// isFirst tells the manager whether the calendar permission has been asked before;
		// onRequestPermissionsResult clears that preference after the first answer.
		PermissionManager.VerifyParam vp = new PermissionManager.VerifyParam();
		vp.isFirst = Preference.getIsFirstAskCalendarPermission();
		CLog.e("vp.isFirst: "+vp.isFirst);
		pm.verifyPermissions(this, vp, new String[][]{PermissionManager.CALENDAR_PERMISSION});
		ImageDownloadUtil.deleteAllFiles(IntroActivity.this);
	}

	@Override
	public void onBackPressed() {
		// While the ad is showing, Back does nothing. Otherwise the queued token, device-info, ad
		// and go-to-main messages are dropped before closing, so a delayed step such as the 3 s
		// MESSAGE_GOTO_MAIN cannot open the main screen after the user has backed out.
		if (!mLockBackpress) {
			handler.removeMessages(MESSAGE_CHECK_AD);
			handler.removeMessages(MESSAGE_SHOW_AD);
			handler.removeMessages(MESSAGE_REGISTER_FCM);
			handler.removeMessages(MESSAGE_REGISTER_DEVICE_INFO);
			handler.removeMessages(MESSAGE_GOTO_MAIN);
			super.onBackPressed();
		}
	}

	@Override
	public void finishWithAnim() {
		super.finishWithAnim();
	}

	/**
	 * Removing any delayed MESSAGE_GOTO_MAIN first means the skip button leaves only one jump
	 * queued instead of the immediate one plus the ad timer.
	 */
	public void onClickButton(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_skip:
			handler.removeMessages(MESSAGE_GOTO_MAIN);
			handler.sendEmptyMessage(MESSAGE_GOTO_MAIN);
			break;
		default:
			break;
		}
	}

	/**
	 * Sends the stored token, which is empty after a token failure, with no progress or error
	 * dialogs. Because this activity is the listener, the outcome arrives in onChangeState or
	 * onErrorActivity.
	 */
	private void requestApplicationInfo() {
		SetApplicationInfoAction act = new SetApplicationInfoAction(this);
		act.setGCMToken(Preference.getFcmToken());
		act.setOnChangeStateListener(this);
		act.isShowDialog(false);
		act.isShowErrorDialog(false);

		try {
			act.start();
		} catch (ActionException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onChangeState(RequestStateAction act, int state) {
		// Only STATE_FINISH from SetApplicationInfoAction moves the chain on. Other states only
		// reach the base handler.
		if (state == RequestStateAction.STATE_FINISH) {
			if (act instanceof SetApplicationInfoAction) {
				// The URL has to be stored before MESSAGE_CHECK_DATA is posted, because
				// MESSAGE_CHECK_AD reads it two messages later.
				mAdURL = ((SetApplicationInfoAction) act).getAdImgUrl();
				handler.sendEmptyMessage(MESSAGE_CHECK_DATA);
			}
		}
		super.onChangeState(act, state);
	}

	@Override
	public void onErrorActivity(RequestStateAction act, final ActionException e) {
		CLog.e("MESSAGE_CHECK_DATA Error!!!");
		// A failed request still moves on; mAdURL keeps its initial empty value, so the ad step is
		// skipped.
		handler.sendEmptyMessage(MESSAGE_CHECK_DATA);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0 && resultCode == RESULT_OK) {
			finish();
		}
	}

	/**
	 * Runs every chain step on the thread that created the activity. The two guards drop any
	 * message that arrives once the activity is finishing or destroyed; isDestroyed exists only
	 * from API 17, hence the version check.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (IntroActivity.this.isFinishing()) {
				return;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && IntroActivity.this.isDestroyed()) {
				return;
			}
			switch (msg.what) {
			case MESSAGE_REGISTER_FCM:
				CLog.i("MESSAGE_REGISTER_GCM");
				// Token retrieval is asynchronous. The callback posts the device-info step with a
				// 1000 ms delay on success and on failure alike.
				FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
					@Override
					public void onComplete(Task<InstanceIdResult> task) {
						if (!task.isSuccessful()) {
							CLog.w("getInstanceId failed :" + task.getException().getMessage());
							Toast.makeText(mContext, task.getException().toString(), Toast.LENGTH_SHORT).show();
							Preference.setFcmToken("");
							// The device info still goes out, with an empty token.
							handler.sendEmptyMessageDelayed(MESSAGE_REGISTER_DEVICE_INFO, 1000);
							return;
						}

						// Get new Instance ID token
						String reg_id = task.getResult().getToken();

						CLog.d("onRegistered. regId : " + reg_id);
						Preference.setFcmToken(reg_id);
						handler.sendEmptyMessageDelayed(MESSAGE_REGISTER_DEVICE_INFO, 1000);
					}
				});
				break;
			case MESSAGE_REGISTER_DEVICE_INFO:
				CLog.i("MESSAGE_REGISTER_DEVICE_INFO");
				requestApplicationInfo();
				break;
			case MESSAGE_CHECK_DATA:
				CLog.i("MESSAGE_CHECK_DATA");
				handler.sendEmptyMessage(MESSAGE_CHECK_AD);
				break;
			case MESSAGE_CHECK_AD:
				CLog.i("MESSAGE_CHECK_AD");
				// Example: a reply with an image URL leads to setAdInfo; a null or empty URL leads
				// straight to MESSAGE_GOTO_MAIN.
				if (mAdURL != null && mAdURL.length() > 0) {
					setAdInfo(mAdURL, null);
				} else {
					handler.sendEmptyMessage(MESSAGE_GOTO_MAIN);
				}
				break;
			case MESSAGE_SHOW_AD:
				CLog.i("MESSAGE_SHOW_AD");
				// Back stays locked from here until MESSAGE_GOTO_MAIN resets it, and that message
				// follows AD_TIMER later unless a tap on the ad or the skip button sends it
				// sooner.
				mLockBackpress = true;
				View adLayout = findViewById(R.id.layout_ad);
				if (adLayout != null) {
					adLayout.setVisibility(View.VISIBLE);
				}
				handler.sendEmptyMessageDelayed(MESSAGE_GOTO_MAIN, AD_TIMER);
				break;
			case MESSAGE_GOTO_MAIN:
				CLog.i("MESSAGE_GOTO_MAIN");
				mLockBackpress = false;
				// Forwards this activity's own intent, with its extras, to MainActivity and
				// finishes the intro.
				BaseActivity.gotoMainActivity(IntroActivity.this, IntroActivity.this.getIntent());
				break;
			}
		};
	};

	/**
	 * Downloads img, scales the saved file to the screen size into img_ad, and then posts
	 * MESSAGE_SHOW_AD; a download error goes straight to main. Tapping the ad also jumps to main
	 * at once.
	 */
	private void setAdInfo(String img, String url) {
		if (img != null) {
			final ImageView adView = (ImageView) findViewById(R.id.img_ad);
			ImageDownloadUtil.downloadFile(IntroActivity.this, img, new OnRequestListener() {
				@Override
				public void onSuccess(final Request req) {
					if (req != null && req instanceof BinaryFileDownloadRequest) {
						final BinaryFileDownloadRequest request = (BinaryFileDownloadRequest) req;
						final String image = request.getDownloadedFileName();
						// The decoded image goes into an ImageView and the window manager is
						// queried, so this work is moved onto the UI thread.
						IntroActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (image != null) {
									DisplayMetrics metrics = new DisplayMetrics();
									getWindowManager().getDefaultDisplay().getMetrics(metrics);
									int width = metrics.widthPixels;
									int height = metrics.heightPixels;

									ImageUtils.getFileBitmap(image, adView, width, height);
									handler.sendEmptyMessage(MESSAGE_SHOW_AD);
								}
							}
						});
					}
				}

				@Override
				public void onError(final Request req, final RequestException e) {
					handler.sendEmptyMessage(MESSAGE_GOTO_MAIN);
				}
			});
			adView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancels the pending 3 s timer so that the tap's jump is the only one.
					handler.removeMessages(MESSAGE_GOTO_MAIN);
					handler.sendEmptyMessage(MESSAGE_GOTO_MAIN);
				}
			});
		} else {
			handler.sendEmptyMessage(MESSAGE_GOTO_MAIN);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == PermissionManager.PERMISSION_RQ_CALENDAR) {
			// Recording that the question was asked makes later launches pass isFirst as false;
			// pm, which holds caller, then gets the result.
			Preference.setIsFirstAskCalendarPermission(false);
			pm.callOnResult();
		}
	}
}

/*
 * Works out which runtime permissions the app can actually ask for, and drives the request flow
 * for groups of them. The first construction reads the permissions listed in the app manifest into
 * static fields, which every instance then shares until resetPermissions. The verify methods check
 * each permission in the given groups. They then do one of three things: send a system request
 * with this instance's request code, show a dialog that leads to the app's settings page for
 * groups denied for good, or call caller with the parameter directly. callOnResult later replays
 * caller with the parameter saved by the last verify call.
 */
package com.sa.tctap2018.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.sa.tctap2018.MainApplication;
import com.sa.tctap2018.R;

import java.util.ArrayList;

public class PermissionManager {

	/** Permission Request Code for Initial */
	public static final int PERMISSION_RQ_INITIAL = 0;
	/** Permission Request Code for Calendar */
	public static final int PERMISSION_RQ_CALENDAR = 1;

	/** Permission for Storage */
	public static final String[] STORAGE_PERMISSION_LIST = new String[] { 
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE };

	/** Permission for Camera */
	public static final String[] CAMERA_PERMISSION_LIST = new String[] { 
			Manifest.permission.CAMERA };

	/** Permission for Location */
	public static final String[] LOCATION_PERMISSION_LIST = new String[] {
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION };

	/** Permission for Phone */
	public static final String[] PHONE_PERMISSION_LIST = new String[] { 
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.CALL_PHONE, 
			Manifest.permission.PROCESS_OUTGOING_CALLS,
			Manifest.permission.READ_CALL_LOG,
			Manifest.permission.WRITE_CALL_LOG, 
			Manifest.permission.ADD_VOICEMAIL,
			Manifest.permission.USE_SIP,
			Manifest.permission.READ_PHONE_NUMBERS,
			Manifest.permission.ANSWER_PHONE_CALLS,
			Manifest.permission.ACCEPT_HANDOVER };

	/** Permission for Calendar */
	public static final String[] CALENDAR_PERMISSION_LIST = new String[] {
			Manifest.permission.READ_CALENDAR,
			Manifest.permission.WRITE_CALENDAR };

	/** Permission for Contacts */
	public static final String[] CONTACTS_PERMISSION_LIST = new String[] {
			Manifest.permission.READ_CONTACTS,
			Manifest.permission.WRITE_CONTACTS,
			Manifest.permission.GET_ACCOUNTS };

	/** Permission for Microphone */
	public static final String[] MICROPHONE_PERMISSION_LIST = new String[]{
			Manifest.permission.RECORD_AUDIO };

	/** Permission for Sensors */
	public static final String[] SENSORS_PERMISSION_LIST = new String[]{
			Manifest.permission.BODY_SENSORS };

	/** Permission for SMS */
	public static final String[] SMS_PERMISSION_LIST = new String[] {
			Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
			Manifest.permission.READ_SMS,
			Manifest.permission.RECEIVE_WAP_PUSH,
			Manifest.permission.RECEIVE_MMS };

	/* Permissions from the lists above that are declared in the Manifest file */

	/* Permission for Storage */
	public static String[] STORAGE_PERMISSION;
	/* Permission for Camera */
	public static String[] CAMERA_PERMISSION;
	/* Permission for Location */
	public static String[] LOCATION_PERMISSION;
	/* Permission for Phone */
	public static String[] PHONE_PERMISSION;
	/* Permission for Calendar */
	public static String[] CALENDAR_PERMISSION;
	/* Permission for contacts */
	public static String[] CONTACTS_PERMISSION;
	/* Permission for microphone */
	public static String[] MICROPHONE_PERMISSION;
	/* Permission for sensors */
	public static String[] SENSORS_PERMISSION;
	/* Permission for sms */
	public static String[] SMS_PERMISSION;

	/** Permissions requested in the Manifest file */
	public static String[] DECLARED_PERMISSION;

	/**
	 * Called with the saved parameter once nothing is left to request, and again by callOnResult.
	 */
	private CommonInterface caller;
	/**
	 * Run when the rationale dialog's close button is pressed.
	 */
	private CommonInterface negativeCaller;
	/**
	 * Run after the rationale dialog's settings button has opened the settings page.
	 */
	private CommonInterface positiveCaller;
	/**
	 * Set from VerifyParam.callParam1 by each verify call so callOnResult can pass it on after the
	 * request returns.
	 */
	private Object callParam;
	/**
	 * Passed to requestPermissions so the result can be matched back, e.g. PERMISSION_RQ_CALENDAR.
	 */
	private int requestCode;

	/**
	 * When true, showRationaleDlg only dismisses any open dialog and shows nothing; the rationale
	 * verify methods overwrite it from VerifyParam.
	 */
	public boolean rationaleIgnore = false;
	
	/**
	 * Each static array is filled only while null, so the first instance fixes them for all later
	 * ones. If the package lookup fails, DECLARED_PERMISSION stays null and every group keeps its
	 * full list.
	 */
	public PermissionManager(CommonInterface caller, int requestCode) {
		this.caller = caller;
		this.requestCode = requestCode;
		
		if(DECLARED_PERMISSION == null) {
			try {
				PackageInfo info = getAppContext().getPackageManager()
						.getPackageInfo(getAppContext().getPackageName(), 
								PackageManager.GET_PERMISSIONS);
				if(info != null) {
					DECLARED_PERMISSION = info.requestedPermissions;
				}
			}
			catch(PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		if(STORAGE_PERMISSION == null) {
			STORAGE_PERMISSION = getDeclaredPermission(STORAGE_PERMISSION_LIST);
		}
		if(CAMERA_PERMISSION == null) {
			CAMERA_PERMISSION = getDeclaredPermission(CAMERA_PERMISSION_LIST);
		}
		if(LOCATION_PERMISSION == null) {
			LOCATION_PERMISSION = getDeclaredPermission(LOCATION_PERMISSION_LIST);
		}
		if(PHONE_PERMISSION == null) {
			PHONE_PERMISSION = getDeclaredPermission(PHONE_PERMISSION_LIST);
		}
		if(CALENDAR_PERMISSION == null) {
			CALENDAR_PERMISSION = getDeclaredPermission(CALENDAR_PERMISSION_LIST);
		}
		if(CONTACTS_PERMISSION == null) {
			CONTACTS_PERMISSION = getDeclaredPermission(CONTACTS_PERMISSION_LIST);
		}
		if(MICROPHONE_PERMISSION == null) {
			MICROPHONE_PERMISSION = getDeclaredPermission(MICROPHONE_PERMISSION_LIST);
		}
		if(SENSORS_PERMISSION == null) {
			SENSORS_PERMISSION = getDeclaredPermission(SENSORS_PERMISSION_LIST);
		}
		if(SMS_PERMISSION == null) {
			SMS_PERMISSION = getDeclaredPermission(SMS_PERMISSION_LIST);
		}
	}

	/**
	 * Keeps the entries of pList that appear in the manifest, in order. If the manifest declares
	 * CAMERA and READ_CALENDAR only, the calendar list gives {READ_CALENDAR}, and a group with
	 * nothing declared gives an empty array.
	 */
	private String[] getDeclaredPermission(String[] pList) {
		ArrayList<String> retList = new ArrayList<String>();
		for(String each : pList) {
			if(DECLARED_PERMISSION != null) {
				if(StringUtils.isOneOfThem(each, DECLARED_PERMISSION)) {
					retList.add(each);
				}
			}
			else {
				retList.add(each);
			}
		}
		String[] ret = new String[retList.size()];
		return retList.toArray(ret);
	}
	
	/**
	 * The next constructor call reloads the manifest and rebuilds every filtered group.
	 */
	public static void resetPermissions() {
		DECLARED_PERMISSION = null;
		STORAGE_PERMISSION = null;
		CAMERA_PERMISSION = null;
		LOCATION_PERMISSION = null;
		PHONE_PERMISSION = null;
		CALENDAR_PERMISSION = null;
		CONTACTS_PERMISSION = null;
		MICROPHONE_PERMISSION = null;
		SENSORS_PERMISSION = null;
		SMS_PERMISSION = null;
	}
	
	/**
	 * 请求尚未授予的权限; 全部已授予时以 vp.callParam1 为参数调用 caller。
	 * */
	public void verifyPermissions(final Activity activity, final VerifyParam vp, String[] ... permissionComps) {
		// Below API 23 permissions are granted at install time, so there is nothing to ask for.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			if (caller != null) {
				caller.call(vp.callParam1);
			}
			return;
		}

		// Every permission is added, then removed again unless it must be requested;
		// remove(Object) drops only the first match, so a permission listed in two groups can stay
		// in once.
		ArrayList<String> omPermission = new ArrayList<String>();
		callParam = vp.callParam1;
		boolean bNeedVerify = false;
		for (String[] permissions : permissionComps) {
			for (String permission : permissions) {
				omPermission.add(permission);
				boolean bSelfCheck = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
				if (!bSelfCheck) {
					try {
						//非首次申请时, 不再显示Rationale的权限不去请求
						if (vp.isFirst || ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))  {
							bNeedVerify = true;
						}
						else {
							omPermission.remove(permission);
						}
					}
					catch (Exception ex) {
						omPermission.remove(permission);
					}
				} else {
					omPermission.remove(permission);
				}
			}
		}

		// callerEx1 runs just before the system dialog. The answer arrives through the activity's
		// permission result callback with requestCode. Permissions dropped above are not granted,
		// yet caller is still reached in the else branch.
		if (bNeedVerify) {
			if(vp.callerEx1 != null) {
				vp.callerEx1.call(null);
			}
			
			String[] permissions = new String[omPermission.size()];
			permissions = omPermission.toArray(permissions);
			ActivityCompat.requestPermissions(activity, permissions, requestCode);
		} else {
			if (caller != null) {
				caller.call(vp.callParam1);
			}
		}
	}
	
	/**
	 * True only if every group has at least one granted permission, e.g. coarse location alone
	 * satisfies LOCATION_PERMISSION. Null, no groups, or any empty group gives false.
	 */
	public boolean permissionsGranted(String[] ... permissionComps) {
		if(permissionComps == null || permissionComps.length == 0) {
			return false;
		}
		
		for (String[] permissions : permissionComps) {
			boolean bHasIt = false;
			for (String permission : permissions) {
				boolean bSelfCheck = ContextCompat
						.checkSelfPermission(getAppContext(), permission) == PackageManager.PERMISSION_GRANTED;
				if(bSelfCheck) {
					bHasIt = true;
				}
			}
			//有一个组权限没有被授予直接返回false
			if(!bHasIt) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Like verifyPermissions, but it also marks groups that have no granted permission and at
	 * least one permission denied with no rationale to show. On a non-first call each such group
	 * gets a deferred action that shows that group's rationale, and bFlag decides whether the
	 * request or the first of these actions comes first.
	 */
	public void verifyPermissionsWithRationale(final Activity activity, final VerifyParam vp,
			String[] ... permissionComps) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			if (caller != null) {
				caller.call(vp.callParam1);
			}
			return;
		}

		ArrayList<String> omPermission = new ArrayList<String>();
		callParam = vp.callParam1;
		rationaleIgnore = vp.rationaleIgnore1;
		boolean bNeedVerify = false;
		boolean bOneCompAllChecked;				//该组中是否有已授予的权限.
		boolean bOneCompShowRationale;			//该组中是否有不再显示Rationale的权限.
		ArrayList<CommonInterface> innerCaller = new ArrayList<CommonInterface>();
		// The group index i is kept so a marked group can be matched to rationales at the same
		// position.
		for (int i = 0; i < permissionComps.length; i++) {
			bOneCompShowRationale = bOneCompAllChecked = false;
			for (int j = 0; j < permissionComps[i].length; j++) {
				String permission = permissionComps[i][j];
				omPermission.add(permission);
				boolean bSelfCheck = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
				if (!bSelfCheck) {
					try {
						if (vp.isFirst || ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))  {
							bNeedVerify = true;
						} else {
							omPermission.remove(permission);
							bOneCompShowRationale = true;
						}
					}
					catch (Exception ex) {
						omPermission.remove(permission);
					}
				} else {
					omPermission.remove(permission);
					bOneCompAllChecked = true;
				}
			}
			//非首次申请 && 该组没有已授予的权限 && 该组有不再显示Rationale的权限
			if (!vp.isFirst
					&& !bOneCompAllChecked
					&& bOneCompShowRationale) {
				final int groupIdx = i;			//权限组的索引,用于rationales和permissionComps对应
				// Deferred so the request branch below can run without showing any dialog; only
				// the first action added is ever run.
				innerCaller.add(new CommonInterface() {
					@Override
					public void call(Object param1) {
						if(vp.callerEx1 != null) {
							vp.callerEx1.call(null);
						}
						if (vp.rationales != null && vp.rationales.length > 0) {
							try {
								//如果有对应的提示集合,则显示对应索引组的提示
								showRationaleDlg(activity, vp.rationales[groupIdx]);
							}
							catch (Exception ex) {
								// An index past the end of rationales throws, so the first text is
								// used; with one rationale and group 2, rationales[0] is shown.
								showRationaleDlg(activity, vp.rationales[0]);
							}
						}
					}
				});
			}
		}

		// With bFlag true, a pending request wins and marked groups are not shown. With bFlag
		// false, the first marked group's dialog is shown and nothing is requested this time.
		if(vp.bFlag) {
			//需要去请求
			if (bNeedVerify) {
				if(vp.callerEx1 != null) {
					vp.callerEx1.call(null);
				}
				String[] permissions = new String[omPermission.size()];
				permissions = omPermission.toArray(permissions);
				ActivityCompat.requestPermissions(activity, permissions, requestCode);
			} else if(innerCaller.size() != 0) {
				innerCaller.get(0).call(null);
			} else {
				if (caller != null) {
					caller.call(vp.callParam1);
				}
			}
		} else {
			//显示rationale
			if(innerCaller.size() != 0) {
				innerCaller.get(0).call(null);
			}
			else if (bNeedVerify) {
				if(vp.callerEx1 != null) {
					vp.callerEx1.call(null);
				}
				String[] permissions = new String[omPermission.size()];
				permissions = omPermission.toArray(permissions);
				ActivityCompat.requestPermissions(activity, permissions, requestCode);
			} else {
				if (caller != null) {
					caller.call(vp.callParam1);
				}
			}
		}
	}

	/**
	 * Stops at the first group that is denied for good with none granted, shows its rationale and
	 * returns without requesting. This happens only while no earlier permission has needed a
	 * request; because bNeedVerify carries across groups, once any group needs a request, later
	 * groups never trigger a dialog.
	 */
	public void verifyPermissionsWithRationale2(final Activity activity, final VerifyParam vp,
											   String[] ... permissionComps) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			if (caller != null) {
				caller.call(vp.callParam1);
			}
			return;
		}

		ArrayList<String> omPermission = new ArrayList<String>();
		callParam = vp.callParam1;
		rationaleIgnore = vp.rationaleIgnore1;
		boolean bNeedVerify = false;
		boolean bOneCompAllChecked;				//该组中是否有已授予的权限.
		boolean bOneCompShowRationale;			//该组中是否有不再显示Rationale的权限.
		for (int i = 0; i < permissionComps.length; i++) {
			bOneCompShowRationale = bOneCompAllChecked = false;
			for (int j = 0; j < permissionComps[i].length; j++) {
				String permission = permissionComps[i][j];
				omPermission.add(permission);
				boolean bSelfCheck = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
				if (!bSelfCheck) {
					try {
						if (vp.isFirst || ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))  {
							bNeedVerify = true;
						} else {
							omPermission.remove(permission);
							bOneCompShowRationale = true;
						}
					}
					catch (Exception ex) {
						omPermission.remove(permission);
					}
				} else {
					omPermission.remove(permission);
					bOneCompAllChecked = true;
				}
			}

			//非首次申请 && 尚无需要请求的权限 && 该组没有已授予的权限 && 该组有不再显示Rationale的权限
			if (!vp.isFirst
					&& !bNeedVerify
					&& !bOneCompAllChecked
					&& bOneCompShowRationale) {
				if(vp.callerEx1 != null) {
					vp.callerEx1.call(null);
				}
				// As in the deferred version, an out-of-range index falls back to rationales[0];
				// with null or empty rationales only callerEx1 runs.
				if (vp.rationales != null && vp.rationales.length > 0) {
					try {
						//如果有对应的提示集合,则显示对应索引组的提示
						showRationaleDlg(activity, vp.rationales[i]);
					}
					catch (Exception ex) {
						showRationaleDlg(activity, vp.rationales[0]);
					}
				}
				return;
			}
		}

		//需要去请求
		if (bNeedVerify) {
			if(vp.callerEx1 != null) {
				vp.callerEx1.call(null);
			}
			String[] permissions = new String[omPermission.size()];
			permissions = omPermission.toArray(permissions);
			ActivityCompat.requestPermissions(activity, permissions, requestCode);
		} else {
			if (caller != null) {
				caller.call(vp.callParam1);
			}
		}
	}

	/** 默认风格(style) */
	private static final int rationaleDlgStyle = R.style.Theme_AppCompat_DayNight_Dialog;
	/**
	 * Held so that a new dialog first closes the previous one, which keeps at most one dialog per
	 * instance.
	 */
	private AlertDialog rationaleDlg;
	
	/**
	 * The dialog cannot be cancelled, so it closes only through the settings or close button and
	 * their callers.
	 */
	private void showRationaleDlg(Activity activity, String rationale) {
		if(rationaleDlg != null) {
			rationaleDlg.dismiss();
			rationaleDlg = null;
		}
		if(!rationaleIgnore) {
			AlertDialog dialog = new AlertDialog.Builder(activity, rationaleDlgStyle)
					.setMessage(rationale)
					.setPositiveButton(R.string.SETTING, mPositiveClickListener)
					.setNegativeButton(R.string.CLOSE, mNegativeClickListener)
					.setCancelable(false)
					.create();
			rationaleDlg = dialog;
			dialog.show();
		}
	}
	
	/**
	 * Does not re-check grants; caller receives whatever callParam the last verify call stored,
	 * null before any call.
	 */
	public void callOnResult() {
		if (caller != null) {
			caller.call(callParam);
		}
	}

	/**
	 * Opens this app's details page in system settings, where the user can turn on permissions
	 * that can no longer be requested, then runs positiveCaller.
	 */
	private DialogInterface.OnClickListener mPositiveClickListener =
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					// getAppContext is the application context, and starting an activity from a
					// non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings screen out of the back
					// stack and the recents list once the user leaves it.
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					// A "package:" URI with this app's name selects this app's own details page.
					Uri uri = Uri.fromParts("package", getAppContext()
							.getPackageName(), null);
					intent.setData(uri);
					getAppContext().startActivity(intent);
					if(PermissionManager.this.positiveCaller != null) {
						PermissionManager.this.positiveCaller.call(null);
					}
				}
			};

	private DialogInterface.OnClickListener mNegativeClickListener =
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(PermissionManager.this.negativeCaller != null) {
						PermissionManager.this.negativeCaller.call(null);
					}
				}
			};
	
	/**
	 * Replaces the callback given to the constructor; it takes effect on the next caller.call or
	 * callOnResult.
	 */
	public void setCaller(CommonInterface caller) {
		this.caller = caller;
	}
	
	public void setNegativeCaller(CommonInterface caller) {
		this.negativeCaller = caller;
	}
	
	public void setPositiveCaller(CommonInterface caller) {
		this.positiveCaller = caller;
	}
	
	public Object getCallParam() {
		return callParam;
	}
	
	/**
	 * All static lookups and the settings intent use the application context from MainApplication
	 * rather than an activity.
	 */
	private static Context getAppContext() {
		return MainApplication.getGlobalApplicationContext();
	}
	
	/**
	 * Options for a single verify call. With isFirst true every ungranted permission is requested
	 * whatever its rationale state, and no rationale dialog is prepared. Entries in rationales
	 * line up by position with the permission groups passed to the verify method.
	 */
	public static class VerifyParam {
		public boolean isFirst;							//是否首次申请.
		public Object callParam1 = null;				//一般传递的参数
		public CommonInterface callerEx1 = null;		//一般传递回调调用.
		public String[] rationales = null;				//Rationale提示语句
		public boolean bFlag = true;					//是否优先请求权限(否则优先显示Rationale)
		public boolean rationaleIgnore1 = false;		//是否不显示Rationale提示
	}
}

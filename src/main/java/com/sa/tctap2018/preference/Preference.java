/*
 * Static helpers over one SharedPreferences file named by PREF_NAME, plus device and app identity
 * values read from the platform. The file is opened again from the application context on every
 * call and nothing is cached here. Each setter writes one key with apply(), so the new value is in
 * memory at once and reaches disk in the background. Each getter reads the same key back with a
 * fixed default: an empty string for the two tokens and true for every boolean flag.
 */
package com.sa.tctap2018.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.sa.tctap2018.MainApplication;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class Preference {

    private static final String PREF_NAME = "TCTAP2015";
    private static final String PREF_KEY_PUSH = "push_enabled";
    private static final String PREF_KEY_PUSH_SOUND = "push_sound_enabled";
    private static final String PREF_KEY_PUSH_VIBRATE = "push_vibrate_enabled";
    private static final String PREF_KEY_FIRST_APP = "first_app";
    private static final String PREF_KEY_ACCESSTOKEN = "access_token";
    private static final String PREF_KEY_FCM_TOKEN = "FCM_TOKEN";
    /**
     * Because the getter defaults to true, changing this key string makes every install read
     * "first ask" as true again, whatever was stored under the old key.
     */
    private static final String PREF_KEY_ASK_CALENDAR_PERMISSION = "ASK_CALENDAR_PERMISSION_2020";

    /**
     * Every preference read and write goes through this global application context, so callers
     * need no Context of their own. Each of them depends on this accessor returning a usable
     * context.
     */
    private static Context getAppContext() {
        return MainApplication.getGlobalApplicationContext();
    }

    /**
     * Builds a name-based (MD5, version 3) UUID from the UTF-8 bytes of ANDROID_ID, so the same ID
     * always gives the same string. If ANDROID_ID is null, getBytes throws, the catch logs it and
     * the method returns an empty string.
     */
    public static String getUUID() {
        String androidId = Settings.Secure.getString(
                getAppContext().getContentResolver(),
                Settings.Secure.ANDROID_ID
        );

        UUID deviceUuid = null;
        try {
            deviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }

        return deviceUuid.toString();
    }

    public static String getPlatform() {
        // A fixed value, the same on every device and every call.
        return "2";
    }

    public static String getPlatformVersion() {
        // The SDK level as a decimal string, e.g. SDK_INT 33 gives "33".
        return "" + Build.VERSION.SDK_INT;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Looks up this app's own package info. If the package can't be found, it logs the error and
     * returns "1" instead of a version name.
     */
    public static String getApplicationVersion(Context ctx) {
        PackageInfo info = null;
        try {
            info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "1";
        }
        return info.versionName;
    }

    public static String getFcmToken() {
        SharedPreferences prefs = getAppContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // An unset token and a stored empty token both read as "", so callers cannot tell them
        // apart.
        return prefs.getString(PREF_KEY_FCM_TOKEN, "");
    }

    public static void setFcmToken(String token) {
        SharedPreferences prefs = getAppContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(PREF_KEY_FCM_TOKEN, token);
        // apply() returns before the disk write finishes, but a getFcmToken call right after
        // already sees the new value.
        editor.apply();
    }

    public static String getAccessToken() {
        SharedPreferences prefs = getAppContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(PREF_KEY_ACCESSTOKEN, "");
    }

    public static void setAccessToken(String accessToken) {
        SharedPreferences prefs = getAppContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(PREF_KEY_ACCESSTOKEN, accessToken);
        editor.apply();
    }

    public static boolean getEnablePush() {
        SharedPreferences pf = getAppContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Push stays enabled until false has been stored explicitly; the sound and vibrate flags
        // below follow the same rule.
        return pf.getBoolean(PREF_KEY_PUSH, true);
    }

    public static void setEnablePush(boolean enAablePush) {
        SharedPreferences pf = getAppContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pf.edit();
        editor.putBoolean(PREF_KEY_PUSH, enAablePush);
        editor.apply();
    }

    public static boolean getEnablePushSound() {
        SharedPreferences pf = getAppContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return pf.getBoolean(PREF_KEY_PUSH_SOUND, true);
    }

    public static void setEnablePushSound(boolean enAablePushSound) {
        SharedPreferences pf = getAppContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pf.edit();
        editor.putBoolean(PREF_KEY_PUSH_SOUND, enAablePushSound);
        editor.apply();
    }

    public static boolean getEnablePushVibrate() {
        SharedPreferences pf = getAppContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return pf.getBoolean(PREF_KEY_PUSH_VIBRATE, true);
    }

    public static void setEnablePushVibrate(boolean enAablePushVibrate) {
        SharedPreferences pf = getAppContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pf.edit();
        editor.putBoolean(PREF_KEY_PUSH_VIBRATE, enAablePushVibrate);
        editor.apply();
    }

    public static boolean getFirstApp() {
        SharedPreferences pf = getAppContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Reads true on a fresh install and keeps reading true until setFirstApp(false) has been
        // stored.
        return pf.getBoolean(PREF_KEY_FIRST_APP, true);
    }

    public static void setFirstApp(boolean inputFirstApp) {
        SharedPreferences pf = getAppContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pf.edit();
        editor.putBoolean(PREF_KEY_FIRST_APP, inputFirstApp);
        editor.apply();
    }

    public static boolean getIsFirstAskCalendarPermission() {
        SharedPreferences pf = getAppContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return pf.getBoolean(PREF_KEY_ASK_CALENDAR_PERMISSION, true);
    }

    public static void setIsFirstAskCalendarPermission(boolean inputFirstAskCalendarPermission) {
        SharedPreferences pf = getAppContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pf.edit();
        editor.putBoolean(PREF_KEY_ASK_CALENDAR_PERMISSION, inputFirstAskCalendarPermission);
        editor.apply();
    }
}

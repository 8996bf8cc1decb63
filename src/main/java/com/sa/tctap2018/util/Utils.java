/*
 * Static helpers for an Android app that cover date and time pickers, location, content URIs and
 * files, wake locks, screen metrics, asset images and small format checks. The picker methods use
 * each view's tag as machine-readable state: they read a compact digit timestamp from the tag to
 * preset the dialog and write the chosen value back in the same layout, so later calls and the
 * caller can parse it. The one piece of shared mutable state is the static wake lock, which
 * acquireCpuWakeLock creates and releaseCpuLock releases and clears, so the two are meant to be
 * called in pairs. The other methods are independent and keep no state between calls.
 */
package com.sa.tctap2018.util;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.loader.content.CursorLoader;

import com.sa.tctap2018.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static members; apart from the wake lock field, every method works purely from its
 * arguments, the system services it asks for and the clock.
 */
public class Utils {

    /**
     * Path prefix recognised by isAsset; a path that starts with it names a file inside the app's
     * assets rather than on disk.
     */
    public static final String PREFIX_ASSET = "asset://";
    /**
     * Wake lock shared by acquireCpuWakeLock and releaseCpuLock; it is non-null exactly while a
     * lock taken by acquireCpuWakeLock has not yet been released through releaseCpuLock.
     */
    public static PowerManager.WakeLock sCpuWakeLock ;

    /**
     * The lookaheads demand at least one digit and one ASCII letter anywhere, and .{8,20} bounds
     * the total length once matches() anchors the whole string.
     */
    private final static String PWD_PATTERN = "((?=.*\\d)(?=.*[a-zA-Z]).{8,20})";					//비밀번호 정규식 [숫자+알파벳 8~20자리]
    /**
     * Tests bit 3 (mask 0x08) of the lowest byte of the numeric status, e.g. "12" is 0x0C and 0x0C
     * & 0x08 = 0x08 so true, while "4" gives 0 so false; a non-numeric string makes parseInt throw
     * NumberFormatException.
     */
    public static boolean checkValidateGroup(String gStatus){
        boolean ret = false;
        CLog.i("gStatus : "+gStatus);
        int status = Integer.parseInt(gStatus);
        byte[] flagBit = Utils.intToByteArray(0x00000008);
        byte[] groupBit = Utils.intToByteArray(0x00000000|status);
        // Index 3 is the least significant byte because intToByteArray yields big-endian bytes.
        if ( (groupBit[3] & flagBit[3]) == flagBit[3] ) {
            ret = true;
        }else {
            ret = false;
        }
        return ret;
    }

    /**
     * Returns silently when there is no location service; otherwise the listener receives GPS
     * fixes no more often than every 1000 ms and only after a move of at least 1000 metres.
     */
    public static void getMyLocation(Context cx, LocationListener listener) {
        LocationManager lm = (LocationManager) cx.getSystemService(Context.LOCATION_SERVICE);
        if ( lm == null )
            return;

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);

        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, (float) 1000.0, listener);
    }

    /**
     * Returns "" when the geocoder finds nothing; otherwise it returns the road name (falling back
     * to the feature name) for Korean addresses and the country name for all others, and any of
     * those getters may return null.
     */
    public static String convertAddress(Context cx, Double latitude, Double longitude) throws IOException {
        Geocoder geocoder = new Geocoder(cx, Locale.getDefault());

        List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
        if (addresses == null || addresses.size() == 0) {
            return "";
        }
        addresses = geocoder.getFromLocation(latitude, longitude, 1);
        Address address = addresses.get(0);
        if (address == null)
            return "";

        // 국내 주소는 도로명(없으면 지번), 해외 주소는 국가명을 반환한다.
        //address 잘 모르겠습니다 값이 변경되서 나오곤 합니다.
        if ("KR".equalsIgnoreCase(address.getCountryCode())) {
            if (address.getThoroughfare() == null) {
                return address.getFeatureName();
            } else {
                return address.getThoroughfare();
            }
        } else {
            return address.getCountryName();
        }
    }

    /**
     * 달력을 호출한다. 만약 다이얼로그가 열려있지 않으면 팝업으로 보여주고 열려 있는 경우는 화면에만 다이얼로그가 보이도록 한다.
     */
    public static DatePickerDialog showCalendar(DatePickerDialog dateDialog, final Context context,
                                                final EditText editText) {
        // A null dialog means first use, so a new one is built from the tag; a non-null dialog is
        // shown again as is, and the caller must keep the returned instance to reuse it.
        if (dateDialog == null) {
            Calendar c1 = Calendar.getInstance();
            String tagStr = (String) editText.getTag();
            // The tag holds a yyyyMMdd date; with fewer than 8 characters the picker starts at
            // today, e.g. "20180315" presets year 2018, month index 2 and day 15, since Calendar
            // months start at 0.
            if (tagStr != null && tagStr.length() > 7) {
                c1.set(Integer.parseInt(tagStr.substring(0, 4)), Integer.parseInt(tagStr.substring(4, 6)) - 1,
                        Integer.parseInt(tagStr.substring(6, 8)));
            }

            dateDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                    editText.setText(context.getResources().getString(R.string.format_day, year, monthOfYear + 1,
                            dayOfMonth));

                    // Writes the tag back in the same yyyyMMdd layout read above, so the next
                    // dialog for this field opens on the chosen date.
                    editText.setTag(String.format("%04d%02d%02d", year, monthOfYear + 1, dayOfMonth));
                }
            }, c1.get(Calendar.YEAR), c1.get(Calendar.MONTH), c1.get(Calendar.DAY_OF_MONTH));

            // Cancelling clears both the text and the tag, so the field ends up empty rather than
            // keeping an earlier date.
            dateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    editText.setText(null);
                    editText.setTag(null);
                }
            });

            dateDialog.setCancelable(true);
            dateDialog.show();
        } else {
            dateDialog.show();
        }
        return dateDialog;
    }

    /**
     * 달력 다이얼로그를 생성한다. 다이얼로그가 없을 때만 새로 만들며 화면에 보여주지는 않는다.
     */
    public static DatePickerDialog showCalendar(DatePickerDialog dateDialog, final Context context,
                                                final TextView textView) {
        // Unlike the EditText overload, this one only builds the dialog and never calls show(), so
        // the caller has to show it.
        if (dateDialog == null) {
            Calendar c1 = Calendar.getInstance();
            String tagStr = (String) textView.getTag();
            if (tagStr != null && tagStr.length() > 7) {
                c1.set(Integer.parseInt(tagStr.substring(0, 4)), Integer.parseInt(tagStr.substring(4, 6)) - 1,
                        Integer.parseInt(tagStr.substring(6, 8)));
            }

            dateDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                    textView.setText(context.getResources().getString(R.string.format_day, year, monthOfYear + 1,
                            dayOfMonth));

                    textView.setTag(String.format("%04d%02d%02d", year, monthOfYear + 1, dayOfMonth));
                }
            }, c1.get(Calendar.YEAR), c1.get(Calendar.MONTH), c1.get(Calendar.DAY_OF_MONTH));

            dateDialog.setCancelable(true);

        }
        return dateDialog;
    }

    /**
     * Pads a date-only value to the 14-digit yyyyMMddHHmmss form by adding midnight, e.g.
     * "20180315" becomes "20180315000000"; null or longer strings come back unchanged.
     */
    public static String modifyDate(String date) {
        String ret = date;
        if (date != null && date.length() <= 8) {
            ret = date + "000000";
        }
        return ret;
    }

    /**
     * The tag is read as HHmm from its first four characters; the listener writes HHmmss with the
     * seconds at 00, e.g. 15:07 is stored as "150700", so a later call presets 15:07.
     */
    public static TimePickerDialog showTime(TimePickerDialog timeDialog, final Context context, final TextView editText) {
        if (timeDialog == null) {
            int hour = 0;
            int minute = 0;

            String timeTag = (String) editText.getTag();
            if (timeTag == null || timeTag.length() < 4) {
                Calendar c = Calendar.getInstance();
                // HOUR runs 0 to 11, so 12 is added for PM to get the 24-hour value the dialog
                // expects, e.g. 3 PM gives 3 + 12 = 15.
                hour = c.get(Calendar.HOUR);
                minute = c.get(Calendar.MINUTE);
                if (c.get(Calendar.AM_PM) == Calendar.PM) {
                    hour += 12;
                }
            } else {
                hour = Integer.parseInt(timeTag.substring(0, 2));
                minute = Integer.parseInt(timeTag.substring(2, 4));
            }

            timeDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minutes) {
                    // The dialog runs in 12-hour mode, so the text converts back: hourOfDay 0
                    // shows as 12 오전, 12 as 12 오후 and 15 as 3 오후.
                    if (hourOfDay >= 12) {
                        editText.setText(context.getResources().getString(R.string.format_time, "오후",
                                hourOfDay != 12 ? hourOfDay - 12 : 12, minutes));
                    } else {
                        editText.setText(context.getResources().getString(R.string.format_time, "오전",
                                hourOfDay != 0 ? hourOfDay : 12, minutes));
                    }
                    editText.setTag(String.format("%02d%02d%02d", hourOfDay, minutes, 0));
                }
            }, hour, minute, false);
            timeDialog.setCancelable(true);
            timeDialog.show();
        } else {
            timeDialog.show();
        }
        return timeDialog;
    }


    /**
     * Chains a date dialog into a time dialog and leaves a 14-character yyyyMMddHHmmss tag on the
     * view; the text and tag captured here are restored if the time step does not finish.
     */
    public static void showCalendarAndTime(final Context context, final TextView textView) {

        Calendar calendar = Calendar.getInstance();
        final String defaultDay = textView.getText().toString();
        final String defaultTag = (String) textView.getTag();
        int defaultHour = 0;
        int defaultMinute = 0;

        // Only a full 14-character tag presets the date, hour and minute; anything else starts
        // from the current date and time.
        if (defaultTag != null && defaultTag.length() == 14) {
            calendar.set(Integer.parseInt(defaultTag.substring(0, 4)), Integer.parseInt(defaultTag.substring(4, 6)) - 1,
                    Integer.parseInt(defaultTag.substring(6, 8)));
            defaultHour = Integer.parseInt(defaultTag.substring(8, 10));
            defaultMinute = Integer.parseInt(defaultTag.substring(10, 12));
        } else {
            defaultMinute = calendar.get(Calendar.MINUTE);
            defaultHour = calendar.get(Calendar.AM_PM) == Calendar.PM ? calendar.get(Calendar.HOUR) + 12
                    : calendar.get(Calendar.HOUR);
        }

        final int defaultHourTemp = defaultHour;
        final int defaultMinuteTemp = defaultMinute;
        DatePickerDialog dateDialog = new DatePickerDialog(context,

                new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                textView.setText(context.getResources().getString(R.string.format_day, year, monthOfYear + 1, dayOfMonth));
                // At this point the tag holds only the 8-character date, and the time listener
                // below appends HHmmss to reach the full 14 characters.
                textView.setTag(String.format("%04d%02d%02d", year, monthOfYear + 1, dayOfMonth));
                TimePickerDialog timeDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minutes) {
                        String time;
                        if (hourOfDay >= 12) {
                            time = context.getResources().getString(R.string.format_time, "오후",
                                    hourOfDay != 12 ? hourOfDay - 12:12, minutes);
                        } else {
                            time = context.getResources().getString(R.string.format_time, "오전",
                                    hourOfDay != 0 ? hourOfDay : 12, minutes);
                        }

                        // Appending is correct only because the date listener has just reset the
                        // tag to 8 characters, e.g. "20180315" plus "150700" gives
                        // "20180315150700".
                        textView.setTag((String) textView.getTag() + String.format("%02d%02d%02d", hourOfDay, minutes, 0));
                        textView.setText(textView.getText() + " " + time);
                        textView.setSelected(true);
                    }
                }, defaultHourTemp, defaultMinuteTemp, false);
                // If the time dialog closes while the tag is still not 14 characters long (it was
                // cancelled after a date was picked), the original text and tag are put back, so
                // the view never keeps a half-finished value.
                timeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        String tag = (String) textView.getTag();
                        if (tag == null || tag.length() != 14) {
                            textView.setText(defaultDay);
                            textView.setTag(defaultTag);
                        }
                    }
                });
                timeDialog.setCancelable(true);
                timeDialog.show();
            }

        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));

        dateDialog.setCancelable(true);
        dateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        dateDialog.show();
    }


    /**
     * Returns the four bytes of the value most significant first, e.g. 0x08 becomes {0, 0, 0, 8};
     * a new ByteBuffer is big-endian by default, so putInt already writes in that order.
     */
    public static byte[] intToByteArray(final int integer) {
        ByteBuffer buff = ByteBuffer.allocate(Integer.SIZE / 8);

        buff.putInt(integer);
        buff.order(ByteOrder.BIG_ENDIAN);// 4바이트 반환
        return buff.array();
    }

    /**
     * Builds a big-endian int from the last four bytes, padding short arrays with leading zeros,
     * e.g. {0x01, 0x02} becomes 0x0102 = 258 and {9, 0, 0, 0, 5} becomes 5; an empty array gives
     * 0.
     */
    public static int byteArrayToInt(byte[] b) {
        ByteBuffer buff = ByteBuffer.allocate(Integer.SIZE / 8);

        byte[] d = new byte[4];
        for (int i = 0; i < 4; i++) {
            if (b.length + i < 4)
                d[i] = 0;
            else
                d[i] = b[b.length + i - 4];
        }

        buff = ByteBuffer.wrap(d);
        buff.order(ByteOrder.BIG_ENDIAN);

        return buff.getInt();
    }

    /**
     * Only reads the EXIF orientation constant, returning ORIENTATION_NORMAL when the tag is
     * absent; the bitmap is left as it is and the caller decides how to rotate it.
     */
    public static int rotateBitmap(String filePath) throws IOException {
        CLog.e("rotateBitmap : " + filePath);
        ExifInterface exif = new ExifInterface(filePath);
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        return orientation;
    }

    /**
     * file: URIs carry the path directly; any other URI is resolved through the MediaStore DATA
     * column, using the older managedQuery path before Honeycomb.
     */
    public static String getRealPathFromURI(Uri contentUri, Context mContext) {
        String ret = "";
        if (contentUri.getScheme().equals("file")) {
            ret = contentUri.getPath();
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                ret = oldGetRealPathFromURI(mContext, contentUri);
            } else {
                ret = newGetRealPathFromURI(mContext, contentUri);
            }
        }

        CLog.e("ret : " + ret);
        return ret;
    }

    public static String newGetRealPathFromURI(Context mContext, Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        CursorLoader loader = new CursorLoader(mContext, contentUri, proj, null, null, null);
        // loadInBackground runs the query on the calling thread, so this method blocks until the
        // provider answers.
        Cursor cursor = loader.loadInBackground();
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String path = cursor.getString(column_index);
        cursor.close();

        return path;
    }

    /**
     * The context must be an Activity because managedQuery belongs to Activity; the activity owns
     * the returned cursor, so it is not closed here.
     */
    public static String oldGetRealPathFromURI(Context mContext, Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = ((Activity) mContext).managedQuery(contentUri, proj, null, null, null);

        if (cursor == null)
            return null;

        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    public static String getStringCurrentTime() {
        Calendar c = Calendar.getInstance();
        // The epoch time in milliseconds as decimal digits, not a formatted date.
        String strCurrent = String.valueOf(c.getTimeInMillis());
        return strCurrent;
    }

    public static boolean isGPSEanabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isNetworkStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            // Both flags must be true, so an interface that is available but not connected counts
            // as offline.
            if (info != null && info.isAvailable() && info.isConnected()) {
                return true;
            }
        }

        return false;
    }

    /*
        현재 시간 기준으로 겹치지 않는 파일명을 생성한다.

     */
    public static File createNewFile(String path){
        // hh is the 12-hour hour, so times twelve hours apart produce the same base name, and the
        // collision loop below keeps them apart.
        String middleName = "_"+new SimpleDateFormat("yyyyMMdd_hhmmss").format(new Date());
        int index = 0;
        while( true){
            String cn = path+"/"+middleName+".jpg";
            if ( !new File(cn).exists() ){
                return new File(cn);
            }else {
                // On a collision the counter's digits are appended cumulatively, e.g.
                // "_20180315_031500" becomes "_20180315_0315000", then "_20180315_031500001",
                // until a name is free; only a File object is returned and nothing is created on
                // disk.
                middleName += index;
                index++;
                continue;
            }
        }
    }
    /*
        파일 체크
     */
    public static boolean existFile(String path){
        boolean ret = false;
        if ( path != null ){
            ret = new File(path).exists();
        }
        return ret;
    }

    /*
       URI 방식의 파일 체크
        */
    public static boolean existFile(ContentResolver cr, Uri path){
        boolean ret = false;
        String[] columns = { MediaStore.Images.Media.DATA };

        Cursor cursor = cr.query(path, columns, null, null, null);
        if ( cursor != null ){
            try {
                cursor.moveToFirst();
                String filePath = cursor.getString(0);
                ret = new File(filePath).exists();
            }catch ( Exception e){
            }finally {
                cursor.close();
            }
        }
        return ret;
    }
    /*
        외부 캐시 폴더에 임시 이미지 파일의 URI 생성
     */
    public static Uri getTmpFilePath(Context cx) {
        // Returns null when external storage is not mounted or when building the file fails, for
        // example when getExternalCacheDir returns null.
        String state = Environment.getExternalStorageState();
        try {
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                return Uri.fromFile(Utils.createNewFile(cx.getExternalCacheDir().getPath()));

            }
        } catch ( Exception e){
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 프로필 이미지경로를 반환한다.
     */
    public static Uri createProfileImgUri() {
        // The folder is created if missing, but the image file is not; the same fixed name is
        // returned on every call, so each new profile image replaces the last.
        File path = new File(Environment.getExternalStorageDirectory() + "/Tory");
        if (!path.exists()) {
            path.mkdirs();
        }
        File imgFile = new File(path, "profile_img.jpg");
        return Uri.fromFile(imgFile);
    }

    /**
     * Flags 0 ask for basic package data only; a package that is not installed makes this throw
     * NameNotFoundException.
     */
    public static PackageInfo getApplicationInfo(Context cx, String packageName) throws PackageManager.NameNotFoundException {

        return cx.getPackageManager().getPackageInfo(packageName, 0);
    }

    public static void acquireCpuWakeLock(Context context) {
        CLog.e("Acquiring cpu wake lock");
        CLog.e("wake sCpuWakeLock = " + sCpuWakeLock );
        // A lock that is already held is kept rather than acquired twice, so repeated calls need
        // only one releaseCpuLock.
        if (sCpuWakeLock != null) {
            return;
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The flags turn the screen on bright when acquired and keep it on briefly after release.
        sCpuWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP |
                PowerManager.ON_AFTER_RELEASE, "tctap:push");

        sCpuWakeLock.acquire();
    }

    /**
     * 화면 및 CPU를 계속 켜 놓으려는 lock를 해제한다.
     */
    public static void releaseCpuLock() {
        CLog.e("Releasing cpu wake lock");
        CLog.e("relase sCpuWakeLock = " + sCpuWakeLock );
        // Clearing the field after release lets the next acquireCpuWakeLock build a new lock, and
        // makes a second release call do nothing.
        if (sCpuWakeLock != null) {
            sCpuWakeLock.release();
            sCpuWakeLock = null;
        }
    }

    /**
     * 현재 시간을 반환한다.
     */
    public static String getCurrentTime() {

        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(TimeZone.getDefault().getID()));
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int date = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        int sec = c.get(Calendar.SECOND);

        // Uses the 24-hour HOUR_OF_DAY in the default zone, e.g. 3:05:09 PM on 15 March 2018 gives
        // "20180315150509".
        return String.format("%04d%02d%02d%02d%02d%02d", year, month, date, hour, minute, sec);
    }

    /**
     * 지금시간과 지금시간 + 분의 배열을 생성한다.
     */
    public static String[] getCurrentTimeRange(final int diff) {
        String[] time = new String[2];
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(TimeZone.getDefault().getID()));
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int date = c.get(Calendar.DAY_OF_MONTH);
        // Rebuilds a 0 to 23 hour from the 12-hour fields, the same value HOUR_OF_DAY would give.
        int hour = c.get(Calendar.AM_PM) == Calendar.AM ? c.get(Calendar.HOUR) : 12 + c.get(Calendar.HOUR);
        int minute = c.get(Calendar.MINUTE);
        int sec = c.get(Calendar.SECOND);

        time[0] = String.format("%04d%02d%02d%02d%02d%02d", year, month, date, hour, minute, sec);

        // add() carries into hours, days and months, e.g. 23:50 plus 20 minutes becomes 00:10 on
        // the next date; a negative diff gives an end earlier than the start.
        c.add(Calendar.MINUTE, diff);

        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH) + 1;
        date = c.get(Calendar.DAY_OF_MONTH);
        hour = c.get(Calendar.AM_PM) == Calendar.AM ? c.get(Calendar.HOUR) : 12 + c.get(Calendar.HOUR);
        minute = c.get(Calendar.MINUTE);
        sec = c.get(Calendar.SECOND);

        time[1] = String.format("%04d%02d%02d%02d%02d%02d", year, month, date, hour, minute, sec);

        return time;
    }

    /**
     * dp를 px로 변경한다.
     */
    public static int getDipToPixel(Context activity, float num) {
        int ret = 0;
        if ( activity == null )
            return ret;
        Display display = ((Activity)activity).getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();

        if ( display != null ) {
            display.getMetrics(metrics);
            ret = (int)(metrics.density * num);
        }
        return ret;
    }

    /**
     * 화면의 가로 길이를 가져온다.
     */
    public static int getScreenWidth(Context activity) {
        int ret = 0;

        Display display = ((Activity)activity).getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();

        if (display != null) {
            display.getMetrics(metrics);
            ret = metrics.widthPixels;
        }

        return ret;
    }

    /**
     * 화면의 세로 길이를 가져온다.
     */
    public static int getScreenHeight(Activity activity) {
        int ret = 0;

        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();

        if (display != null) {
            display.getMetrics(metrics);
            ret = metrics.heightPixels;
        }

        return ret;
    }



    /**
     * Looks up the system status_bar_height dimension by name and returns 0 when the platform
     * defines no such resource.
     */
    public static int getIndicatorHeight(Activity activity) {
        int ret = 0;
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            ret = activity.getResources().getDimensionPixelSize(resourceId);
        }

        return ret;
    }

    /**
     * 엑티비티의 높이를 계산한다.
     */
    public static int getActivityHeight(Activity activity) {

        Rect r = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        CLog.i(r.toString());
        return r.bottom - r.top;
    }

    /**
     * samplesize downsamples by that factor per side, e.g. 4 decodes one quarter of the width and
     * height, and RGB_565 uses two bytes per pixel; any failure, including a missing asset or an
     * image that cannot be decoded, returns null.
     */
    public static Bitmap getBitampInAsset(Context context, String strName, int samplesize) {
        AssetManager am = context.getResources().getAssets();

        Bitmap bm = null;
        InputStream is = null;
        if ( strName != null && strName.length() != 0) {
            try {
                is = am.open(strName);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = samplesize;
                options.inPurgeable = true;
                options.inDither = true;
                options.inPreferredConfig = Bitmap.Config.RGB_565;

                bm = BitmapFactory.decodeStream(is, null,
                        options);
                CLog.i("getBitampInAsset"+bm.getWidth()+","+bm.getHeight());

            } catch (Exception e) {
            }finally{
                if ( is != null ){
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return bm;
    }

    /**
     * 드로어블 객체를 반환한다.
     */
    public static Drawable getDrawableInAsset(Context context, String strName) {
        AssetManager am = context.getResources().getAssets();

        Drawable drawable = null;
        InputStream is = null;
        if ( strName != null && strName.length() != 0) {
            try {
                is = am.open(strName);
                drawable = Drawable.createFromStream(is, strName);


                CLog.i("getDrawableInAsset"+drawable.getIntrinsicWidth()+","+drawable.getIntrinsicHeight());
            } catch (Exception e) {
                // If creating the drawable or logging its size throws, the method tries to decode
                // what is left of the same stream as a plain bitmap instead.
                if ( is != null ) {
                    final Bitmap bm = BitmapFactory.decodeStream(is);

                    if (bm != null) {
                        drawable = BitmapToDrawable(context, bm);
                    }
                }
            }finally{
                if ( is != null ){
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return drawable;
    }

    public static Drawable BitmapToDrawable(Context context, Bitmap bmp) {
        return new BitmapDrawable(context.getResources(), bmp);
    }

    /**
     * A BitmapDrawable hands back its own bitmap; any other drawable is drawn into a new RGB_565
     * bitmap of its intrinsic size, so a drawable that reports -1 for its size makes createBitmap
     * throw.
     */
    public static Bitmap DrawableToBitmap(Context context, Drawable drawable) {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            bitmap = bitmapDrawable.getBitmap();
        } else {
            Bitmap.Config config = Bitmap.Config.RGB_565;
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(), config);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }

    /**
     * 메모리 상태를 확인한다.
     */
    public static void checkMemory(){
        // maxMemory is the Java heap limit, while the other two figures describe the native heap;
        // all are logged in KB.
        double totalMemory = Runtime.getRuntime().maxMemory();
        double allocateMemory = Debug.getNativeHeapAllocatedSize();
        double freeMemory = Debug.getNativeHeapFreeSize();
        Debug.getNativeHeapSize();

        CLog.i("maxMemory:"+(totalMemory)/1024+"KB");
        CLog.i("allocateMemory:"+(allocateMemory)/1024+"KB");

        CLog.i("freeMemory:"+(freeMemory)/1024+"KB");
    }

    /**
     * 비밀번호 유효성 체크
     */
    public static boolean isValidPassword(final String pwd){
        Pattern pattern = Pattern.compile(Utils.PWD_PATTERN);
        Matcher match = pattern.matcher(pwd);
        return match.matches();

    }

    public static String isAsset(String path){
        String assetPath = null;
        if ( path.startsWith(PREFIX_ASSET) ){
            assetPath = path.replace(PREFIX_ASSET, "");
        }
        return assetPath;
    }

    /**
     * Scales a position between widths with integer division, e.g. 100 from 720 to 1080 gives 100
     * * 1080 / 720 = 150; a pos of 0 or less returns -1, and a width of 0 throws
     * ArithmeticException.
     */
    public static int relativePos(int width, int toWidht, int pos){
        if ( pos > 0 ){
            return (pos  * toWidht) / width;
        }
        return -1;
    }

    public static boolean isLocalImage( String filePath){
        return !(filePath.startsWith("http://") || filePath.startsWith("https://"));
    }

}

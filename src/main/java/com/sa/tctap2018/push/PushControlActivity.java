/*
 * A transparent activity opened for each push. It plays sound and vibration according to the
 * stored preferences, then posts a status-bar notification that reopens MainActivity. When the
 * push was flagged as arriving while the app is at the front, it also shows a cancel/confirm
 * dialog; otherwise it finishes at once through the handler. The same Intent object is reused
 * throughout: showNotification rewrites its class, flags and action before wrapping it, and the
 * confirm button rewrites it again to start MainActivity with ACTION_PUSH_POPUP. The window flags
 * set on attach let it wake the screen and appear over the lock screen.
 */
package com.sa.tctap2018.push;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.sa.tctap2018.MainActivity;
import com.sa.tctap2018.R;
import com.sa.tctap2018.common.CustomAlertDialog;
import com.sa.tctap2018.preference.Preference;
import com.sa.tctap2018.util.CLog;

public class PushControlActivity extends Activity {
    /**
     * A single fixed ID means each new push replaces the previous notification instead of
     * stacking, and cancelNotification with this ID removes it.
     */
    private static final int NOTIFICATION_ID = 0;
    /**
     * On API 26+ the channel is created with this ID on every push. Creating one that already
     * exists does not change its importance.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "1";
    Context context;

    /**
     * ChannelMessageReceiver copies incoming extras under these same key names. These are
     * non-final statics, so reassigning one changes what both classes use.
     */
    public static String PUSH_ATTR_MESSAGE = "msg";

    public static String PUSH_ATTR_LID = "lecture_id";

    public static String PUSH_ATTR_NID = "news_id";

    public static String PUSH_ATTR_SID = "session_id";

    public static String PUSH_ATTR_TITLE = "title";

    public static String PUSH_ATTR_TOPTASK = "toptask";

    /**
     * The two action tags tell MainActivity, via isPushAction, whether it was opened from a
     * notification tap or from the dialog's confirm button.
     */
    public static final String ACTION_PUSH_INDICATOR = "action_push_indicator";
    public static final String ACTION_PUSH_POPUP = "action_push_popup";

    LayoutInflater inflater;
    Intent intent;
    /**
     * The handler is bound to the looper of the thread that builds the activity. MESSAGE_FINISH
     * plays the sound and vibration again before finishing, while MESSAGE_SLEEP_FINISH only
     * finishes.
     */
    Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case MESSAGE_MAIN_START_ACTIVITY:
                {

                }
                break;

                case MESSAGE_FINISH:
                {
                    runningRingAndVibrate();
                    finish();
                }
                break;

                case MESSAGE_SLEEP_FINISH:
                {
                    finish();
                }
                break;

            }
        }
    };

    private static final int MESSAGE_MAIN_START_ACTIVITY = 0;
    private static final int MESSAGE_FINISH = 1;

    private static final int MESSAGE_SLEEP_FINISH = 2;
    private static final int MESSAGE_START_ACTIVITY = 200;

    public void onAttachedToWindow() {

        /**
         * 0 윈도우의 flag setting은 flag 가 Add 인지 Clear 인지에 따라 축적되거나
         * 차감되는 반면 width 나 height는 마지막 결과만 적용한다.
         *
         * 1-0 FLAG_TURN_SCREEN_ON : 윈도우가 화면에 표시 되면 전원이 켜 진다.
         * 1-1 FLAG_SHOW_WHEN_LOCKED : 잠금 화면 상태에서 키 잠금을 해제하지 않고 화면에 윈도우가
         * 표시되도록 한다.
         * 1-2 FLAG_KEEP_SCREEN_ON : 윈도우가 표시되는 동안 화면이 꺼지지 않도록 한다.
         */
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Fullscreen is added only if the screen was off at the moment the window attached.
        if (!isScreenOn())
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CLog.e("!!![onCreate]!!!");

        // Kept in a field because the popup's confirm listener later reuses this same Intent to
        // start MainActivity.
        intent = getIntent();

        // The layout has to be set before processPush, because showPopup looks up push_background
        // in it.
        setContentView(R.layout.push);
        context = this;
        if(intent == null)
        {
            finish();
        }
        else
        {
            processPush(intent);
        }
    }

    /**
     * applyStyle with force=true lets the transparent popup style override the activity's theme
     * attributes.
     */
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first)
    {
        super.onApplyThemeResource(theme, resid, first);
        theme.applyStyle(R.style.Theme_Transparent_Popup, true);
    }

    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        //이 부분은 이미 Activity가 스택에 들어 있어서 새로운 인텐트가 전달될 때 호출된다.
        //처음 스택에 쌓일 때는 작동하지 않는다.(intent를 통틀어서..)
        //onCreate는 처음만 작동
        if(intent != null)
        {
            // Replacing the field means that, for a new push, the dialog's confirm button opens
            // MainActivity with the newest push's extras.
            this.intent = intent;
            processPush(intent);
        }
    }

    private void processPush(Intent intent)
    {
        CLog.e("!!![processPush]!!!");

        String message = intent.getStringExtra(PUSH_ATTR_MESSAGE);

        // The receiver sets 1 when this app was at the front and 0 otherwise.
        int isTop = intent.getIntExtra(PUSH_ATTR_TOPTASK, 0);

        // Sound and vibration run for every push, before the notification, whether or not a popup
        // follows.
        runningRingAndVibrate();

        showNotification(this, intent, MainActivity.class, Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // A missing TOPTASK extra reads as 0, which means no popup: the notification alone stays
        // and this window closes.
        if(isTop != 0)
        {
            // The fallback text is used only for the dialog; the notification still shows the raw
            // extra, which may be null.
            if(message == null || message.length() == 0)
            {
                message = "Empty Message.";
            }

            showPopup(message, MainActivity.class, Intent.FLAG_ACTIVITY_SINGLE_TOP, false);
        }
        else
        {
            // The message is queued rather than handled inline, so finish() runs after onCreate or
            // onNewIntent returns.
            handler.sendEmptyMessage(MESSAGE_SLEEP_FINISH);
        }

    }

    /**
     * Chooses R.mipmap.small_icon below Lollipop and R.mipmap.noti_icon from Lollipop on.
     */
    protected static int getSmallIconId() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return R.mipmap.small_icon;
        } else
            return R.mipmap.noti_icon;
    }

    private void showNotification(Context context, Intent intent, Class<?> pendingClazz, int flag)
    {
        CLog.e("!!![showNotification]!!!");

        // setFlags replaces all existing flags with the given one, here SINGLE_TOP. The extras
        // stay in the intent, so MainActivity receives the push fields.
        intent.setFlags(flag);
        intent.setClass(context, pendingClazz);
        intent.setAction(ACTION_PUSH_INDICATOR);

        // Get the notification manager, to expose the notification to the user
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Hand off the notification to the activity via an intent
        PendingIntent contextIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The large icon is the bitmap of R.mipmap.icon, taken through a BitmapDrawable cast.
        BitmapDrawable bitmapDrawable = (BitmapDrawable)context.getResources().getDrawable(R.mipmap.icon);

        NotificationCompat.Builder builder;
        // From API 26 a notification must name a channel, so the channel is created before the
        // builder uses its ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel notiChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.app_name), importance);
            notificationManager.createNotificationChannel(notiChannel);

            builder = new NotificationCompat.Builder(context, notiChannel.getId());
            builder.setChannelId(NOTIFICATION_CHANNEL_ID);


        } else {
            builder = new NotificationCompat.Builder(context);
        }

        builder.setContentTitle(context.getResources().getString(R.string.app_name));
        builder.setContentText(intent.getStringExtra(PUSH_ATTR_MESSAGE));
        builder.setSmallIcon(getSmallIconId());
        builder.setLargeIcon(bitmapDrawable.getBitmap());
        builder.setContentIntent(contextIntent);
        // Auto-cancel removes the notification once the user taps it.
        builder.setAutoCancel(true);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    // 주어진 메시지를 이용하여, 사용자에게 Popup Dialog를 보여준다.
    // flag : push data를 Class 로 넘길 때, 사용할 flag 값
    private void showPopup(String message, final Class<?> clazz, final int flag, final boolean isFinishApp)
    {
        CLog.e("!!![showPopup]!!!");
        try {
            // The background turns black only on the popup path; the no-popup path finishes with
            // the window still transparent.
            findViewById(R.id.push_background).setBackgroundColor(getResources().getColor(R.color.black));

            // Each button listener dismisses the Dialog it finds in the clicked view's tag, if
            // there is one. Cancel then just finishes; confirm also clears the notification and
            // opens MainActivity.
            Dialog pushDialog = CustomAlertDialog.makeAlertDialog(this,
                    getString(R.string.app_name), message, getString(R.string.btn_cancel),
                    getString(R.string.btn_confirm),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Dialog dialog = (Dialog)v.getTag();
                            if(dialog != null)
                                dialog.dismiss();
                            finish();
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Dialog dialog = (Dialog)v.getTag();
                            if(dialog != null)
                                dialog.dismiss();
                            // The notification is removed so the same push does not stay available
                            // to open MainActivity a second time.
                            cancelNotification(context, NOTIFICATION_ID);
                            // Go to Class
                            intent.setClass(context, clazz);
                            intent.setFlags(flag);
                            intent.setAction(ACTION_PUSH_POPUP);
                            startActivity(intent);

                            // Finish this activity
                            finish();
                        }
                    });

            // Cancelling the dialog also finishes the activity, so the transparent window does not
            // stay open with nothing shown.
            pushDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });

            pushDialog.show();
        }
        catch(Exception ex)
        {
            // Any failure while building or showing the dialog is only logged, and the activity is
            // not finished here.
            CLog.e("!!![showPopup][Exception]!!!");
            CLog.e(ex.getMessage());
        }
    }

    private void runningRingAndVibrate()
    {
        // Play the default notification sound if push sound is enabled
        if(Preference.getEnablePushSound()) {
            AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            int silentOrMute = audioManager.getRingerMode();
            audioManager.setRingerMode(silentOrMute);
            // This is the device's default notification sound. getRingtone can return null, which
            // the check below guards against.
            Uri ringUri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION);
            Ringtone notification = RingtoneManager.getRingtone(getApplicationContext(), ringUri);

            if (notification != null)
                notification.play();
        }
        // Vibrate if push vibration is enabled
        if(Preference.getEnablePushVibrate()) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrates once for 1000 milliseconds.
            vibrator.vibrate(1000);
        }
    }

    public static void cancelNotification(Context ctx, int notifyId) {
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notifyId);
    }

    /**
     * Returns PowerManager's screen-on state at the time of the call; onAttachedToWindow uses it
     * to decide on fullscreen.
     */
    private boolean isScreenOn() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }

    /**
     * Inflates R.layout.push_toast, sets the message on its push_msg view and shows it centred.
     * The inflater is created once and then kept in the field.
     */
    private void showToast(Context context, String message) {
        Toast toast = new Toast(context);
        if (inflater == null)
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View toastView = inflater.inflate(R.layout.push_toast, null);

        TextView tv = (TextView) toastView.findViewById(R.id.push_msg);
        tv.setText(message);

        // Setting toast message to the center of screen.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(toastView);

        // Show the toast
        toast.show();
    }

    /**
     * True only for a non-null intent whose action equals either push action, ignoring case.
     */
    public static boolean isPushAction(Intent inIntent) {
        if(inIntent != null) {
            String action = inIntent.getAction();
            if(action != null) {
                if(action.equalsIgnoreCase(ACTION_PUSH_POPUP) || action.equalsIgnoreCase(ACTION_PUSH_INDICATOR)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The same test as the Intent overload, applied directly to an action string; null gives
     * false.
     */
    public static boolean isPushAction(String inAction) {
        if(inAction != null) {
            if(inAction.equalsIgnoreCase(ACTION_PUSH_POPUP) || inAction.equalsIgnoreCase(ACTION_PUSH_INDICATOR)) {
                return true;
            }
        }
        return false;
    }

    public static String createMessage(Intent inIntent) {
        String msg = "";
        return msg;
    }
}

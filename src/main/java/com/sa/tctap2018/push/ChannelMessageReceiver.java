/*
 * Handles broadcasts carrying ACTION_NAME. For each one it increments an "order" counter in the
 * extras, so the next receiver of an ordered broadcast sees it. It then launches
 * PushControlActivity through a PendingIntent, passing only the recognized push fields plus a 0/1
 * flag that says whether this app's process is at the front. That flag is computed by reading the
 * process state by reflection from API 21 on, and from the most recent running task on older
 * releases.
 */
package com.sa.tctap2018.push;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.sa.tctap2018.util.CLog;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ChannelMessageReceiver extends BroadcastReceiver {

    // processState value of the process that is at the front
    private static final int START_TASK_TO_FRONT = 2;
    /**
     * Incoming broadcasts are matched against this action ignoring case, so a differently-cased
     * action is still handled.
     */
    public static final String ACTION_NAME = "com.sa.tctap2018.ReceivedPushMessage";

    @Override
    public void onReceive(Context context, Intent intent) {
        CLog.i("ChannelMessageReceiver:onRecevie");

        if(intent.getAction().equalsIgnoreCase(ACTION_NAME))
        {
            Bundle data = intent.getExtras();
            if(data!=null) {
                // getInt gives 0 when "order" is absent, so the first receiver writes 1; an
                // incoming 3 becomes 4.
                int order = data.getInt("order");
                data.putInt("order",(order+1));
                // A result only applies to an ordered broadcast. There it passes RESULT_OK, an
                // empty data string and the bumped bundle on to the next receiver.
                if(isOrderedBroadcast()){
                    setResult(Activity.RESULT_OK,"",data);
                }
                // Reached only when extras exist. This matters because controllPush reads keySet()
                // on the extras without checking them for null.
                controllPush(context, intent);
            }
        }
    }

    private void controllPush(Context context, Intent intent)
    {
        Intent pushIntent = new Intent();
        pushIntent.setClass(context, PushControlActivity.class);

        // The receiver (PushControlActivity) shows its popup only when this flag is non-zero;
        // otherwise it just posts a notification and closes.
        if(checkTopRunningClass(context))
        {
            pushIntent.putExtra(PushControlActivity.PUSH_ATTR_TOPTASK, 1);
        }
        else
        {
            pushIntent.putExtra(PushControlActivity.PUSH_ATTR_TOPTASK, 0);
        }

        Bundle data = intent.getExtras();
        Set<String> keyset = data.keySet();
        Iterator<String> keyIter = keyset.iterator();
        String key;
        String value;

        // Keys are matched ignoring case but forwarded under the canonical constant, e.g. an
        // incoming "MSG" arrives as "msg". Values go through toString(), so an int 5 becomes "5".
        // Any other key, such as "order", is only logged.
        while(keyIter.hasNext() == true)
        {
            key = keyIter.next();
            value = data.get(key).toString();

            CLog.d("onMessage. "+key+" : "+value);
            if(key.equalsIgnoreCase(PushControlActivity.PUSH_ATTR_SID))
            {
                pushIntent.putExtra(PushControlActivity.PUSH_ATTR_SID, value);
            }
            if(key.equalsIgnoreCase(PushControlActivity.PUSH_ATTR_LID))
            {
                pushIntent.putExtra(PushControlActivity.PUSH_ATTR_LID, value);
            }
            if(key.equalsIgnoreCase(PushControlActivity.PUSH_ATTR_NID))
            {
                pushIntent.putExtra(PushControlActivity.PUSH_ATTR_NID, value);
            }
            if(key.equalsIgnoreCase(PushControlActivity.PUSH_ATTR_MESSAGE))
            {
                pushIntent.putExtra(PushControlActivity.PUSH_ATTR_MESSAGE, value);
            }
            if(key.equalsIgnoreCase(PushControlActivity.PUSH_ATTR_TITLE))
            {
                pushIntent.putExtra(PushControlActivity.PUSH_ATTR_TITLE, value);
            }
        }

        // NEW_TASK is needed because the activity is started from a receiver context rather than
        // from an activity.
        pushIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With request code 0 and FLAG_UPDATE_CURRENT, an existing matching PendingIntent gets its
        // extras replaced, so the latest push's fields are what get delivered.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, pushIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        try {
            // If the PendingIntent has been cancelled, the push is dropped and the exception is
            // only logged.
            pendingIntent.send();
            CLog.i("send");
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
            CLog.i(e.getMessage());
        }
    }

    /**
     * Returns true when any process that has IMPORTANCE_FOREGROUND is named exactly like this
     * package; it stops at the first match.
     */
    private boolean checkForegroundThisApp(Context context)
    {
        boolean isForegroundApp = false;
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningAppProcessInfo rppi : am.getRunningAppProcesses()) {
            // Check if this process is in foreground
            if (rppi.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                if (rppi.processName.equals(context.getPackageName())) {
                    // So this process is in foreground!
                    isForegroundApp = true;
                    break;
                }
            }
        }

        return isForegroundApp;
    }

    /**
     * Returns true only when the process or task judged to be at the front belongs to this
     * package. Any exception on the reflective path yields false.
     */
    private boolean checkTopRunningClass(Context context)
    {
        String topActivityName = "";
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

        // Greater than KITKAT_WATCH means API 21 and later, where this branch reads the front
        // process from the process list rather than from getRunningTasks.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
        {
            try
            {
                RunningAppProcessInfo topTask = null;
                Field processStateField = null;

                try
                {
                    // processState is not a public field, so it is read by reflection. If the
                    // lookup fails, the field stays null, the getInt call below throws, and the
                    // outer catch returns false.
                    processStateField = RunningAppProcessInfo.class.getDeclaredField("processState");

                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }

                List<ActivityManager.RunningAppProcessInfo> runningTasks = am.getRunningAppProcesses();

                // Only foreground-importance processes are considered. The first one whose
                // processState equals START_TASK_TO_FRONT is taken, and any process whose state
                // can't be read is skipped.
                for(RunningAppProcessInfo task : runningTasks) {
                    if(task.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                        continue;

                    Integer state = null;

                    try {
                        state = processStateField.getInt(task);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }

                    if(state!=null && state == START_TASK_TO_FRONT) {
                        topTask = task;
                        break;
                    }
                }

                // No process found in that state means the app is treated as not at the front.
                if(topTask==null)
                {
                    return false;
                }

                // The process name is compared with the package name below, so only a process
                // named exactly after the package counts; a process with a ":suffix" does not.
                topActivityName = topTask.processName;
            }catch (Exception ex)
            {
                return false;
            }
        }
        else
        {
            // On older releases, the first entry of up to 10 recent tasks is the top one, and its
            // top activity's package is what gets compared.
            List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(10);

            if(runningTasks != null)
                topActivityName = runningTasks.get(0).topActivity.getPackageName();
        }

        CLog.i("TOP Activity : "+topActivityName);
        // If the task list was null, the name stays "" and the result is false.
        if(topActivityName.equals(context.getPackageName()))
        {
            return true;
        }

        return false;
    }

}

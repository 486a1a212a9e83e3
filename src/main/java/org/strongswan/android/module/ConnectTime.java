/*
 * Tracks how long a connection has been up by keeping its start time in memory and in shared
 * preferences. While running, a Timer sends message 0 to the caller's Handler every second so the
 * UI can redraw from getCountDisplay. Calling start records a start time when the in-memory field
 * holds none, and suspend pauses the ticks without touching the stored time. Calling stop cancels
 * the ticks, clears the stored start time and sends message -1 instead. All callers share one
 * instance, so its start time and timer are shared too.
 */
package org.strongswan.android.module;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public class ConnectTime {

    // Marks that no connection start time is stored
    private static final long INIT_START_TIME = Long.MIN_VALUE;

    private static final String START_TIME_NAME = "START_TIME_NAME";

    private static ConnectTime instance;
    private static final String CONNECT_TIME_NAME = "CONNECT_TIME_NAME";

    /**
     * Start time in epoch milliseconds, or the marker when none is stored or it has not yet been
     * read from preferences.
     */
    private long startTime = INIT_START_TIME;
    /**
     * Non-null only while ticks are scheduled. Each cancel resets it to null so that reStart can
     * schedule again.
     */
    private Timer timer;

    private ConnectTime() {

    }

    public static ConnectTime getInstance() {
        if (instance == null) {
            instance = new ConnectTime();
        }
        return instance;
    }

    /**
     * Starts the once-per-second tick only when no timer runs, so repeat calls never stack timers.
     * The first tick, message 0, is sent at once, then every 1000 ms.
     */
    public void reStart(final Context context, final Handler handler) {
        startTime = getStartTime(context);
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(0);
                }
            }, 0, 1000);
        }
    }

    /**
     * The stored start time is kept, so a later reStart goes on counting from the same moment.
     */
    public void suspend(final Context context) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void start(final Context context, final Handler handler) {
        // Cancelling first makes reStart, which schedules only when no timer exists, build a fresh
        // timer with an immediate tick.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // Checks only the in-memory field, so an already known start is kept and repeated calls do
        // not reset the count.
        if (startTime == INIT_START_TIME) {
            saveStartTime(context, System.currentTimeMillis());
        }

        reStart(context, handler);
    }

    public void stop(final Context context, final Handler handler) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // Writing the marker clears both the field and the stored value, so getCountDisplay falls
        // back to 00:00:00.
        saveStartTime(context, INIT_START_TIME);
        handler.sendEmptyMessage(-1);
    }

    /**
     * Reads preferences only while the field holds the marker, and caches the result. If nothing
     * is stored, the marker is kept.
     */
    private long getStartTime(Context context) {
        if (startTime == INIT_START_TIME) {
            SharedPreferences sp = context.getSharedPreferences(CONNECT_TIME_NAME, Context.MODE_PRIVATE);
            startTime = sp.getLong(START_TIME_NAME, INIT_START_TIME);
        }

        return startTime;
    }

    private void saveStartTime(Context context, long startTime) {
        this.startTime = startTime;

        SharedPreferences sp = context.getSharedPreferences(CONNECT_TIME_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit(); //获取编辑器
        editor.putLong(START_TIME_NAME, startTime);
        // The field was already set above, so readers in this process see the new value even
        // though apply writes in the background.
        editor.apply();
    }

    /**
     * Pads single digits only, so 5 becomes "05". Longer values are left as they are, so 123 hours
     * gives "123".
     */
    private String getTimeUnitDisplay(long value) {
        String strValue = String.valueOf(value);
        if (strValue.length() == 1) {
            strValue = "0" + strValue;
        }
        return strValue;
    }

    /**
     * With an interval of 3,725,000 ms this gives hour 1, min (3,725,000-3,600,000)/60,000 = 2 and
     * second (125,000-120,000)/1000 = 5, shown as "01:02:05".
     */
    public String getCountDisplay() {
        String value = String.format("%s:%s:%s", "00", "00", "00");

        // Uses only the in-memory field, so the time must have been loaded by start or reStart
        // first.
        if (startTime != INIT_START_TIME) {

            long interval = System.currentTimeMillis() - startTime;

            if (interval > 0) {
                long hour = interval / (60 * 60 * 1000);
                long min = (interval - hour * 60 * 60 * 1000) / (60 * 1000);
                long second = (interval - hour * 60 * 60 * 1000 - min * 60 * 1000) / 1000;

                value = String.format("%s:%s:%s", getTimeUnitDisplay(hour), getTimeUnitDisplay(min), getTimeUnitDisplay(second));
            }
        }


        return value;
    }
}

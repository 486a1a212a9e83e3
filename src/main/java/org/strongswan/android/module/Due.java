/*
 * Keeps an expiry timestamp in memory and in shared preferences, formats it for display and
 * reports whether it is still in the future. Each call to addDueByAds extends it by 30 minutes.
 * Reads through getDueTime raise a past expiry to the current time, so an expired time is extended
 * from now.
 */
package org.strongswan.android.module;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Due {

    private static final String DUE_DATE_NAME = "DUE_DATE_NAME";
    private static final String DUE_NAME = "DUE_NAME";
    private static Due instance;
    /**
     * A negative value means the stored value has not been loaded yet.
     */
    private long dueTime = -1;
    private static SimpleDateFormat dateFormat;

    private Due() {

    }

    public static Due getInstance() {
        if (instance == null) {
            instance = new Due();
        }
        return instance;
    }

    public void addDueByAds(Context context) {
        long nowTime = getDueTime(context);

        // If the expiry is 10 minutes ahead, the new one is 40 minutes ahead. If it has passed,
        // the new one is 30 minutes from now.
        dueTime = nowTime + 30 * 60 * 1000;
        saveDueTime(context, dueTime);
    }

    /**
     * An expired or missing value is shown as the current time because getDueTime raises it.
     */
    public String getDueDisplay(Context context) {

        dueTime = getDueTime(context);

        Date dueDate = new Date(dueTime);
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        }
        return dateFormat.format(dueDate);
    }

    private void saveDueTime(Context context, long timestamp) {
        dueTime = timestamp;

        SharedPreferences sp = context.getSharedPreferences(DUE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit(); //获取编辑器
        editor.putLong(DUE_DATE_NAME, timestamp);
        editor.commit();
    }

    private long getDueTime(Context context) {

        if (dueTime < 0) {
            SharedPreferences sp = context.getSharedPreferences(DUE_NAME, Context.MODE_PRIVATE);
            dueTime = sp.getLong(DUE_DATE_NAME, System.currentTimeMillis());
        }

        // Raising the value changes only the field, not preferences.
        if (dueTime < System.currentTimeMillis()) {
            dueTime = System.currentTimeMillis();
        }

        return dueTime;
    }

    /**
     * This does not raise a past value to now. A missing entry defaults to the current time, which
     * is never greater than the later reading, so it returns false.
     */
    public boolean hasTime(Context context) {
        if (dueTime < 0) {
            SharedPreferences sp = context.getSharedPreferences(DUE_NAME, Context.MODE_PRIVATE);
            dueTime = sp.getLong(DUE_DATE_NAME, System.currentTimeMillis());
        }

        return dueTime > System.currentTimeMillis();
    }
}

/*
 * Robolectric tests of the Due singleton, which stores a due time in milliseconds in shared
 * preferences: each watched ad pushes it half an hour further, getDueDisplay formats it, and
 * hasTime tells whether it still lies ahead. The tests read and write the stored value directly
 * and reset the in-memory copy, since the singleton survives between tests.
 */
package org.strongswan.android.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class DueTest {

    /**
     * 30 minutes is 1,800,000 ms, the span one ad adds.
     */
    private static final long HALF_HOUR = 30 * 60 * 1000;

    private final Context context = RuntimeEnvironment.getApplication();
    private final Due due = Due.getInstance();

    @Before
    public void forgetDueTime() throws Exception {
        // The singleton outlives a test: mark its due time as not loaded, as a new process would.
        Field dueTime = Due.class.getDeclaredField("dueTime");
        dueTime.setAccessible(true);
        dueTime.setLong(due, -1);
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences("DUE_NAME", Context.MODE_PRIVATE);
    }

    private long storedDueTime() {
        return preferences().getLong("DUE_DATE_NAME", -1);
    }

    private void storeDueTime(long dueTime) {
        preferences().edit().putLong("DUE_DATE_NAME", dueTime).commit();
    }

    @Test
    public void adsExtendTheDueTime() throws Exception {
        long before = System.currentTimeMillis();
        due.addDueByAds(context);
        long after = System.currentTimeMillis();
        long first = storedDueTime();
        // The first ad counts from now, so the stored time lies between before and after, each
        // plus half an hour.
        assertTrue(first >= before + HALF_HOUR && first <= after + HALF_HOUR);

        due.addDueByAds(context);
        // A second ad adds to the stored due time, not to now.
        assertEquals(first + HALF_HOUR, storedDueTime());

        forgetDueTime();
        // The display is local time as yyyy-MM-dd HH:mm, dropping seconds.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(first + HALF_HOUR)),
                due.getDueDisplay(context));

        forgetDueTime();
        // GregorianCalendar months start at 0, so this is 2 January 2099, 15:45 local time.
        storeDueTime(new GregorianCalendar(2099, 0, 2, 15, 45).getTimeInMillis());
        assertEquals("2099-01-02 15:45", due.getDueDisplay(context));
    }

    @Test
    public void pastDueTimeCountsFromNow() {
        // A due time 2.5 hours in the past has lapsed, so the ad counts from now.
        storeDueTime(System.currentTimeMillis() - 5 * HALF_HOUR);

        long before = System.currentTimeMillis();
        due.addDueByAds(context);
        assertTrue(storedDueTime() >= before + HALF_HOUR);
    }

    @Test
    public void hasTimeOnlyWhileDueTimeIsAhead() throws Exception {
        // Nothing is stored yet, so there is no time.
        assertFalse(due.hasTime(context));

        forgetDueTime();
        storeDueTime(System.currentTimeMillis() - 1000);
        assertFalse(due.hasTime(context));

        due.addDueByAds(context);
        // With the cached value dropped, hasTime reads the stored one, which the ad set half an
        // hour ahead.
        forgetDueTime();
        assertTrue(due.hasTime(context));
    }
}

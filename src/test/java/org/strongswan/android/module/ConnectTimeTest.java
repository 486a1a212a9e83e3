/*
 * Robolectric tests of the ConnectTime singleton's connection timer, driving start, reStart,
 * suspend and stop with a Handler on the main looper and checking the message codes it gets and
 * the count text. Posted messages run only when deliverAfter idles the looper, so real sleeps give
 * the timer wall-clock time and the idle then delivers what it sent. The singleton survives
 * between tests, so the in-memory start time is reset before each test and the timer is suspended
 * after it. Past or future start times are seeded by writing them to shared preferences before
 * reStart.
 */
package org.strongswan.android.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectTimeTest {

    /**
     * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
     */
    private static final long HOUR = 60 * 60 * 1000;

    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectTime connectTime = ConnectTime.getInstance();
    private final List<Integer> messages = new ArrayList<>();
    /**
     * Keeps only msg.what; the callback runs on the main looper, so entries appear only after that
     * looper is idled.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what));

    /** The singleton outlives a test: forget the in-memory start time, as a new process would. */
    @Before
    public void forgetStartTime() throws Exception {
        Field startTime = ConnectTime.class.getDeclaredField("startTime");
        startTime.setAccessible(true);
        startTime.setLong(connectTime, Long.MIN_VALUE);
    }

    @After
    public void suspend() {
        // Stops the timer so that ticks left over from one test cannot reach a later test's list.
        connectTime.suspend(context);
    }

    private void storeStartTime(long startTime) {
        // commit() writes synchronously, so the value is in place before the next reStart.
        context.getSharedPreferences("CONNECT_TIME_NAME", Context.MODE_PRIVATE)
                .edit().putLong("START_TIME_NAME", startTime).commit();
    }

    /** Waits, then delivers what the timer sent, and returns the messages of that span. */
    private List<Integer> deliverAfter(long millis) throws InterruptedException {
        messages.clear();
        Thread.sleep(millis);
        // Runs every message due on the main looper; without it the callback never fires and
        // messages stays empty.
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(messages);
    }

    @Test
    public void startTicksAtOnceThenEverySecond() throws Exception {
        long begin = System.currentTimeMillis();
        connectTime.start(context, handler);
        // A tick within 300 ms shows that the first message goes out at once rather than after a
        // full second.
        List<Integer> ticks = deliverAfter(300);
        assertTrue(ticks.size() >= 1);

        ticks.addAll(deliverAfter(2200));
        long elapsed = System.currentTimeMillis() - begin;
        // The upper bound allows one immediate tick plus one per second: with about 2.5 s elapsed,
        // 2500 / 1000 + 1 = 3, so a fourth tick would mean timers stacked up.
        assertTrue(ticks.size() >= 3 && ticks.size() <= elapsed / 1000 + 1);
        assertTrue(ticks.stream().allMatch(what -> what == 0));
        assertTrue(connectTime.getCountDisplay().matches("00:00:0[2-9]"));
    }

    @Test
    public void countDisplayRules() throws Exception {
        assertEquals("00:00:00", connectTime.getCountDisplay());

        // 3,725,000 ms is 1 h 2 min 5 s, shown as 01:02:05, or 01:02:06 if a second passes before
        // the read.
        storeStartTime(System.currentTimeMillis() - 3725000);
        connectTime.reStart(context, handler);
        assertTrue(connectTime.getCountDisplay().matches("01:02:0[56]"));

        forgetStartTime();
        storeStartTime(System.currentTimeMillis() - 123 * HOUR - 45 * 60 * 1000);
        connectTime.reStart(context, handler);
        // Hours are not capped at two digits, so 123 h 45 min shows as 123:45:00.
        assertTrue(connectTime.getCountDisplay().matches("123:45:0[01]"));

        forgetStartTime();
        // A start time in the future must not give a negative count.
        storeStartTime(System.currentTimeMillis() + HOUR);
        connectTime.reStart(context, handler);
        assertEquals("00:00:00", connectTime.getCountDisplay());
    }

    @Test
    public void suspendStopsTicksAndReStartResumesWithoutStacking() throws Exception {
        connectTime.start(context, handler);
        deliverAfter(1500);
        connectTime.suspend(context);
        // Drains what was posted before suspend, so the next span counts only later messages.
        deliverAfter(0);
        assertEquals(0, deliverAfter(1500).size());

        // reStart resumes from the stored start, so suspended time counts too: about 1.5 + 1.5 +
        // 2.2 = 5.2 s gives 00:00:05.
        forgetStartTime();
        long begin = System.currentTimeMillis();
        connectTime.reStart(context, handler);
        // Repeated reStart calls must still give one tick per second, not three.
        connectTime.reStart(context, handler);
        connectTime.reStart(context, handler);
        List<Integer> ticks = deliverAfter(2200);
        long elapsed = System.currentTimeMillis() - begin;
        assertTrue(ticks.size() >= 2 && ticks.size() <= elapsed / 1000 + 1);
        assertTrue(connectTime.getCountDisplay().matches("00:00:0[4-9]"));
    }

    @Test
    public void stopSendsMinusOneAndNextStartCountsFromZero() throws Exception {
        storeStartTime(System.currentTimeMillis() - HOUR);
        connectTime.reStart(context, handler);
        deliverAfter(500);

        // stop sends -1 as its last message and resets the count.
        connectTime.stop(context, handler);
        List<Integer> afterStop = deliverAfter(0);
        assertEquals(-1, (int) afterStop.get(afterStop.size() - 1));
        assertEquals("00:00:00", connectTime.getCountDisplay());

        connectTime.start(context, handler);
        // After stop, start counts from zero instead of from the hour stored earlier.
        assertTrue(connectTime.getCountDisplay().matches("00:00:0[01]"));
    }
}

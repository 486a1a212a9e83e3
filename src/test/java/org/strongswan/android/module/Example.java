/*
 * Walks through the three singletons in the order a calling app would use them and prints the
 * results instead of asserting them. ServerStore gets a two-server list and a choice, Due gets one
 * ad's extension, and ConnectTime is started, suspended, restarted and stopped with a Handler on
 * the main looper. Timer messages reach the list only when the looper is idled after each sleep,
 * so the printed ticks are the ones sent during that sleep.
 */
package org.strongswan.android.module;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The library's start: does the calling app's part and prints what comes back.
 * Run it with: mvn -B -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<Integer> messages = new ArrayList<>();
        // Collects only the what code of each timer message.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what));

        ServerStore serverStore = ServerStore.getInstance();
        serverStore.setServers(new JSONArray()
                .put(new JSONObject().put("country", "US").put("name_en", "United States"))
                .put(new JSONObject().put("country", "JP").put("name_en", "Japan")));
        System.out.println("selected server: " + serverStore.getSelectServerName(context));
        // Index 1 chooses the second entry, Japan, whose country code JP becomes the key.
        serverStore.selectServer(context, 1);
        System.out.println("selected server: " + serverStore.getSelectServerName(context)
                + ", key " + serverStore.getSelectServerKey(context));

        Due due = Due.getInstance();
        System.out.println("has time: " + due.hasTime(context) + ", due " + due.getDueDisplay(context));
        due.addDueByAds(context);
        System.out.println("after an ad, has time: " + due.hasTime(context) + ", due " + due.getDueDisplay(context));

        ConnectTime connectTime = ConnectTime.getInstance();
        connectTime.start(context, handler);
        Thread.sleep(2500);
        // Delivers the ticks sent during the 2.5 s sleep, each with what code 0.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("ticks: " + messages + ", count " + connectTime.getCountDisplay());
        connectTime.suspend(context);
        connectTime.reStart(context, handler);
        Thread.sleep(500);
        connectTime.stop(context, handler);
        // Delivers everything left, so the last message printed is stop's -1, with the count back
        // at 00:00:00.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("after stop, last message: " + messages.get(messages.size() - 1)
                + ", count " + connectTime.getCountDisplay());
    }
}

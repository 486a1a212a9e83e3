/*
 * Robolectric tests of ServerStore, which holds a JSON array of servers in memory and keeps the
 * chosen server's country code as the key in shared preferences. Before each test the same two
 * entries, US and Japan, are set, and the cached key is cleared so reads must go back to
 * preferences. Choosing by index or by key resolves to an entry of that list, and an unknown key
 * falls back to a DEFAULT entry shown as Recommend.
 */
package org.strongswan.android.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ServerStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ServerStore store = ServerStore.getInstance();
    private JSONArray servers;

    /** The singleton outlives a test: forget the cached key, as a new process would. */
    @Before
    public void forgetServerKey() throws Exception {
        Field serverKey = ServerStore.class.getDeclaredField("serverKey");
        serverKey.setAccessible(true);
        serverKey.set(store, null);
    }

    @Before
    public void setServers() throws Exception {
        servers = new JSONArray()
                .put(new JSONObject().put("country", "US").put("name_en", "United States"))
                .put(new JSONObject().put("country", "JP").put("name_en", "Japan"));
        store.setServers(servers);
    }

    @Test
    public void serverList() throws Exception {
        // getServers gives back the very array that was passed in.
        assertSame(servers, store.getServers());
        assertEquals("Japan", store.getServer(1).getString("name_en"));
        // An index past the end gives an empty object rather than an exception.
        assertEquals(0, store.getServer(2).length());
    }

    @Test
    public void choiceIsKeptInPreferences() throws Exception {
        // With no key stored, the choice is the DEFAULT entry, named Recommend.
        assertEquals("Recommend", store.getSelectServerName(context));
        assertEquals("DEFAULT", store.getSelectServer(context).getString("country"));

        store.selectServer(context, 1);
        assertEquals("Japan", store.getSelectServerName(context));

        // With the cached key cleared, JP must come back from preferences.
        forgetServerKey();
        assertEquals("JP", store.getSelectServerKey(context));
        // The chosen server is the list's own object, found by its key.
        assertSame(servers.getJSONObject(1), store.getSelectServer(context));

        store.selectServerKey(context, "US");
        assertEquals("United States", store.getSelectServerName(context));
    }

    @Test
    public void unknownKeyGivesDefaultAndOutOfRangeIndexKeepsChoice() throws Exception {
        // No entry has FR, so the choice falls back to the default entry.
        store.selectServerKey(context, "FR");
        assertEquals("Recommend", store.getSelectServerName(context));
        assertEquals("DEFAULT", store.getSelectServer(context).getString("country"));

        store.selectServer(context, 0);
        // Index 2 is out of range for two entries, so the earlier choice, US, stays in place.
        store.selectServer(context, 2);
        assertEquals("US", store.getSelectServerKey(context));
        assertEquals("United States", store.getSelectServerName(context));
    }
}

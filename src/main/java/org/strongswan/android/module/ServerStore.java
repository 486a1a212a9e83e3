/*
 * Holds the server list as a JSON array of objects, each keyed by "country" and named by
 * "name_en", along with the chosen key, which is kept in shared preferences. A selection goes from
 * a list index to that entry's key, which is then stored. To look up the chosen server, the list
 * is scanned for the first entry with a matching key. When the list is null, nothing matches, or
 * parsing fails, a default object with key "DEFAULT" and name "Recommend" is returned instead.
 */
package org.strongswan.android.module;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerStore {

    public static final String Server_Name = "name_en";
    public static final String Server_Key = "country";
    private static final String SERVER_STORE = "SERVER_STORE";
    private static final String SERVER_STORE_KEY = "SERVER_STORE_KEY";
    private static final ServerStore serverStore = new ServerStore();
    private static final String Default_Server_Key = "DEFAULT";
    private static final String Default_Server_Name = "Recommend";

    private JSONArray servers;

    /**
     * Cached chosen key. Null means it has not yet been read from preferences.
     */
    private String serverKey;


    private ServerStore() {
        servers = new JSONArray();
    }

    public static ServerStore getInstance() {
        return serverStore;
    }

    public void setServers(JSONArray servers) {
        this.servers = servers;
    }

    public JSONArray getServers() {
        return servers;
    }

    /**
     * An index out of range or an entry that is not an object gives an empty object instead of an
     * exception.
     */
    public JSONObject getServer(int index) {
        JSONObject jsonObject;
        try {
            jsonObject = servers.getJSONObject(index);
        } catch (JSONException e) {
            jsonObject = new JSONObject();
        }
        return jsonObject;
    }

    /**
     * Falls back to "Recommend" when the matched entry has no name_en.
     */
    public String getSelectServerName(Context context) {
        String selectServerName = Default_Server_Name;
        JSONObject selectServer = getSelectServer(context);
        try {
            selectServerName = selectServer.getString(Server_Name);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return selectServerName;
    }

    public JSONObject getSelectServer(Context context) {
        // The default is built first, so a null list, no match, or an entry that fails to parse
        // partway through the loop all return it.
        JSONObject selectServer = new JSONObject();
        try {
            selectServer.put(Server_Key, Default_Server_Key);
            selectServer.put(Server_Name, Default_Server_Name);
            String selectServerKey = getSelectServerKey(context);
            if (servers == null)
                return selectServer;

            for (int i = 0; i < servers.length(); i++) {
                JSONObject tempServer = servers.getJSONObject(i);
                if (selectServerKey.equals(tempServer.getString(Server_Key))) {
                    selectServer = tempServer;
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return selectServer;
    }

    /**
     * Index 2 with country "JP" stores "JP". For a bad index, getString fails on the empty object,
     * so the previous choice stays.
     */
    public void selectServer(Context context, int index) {
        JSONObject server = getServer(index);
        try {
            selectServerKey(context, server.getString(Server_Key));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void selectServerKey(Context context, String key) {
        // The field is set before the write, and commit writes synchronously.
        this.serverKey = key;

        SharedPreferences sp = context.getSharedPreferences(SERVER_STORE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit(); //获取编辑器
        editor.putString(SERVER_STORE_KEY, serverKey);
        editor.commit();
    }

    /**
     * Returns "DEFAULT" when no key has been stored.
     */
    public String getSelectServerKey(Context context) {
        if (serverKey == null) {
            SharedPreferences sp = context.getSharedPreferences(SERVER_STORE, Context.MODE_PRIVATE);
            serverKey = sp.getString(SERVER_STORE_KEY, Default_Server_Key);
        }

        return serverKey;
    }
}

// Stand-in for the Getui push service: no server; the client id is made once per install and kept in SharedPreferences.
package com.igexin.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {

    private static final String PREFS = "igexin_push";
    private static final String KEY_CID = "clientid";
    private static final PushManager INSTANCE = new PushManager();

    private PushManager() {
    }

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        getClientid(context);
    }

    public synchronized String getClientid(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        SharedPreferences sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String cid = sp.getString(KEY_CID, null);
        if (cid == null) {
            // Getui's server issues the real client id; this stub instead makes one locally from a
            // random UUID.
            cid = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(KEY_CID, cid).commit();
        }
        return cid;
    }
}

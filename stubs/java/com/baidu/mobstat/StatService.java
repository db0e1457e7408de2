// Stand-in for Baidu Mobstat statistics: the calls the app makes, doing nothing.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

    public static void onEvent(Context context, String eventId, String label, int acc) {
    }

    public static void setSendLogStrategy(Context context, SendStrategyEnum strategy, int interval, boolean onlyWifi) {
    }
}

// Stand-in for the ShareSDK share service: start/stop calls only, no network and no app keys.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    public static void initSDK(Context context) {
    }

    public static void stopSDK(Context context) {
    }
}

// Plain stand-in for the analytics client (an analytics service is not rebuilt here): it records
// that analytics was started, with its key and channel, in the app's SharedPreferences "umeng".
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static void init(Context context, String appKey, String channel) {
        context.getSharedPreferences("umeng", Context.MODE_PRIVATE).edit()
                .putString("appKey", appKey).putString("channel", channel).apply();
    }
}

/*
 * Writes each message to the Android log at error level under the fixed tag "zhl".
 */
package com.pelbelor.unipluginZHLAndroid.Tools;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "zhl";

    public static void eLog(String msg) {
        Log.e(TAG, msg);
    }
}

/*
 * Static wrappers that log verbose and error messages to Logcat under one fixed tag.
 */
package com.galvolia.whitelabel.utils;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "GalvoLia";

    public static void v(String message) {
        Log.v(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}

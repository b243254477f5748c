/*
 * Returns the app's label from its manifest application entry, as a String.
 */
package com.galvolia.whitelabel.utils;

import android.content.Context;

public class Utils {
    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}

/*
 * Thin wrappers that show a toast with either the long or the short duration; they need a thread
 * with a Looper, normally the main thread.
 */
package com.ralrovel.docmanager.util;

import android.content.Context;
import android.widget.Toast;

public class AlertUtil {

    public static void showToastLong(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public static void showToastShort(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}

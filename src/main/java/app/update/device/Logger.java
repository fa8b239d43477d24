/*
 * Thin wrappers that log debug and info messages under one shared tag.
 */
package app.update.device;

import android.util.Log;

public class Logger {

    public static final String TAG = "app.update";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}

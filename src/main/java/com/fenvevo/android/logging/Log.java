package com.fenvevo.android.logging;

/**
 * The project's log calls: one message per call, written to the Android log under one tag.
 */
public final class Log {

    private static final String TAG = "fenvevo";

    private Log() {
    }

    public static void v(String message) {
        android.util.Log.v(TAG, message);
    }

    public static void d(String message) {
        android.util.Log.d(TAG, message);
    }

    public static void i(String message) {
        android.util.Log.i(TAG, message);
    }

    public static void w(String message) {
        android.util.Log.w(TAG, message);
    }

    public static void e(String message) {
        android.util.Log.e(TAG, message);
    }

    public static void e(String message, Throwable throwable) {
        android.util.Log.e(TAG, message, throwable);
    }
}

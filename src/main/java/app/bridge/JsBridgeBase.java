package app.bridge;

import android.content.Context;

import exceptions.SdkException;

/**
 * Base of the device bridges: the context they work in and the argument checks they share.
 */
public class JsBridgeBase {

    protected Context context;
    protected Context mContext;

    protected void checkReady() {
        if (context == null && mContext == null) {
            throw new SdkException("not initialized");
        }
    }

    protected void checkMin(int value, String name, int min) {
        if (value < min) {
            throw new SdkException(name + " < " + min + ": " + value);
        }
    }

    protected void checkMax(int value, String name, int max) {
        if (value > max) {
            throw new SdkException(name + " > " + max + ": " + value);
        }
    }

    protected void checkLongMin(long value, String name, long min) {
        if (value < min) {
            throw new SdkException(name + " < " + min + ": " + value);
        }
    }

    protected void checkEquals(int value, String name, int expected) {
        if (value != expected) {
            throw new SdkException(name + " != " + expected + ": " + value);
        }
    }

    protected void checkOneOf(int value, String name, int[] allowed) {
        for (int a : allowed) {
            if (a == value) {
                return;
            }
        }
        throw new SdkException(name + " not allowed: " + value);
    }

    protected void checkNotNull(Object value, String name) {
        if (value == null) {
            throw new SdkException(name + " is null");
        }
    }

    protected void checkNotEmpty(String value, String name) {
        if (value == null || value.isEmpty()) {
            throw new SdkException(name + " is empty");
        }
    }

    protected RuntimeException rethrow(Throwable thrown) {
        if (thrown instanceof RuntimeException) {
            return (RuntimeException) thrown;
        }
        return new SdkException(String.valueOf(thrown.getMessage()));
    }
}

/*
 * Crash reporter that forwards exceptions and the user identifier to Crashlytics. It also offers
 * static custom-key setters limited to a fixed allowlist. The boolean setter accepts only
 * "is_cancelled", and the int setter accepts only "count" or "result_count". Any other key throws
 * IllegalStateException before anything is sent.
 */
package com.fenvevo.merchant.reader.reporting;

import com.crashlytics.android.Crashlytics;

import javax.inject.Inject;

public class CrashlyticsHelper implements CrashTracker {
    public static final String CUSTOM_KEY_COUNT = "count";
    public static final String CUSTOM_KEY_IS_CANCELLED = "is_cancelled";
    public static final String CUSTOM_KEY_RESULT_COUNT = "result_count";

    @Inject
    public CrashlyticsHelper() {
    }

    public static void setCustomKeyBooleanValue(String key, boolean value) {
        // A null key throws NullPointerException here, before the allowlist check runs.
        key.hashCode();
        if (!key.equals("is_cancelled")) {
            throw new IllegalStateException("Invalid Crashlytics custom key with boolean value: " + key + ". Do NOT add another key without public discussion, there is a limit of 64 keys and they cannot be deleted");
        }
        new StringBuilder("Sending Crashlytics custom key: ").append(key).append(" with value: ").append(value);
        Crashlytics.setBool(key, value);
    }

    public static void setCustomKeyIntValue(String key, int value) {
        key.hashCode();
        // Example: setCustomKeyIntValue("count", 3) reaches Crashlytics.setInt, but "total" skips
        // this branch and hits the throw below. Matching is exact and case-sensitive.
        if (key.equals("count") || key.equals("result_count")) {
            new StringBuilder("Sending Crashlytics custom key: ").append(key).append(" with value: ").append(value);
            Crashlytics.setInt(key, value);
            return;
        }
        throw new IllegalStateException("Invalid Crashlytics custom key with int value: " + key + ". Do NOT add another key without public discussion, there is a limit of 64 keys and they cannot be deleted");
    }

    @Override
    public void logException(Exception exception) {
        Crashlytics.logException(exception);
    }

    @Override
    public void setUserIdentifier(String userIdentifier) {
        Crashlytics.setUserIdentifier(userIdentifier);
    }
}

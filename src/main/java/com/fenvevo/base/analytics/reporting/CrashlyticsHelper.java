package com.fenvevo.base.analytics.reporting;

import androidx.annotation.NonNull;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import javax.inject.Inject;

public class CrashlyticsHelper implements CrashTracker {

    public static final String CUSTOM_KEY_COUNT = "count";
    public static final String CUSTOM_KEY_RESULT_COUNT = "result_count";
    public static final String CUSTOM_KEY_IS_CANCELLED = "is_cancelled";

    @Inject
    public CrashlyticsHelper() {
    }

    /**
     * Sets the Crashlytics user identifier.
     */
    @Override
    public void setUserIdentifier(@NonNull String identifier) {
        FirebaseCrashlytics.getInstance().setUserId(identifier);
    }

    /**
     * Sets Crashlytics custom keys with Boolean values. Only known keys are accepted, as
     * there is a limit of 64 keys and they cannot be deleted.
     *
     * @param key   the Crashlytics key under which we will log the value
     * @param value the Boolean value that is associated with the key
     */
    public static void setCustomKeyBooleanValue(@NonNull String key, boolean value) {
        switch (key) {
            case CUSTOM_KEY_IS_CANCELLED:
                new StringBuilder("Sending Crashlytics custom key: ").append(key).append(" with value: ").append(value);
                FirebaseCrashlytics.getInstance().setCustomKey(key, value);
                break;
            default:
                throw new IllegalStateException("Invalid Crashlytics custom key with boolean value: " + key
                        + ". Do NOT add another key without public discussion, there is a limit of 64 keys" +
                        " and they cannot be deleted");

        }
    }

    /**
     * Sets Crashlytics custom keys with Integer values. Only known keys are accepted, as
     * there is a limit of 64 keys and they cannot be deleted.
     *
     * @param key   the Crashlytics key under which we will log the value
     * @param value the Integer value that is associated with the key
     */
    public static void setCustomKeyIntValue(@NonNull String key, int value) {
        switch (key) {
            case CUSTOM_KEY_COUNT:
            case CUSTOM_KEY_RESULT_COUNT:
                new StringBuilder("Sending Crashlytics custom key: ").append(key).append(" with value: ").append(value);
                FirebaseCrashlytics.getInstance().setCustomKey(key, value);
                break;
            default:
                throw new IllegalStateException("Invalid Crashlytics custom key with int value: " + key
                        + ". Do NOT add another key without public discussion, there is a limit of 64 keys" +
                        " and they cannot be deleted");

        }
    }

    /**
     * Logs an exception to Crashlytics.
     */
    @Override
    public void logException(@NonNull Exception e) {
        FirebaseCrashlytics.getInstance().recordException(e);
    }
}

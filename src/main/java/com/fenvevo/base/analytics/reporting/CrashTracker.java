/*
 * Interface for sending a user identifier and caught exceptions to crash reporting.
 */
package com.fenvevo.base.analytics.reporting;

import androidx.annotation.NonNull;

public interface CrashTracker {

    void setUserIdentifier(@NonNull String identifier);

    void logException(@NonNull Exception e);
}

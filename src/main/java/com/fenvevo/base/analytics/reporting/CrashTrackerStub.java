/*
 * CrashTracker that ignores both calls, so setting an identifier or logging an exception has no
 * effect.
 */
package com.fenvevo.base.analytics.reporting;

import androidx.annotation.NonNull;

import javax.inject.Inject;

public class CrashTrackerStub implements CrashTracker {

    @Inject
    public CrashTrackerStub() {
    }

    @Override
    public void setUserIdentifier(@NonNull String identifier) {
        // empty stub
    }

    @Override
    public void logException(@NonNull Exception e) {
        // empty stub
    }
}

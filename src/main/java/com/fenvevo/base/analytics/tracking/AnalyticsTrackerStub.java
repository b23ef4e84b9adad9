/*
 * AnalyticsTracker on which every call does nothing: user identifier, events, screen names, user
 * properties, enabling and flushing are all ignored.
 */
package com.fenvevo.base.analytics.tracking;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import c3.AnalyticsTracker;

import javax.inject.Inject;

public class AnalyticsTrackerStub implements AnalyticsTracker {

    @Inject
    public AnalyticsTrackerStub() {}

    @Override
    public void setUserID(@NonNull String identifier) {
        // empty stub
    }

    @Override
    public void trackEvent(@NonNull String eventName, @Nullable Bundle params) {
        // empty stub
    }

    @Override
    public void setEnabled(boolean enabled) {
        // empty stub
    }

    @Override
    public void setUserProperty(@NonNull String key, @Nullable String value) {
        // empty stub
    }

    @Override
    public void setCurrentScreen(@Nullable String screenName) {
        // empty stub
    }

    /**
     * Reports disabled even after setEnabled(true), since that setter stores nothing, so any check
     * on this sees tracking as off.
     */
    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void flush() {
        // empty stub
    }

    @Override
    public void setUserProperties(@NonNull Bundle attributes) {
        // empty stub
    }
}

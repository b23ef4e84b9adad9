/*
 * Toothpick module that maps the remote configuration, analytics tracker and crash tracker
 * interfaces to their empty stub classes, each kept as one instance per scope, so code injecting
 * these interfaces runs while every call does nothing.
 */
package com.fenvevo.base.analytics.di;

import c3.AnalyticsTracker;
import c3.RemoteConfiguration;

import com.fenvevo.base.analytics.remoteconfig.RemoteConfigurationStub;
import com.fenvevo.base.analytics.reporting.CrashTracker;
import com.fenvevo.base.analytics.reporting.CrashTrackerStub;
import com.fenvevo.base.analytics.tracking.AnalyticsTrackerStub;

import toothpick.config.Module;

public final class StubToothpickBaseAnalyticsModule extends Module {
    public StubToothpickBaseAnalyticsModule() {
        this.bind(RemoteConfiguration.class).to(RemoteConfigurationStub.class).singletonInScope();
        this.bind(AnalyticsTracker.class).to(AnalyticsTrackerStub.class).singletonInScope();
        this.bind(CrashTracker.class).to(CrashTrackerStub.class).singletonInScope();
    }
}

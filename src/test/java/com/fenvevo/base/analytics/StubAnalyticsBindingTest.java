package com.fenvevo.base.analytics;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import c3.AnalyticsTracker;
import c3.RemoteConfiguration;

import com.fenvevo.base.analytics.di.StubToothpickBaseAnalyticsModule;
import com.fenvevo.base.analytics.remoteconfig.RemoteConfigurationStub;
import com.fenvevo.base.analytics.reporting.CrashTracker;
import com.fenvevo.base.analytics.reporting.CrashTrackerStub;
import com.fenvevo.base.analytics.tracking.AnalyticsTrackerStub;

import org.junit.After;
import org.junit.Test;

import toothpick.Scope;
import toothpick.Toothpick;

/** The SDK's stub analytics module binds its stubs, one per scope. */
public class StubAnalyticsBindingTest {

    @After
    public void tearDown() {
        Toothpick.reset();
    }

    @Test
    public void stubModuleBindsTheStubsAsSingletons() {
        Scope scope = Toothpick.openScope("analytics");
        scope.installModules(new StubToothpickBaseAnalyticsModule());

        assertTrue(scope.getInstance(AnalyticsTracker.class) instanceof AnalyticsTrackerStub);
        assertTrue(scope.getInstance(RemoteConfiguration.class) instanceof RemoteConfigurationStub);
        assertTrue(scope.getInstance(CrashTracker.class) instanceof CrashTrackerStub);
        assertSame(scope.getInstance(AnalyticsTracker.class), scope.getInstance(AnalyticsTracker.class));
    }
}

/*
 * Binds crash tracking, analytics and remote configuration to implementations, choosing them by
 * whether ReaderModuleCoreState reports SDK mode. In SDK mode all three map to stub classes.
 * Otherwise crash tracking maps to CrashlyticsHelper. Analytics and remote configuration are bound
 * to anonymous a_2 objects whose get() builds a Firebase-based instance.
 */
package com.fenvevo.merchant.reader;

import android.content.Context;

import com.fenvevo.analyticskit.GreenRobotNotifier;
import com.fenvevo.merchant.reader.remoteconfig.FirebaseRemoteConfiguration;
import com.fenvevo.merchant.reader.remoteconfig.RemoteConfiguration;
import com.fenvevo.merchant.reader.remoteconfig.RemoteConfigurationStub;
import com.fenvevo.merchant.reader.reporting.CrashTracker;
import com.fenvevo.merchant.reader.reporting.CrashTrackerStub;
import com.fenvevo.merchant.reader.reporting.CrashlyticsHelper;
import com.fenvevo.merchant.reader.tracking.AnalyticsTracker;
import com.fenvevo.merchant.reader.tracking.AnalyticsTrackerStub;
import com.fenvevo.merchant.reader.tracking.FirebaseTracker;

import javax.inject.a_2;

import toothpick.j.b_2;

public class ToothpickReaderModuleOptionalModule extends b_2 {

    public ToothpickReaderModuleOptionalModule(final Context context) {

        // The branch is taken once, in the constructor, so the bindings follow the SDK flag as it
        // is at that moment.
        if (ReaderModuleCoreState.Instance().isSDK()) {
            initModuleInSDKContext();
        } else {
            initModuleInSumUpAppContext(context);
        }
    }

    private void initModuleInSDKContext() {
        bind(CrashTracker.class).m(CrashTrackerStub.class).a();
        bind(AnalyticsTracker.class).m(AnalyticsTrackerStub.class).a();
        bind(RemoteConfiguration.class).m(RemoteConfigurationStub.class).a();
    }

    private void initModuleInSumUpAppContext(final Context context) {
        bind(CrashTracker.class).m(CrashlyticsHelper.class).a();
        // The anonymous object captures the constructor's context, so every get() call builds a
        // new FirebaseTracker with that same context.
        bind(AnalyticsTracker.class).o(
                new a_2<FirebaseTracker>() {
                    @Override
                    public FirebaseTracker get() {
                        return new FirebaseTracker(context);
                    }
                }
        ).a();

        bind(RemoteConfiguration.class).o(new a_2<RemoteConfiguration>() {

            @Override
            public RemoteConfiguration get() {
                // Each get() builds a new FirebaseRemoteConfiguration that notifies through a
                // GreenRobotNotifier wrapping the shared bus.
                return new FirebaseRemoteConfiguration(false,
                        new GreenRobotNotifier(ReaderModuleCoreState.getBus()));
            }
        }).a();
    }
}

/*
 * Toothpick module that binds the working analytics services. Remote configuration is built by an
 * inline provider from the internal-build flag and a notifier wrapping the event bus, the
 * analytics tracker is built by a provider from the context, and the crash tracker maps to the
 * Crashlytics-backed class. Every binding is singleton in scope, so the instance a provider
 * returns is reused for later injections in that scope.
 */
package com.fenvevo.base.analytics.di;

import android.content.Context;

import c3.AnalyticsTracker;
import c3.RemoteConfiguration;

import com.fenvevo.analyticskit.GreenRobotNotifier;
import com.fenvevo.base.analytics.remoteconfig.FirebaseRemoteConfiguration;
import com.fenvevo.base.analytics.reporting.CrashTracker;
import com.fenvevo.base.analytics.reporting.CrashlyticsHelper;
import com.fenvevo.base.analytics.tracking.FirebaseTracker;
import com.fenvevo.base.analytics.tracking.MixpanelAnalyticsFlag;
import com.fenvevo.base.analytics.tracking.MixpanelAnalyticsProvider;

import a9.EventBusWrapper;

import toothpick.config.Module;

import javax.inject.Provider;

import org.greenrobot.eventbus.EventBus;

import kotlin.jvm.internal.Intrinsics;

public final class ToothpickBaseAnalyticsModule extends Module {
    public ToothpickBaseAnalyticsModule(Context context, EventBusWrapper eventBus, boolean isInternalBuild) {
        // The Kotlin null checks throw at once, naming the parameter, before any binding is
        // registered.
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(eventBus, "eventBus");
        this.bind(RemoteConfiguration.class).toProviderInstance(new Provider<RemoteConfiguration>() {
            @Override
            public RemoteConfiguration get() {
                return new FirebaseRemoteConfiguration(isInternalBuild,
                        (RemoteConfiguration.Notifier) new GreenRobotNotifier((EventBus) (Object) eventBus));
            }
        }).providesSingletonInScope();
        // Bound to its own class, so Toothpick builds it through that class's factory and keeps
        // one per scope.
        this.bind(MixpanelAnalyticsFlag.class).singletonInScope();
        this.bind(AnalyticsTracker.class).toProviderInstance(new Provider<AnalyticsTracker>() {
            @Override
            public AnalyticsTracker get() {
                return new FirebaseTracker(context);
            }
        }).providesSingletonInScope();
        this.bind(MixpanelAnalyticsProvider.class).singletonInScope();
        this.bind(CrashTracker.class).to(CrashlyticsHelper.class).singletonInScope();
    }
}

/*
 * Analytics tracker that passes user properties and events on to the parent FirebaseAnalytics only
 * when the name is on a fixed allowlist. Four property names and seven event names are accepted.
 * Any other name throws: IllegalStateException for properties and IllegalArgumentException for
 * events. Callers must therefore use only the listed names, and adding one means adding a case
 * here.
 */
package com.fenvevo.merchant.reader.tracking;

import android.content.Context;
import android.os.Bundle;

import com.fenvevo.analyticskit.FirebaseAnalytics;

public class FirebaseTracker extends FirebaseAnalytics implements AnalyticsTracker {
    public FirebaseTracker(Context context) {
        super(context);
    }

    @Override
    public void setUserProperty(String name, String value) {
        // A null name throws NullPointerException here, before the switch is reached.
        name.hashCode();
        StringBuilder logMessage;
        switch (name) {
            case "country_code":
            case "currency_code":
            case "mcc":
            case "products_count":
                logMessage = new StringBuilder("Sending Firebase user property: ");
                logMessage.append(name).append(" with value: ").append(value);
                super.setUserProperty(name, value);
                return;
            default:
                // Throwing here makes an unlisted name fail at the call site. For example,
                // setUserProperty("city", "x") never reaches Firebase.
                throw new IllegalStateException("Invalid Firebase user property: " + name + ". Do NOT add another property without public discussion, there is limit of 25 properties and they cannot be deleted");
        }
    }

    @Override
    public void trackEvent(String eventName, Bundle bundle) {
        eventName.hashCode();
        // The match is exact and case-sensitive, so "Reader_Setup" throws even though
        // "reader_setup" is accepted.
        switch (eventName) {
            case "air_bluetooth_reset":
            case "app_monitoring":
            case "reader_checkout":
            case "reader_compatibility":
            case "reader_monitoring":
            case "reader_setup":
            case "reader_troubleshooting":
                super.trackEvent(eventName, bundle);
                return;
            default:
                throw new IllegalArgumentException("Invalid Firebase event name: " + eventName + ". Do NOT add another event without public discussion, number of events are limited and they cannot be deleted");
        }
    }
}

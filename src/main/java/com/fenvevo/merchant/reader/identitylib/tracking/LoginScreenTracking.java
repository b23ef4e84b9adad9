/*
 * Static helpers that each send one fixed event name to the given AnalyticsTracker, passing null
 * as the second argument. pTracker must not be null, since trackEvent is called on it directly.
 */
package com.fenvevo.merchant.reader.identitylib.tracking;

import c3.AnalyticsTracker;

public class LoginScreenTracking {

    public static final String EVENT_LOGIN_CLICKED = "login_clicked";
    public static final String EVENT_LOGIN_SUCCESS = "login";
    public static final String EVENT_SIGNUP_CLICKED = "sign_up_clicked";
    public static final String EVENT_SIGNUP_SUCCESS = "sign_up";

    public static void trackLoginClicked(AnalyticsTracker pTracker) {
        pTracker.trackEvent(EVENT_LOGIN_CLICKED, null);
    }

    public static void trackLoginSuccess(AnalyticsTracker pTracker) {
        pTracker.trackEvent(EVENT_LOGIN_SUCCESS, null);
    }

    public static void trackSignupClicked(AnalyticsTracker pTracker) {
        pTracker.trackEvent(EVENT_SIGNUP_CLICKED, null);
    }

    public static void trackSignupSuccess(AnalyticsTracker pTracker) {
        pTracker.trackEvent(EVENT_SIGNUP_SUCCESS, null);
    }
}

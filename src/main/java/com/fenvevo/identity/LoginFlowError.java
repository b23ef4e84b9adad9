/*
 * Closed set of login-flow errors: the base class can only be built through its private or
 * marker-taking constructor, and LocationPermissionDenied is one shared instance.
 */
package com.fenvevo.identity;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class LoginFlowError {
    private LoginFlowError() {
    }

    public LoginFlowError(DefaultConstructorMarker marker) {
        this();
    }

    public static final class LocationPermissionDenied extends LoginFlowError {
        public static final LocationPermissionDenied INSTANCE = new LocationPermissionDenied();

        private LocationPermissionDenied() {
            super(null);
        }
    }
}

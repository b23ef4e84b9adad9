/*
 * AuthManager that does nothing: it never reports authentication or a needed refresh, has no
 * cached token, and ignores clear.
 */
package com.fenvevo.identity.stub;

import android.app.Activity;
import android.content.Intent;

import com.fenvevo.identity.auth.AuthManager;

import javax.inject.Inject;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.jvm.internal.Intrinsics;

public final class StubAuthManager
implements AuthManager {

    @Inject
    public StubAuthManager() {
        super();
    }

    public final void clear() {
    }

    public final void finalizeAuthorization(Intent data, AuthManager.AuthorizationCallback authorizationCallback) {
        // Only the null checks run; the callback is never invoked, so a caller waiting on it gets
        // no answer.
        Intrinsics.checkNotNullParameter(data, "data");
        Intrinsics.checkNotNullParameter(authorizationCallback, "authorizationCallback");
    }

    public final String getCachedToken() {
        return null;
    }

    public final boolean isAuthenticated() {
        return false;
    }

    public final boolean needsTokenRefresh() {
        return false;
    }

	@Override
	public final Object showAuthorization(Activity activity, String str, Continuation<? super Unit> continuation) {
		// Returning Unit.INSTANCE makes the suspend call complete at once without suspending or
		// showing anything.
		return Unit.INSTANCE;
	}
}

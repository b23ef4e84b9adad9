/*
 * Contract for an authorization manager. showAuthorization is a suspending call that starts
 * authorization from an activity for an email address, and finalizeAuthorization takes an Intent
 * and answers through AuthorizationCallback with a token or an error. It also covers the cached
 * token, the refresh check and clearing.
 */
package com.fenvevo.identity.auth;

import android.app.Activity;
import android.content.Intent;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.coroutines.Continuation;

public interface AuthManager {
    /**
     * The same value, 34, is repeated in Companion.RC_AUTH, so change both together.
     */
    public static final int RC_AUTH = 34;

    Companion Companion = new Companion();

    boolean isAuthenticated();

    void finalizeAuthorization(@NotNull Intent intent, @NotNull AuthorizationCallback callback);

    @Nullable
    Object showAuthorization(@NotNull Activity activity, @NotNull String email, @NotNull Continuation<? super Unit> continuation);

    @Nullable
    String getCachedToken();

    boolean needsTokenRefresh();

    void clear();

    interface AuthorizationCallback {
        void onSuccess(String authorizationToken);
        void onError();
    }


    public final class Companion {
        /**
         * Call intent return code for the AppAuth SDK.
         */

        public static final int RC_AUTH = 34;

        static final Companion $$INSTANCE = new Companion();
        private Companion() {
        }
    }
}

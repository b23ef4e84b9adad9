/*
 * Contract for saving, clearing and reading the AppAuth AuthState, plus a suspending fetch of the
 * authorization service configuration for an endpoint, which takes a Continuation parameter.
 */
package com.fenvevo.identity.auth.data;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationServiceConfiguration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.coroutines.Continuation;

public interface AuthRepository {

    void persistAuthState(AuthState newState);

    void clearAuthState();

    AuthState getLatestAuthState();

    @NotNull
    Object fetchConfiguration(@NotNull String endpoint, @NotNull Continuation<? super AuthorizationServiceConfiguration> continuation);
}

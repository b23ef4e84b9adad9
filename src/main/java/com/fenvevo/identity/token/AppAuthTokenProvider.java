/*
 * Hands out an access token by loading the latest AuthState from AuthRepository and running
 * AppAuth's performActionWithFreshTokens through AuthorizationService, which first refreshes the
 * tokens when they are stale. On success the possibly updated state is persisted, then the access
 * token is passed to onSuccess. On failure onError is called with no detail and nothing is saved.
 */
package com.fenvevo.identity.token;

import com.fenvevo.identity.auth.data.AuthRepository;

import javax.inject.Inject;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationService;

import kotlin.jvm.internal.Intrinsics;

public final class AppAuthTokenProvider
implements TokenProvider {

    private final AuthorizationService authorizationService;
    private final AuthRepository repository;

    @Inject
    public AppAuthTokenProvider(AuthorizationService authorizationService, AuthRepository repository) {
        super();
        Intrinsics.checkNotNullParameter(authorizationService, "authorizationService");
        Intrinsics.checkNotNullParameter(repository, "repository");
        this.authorizationService = authorizationService;
        this.repository = repository;
    }

    public final void getToken(final TokenProvider.TokenCallback callback) {
        Intrinsics.checkNotNullParameter(callback, "callback");
        String message = "getToken() called with: callback = ".concat(String.valueOf(callback));
        // Read on every call, so a state persisted by an earlier call is the starting point for
        // this one.
        final AuthState authState = repository.getLatestAuthState();
        authState.performActionWithFreshTokens(
                authorizationService,
                new AuthState.AuthStateAction() {
                    public final void execute(String accessToken, String idToken, AuthorizationException ex) {
                        if (ex != null) {
                            String message = "Negotiation for fresh tokens failed, ex = ".concat(String.valueOf(ex));
                            callback.onError();
                        } else {
                            // Saving before onSuccess means a refresh written into authState is
                            // stored before the caller acts on the token.
                            repository.persistAuthState(authState);
                            callback.onSuccess(accessToken);
                        }
                    }
                }
        );
    }
}

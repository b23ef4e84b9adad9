/*
 * Toothpick factory that builds AppAuthTokenProvider from the AuthorizationService and
 * AuthRepository found in the requesting scope. Under ToothpickIdentityModule, both resolve to
 * that scope's singletons.
 */
package com.fenvevo.identity.token;

import com.fenvevo.identity.auth.data.AuthRepository;

import toothpick.Factory;

import net.openid.appauth.AuthorizationService;

import toothpick.Scope;

public final class AppAuthTokenProvider$$Factory
implements Factory<AppAuthTokenProvider> {

    public AppAuthTokenProvider$$Factory() {
        super();
    }

    public final AppAuthTokenProvider createInstance(Scope scope) {
        // getTargetScope returns the scope unchanged, so both dependencies are resolved in the
        // scope where the request was made.
        Scope targetScope = this.getTargetScope(scope);
        AuthorizationService authorizationService = targetScope.getInstance(AuthorizationService.class);
        AuthRepository repository = targetScope.getInstance(AuthRepository.class);
        return new AppAuthTokenProvider(authorizationService, repository);
    }

    public final Scope getTargetScope(Scope scope) {
        return scope;
    }

    public final boolean hasProvidesSingletonInScopeAnnotation() {
        return false;
    }

    public final boolean hasScopeAnnotation() {
        return false;
    }
}

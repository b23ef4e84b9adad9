package com.fenvevo.identity.stub;

import com.fenvevo.identity.auth.AuthManager;
import com.fenvevo.identity.token.TokenProvider;

import j9.ScopeModule;

public final class StubToothpickIdentityModule extends ScopeModule {

    public StubToothpickIdentityModule() {
        bind(AuthManager.class)
                .m(StubAuthManager.class)
                .a();
        bind(TokenProvider.class)
                .m(StubTokenProvider.class)
                .a();
    }
}

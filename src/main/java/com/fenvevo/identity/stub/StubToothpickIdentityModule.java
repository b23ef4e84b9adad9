/*
 * Module mapping AuthManager and TokenProvider to the no-op stubs as scope singletons; it binds
 * none of the other identity types of ToothpickIdentityModule.
 */
package com.fenvevo.identity.stub;

import com.fenvevo.identity.auth.AuthManager;
import com.fenvevo.identity.token.TokenProvider;

import toothpick.config.Module;

public final class StubToothpickIdentityModule extends Module {

    public StubToothpickIdentityModule() {
        bind(AuthManager.class)
                .to(StubAuthManager.class)
                .singletonInScope();
        bind(TokenProvider.class)
                .to(StubTokenProvider.class)
                .singletonInScope();
    }
}

/*
 * Supplies AppAuth AuthorizationService objects through a javax.inject Provider, using the Context
 * given at construction.
 */
package com.fenvevo.identity.di;

import android.content.Context;

import javax.inject.Provider;

import net.openid.appauth.AuthorizationService;

final class AuthorizationServiceProvider<T>
implements Provider<AuthorizationService> {

	final Context context;

    AuthorizationServiceProvider(Context context) {
        super();
        this.context = context;
    }

    @Override
    public final AuthorizationService get() {
        // Each call builds a new service; nothing is cached.
        return new AuthorizationService(context);
    }
}

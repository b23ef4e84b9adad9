package com.fenvevo.identity.di;

import android.content.Context;

import javax.inject.Provider;

import net.openid.appauth.AuthorizationService;

final class ToothpickIdentityModule$1<T>
implements Provider<AuthorizationService> {

	final Context context;

    ToothpickIdentityModule$1(Context context) {
        super();
        this.context = context;
    }

    @Override
    public final AuthorizationService get() {
        return new AuthorizationService(context);
    }
}

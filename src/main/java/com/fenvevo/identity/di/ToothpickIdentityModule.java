package com.fenvevo.identity.di;

import android.content.Context;

import com.fenvevo.identity.auth.AppAuthManager;
import com.fenvevo.identity.auth.AuthManager;
import com.fenvevo.identity.auth.data.AppAuthRepository;
import com.fenvevo.identity.auth.data.AuthRepository;
import com.fenvevo.identity.auth.data.network.ConfigurationClient;
import com.fenvevo.identity.auth.data.storage.IdentityStorage;
import com.fenvevo.identity.token.AppAuthTokenProvider;
import com.fenvevo.identity.token.TokenProvider;

import j9.ScopeModule;

import net.openid.appauth.AuthorizationService;

import w5.Preconditions;

public final class ToothpickIdentityModule extends ScopeModule {

    public ToothpickIdentityModule(Context context) {
        Preconditions.c(context, "context");

        bind(AuthorizationService.class)
                .o(new ToothpickIdentityModule$1<>(context))
                .a();
        bind(AuthRepository.class)
                .m(AppAuthRepository.class)
                .a();
        bind(AuthManager.class)
                .m(AppAuthManager.class)
                .a();
        bind(IdentityStorage.class)
                .o(new ToothpickIdentityModule$2<>(context))
                .a();
        bind(ConfigurationClient.class)
                .l();
        bind(TokenProvider.class)
                .m(AppAuthTokenProvider.class)
                .a();
    }
}

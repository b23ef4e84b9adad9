/*
 * Declares the identity scope's bindings. AuthorizationService and IdentityStorage come from
 * provider instances built with the context. AuthRepository, AuthManager and TokenProvider are
 * mapped to their AppAuth implementations, and ConfigurationClient is bound to itself. Every
 * binding is marked as a singleton in the scope, so each type is created once per scope where the
 * module is installed.
 */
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

import toothpick.config.Module;

import net.openid.appauth.AuthorizationService;

import kotlin.jvm.internal.Intrinsics;

public final class ToothpickIdentityModule extends Module {

    public ToothpickIdentityModule(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        // With providesSingletonInScope the provider runs once and its result is reused for later
        // requests.
        bind(AuthorizationService.class)
                .toProviderInstance(new AuthorizationServiceProvider<>(context))
                .providesSingletonInScope();
        bind(AuthRepository.class)
                .to(AppAuthRepository.class)
                .singletonInScope();
        bind(AuthManager.class)
                .to(AppAuthManager.class)
                .singletonInScope();
        bind(IdentityStorage.class)
                .toProviderInstance(new IdentityStorageProvider<>(context))
                .providesSingletonInScope();
        bind(ConfigurationClient.class)
                .singletonInScope();
        bind(TokenProvider.class)
                .to(AppAuthTokenProvider.class)
                .singletonInScope();
    }
}

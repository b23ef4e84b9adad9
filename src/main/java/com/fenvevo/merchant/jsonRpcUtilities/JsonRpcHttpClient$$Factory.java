/*
 * Builds a JsonRpcHttpClient for Toothpick: it fetches the OkHttpClient from the given scope,
 * passes it to the constructor, then lets the member injector fill the instance's injected
 * members. Both annotation checks return false and the target scope is the caller's own scope, so
 * each createInstance call makes a fresh client from that scope's bindings.
 */
package com.fenvevo.merchant.jsonRpcUtilities;

import okhttp3.OkHttpClient;

import toothpick.Scope;
import toothpick.Factory;
import toothpick.MemberInjector;

@SuppressWarnings("all")
public final class JsonRpcHttpClient$$Factory implements Factory<JsonRpcHttpClient> {

    private MemberInjector<JsonRpcHttpClient> memberInjector = new JsonRpcHttpClient$$MemberInjector();

    @Override
    public final JsonRpcHttpClient createInstance(Scope scope) {
        Scope targetScope = getTargetScope(scope);
        OkHttpClient mHttpClient = targetScope.getInstance(OkHttpClient.class);
        JsonRpcHttpClient jsonRpcHttpClient = new JsonRpcHttpClient(mHttpClient);
        memberInjector.inject(jsonRpcHttpClient, targetScope);
        return jsonRpcHttpClient;
    }

    @Override
    public final boolean hasScopeAnnotation() {
        return false;
    }

    @Override
    public final boolean hasProvidesSingletonInScopeAnnotation() {
        return false;
    }

    @Override
    public final Scope getTargetScope(Scope scope) {
        return scope;
    }

}

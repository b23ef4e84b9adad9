package com.fenvevo.merchant.jsonRpcUtilities;

import f.D;

import toothpick.Scope;
import toothpick.a_2;
import toothpick.e_2;

@SuppressWarnings("all")
public final class JsonRpcHttpClient$$Factory implements a_2<JsonRpcHttpClient> {

    private e_2<JsonRpcHttpClient> memberInjector = new JsonRpcHttpClient$$MemberInjector();

    @Override
    public final JsonRpcHttpClient createInstance(Scope scope) {
        Scope targetScope = getTargetScope(scope);
        D mHttpClient = targetScope.a(D.class);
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

package com.fenvevo.merchant.Models;

import com.fenvevo.merchant.Network.rpcManager;
import toothpick.Factory;
import toothpick.Scope;

@SuppressWarnings("all")
public final class UserModel$$Factory implements Factory<UserModel> {

    @Override
    public final UserModel createInstance(Scope scope) {
        Scope targetScope = getTargetScope(scope);
        rpcManager rpcManager = targetScope.getInstance(rpcManager.class);
        UserModel userModel = new UserModel(rpcManager);
        return userModel;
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

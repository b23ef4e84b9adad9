package com.fenvevo.merchant;

import toothpick.Factory;
import toothpick.Scope;

@SuppressWarnings("all")
public final class AdyenLibManager$$Factory implements Factory<AdyenLibManager> {

    @Override
    public final AdyenLibManager createInstance(Scope scope) {
        return new AdyenLibManager();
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

package com.fenvevo.merchant;

import toothpick.Factory;
import toothpick.Scope;

@SuppressWarnings("all")
public final class StoneLibManager$$Factory implements Factory<StoneLibManager> {

    @Override
    public final StoneLibManager createInstance(Scope scope) {
        return new StoneLibManager();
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

package com.fenvevo.merchant.controllers;

import toothpick.Factory;
import toothpick.Scope;

@SuppressWarnings("all")
public final class CustomEnvironmentsController$$Factory implements Factory<CustomEnvironmentsController> {

    @Override
    public final CustomEnvironmentsController createInstance(Scope scope) {
        Scope targetScope = getTargetScope(scope);
        CustomEnvironmentsController customEnvironmentsController = new CustomEnvironmentsController();
        return customEnvironmentsController;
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

/*
 * Builds a GarneTecSetupController for a toothpick Scope. createInstance calls the no-argument
 * constructor, then passes the new object and the same scope to
 * GarneTecSetupController$$MemberInjector to fill its fields. The scope is returned unchanged, and
 * both scope flags are false.
 */
package com.fenvevo.merchant.reader.controllers;

import toothpick.Scope;
import toothpick.a_2;
import toothpick.e_2;

public final class GarneTecSetupController$$Factory implements a_2<GarneTecSetupController> {
    private e_2<GarneTecSetupController> memberInjector = new GarneTecSetupController$$MemberInjector();

    @Override public final GarneTecSetupController createInstance(Scope scope) {
        scope = getTargetScope(scope);
        GarneTecSetupController garneTecSetupController = new GarneTecSetupController();
        memberInjector.inject(garneTecSetupController, scope);
        return garneTecSetupController;
    }

    @Override public final Scope getTargetScope(Scope scope) {
        return scope;
    }

    @Override public final boolean hasProvidesSingletonInScopeAnnotation() {
        return false;
    }

    @Override public final boolean hasScopeAnnotation() {
        return false;
    }
}

package com.fenvevo.merchant.controllers;

import android.content.Context;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.tracking.EventTracker;
import toothpick.Factory;
import toothpick.MemberInjector;
import toothpick.Scope;

@SuppressWarnings("all")
public final class SpeedNegotiationController$$Factory implements Factory<SpeedNegotiationController> {

    private MemberInjector<SpeedNegotiationController> memberInjector = new SpeedNegotiationController$$MemberInjector();

    @Override
    public final SpeedNegotiationController createInstance(Scope scope) {
        Scope targetScope = getTargetScope(scope);
        Context context = targetScope.getInstance(Context.class);
        SpeedNegotiationController speedNegotiationController = new SpeedNegotiationController(context);
        memberInjector.inject(speedNegotiationController, targetScope);
        return speedNegotiationController;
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

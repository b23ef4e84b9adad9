package com.fenvevo.merchant.cardreader;

import android.content.Context;
import com.fenvevo.merchant.helpers.BluetoothHelper;
import toothpick.Factory;
import toothpick.MemberInjector;
import toothpick.Scope;

@SuppressWarnings("all")
public final class ReaderLibManager$$Factory implements Factory<ReaderLibManager> {

    private MemberInjector<ReaderLibManager> memberInjector = new ReaderLibManager$$MemberInjector();

    @Override
    public final ReaderLibManager createInstance(Scope scope) {
        Scope targetScope = getTargetScope(scope);
        Context context = targetScope.getInstance(Context.class);
        ReaderLibManager readerLibManager = new ReaderLibManager(context);
        memberInjector.inject(readerLibManager, targetScope);
        return readerLibManager;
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

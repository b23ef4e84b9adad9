package com.fenvevo.merchant.helpers;

import android.content.Context;
import toothpick.Factory;
import toothpick.Scope;

@SuppressWarnings("all")
public final class BluetoothHelper$$Factory implements Factory<BluetoothHelper> {

    @Override
    public final BluetoothHelper createInstance(Scope scope) {
        Scope targetScope = getTargetScope(scope);
        Context context = targetScope.getInstance(Context.class);
        BluetoothHelper bluetoothHelper = new BluetoothHelper(context);
        return bluetoothHelper;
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

/*
 * Builds a ModernBtSmartScanner from a Toothpick scope, passing the constructor its three
 * dependencies from the scope and then running the member injector. Both scope flags are false and
 * the given scope is used as is, so each call makes a new instance.
 */
package com.fenvevo.merchant.reader.bluetooth;

import i9.Factory;
import i9.MemberInjector;

import toothpick.Scope;

public final class ModernBtSmartScanner$$Factory implements Factory<ModernBtSmartScanner> {

  private MemberInjector<ModernBtSmartScanner> memberInjector = new ModernBtSmartScanner$$MemberInjector();

  @Override public ModernBtSmartScanner createInstance(Scope scope) {

    Scope targetScope = getTargetScope(scope);


    com.fenvevo.merchant.reader.helpers.BluetoothHelper bluetoothHelper = targetScope.getInstance(com.fenvevo.merchant.reader.helpers.BluetoothHelper.class);
    // The lookup uses the raw List class, so the scope's List binding becomes the service UUIDs.
    java.util.List<java.util.UUID> supportedServiceIds = targetScope.getInstance(java.util.List.class);
    java.lang.String previousAddress = (java.lang.String) targetScope.getInstance(java.lang.String.class);
    ModernBtSmartScanner modernBtSmartScanner = new ModernBtSmartScanner(bluetoothHelper, supportedServiceIds, previousAddress);
    // Field injection runs after construction and fills the fields the constructor leaves unset.
    memberInjector.inject(modernBtSmartScanner, targetScope);
    return modernBtSmartScanner;
  }


  @Override public boolean hasScopeAnnotation() {
    return false;
  }


  @Override public boolean hasProvidesSingletonInScopeAnnotation() {
    return false;
  }


  @Override public Scope getTargetScope(Scope scope) {
    return scope;
  }

}

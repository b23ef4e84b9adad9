/*
 * Creates BtSmartScannerFactory objects for toothpick through its @Inject constructor and then
 * runs the member injector with the same scope; no scope or singleton binding is declared, so each
 * call builds a new factory.
 */
package com.fenvevo.merchant.reader.bluetooth;

import i9.Factory;
import i9.MemberInjector;

import toothpick.Scope;

@SuppressWarnings("unchecked")
public final class BtSmartScannerFactory$$Factory implements Factory<BtSmartScannerFactory> {
  private MemberInjector<BtSmartScannerFactory> memberInjector = new BtSmartScannerFactory$$MemberInjector();

  @Override public final BtSmartScannerFactory createInstance(Scope scope) {
    Scope targetScope = getTargetScope(scope);
    BtSmartScannerFactory btSmartScannerFactory = new BtSmartScannerFactory();
    memberInjector.inject(btSmartScannerFactory, targetScope);
    return btSmartScannerFactory;
  }

  @Override public final boolean hasScopeAnnotation() {
    return false;
  }

  @Override public final boolean hasProvidesSingletonInScopeAnnotation() {
    return false;
  }

  @Override public final Scope getTargetScope(Scope scope) {
    return scope;
  }
}

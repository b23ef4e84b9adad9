/*
 * Makes a new AirUsbDiscoveryController on every request through its no-argument constructor, with
 * no member injection; both scope flags are false and the given scope is used unchanged.
 */
package com.fenvevo.merchant.reader.controllers;

import i9.Factory;

import toothpick.Scope;

public final class AirUsbDiscoveryController$$Factory implements Factory<AirUsbDiscoveryController> {

  @Override public AirUsbDiscoveryController createInstance(Scope scope) {
    AirUsbDiscoveryController airUsbDiscoveryController = new AirUsbDiscoveryController();
    return airUsbDiscoveryController;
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

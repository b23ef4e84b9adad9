/*
 * Creates GarneTecFirmwareUpdateController instances for Toothpick. It calls the no-argument
 * constructor, then hands the object to the member injector to fill its injected fields from the
 * target scope. The target scope is the given scope unchanged, and both annotation checks return
 * false.
 */
package com.fenvevo.merchant.reader.controllers;

import toothpick.Scope;
import toothpick.a_2;
import toothpick.e_2;

public final class GarneTecFirmwareUpdateController$$Factory implements a_2<GarneTecFirmwareUpdateController> {
  
  private e_2<GarneTecFirmwareUpdateController> memberInjector;
  
  public GarneTecFirmwareUpdateController$$Factory() {
    // One injector is built per factory and reused for every instance it creates.
    this.memberInjector = new GarneTecFirmwareUpdateController$$MemberInjector();
  }
  
  @Override
  public GarneTecFirmwareUpdateController createInstance(Scope scope) {
    Scope targetScope = getTargetScope(scope);
    GarneTecFirmwareUpdateController garneTecFirmwareUpdateController = new GarneTecFirmwareUpdateController();
    memberInjector.inject(garneTecFirmwareUpdateController, targetScope);
    return garneTecFirmwareUpdateController;
  }
  
  @Override
  public  Scope getTargetScope(Scope scope) {
    return scope;
  }
  
  @Override
  public boolean hasProvidesSingletonInScopeAnnotation() {
    return false;
  }
  
  @Override
  public boolean hasScopeAnnotation() {
    return false;
  }
  
}

/*
 * Fills a ModernBtSmartScanner's injected BluetoothStateChangeHelper from a Toothpick scope, after
 * the BaseBtSmartScanner injector has set the inherited injected fields.
 */
package com.fenvevo.merchant.reader.bluetooth;

import i9.MemberInjector;

import toothpick.Scope;

public final class ModernBtSmartScanner$$MemberInjector implements MemberInjector<ModernBtSmartScanner> {

  private MemberInjector superMemberInjector = new BaseBtSmartScanner$$MemberInjector();

  @Override public void inject(ModernBtSmartScanner target, Scope scope) {
    this.superMemberInjector.inject(target, scope);

    target.mBluetoothStateChangeHelper = (com.fenvevo.merchant.reader.helpers.BluetoothStateChangeHelper) scope.getInstance(com.fenvevo.merchant.reader.helpers.BluetoothStateChangeHelper.class);
  }
}

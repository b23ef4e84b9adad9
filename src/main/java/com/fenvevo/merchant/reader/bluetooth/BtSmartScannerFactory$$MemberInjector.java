/*
 * Copies the BluetoothHelper bound in the given toothpick scope into the factory's field, which
 * create later passes to ModernBtSmartScanner.
 */
package com.fenvevo.merchant.reader.bluetooth;

import com.fenvevo.merchant.reader.helpers.BluetoothHelper;

import i9.MemberInjector;

import toothpick.Scope;

@SuppressWarnings("unchecked")
public final class BtSmartScannerFactory$$MemberInjector implements MemberInjector<BtSmartScannerFactory> {
  @Override public final void inject(BtSmartScannerFactory target, Scope scope) {
    target.mBluetoothHelper = scope.a(BluetoothHelper.class);
  }
}

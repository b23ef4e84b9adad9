package com.fenvevo.merchant.cardreader;

import com.fenvevo.merchant.helpers.BluetoothHelper;
import toothpick.MemberInjector;
import toothpick.Scope;

public final class ReaderLibManager$$MemberInjector implements MemberInjector<ReaderLibManager> {

  @Override
  public final void inject(ReaderLibManager target, Scope scope) {
    target.mBluetoothHelper = scope.getInstance(BluetoothHelper.class);
  }
}

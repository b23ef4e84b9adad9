package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.helpers.BluetoothHelper;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class GarneTecNoAudioCableFragment$$MemberInjector implements MemberInjector<GarneTecNoAudioCableFragment> {

  @Override
  public final void inject(GarneTecNoAudioCableFragment target, Scope scope) {
    target.mBluetoothHelper = scope.getInstance(BluetoothHelper.class);
  }
}

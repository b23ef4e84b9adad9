package com.fenvevo.merchant.jsonRpcUtilities;

import com.fenvevo.merchant.tracking.EventTracker;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class JsonRpcHttpClient$$MemberInjector implements MemberInjector<JsonRpcHttpClient> {

  @Override
  public final void inject(JsonRpcHttpClient target, Scope scope) {
    target.mTracker = scope.getInstance(EventTracker.class);
  }
}

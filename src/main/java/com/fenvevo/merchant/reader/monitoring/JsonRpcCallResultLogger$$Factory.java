/*
 * Toothpick factory that builds JsonRpcCallResultLogger through its no-argument constructor. It
 * reports no scope and no singleton annotation, so every request makes a new instance in the scope
 * it is given.
 */
package com.fenvevo.merchant.reader.monitoring;

import toothpick.Factory;
import toothpick.Scope;

public final class JsonRpcCallResultLogger$$Factory implements Factory<JsonRpcCallResultLogger> {
  @Override
  public final JsonRpcCallResultLogger createInstance(Scope scope) {
    return new JsonRpcCallResultLogger();
  }

  @Override
  public final Scope getTargetScope(Scope scope) {
    return scope;
  }

  @Override
  public final boolean hasProvidesSingletonInScopeAnnotation() {
    return false;
  }

  @Override
  public final boolean hasScopeAnnotation() {
    return false;
  }
}

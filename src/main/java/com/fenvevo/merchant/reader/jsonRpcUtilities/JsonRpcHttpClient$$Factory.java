/*
 * Builds JsonRpcHttpClient instances. createInstance passes the OkHttpClient that the scope
 * returns for OkHttpClient.class to the constructor, then has JsonRpcHttpClient$$MemberInjector
 * fill the injected tracker and logger fields.
 */
package com.fenvevo.merchant.reader.jsonRpcUtilities;

import okhttp3.OkHttpClient;

import toothpick.Factory;
import toothpick.MemberInjector;
import toothpick.Scope;

public final class JsonRpcHttpClient$$Factory implements Factory<JsonRpcHttpClient> {

  private MemberInjector<JsonRpcHttpClient> memberInjector = new JsonRpcHttpClient$$MemberInjector();

  @Override
  public final JsonRpcHttpClient createInstance(Scope scope) {
    scope = getTargetScope(scope);
    OkHttpClient okhttp3OkHttpClient = scope.a(OkHttpClient.class);
    JsonRpcHttpClient jsonRpcHttpClient = new JsonRpcHttpClient(okhttp3OkHttpClient);
    memberInjector.inject(jsonRpcHttpClient, scope);
    return jsonRpcHttpClient;
  }

  @Override
  public final Scope getTargetScope(Scope scope) {
    return scope;
  }

  /**
   * Neither a scope annotation nor a singleton-in-scope provision is declared, and getTargetScope
   * returns the scope it was given.
   */
  @Override
  public final boolean hasProvidesSingletonInScopeAnnotation() {
    return false;
  }

  @Override
  public final boolean hasScopeAnnotation() {
    return false;
  }
}

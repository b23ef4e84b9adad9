/*
 * Sets the three injected fields of a JsonRpcHttpClient (analytics tracker, crash tracker and
 * call-result logger) from the values the scope returns for their classes. The factory runs this
 * after the constructor.
 */
package com.fenvevo.merchant.reader.jsonRpcUtilities;

import analytics.AnalyticsTracker;

import com.fenvevo.base.analytics.reporting.CrashTracker;
import com.fenvevo.merchant.reader.monitoring.JsonRpcCallResultLogger;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class JsonRpcHttpClient$$MemberInjector implements MemberInjector<JsonRpcHttpClient> {

  @Override
  public final void inject(JsonRpcHttpClient target, Scope scope) {
    target.mAnalyticsTracker = scope.a(AnalyticsTracker.class);
    target.mCrashTracker = scope.a(CrashTracker.class);
    target.mJsonRpcCallResultLogger = scope.a(JsonRpcCallResultLogger.class);
  }
}

/*
 * Looks up AnalyticsTracker and CrashTracker in the given toothpick scope and stores them in the
 * scanner's injected fields, which subclasses also inherit.
 */
package com.fenvevo.merchant.reader.bluetooth;

import c3.AnalyticsTracker;

import com.fenvevo.base.analytics.reporting.CrashTracker;

import i9.MemberInjector;

import toothpick.Scope;

@SuppressWarnings("unchecked")
public final class BaseBtSmartScanner$$MemberInjector implements MemberInjector<BaseBtSmartScanner> {
  @Override public final void inject(BaseBtSmartScanner target, Scope scope) {
    target.mAnalyticsTracker = scope.a(AnalyticsTracker.class);
    target.mCrashTracker = scope.a(CrashTracker.class);
  }
}

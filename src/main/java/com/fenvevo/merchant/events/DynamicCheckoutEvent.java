/*
 * Abstract base for checkout events that carry a server-driven Directive and an RPC handler.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;

public abstract class DynamicCheckoutEvent {

  /**
   * Not final, so setDirective can replace it after construction; subclasses may start it as null.
   */
  private Directive mDirective;

  private final RpcEventProgressHelper.RpcEventHandler mHandler;

  public DynamicCheckoutEvent(Directive directive, RpcEventProgressHelper.RpcEventHandler handler) {
    this.mDirective = directive;
    this.mHandler = handler;
  }

  public final Directive getDirective() {
    return mDirective;
  }

  public final RpcEventProgressHelper.RpcEventHandler getHandler() {
    return mHandler;
  }

  public void setDirective(Directive directive) {
    mDirective = directive;
  }
}

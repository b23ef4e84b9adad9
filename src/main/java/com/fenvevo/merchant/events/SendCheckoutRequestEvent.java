/*
 * Dynamic checkout request that may carry a directive, params and card reader device info. Every
 * constructor funnels into the directive-handler-params one, which sets the final params. The
 * constructors that take device info assign it afterwards; otherwise it stays null.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Params;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;

public class SendCheckoutRequestEvent extends DynamicCheckoutEvent {

  private CardReaderDeviceInfo mDeviceInfo;
  private final Params mParams;

  public SendCheckoutRequestEvent(Directive directive, RpcEventProgressHelper.RpcEventHandler handler) {
    this(directive, handler, null);
  }

  public SendCheckoutRequestEvent(Directive directive, CardReaderDeviceInfo deviceInfo, RpcEventProgressHelper.RpcEventHandler handler) {
    this(directive, handler, null);
    mDeviceInfo = deviceInfo;
  }

  /**
   * Starts with a null directive; the caller supplies params instead.
   */
  public SendCheckoutRequestEvent(RpcEventProgressHelper.RpcEventHandler handler, Params params, CardReaderDeviceInfo deviceInfo) {
    this(null, handler, params);
    mDeviceInfo = deviceInfo;
  }

  public SendCheckoutRequestEvent(Directive directive, RpcEventProgressHelper.RpcEventHandler handler, Params params) {
    super(directive, handler);
    this.mParams = params;
  }

  public CardReaderDeviceInfo getDeviceInfo() {
    return mDeviceInfo;
  }

  public Params getParams() {
    return mParams;
  }

  /**
   * True only when a device-info constructor received a non-null value.
   */
  public boolean hasDeviceInfo() {
    return mDeviceInfo != null;
  }
}

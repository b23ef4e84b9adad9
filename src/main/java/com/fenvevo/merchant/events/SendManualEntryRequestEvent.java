/*
 * Event that carries an encrypted card number along with the checkout response, directive and RPC
 * handler, which are passed on to the superclass; the card number is stored once and then only
 * read.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;

public class SendManualEntryRequestEvent extends TxGwCheckoutDataEvent {

  private final String mEncryptedPan;

  public SendManualEntryRequestEvent(String encryptedPan, CheckoutResponseData checkoutResponseData, Directive directive,
                                     RpcEventProgressHelper.RpcEventHandler rpcEventHandler) {
    // The superclass takes the same values in a different order: directive, handler, then checkout
    // data.
    super(directive, rpcEventHandler, checkoutResponseData);
    mEncryptedPan = encryptedPan;
  }

  public String getEncryptedPan() {
    return mEncryptedPan;
  }
}

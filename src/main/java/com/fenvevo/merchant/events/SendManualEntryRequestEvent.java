package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;

/** Pays with a card number the merchant typed, encrypted for the transaction gateway. */
public class SendManualEntryRequestEvent extends TxGwCheckoutDataEvent {

  private final String mEncryptedPan;

  public SendManualEntryRequestEvent(Directive directive, RpcEventProgressHelper.RpcEventHandler handler, CheckoutResponseData data,
                                     String encryptedPan) {
    super(directive, handler, data);
    this.mEncryptedPan = encryptedPan;
  }

  public String getEncryptedPan() {
    return mEncryptedPan;
  }
}

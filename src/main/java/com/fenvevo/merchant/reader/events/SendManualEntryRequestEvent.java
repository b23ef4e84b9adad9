package com.fenvevo.merchant.reader.events;

import com.fenvevo.merchant.reader.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.reader.models.CheckoutResponseData;
import com.fenvevo.merchant.reader.serverdriven.model.Directive;

public class SendManualEntryRequestEvent extends TxGwCheckoutDataEvent {

  private final String mEncryptedPan;

  public SendManualEntryRequestEvent(String encryptedPan, CheckoutResponseData checkoutResponseData, Directive directive,
                                     RpcEventProgressHelper.RpcEventHandler rpcEventHandler) {
    super(directive, rpcEventHandler, checkoutResponseData);
    mEncryptedPan = encryptedPan;
  }

  public String getEncryptedPan() {
    return mEncryptedPan;
  }
}

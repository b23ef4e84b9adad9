/*
 * Payment event that starts the EMV flow. It bundles checkout response data, the card reader's
 * response and its device info with the handler given to the PaymentEvent parent.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ReaderResponse;

public class SendStartEmvFlowEvent extends PaymentEvent {

  private final ReaderResponse mReaderResponse;
  /**
   * Unlike the other two fields it is not final, though nothing here reassigns it after
   * construction.
   */
  private CheckoutResponseData mCheckoutData;
  private final CardReaderDeviceInfo mDeviceInfo;

  public SendStartEmvFlowEvent(CheckoutResponseData checkoutData, ReaderResponse readerResponse,
                               CardReaderDeviceInfo deviceInfo, RpcEventProgressHelper.RpcEventHandler handler) {
    super(handler);
    this.mCheckoutData = checkoutData;
    this.mReaderResponse = readerResponse;
    this.mDeviceInfo = deviceInfo;
  }

  public CheckoutResponseData getCheckoutData() {
    return mCheckoutData;
  }

  public CardReaderDeviceInfo getDeviceInfo() {
    return mDeviceInfo;
  }

  public ReaderResponse getReaderResponse() {
    return mReaderResponse;
  }

}

/*
 * Checkout data event that records the card reader device type and card info. The directive,
 * handler and checkout response data are held by its TxGwCheckoutDataEvent parent.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.readerlib.Devices.CardReaderDevice;

public class SendEcomTxGwStartRequestEvent extends TxGwCheckoutDataEvent {

  private final CardReaderDevice.DeviceType mReaderType;
  private final CardReaderDevice.CardInfo mCardData;

  /**
   * The directive, handler and data go straight to the parent constructor; only the reader type
   * and card info are stored here.
   */
  public SendEcomTxGwStartRequestEvent(Directive directive, RpcEventProgressHelper.RpcEventHandler handler, CheckoutResponseData data,
                                       CardReaderDevice.DeviceType deviceType, CardReaderDevice.CardInfo cardInfo) {
    super(directive, handler, data);
    this.mReaderType = deviceType;
    this.mCardData = cardInfo;
  }

  public CardReaderDevice.CardInfo getCardData() {
    return mCardData;
  }

  public CardReaderDevice.DeviceType getReaderType() {
    return mReaderType;
  }
}

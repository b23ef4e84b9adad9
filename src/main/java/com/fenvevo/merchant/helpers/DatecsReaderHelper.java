/*
 * Handles the e-commerce checkout branch for card data from a reader, keeping card info in the
 * OrderModel singleton. doEcomCheckout prefers the card scheme's API over the reader's. For
 * TXGW_ECOM_READER it posts a checkout request on the event bus; for anything else it shows the
 * signature screen. A successful checkout response triggers sendEcomTxGwStartRequest, whose
 * response stores transaction info and posts a SUCCESSFUL CompleteTransactionEvent. An error in
 * either step posts a FAILED one instead. Each request creates its own processing dialog and hands
 * it to its response handler.
 */
package com.fenvevo.merchant.helpers;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Network.rpcEvents.emv.rpcEventEmvServerResponse;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCheckout;
import com.fenvevo.merchant.events.CompleteTransactionEvent;
import com.fenvevo.merchant.events.SendCheckoutRequestEvent;
import com.fenvevo.merchant.events.SendEcomTxGwStartRequestEvent;
import com.fenvevo.merchant.events.ShowCheckoutStaticScreenEvent;
import com.fenvevo.merchant.serverdriven.FlowState;
import com.fenvevo.merchant.serverdriven.model.CardScheme;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Reader;
import com.fenvevo.merchant.serverdriven.model.SignatureData;
import com.fenvevo.merchant.reader.util.ValidationUtils;
import com.fenvevo.readerlib.Devices.CardReaderDevice;

import java.util.Calendar;

public class DatecsReaderHelper {
    /**
     * Captured once at construction, so expiry checks compare against that moment and not the
     * current time.
     */
    private final Calendar mToday = Calendar.getInstance();
    private final Context mContext;

    public DatecsReaderHelper(Context context) {
        mContext = context;
    }

    /**
     * Uses whatever transaction id OrderModel holds when the error arrives.
     */
    private void failTransaction() {
        OrderModel order = OrderModel.Instance();
        CoreState.getBus().post(new CompleteTransactionEvent(order.getTransactionId(), TransactionStatus.FAILED));
    }

    /**
     * First step of the TXGW flow: on success it chains straight into the start request.
     */
    private class EcomTxGwCheckoutResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventCheckout> {

        private EcomTxGwCheckoutResponseHandler(Dialog dialog) {
            super(dialog);
        }

        @Override
        public void onSuccess(rpcEventCheckout response) {
            CheckoutResponseData checkoutResponseData = response.getCheckoutResponseData();
            sendEcomTxGwStartRequest(checkoutResponseData);
        }

        @Override
        public void onError(rpcEvent errorResponse) {
            failTransaction();
        }
    }

    // Response to the ecom TxGw start request
    private class EcomTxGwStartResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventEmvServerResponse> {
        private EcomTxGwStartResponseHandler(Dialog dialog) {
            super(dialog);
        }

        @Override
        public void onSuccess(rpcEventEmvServerResponse response) {
            // OrderModel's id is only overwritten when the response carries one. The event below
            // uses getTransactionId(), a separate getter.
            if (response.getTxId() != null) {
                OrderModel.Instance().setTransactionId(response.getTxId());
            }
            TransactionHelper.storeTransactionInfo(response);

            String transactionId = response.getTransactionId();
            String transactionResult = response.getResultString();
            String message = response.getPrintableErrorMessage();
            int responseCode = response.getErrorCode();

            CoreState.getBus().post(new CompleteTransactionEvent(transactionId,TransactionStatus.SUCCESSFUL,
                    transactionResult, message, responseCode));
        }

        @Override
        public void onError(rpcEvent errorResponse) {
            failTransaction();
        }
    }

    /**
     * The bundle key "signature_screen" must match what the signature screen reads.
     */
    private void showSignatureScreen(CardReaderDevice.CardInfo info, CardScheme scheme){
        SignatureData data = new SignatureData();
        data.setCardNumber(info.getCard());
        data.setCardholderName(info.getHolder());
        data.setType(scheme.getSignatureScreenType());
        data.setCardSchemeLogo(scheme.getIconUrl(mContext));

        Bundle bundle = new Bundle();
        bundle.putSerializable("signature_screen",data);

        CoreState.getBus().post(new ShowCheckoutStaticScreenEvent(FlowState.StaticScreen.SIGNATURE_SCREEN, bundle));
    }

    /**
     * Example: reader API TXGW_ECOM_READER with no scheme API gives a checkout request and leaves
     * the controllers untouched. A scheme with another API switches both controllers and shows the
     * signature screen.
     */
    public void doEcomCheckout(Reader readerData, CardScheme cardScheme, CardReaderDevice.CardInfo info){
        Directive.Api globalApi = readerData.getApi();
        Directive.Api schemeApi = cardScheme.getApi();
        Directive.Api api = schemeApi != null ? schemeApi : globalApi;
        if (schemeApi != null) {
            CoreState.Instance().getCheckoutFlowController().setApi(api);
            CoreState.Instance().getPaymentController().setApi(api);
        }
        if (api == Directive.Api.TXGW_ECOM_READER){
            Dialog progress = ProgressDialogHelper.getProcessingDialog(mContext);
            CoreState.getBus().post(new SendCheckoutRequestEvent(Directive.SEND_TXGW_CHECKOUT, new EcomTxGwCheckoutResponseHandler(progress), null));
        }else{
            showSignatureScreen(info, cardScheme);
        }
    }

    /**
     * Protected so the reference date used by isCardExpired can be replaced.
     */
    protected Calendar getToday() {
        return mToday;
    }

    public boolean isCardExpired(CardReaderDevice.CardInfo info) {
        return ValidationUtils.isExpired(getToday(), info.getMonth(), info.getYear());
    }

    // Make request to the backend server (Execute Checkout)
    public void sendEcomTxGwStartRequest(CheckoutResponseData checkoutResponseData) {
        Directive directive = Directive.SEND_ECOM_TXGW_REQUEST;
        Dialog progress = ProgressDialogHelper.getProcessingDialog(mContext);
        EcomTxGwStartResponseHandler callback = new EcomTxGwStartResponseHandler(progress);
        CardReaderDevice.CardInfo info = OrderModel.Instance().getCardInfo();
        SendEcomTxGwStartRequestEvent event = new SendEcomTxGwStartRequestEvent(directive, callback, checkoutResponseData, CardReaderDevice.DeviceType.TYPE_ECOM, info);
        CoreState.getBus().post(event);
    }

    /**
     * Static reads of the OrderModel singleton, independent of any instance; false when no card
     * info is stored.
     */
    public static boolean haveCardInfo() {
        return getCardInfo() != null;
    }

    public static CardReaderDevice.CardInfo getCardInfo() {
        return OrderModel.Instance().getCardInfo();
    }

    public void setCardInfo(CardReaderDevice.CardInfo info) {
        OrderModel.Instance().setCardInfo(info);
    }
}

package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.Network.rpcEvents.emv.rpcEventEmvServerResponse;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.readerlib.Devices.CardReaderDevice;

import android.util.Base64;

import org.json.JSONObject;

/**
 * Starts a checkout's payment on the transaction gateway with the card data an e-commerce chip
 * reader read; the answer is an {@link rpcEventEmvServerResponse}.
 */
public class rpcActionTxGwStartEcomCheckout extends rpcAction {

    private final CheckoutResponseData mCheckout;
    private final CardReaderDevice.DeviceType mReaderType;
    private final CardReaderDevice.CardInfo mCardData;

    public rpcActionTxGwStartEcomCheckout(CheckoutResponseData checkout, CardReaderDevice.DeviceType readerType,
                                          CardReaderDevice.CardInfo cardData) {
        super("", "start");
        mCheckout = checkout;
        mReaderType = readerType;
        mCardData = cardData;
    }

    @Override
    public JSONObject jsonObject() {
        JSONObject params = new JSONObject();
        jsonUtil.setString(params, "checkout_id", mCheckout.getId());
        jsonUtil.setString(params, "reader_type", mReaderType.name());
        JSONObject card = new JSONObject();
        jsonUtil.setString(card, "data", Base64.encodeToString(mCardData.getData(), Base64.NO_WRAP));
        jsonUtil.setBool(card, "encrypted", mCardData.isEncrypted());
        jsonUtil.setObject(params, "card", card);
        return params;
    }

    @Override
    public rpcEvent createEvent(JSONObject response) {
        return new rpcEventEmvServerResponse(response);
    }
}

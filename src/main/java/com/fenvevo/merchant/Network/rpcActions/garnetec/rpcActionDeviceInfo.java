package com.fenvevo.merchant.Network.rpcActions.garnetec;

import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.Network.rpcActions.rpcAction;
import com.fenvevo.merchant.Network.rpcEvents.emv.rpcEventEmvServerResponse;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.readerlib.model.ReaderResponse;

import org.json.JSONObject;

/** The GarneTec reader's device info for a checkout, sent to the gateway before the payment starts. */
public class rpcActionDeviceInfo extends rpcAction {

    private final CheckoutResponseData mCheckout;
    private final ReaderResponse mReaderResponse;

    public rpcActionDeviceInfo(CheckoutResponseData checkout, ReaderResponse readerResponse) {
        super("", "device_info");
        mCheckout = checkout;
        mReaderResponse = readerResponse;
    }

    @Override
    public JSONObject jsonObject() {
        JSONObject params = new JSONObject();
        jsonUtil.setString(params, "checkout_id", mCheckout.getId());
        jsonUtil.setString(params, "device_info", mReaderResponse.getBase64String());
        return params;
    }

    @Override
    public rpcEvent createEvent(JSONObject response) {
        return new rpcEventEmvServerResponse(response);
    }
}

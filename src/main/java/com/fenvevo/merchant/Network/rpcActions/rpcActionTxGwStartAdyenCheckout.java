package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.Network.rpcEvents.emv.rpcEventEmvServerResponse;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONObject;

/** Starts a checkout's payment on the transaction gateway for the Adyen reader; the answer is an {@link rpcEventEmvServerResponse}. */
public class rpcActionTxGwStartAdyenCheckout extends rpcAction {

    private final CheckoutResponseData mCheckout;

    public rpcActionTxGwStartAdyenCheckout(CheckoutResponseData checkout) {
        super("", "start");
        mCheckout = checkout;
    }

    @Override
    public JSONObject jsonObject() {
        JSONObject params = new JSONObject();
        jsonUtil.setString(params, "checkout_id", mCheckout.getId());
        return params;
    }

    @Override
    public rpcEvent createEvent(JSONObject response) {
        return new rpcEventEmvServerResponse(response);
    }
}

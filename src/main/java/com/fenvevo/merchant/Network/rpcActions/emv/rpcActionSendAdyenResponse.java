package com.fenvevo.merchant.Network.rpcActions.emv;

import com.fenvevo.merchant.events.SendAdyenResponseEvent;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONObject;

/** The answer of the POS vendor library (Adyen) to a card payment, passed on to the gateway. */
public class rpcActionSendAdyenResponse extends rpcActionEmv {

    private final SendAdyenResponseEvent mEvent;

    public rpcActionSendAdyenResponse(SendAdyenResponseEvent event) {
        super("adyen_response");
        mEvent = event;
    }

    @Override
    public JSONObject jsonObject() {
        JSONObject params = transaction(mEvent.getTransactionId());
        jsonUtil.setObject(params, "response", mEvent.getResponse());
        return params;
    }
}

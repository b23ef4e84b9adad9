package com.fenvevo.merchant.Network.rpcActions.emv;

import com.fenvevo.merchant.events.SendStoneResponseEvent;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONObject;

/** The answer of the Stone payment library to a card payment, passed on to the gateway. */
public class rpcActionSendStoneResponse extends rpcActionEmv {

    private final SendStoneResponseEvent mEvent;

    public rpcActionSendStoneResponse(SendStoneResponseEvent event) {
        super("stone_response");
        mEvent = event;
    }

    @Override
    public JSONObject jsonObject() {
        JSONObject params = transaction(mEvent.getTransactionId());
        jsonUtil.setObject(params, "response", mEvent.getResponse());
        return params;
    }
}

package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Network.rpcEvents.emv.rpcEventEmvServerResponse;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONObject;

/** Cancels the current order's payment with the Stone reader on the transaction gateway. */
public class rpcActionTxGwCancelStoneCheckoutRequest extends rpcAction {

    public rpcActionTxGwCancelStoneCheckoutRequest() {
        super("", "cancel");
    }

    @Override
    public JSONObject jsonObject() {
        JSONObject params = new JSONObject();
        jsonUtil.setString(params, "tx_id", OrderModel.Instance().getTxGatewayTransactionId());
        return params;
    }

    @Override
    public rpcEvent createEvent(JSONObject response) {
        return new rpcEventEmvServerResponse(response);
    }
}

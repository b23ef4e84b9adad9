package com.fenvevo.merchant.Network.rpcActions.emv;

import com.fenvevo.merchant.Network.rpcActions.rpcAction;
import com.fenvevo.merchant.Network.rpcEvents.emv.rpcEventEmvServerResponse;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.readerlib.model.ReaderResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * A step of a card payment sent to the transaction gateway (PaymentController points it at the
 * gateway of the selected reader); the answer is an {@link rpcEventEmvServerResponse}.
 */
abstract class rpcActionEmv extends rpcAction {

    rpcActionEmv(String method) {
        super("", method);
    }

    /** The reader's responses, base64, in order. */
    static JSONArray readerResponses(List<ReaderResponse> responses) {
        JSONArray array = new JSONArray();
        if (responses != null) {
            for (ReaderResponse response : responses) {
                array.put(response.getBase64String());
            }
        }
        return array;
    }

    static JSONObject transaction(String transactionId) {
        JSONObject params = new JSONObject();
        jsonUtil.setString(params, "tx_id", transactionId);
        return params;
    }

    @Override
    public rpcEvent createEvent(JSONObject response) {
        return new rpcEventEmvServerResponse(response);
    }
}

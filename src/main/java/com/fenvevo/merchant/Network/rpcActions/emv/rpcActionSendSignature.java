package com.fenvevo.merchant.Network.rpcActions.emv;

import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONObject;

/** The cardholder's signature for a card payment. */
public class rpcActionSendSignature extends rpcActionEmv {

    private final String mTransactionId;
    private final JSONObject mSignature;

    public rpcActionSendSignature(String transactionId, JSONObject signature) {
        super("signature");
        mTransactionId = transactionId;
        mSignature = signature;
    }

    @Override
    public JSONObject jsonObject() {
        JSONObject params = transaction(mTransactionId);
        jsonUtil.setObject(params, "signature", mSignature);
        return params;
    }
}

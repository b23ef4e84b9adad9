package com.fenvevo.merchant.Network.rpcActions.emv;

import org.json.JSONObject;

import java.util.Map;

/** The card application the customer chose, with the params of the screen's directive. */
public class rpcActionAppSelection extends rpcActionEmv {

    private final String mTransactionId;
    private final Map<String, Object> mParams;

    public rpcActionAppSelection(String transactionId, Map<String, Object> params) {
        super("app_selection");
        mTransactionId = transactionId;
        mParams = params;
    }

    @Override
    public JSONObject jsonObject() {
        JSONObject params = transaction(mTransactionId);
        putParams(params, mParams);
        return params;
    }
}

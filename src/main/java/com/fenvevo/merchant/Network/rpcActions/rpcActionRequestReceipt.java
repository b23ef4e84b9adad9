package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONObject;

import java.util.Map;

/** Asks for the receipt of a transaction by e-mail and/or SMS, with the params of the screen's directive. */
public class rpcActionRequestReceipt extends rpcAction {

    private final Map<String, Object> mDirectiveParams;
    private final String mTransactionCode;
    private final String mEmailAddress;
    private final String mMsisdn;

    public rpcActionRequestReceipt(Map<String, Object> directiveParams, String transactionCode, String emailAddress, String msisdn) {
        super("checkout", "request_receipt");
        mDirectiveParams = directiveParams;
        mTransactionCode = transactionCode;
        mEmailAddress = emailAddress;
        mMsisdn = msisdn;
    }

    @Override
    public JSONObject jsonObject() {
        JSONObject params = new JSONObject();
        putParams(params, mDirectiveParams);
        jsonUtil.setString(params, "transaction_code", mTransactionCode);
        if (mEmailAddress != null) {
            jsonUtil.setString(params, "customer_email_address", mEmailAddress);
        }
        if (mMsisdn != null) {
            jsonUtil.setString(params, "customer_mobile_phone", mMsisdn);
        }
        return params;
    }
}

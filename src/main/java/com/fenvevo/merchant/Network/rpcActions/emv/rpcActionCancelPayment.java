package com.fenvevo.merchant.Network.rpcActions.emv;

import com.fenvevo.merchant.helpers.EmvCancelReason;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.readerlib.model.ReaderResponse;

import org.json.JSONObject;

import java.util.List;

/** Cancels a card payment, with the reason and the reader's last responses. */
public class rpcActionCancelPayment extends rpcActionEmv {

    private final String mTransactionId;
    private final EmvCancelReason mReason;
    private final List<ReaderResponse> mResponses;

    public rpcActionCancelPayment(String transactionId, EmvCancelReason reason, List<ReaderResponse> responses) {
        super("cancel");
        mTransactionId = transactionId;
        mReason = reason;
        mResponses = responses;
    }

    @Override
    public JSONObject jsonObject() {
        JSONObject params = transaction(mTransactionId);
        jsonUtil.setString(params, "reason", mReason != null ? mReason.name() : null);
        jsonUtil.setObject(params, "reader_responses", readerResponses(mResponses));
        return params;
    }
}

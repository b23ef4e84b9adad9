package com.fenvevo.merchant.Network.rpcActions.emv;

import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.readerlib.model.ReaderResponse;

import org.json.JSONObject;

import java.util.List;

/** The card reader's responses to the gateway's commands, or the result of processing them. */
public class rpcActionReaderResponses extends rpcActionEmv {

    private final String mTransactionId;
    private final List<ReaderResponse> mResponses;
    private final Integer mProcessingResult;

    public rpcActionReaderResponses(String transactionId, List<ReaderResponse> responses) {
        super("reader_responses");
        mTransactionId = transactionId;
        mResponses = responses;
        mProcessingResult = null;
    }

    public rpcActionReaderResponses(String transactionId, Integer processingResult) {
        super("reader_responses");
        mTransactionId = transactionId;
        mResponses = null;
        mProcessingResult = processingResult;
    }

    @Override
    public JSONObject jsonObject() {
        JSONObject params = transaction(mTransactionId);
        if (mResponses != null) {
            jsonUtil.setObject(params, "reader_responses", readerResponses(mResponses));
        } else {
            jsonUtil.setInt(params, "processing_result", mProcessingResult);
        }
        return params;
    }
}

package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.serverdriven.model.Error;

import org.json.JSONObject;

/** The backend's JSON-RPC answer to an rpc action: its result, or its error. */
public class rpcEvent {

    protected final JSONObject mResponse;

    public rpcEvent(JSONObject response) {
        mResponse = response;
    }

    public boolean isError() {
        return mResponse.has("error");
    }

    /** True when the backend could not be reached. */
    public boolean isIOError() {
        return isError() && jsonUtil.getBool(mResponse, "error.isIOException", false);
    }

    public int getErrorCode() {
        return (int) jsonUtil.getDouble(mResponse, "error.code", 0);
    }

    public Error getError() {
        if (!isError()) {
            return null;
        }
        try {
            return JsonHelperFactory.getParser().parseModel(jsonUtil.getString(mResponse, "error"), Error.class);
        } catch (JsonParsingException e) {
            Error error = new Error();
            error.setCode(getErrorCode());
            error.setMessage(getTechnicalErrorMessage());
            return error;
        }
    }

    /** The message for the user: the error's data message where the backend gives one. */
    public String getPrintableErrorMessage() {
        String message = jsonUtil.getString(mResponse, "error.data.message");
        return message != null ? message : getTechnicalErrorMessage();
    }

    public String getTechnicalErrorMessage() {
        return jsonUtil.getString(mResponse, "error.message");
    }

    /** The app's own id of the transaction the answer is about, as the backend echoes it. */
    public String getTransactionId() {
        return jsonUtil.getString(mResponse, "result.client_transaction_id");
    }

    public String getResultString() {
        return jsonUtil.getString(mResponse, "result");
    }

    public JSONObject getResultObject() {
        return jsonUtil.getObject(mResponse, "result");
    }
}

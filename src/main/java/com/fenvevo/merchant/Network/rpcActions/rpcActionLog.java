package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONObject;

/** Sends a log line (or a JSON log record) to the backend. */
public class rpcActionLog extends rpcAction {

    private final JSONObject mParams;

    public rpcActionLog(String message) {
        super("log", "log");
        mParams = new JSONObject();
        jsonUtil.setString(mParams, "message", message);
    }

    public rpcActionLog(JSONObject record) {
        super("log", "log");
        mParams = record;
    }

    @Override
    public JSONObject jsonObject() {
        return mParams;
    }
}

package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;

import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.serverdriven.model.Params;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A JSON-RPC call to the backend: its method and params, and where it goes (base URL + target
 * API). The base URL is the API base of the current environment unless it is set.
 */
public abstract class rpcAction {

    private static final AtomicInteger sNextId = new AtomicInteger(1);

    private final String mRpcId = String.valueOf(sNextId.getAndIncrement());
    private final String mMethod;
    private String mTargetApi;
    private String mBaseUrl;

    protected rpcAction(String targetApi, String method) {
        mTargetApi = targetApi;
        mMethod = method;
    }

    public String getBaseUrl() {
        return mBaseUrl != null ? mBaseUrl : CoreState.getApiBaseUrl();
    }

    public void setBaseUrl(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    public String getTargetApi() {
        return mTargetApi;
    }

    public void setTargetApi(String targetApi) {
        mTargetApi = targetApi;
    }

    public String getRpcId() {
        return mRpcId;
    }

    public String getMethod() {
        return mMethod;
    }

    /** The params of the call, or null when it has none. */
    public JSONObject jsonObject() {
        return null;
    }

    /** Adds each param (its lower-case key and value) to the call's params. */
    protected static void putParams(JSONObject json, Params params) {
        if (params != null) {
            for (String key : params.getKeys()) {
                jsonUtil.setObject(json, key, JSONObject.wrap(params.get(key)));
            }
        }
    }

    protected static void putParams(JSONObject json, Map<String, Object> params) {
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                jsonUtil.setObject(json, entry.getKey(), JSONObject.wrap(entry.getValue()));
            }
        }
    }

    /** The event that hands the backend's answer to this action back. */
    public rpcEvent createEvent(JSONObject response) {
        return new rpcEvent(response);
    }
}

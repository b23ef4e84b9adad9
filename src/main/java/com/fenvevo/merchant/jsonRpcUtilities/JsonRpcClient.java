package com.fenvevo.merchant.jsonRpcUtilities;

import com.fenvevo.merchant.Network.rpcActions.rpcAction;
import com.fenvevo.merchant.Network.rpcProtocol;

import org.json.JSONObject;

public abstract class JsonRpcClient implements rpcProtocol {

    private static void setJsonRpcActionAttributes(rpcAction rpcAction, JSONObject jsonRpcRequest) {
        jsonUtil.setString(jsonRpcRequest, "id", rpcAction.getRpcId());
        jsonUtil.setString(jsonRpcRequest, "method", rpcAction.getMethod());
        jsonUtil.setString(jsonRpcRequest, "jsonrpc", "2.0");
        JSONObject params = rpcAction.jsonObject();
        if (params != null) {
            jsonUtil.setObject(jsonRpcRequest, "params", params);
        }
    }

    /**
     * Execute the rpc action, and returns a result json object.
     *
     * @param rpcAction the rpc action to be sent. It needs to at least set the method name and the
     *                  json of arguments.
     * @return a jsonObject result. If the call was successful, it would suffice to extract the
     * result .. but a smarter parsing may be needed to check for call errors
     */
    public JSONObject callObject(rpcAction rpcAction) {
        JSONObject jsonRpcRequest = new JSONObject();
        JSONObject result;

        setJsonRpcActionAttributes(rpcAction, jsonRpcRequest);

        try {
            result = doJSONRequest(
                    jsonRpcRequest,
                    rpcAction.getTargetApi(),
                    rpcAction.getMethod(),
                    rpcAction.getBaseUrl());

        } catch (JsonRpcException ex) {
            final JSONObject data = new JSONObject();
            jsonUtil.setString(data, "message", ex.getMessage());
            final JSONObject error = new JSONObject();
            jsonUtil.setObject(error, "data", data);
            jsonUtil.setString(error, "message", ex.getMessage());
            jsonUtil.setInt(error, "code", ex.getErrorCode());
            jsonUtil.setBool(error, "isIOException", ex.isIOException());

            result = new JSONObject();
            jsonUtil.setString(result, "id", rpcAction.getRpcId());
            jsonUtil.setObject(result, "error", error);
        }

        return result;
    }

    /**
     * Do a json rpc request call.
     *
     * @param rpcRequest The JSONRpc Request Object
     * @return returns result
     */
    protected abstract JSONObject doJSONRequest(JSONObject rpcRequest, String target, String method, String baseUrl)
            throws JsonRpcException;
}

/*
 * Base JSON-RPC 2.0 client. callObject turns an rpcAction into a request object and hands it,
 * along with the action's target API, method, base URL and auth token, to the subclass's
 * doJSONRequest. It returns the reply. A JsonRpcException from doJSONRequest is converted into an
 * error reply, so callers inspect a JSONObject instead of catching.
 */
package com.fenvevo.merchant.reader.jsonRpcUtilities;

import com.fenvevo.merchant.reader.network.rpcActions.rpcAction;
import com.fenvevo.merchant.reader.network.rpcProtocol;

import org.json.JSONObject;

public abstract class JsonRpcClient implements rpcProtocol {

    private static void setJsonRpcActionAttributes(rpcAction action, JSONObject jsonobject) {
        jsonUtil.setString(jsonobject, "id", action.getRpcId());
        jsonUtil.setString(jsonobject, "method", action.getMethod());
        jsonUtil.setString(jsonobject, "jsonrpc", "2.0");
        JSONObject jsonparam = action.jsonObject();
        // "params" is left out entirely when the action supplies no JSON object.
        if (jsonparam != null) {
            jsonUtil.setObject(jsonobject, "params", jsonparam);
        }
    }

    public JSONObject callObject(rpcAction pRpcAction) {
        JSONObject jsonobj = new JSONObject();
        setJsonRpcActionAttributes(pRpcAction, jsonobj);

        JSONObject responseJSON;
        try {
            responseJSON = doJSONRequest(jsonobj, pRpcAction.getTargetApi(), pRpcAction.getMethod(),
                                         pRpcAction.getBaseUrl(), pRpcAction.getFormattedAuthToken());
        } catch (JsonRpcException pException) {
            // Builds {"id", "error": {"data": {"message"}, "message", "code", "isIOException"}}
            // from the exception. For example, a maintenance failure becomes code 0x203 (515) with
            // the message "Server Maintenance".
            JSONObject jsonobjinner = new JSONObject();
            JSONObject jsondata = new JSONObject();
            jsonUtil.setString(jsondata, "message", pException.getMessage());
            jsonUtil.setObject(jsonobjinner, "data", jsondata);
            jsonUtil.setString(jsonobjinner, "message", pException.getMessage());
            jsonUtil.setInt(jsonobjinner, "code", pException.getErrorCode());
            jsonUtil.setBool(jsonobjinner, "isIOException", pException.isIOException());
            responseJSON = new JSONObject();
            jsonUtil.setString(responseJSON, "id", pRpcAction.getRpcId());
            jsonUtil.setObject(responseJSON, "error", jsonobjinner);
        }

        return responseJSON;
    }

    protected abstract JSONObject doJSONRequest(JSONObject jsonrequest, String targetapi,
            String methodname, String baseUrl, String authToken) throws JsonRpcException;
}

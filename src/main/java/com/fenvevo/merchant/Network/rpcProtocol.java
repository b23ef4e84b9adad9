package com.fenvevo.merchant.Network;

import com.fenvevo.merchant.Network.rpcActions.rpcAction;

import org.json.JSONObject;

/** Sends an rpc action to the backend and gives back the JSON-RPC answer (result or error). */
public interface rpcProtocol {

    JSONObject callObject(rpcAction rpcAction);
}

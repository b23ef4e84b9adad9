package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCreateShelf;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONObject;

/** Creates a catalogue shelf with the given name. */
public class rpcActionCreateShelf extends rpcAction {

    private final String mName;

    public rpcActionCreateShelf(String name) {
        super("catalogue", "create_shelf");
        mName = name;
    }

    @Override
    public JSONObject jsonObject() {
        JSONObject params = new JSONObject();
        jsonUtil.setString(params, "name", mName);
        return params;
    }

    @Override
    public rpcEvent createEvent(JSONObject response) {
        return new rpcEventCreateShelf(response);
    }
}

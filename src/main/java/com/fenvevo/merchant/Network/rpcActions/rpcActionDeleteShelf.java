package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventDeleteShelf;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONObject;

/** Deletes a catalogue shelf. */
public class rpcActionDeleteShelf extends rpcAction {

    private final int mShelfId;

    public rpcActionDeleteShelf(int shelfId) {
        super("catalogue", "delete_shelf");
        mShelfId = shelfId;
    }

    @Override
    public JSONObject jsonObject() {
        JSONObject params = new JSONObject();
        jsonUtil.setInt(params, "id", mShelfId);
        return params;
    }

    @Override
    public rpcEvent createEvent(JSONObject response) {
        return new rpcEventDeleteShelf(response);
    }
}

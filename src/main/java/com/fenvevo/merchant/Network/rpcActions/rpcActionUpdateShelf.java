package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Models.kcShelf;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventUpdateShelf;

import org.json.JSONObject;

/** Saves a catalogue shelf (its name and order). */
public class rpcActionUpdateShelf extends rpcAction {

    private final kcShelf mShelf;

    public rpcActionUpdateShelf(kcShelf shelf) {
        super("catalogue", "update_shelf");
        mShelf = shelf;
    }

    @Override
    public JSONObject jsonObject() {
        return mShelf.toJson();
    }

    @Override
    public rpcEvent createEvent(JSONObject response) {
        return new rpcEventUpdateShelf(response);
    }
}

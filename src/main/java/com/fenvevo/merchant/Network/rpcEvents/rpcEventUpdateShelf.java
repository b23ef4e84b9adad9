package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.merchant.Models.kcShelf;

import org.json.JSONObject;

/** The answer to saving a shelf. */
public class rpcEventUpdateShelf extends rpcEvent {

    public rpcEventUpdateShelf(JSONObject response) {
        super(response);
    }

    /** The shelf the backend answered with. */
    public kcShelf getSelf() {
        kcShelf self = new kcShelf();
        self.fromJson(getResultObject());
        return self;
    }
}

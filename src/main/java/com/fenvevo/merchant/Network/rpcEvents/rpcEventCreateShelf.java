package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.merchant.Models.kcShelf;

import org.json.JSONObject;

/** The answer to creating a shelf. */
public class rpcEventCreateShelf extends rpcEvent {

    public rpcEventCreateShelf(JSONObject response) {
        super(response);
    }

    /** The shelf the backend answered with. */
    public kcShelf getSelf() {
        kcShelf self = new kcShelf();
        self.fromJson(getResultObject());
        return self;
    }
}

package com.fenvevo.merchant.Network.rpcEvents;

import org.json.JSONObject;

/** The answer to deleting a shelf. */
public class rpcEventDeleteShelf extends rpcEvent {

    public rpcEventDeleteShelf(JSONObject response) {
        super(response);
    }
}

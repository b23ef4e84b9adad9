package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.merchant.Models.UserDetails;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;

import org.json.JSONObject;

/** An answer whose result is the merchant's details. */
public class rpcEventGetDetails extends rpcEvent {

    public rpcEventGetDetails(JSONObject response) {
        super(response);
    }

    public UserDetails getUserDetails() throws JsonParsingException {
        return JsonHelperFactory.getParser().parseModel(getResultString(), UserDetails.class);
    }
}

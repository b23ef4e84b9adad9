package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.merchant.Models.VatRate;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;

/** The merchant's VAT rates. */
public class rpcEventGetVats extends rpcEvent {

    public rpcEventGetVats(JSONObject response) {
        super(response);
    }

    public ArrayList<VatRate> getVatRates() throws JsonParsingException {
        return new ArrayList<>(Arrays.asList(JsonHelperFactory.getParser().parseModel(getResultString(), VatRate[].class)));
    }
}

package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.readerlib.garnetec.ReaderQualityIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/** Sends the card reader's link-quality records of one session to the backend's log, under an identifier. */
public class rpcActionLogQualityIndicators extends rpcAction {

    private final JSONObject mParams = new JSONObject();

    public rpcActionLogQualityIndicators(List<ReaderQualityIndicator> indicators, String identifier)
            throws JsonParsingException, JSONException {
        super("log", "log_quality_indicators");
        jsonUtil.setString(mParams, "identifier", identifier);
        jsonUtil.setObject(mParams, "indicators", new JSONArray(JsonHelperFactory.getParser().toJson(indicators)));
    }

    @Override
    public JSONObject jsonObject() {
        return mParams;
    }
}

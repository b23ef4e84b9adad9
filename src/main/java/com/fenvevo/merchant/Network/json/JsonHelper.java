package com.fenvevo.merchant.Network.json;

import com.fenvevo.merchant.serverdriven.model.RpcResult;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParseException;

/** Maps backend JSON onto the SDK's models. */
public class JsonHelper {

    private final Gson mGson;

    JsonHelper(Gson gson) {
        mGson = gson;
    }

    public RpcResult parseResult(String json) throws JsonParsingException {
        return parseModel(json, RpcResult.class);
    }

    public <T> T parseModel(String json, Class<T> type) throws JsonParsingException {
        try {
            T model = mGson.fromJson(json, type);
            if (model == null) {
                throw new JsonParsingException("No " + type.getSimpleName() + " in empty json", null);
            }
            return model;
        } catch (JsonParseException e) {
            throw new JsonParsingException("Cannot parse " + type.getSimpleName(), e);
        }
    }

    /** The JSON of a model, named the way the backend names its fields. */
    public String toJson(Object model) throws JsonParsingException {
        try {
            return mGson.toJson(model);
        } catch (JsonIOException e) {
            throw new JsonParsingException("Cannot write " + model.getClass().getSimpleName(), e);
        }
    }
}

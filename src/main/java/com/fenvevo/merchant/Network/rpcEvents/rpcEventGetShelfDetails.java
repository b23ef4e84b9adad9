package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.merchant.Models.kcShelf;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/** The merchant's catalogue: its shelves, each with its products. */
public class rpcEventGetShelfDetails extends rpcEvent {

    public rpcEventGetShelfDetails(JSONObject response) {
        super(response);
    }

    public ArrayList<kcShelf> getShelves() {
        ArrayList<kcShelf> shelves = new ArrayList<>();
        JSONArray array = jsonUtil.getArrayObject(mResponse, "result.shelves");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                kcShelf shelf = new kcShelf();
                shelf.fromJson(json);
                shelf.loadProducts(json.optJSONArray("products"));
                shelves.add(shelf);
            }
        }
        return shelves;
    }
}

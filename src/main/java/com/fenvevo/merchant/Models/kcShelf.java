package com.fenvevo.merchant.Models;

import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A shelf of the merchant's catalogue: its name, its place in the order of shelves, and its products. */
public class kcShelf extends kcEntity {

    private String mName;
    private int mOrder;
    private final List<kcProduct> mProducts = new ArrayList<>();

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getOrder() {
        return mOrder;
    }

    public void addProduct(kcProduct product) {
        mProducts.add(product);
    }

    public boolean removeProduct(kcProduct product) {
        return mProducts.remove(product);
    }

    /** Reads the shelf's products and puts them in the product cache too. */
    public void loadProducts(JSONArray products) {
        mProducts.clear();
        if (products != null) {
            for (int i = 0; i < products.length(); i++) {
                kcProduct product = new kcProduct();
                product.fromJson(products.optJSONObject(i));
                product.setShelfId(mId);
                mProducts.add(product);
                ProductsModel.Instance().addEntity(product);
            }
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        jsonUtil.setInt(json, "id", mId);
        jsonUtil.setString(json, "name", mName);
        jsonUtil.setInt(json, "order", mOrder);
        return json;
    }

    @Override
    public void fromJson(JSONObject json) {
        mId = json.optInt("id");
        mName = json.optString("name", null);
        mOrder = json.optInt("order");
    }
}

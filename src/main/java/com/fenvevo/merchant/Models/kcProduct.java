package com.fenvevo.merchant.Models;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * A catalogue product: title, VAT rate, picture and prices, on a shelf of the merchant's shelves.
 * A custom item is one made up for a single order (no id from the backend).
 */
public class kcProduct extends kcEntity {

    private int mShelfId;
    private String mTitle;
    private int mVatId;
    private String mImageUrl;
    private boolean mIsCustomItem;
    private final List<kcPrice> mPrices = new ArrayList<>();

    public int getShelfId() {
        return mShelfId;
    }

    public void setShelfId(int shelfId) {
        mShelfId = shelfId;
    }

    /** The shelf of the logged-in merchant's shelves that holds this product. */
    public kcShelf getShelf() {
        return CoreState.Instance().get(UserModel.class).getShelvesModel().getShelf(mShelfId);
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public int getVatId() {
        return mVatId;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public boolean isCustomItem() {
        return mIsCustomItem;
    }

    public void setIsCustomItem(boolean isCustomItem) {
        mIsCustomItem = isCustomItem;
    }

    /** True until the backend has given the product its id. */
    public boolean isNewProduct() {
        return mId <= 0;
    }

    public boolean addPrice(kcPrice price) {
        return mPrices.add(price);
    }

    public boolean removePrice(kcPrice price) {
        return mPrices.remove(price);
    }

    public BigDecimal getNetBalance(int priceIndex) {
        return mPrices.get(priceIndex).getNet();
    }

    public String getPriceLabelOnly(int priceIndex) {
        return mPrices.get(priceIndex).getLabel();
    }

    public int getPriceIdFrom(int priceIndex) {
        return mPrices.get(priceIndex).getId();
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        jsonUtil.setInt(json, "id", mId);
        jsonUtil.setInt(json, "shelf_id", mShelfId);
        jsonUtil.setString(json, "title", mTitle);
        jsonUtil.setInt(json, "vat_id", mVatId);
        jsonUtil.setString(json, "image_url", mImageUrl);
        JSONArray prices = new JSONArray();
        for (kcPrice price : mPrices) {
            prices.put(price.toJson());
        }
        jsonUtil.setObject(json, "prices", prices);
        return json;
    }

    @Override
    public void fromJson(JSONObject json) {
        mId = json.optInt("id");
        mShelfId = json.optInt("shelf_id");
        mTitle = json.optString("title", null);
        mVatId = json.optInt("vat_id");
        mImageUrl = json.optString("image_url", null);
        JSONArray prices = json.optJSONArray("prices");
        if (prices != null) {
            mPrices.clear();
            for (int i = 0; i < prices.length(); i++) {
                mPrices.add(kcPrice.fromJson(prices.optJSONObject(i)));
            }
        }
    }
}

package com.fenvevo.merchant.Network.rpcActions;

import android.graphics.Bitmap;
import android.util.Base64;

import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventAddProductPicture;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;

/** Uploads the picture of a catalogue product, as a base64 JPEG. */
public class rpcActionAddProductPicture extends rpcAction {

    private final int mProductId;
    private final Bitmap mBitmap;

    public rpcActionAddProductPicture(int productId, Bitmap bitmap) {
        super("catalogue", "add_product_picture");
        mProductId = productId;
        mBitmap = bitmap;
    }

    @Override
    public JSONObject jsonObject() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        JSONObject params = new JSONObject();
        jsonUtil.setInt(params, "id", mProductId);
        jsonUtil.setString(params, "picture", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
        return params;
    }

    @Override
    public rpcEvent createEvent(JSONObject response) {
        return new rpcEventAddProductPicture(response);
    }
}

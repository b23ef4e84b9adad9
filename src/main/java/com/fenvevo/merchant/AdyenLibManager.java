package com.fenvevo.merchant;

import android.graphics.Bitmap;
import android.util.Base64;

import com.fenvevo.adyen.AdyenCredentials;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.events.SendAdyenResponseEvent;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's side of the POS vendor (Adyen) payment library: signs the merchant in with the
 * vendor account from the user's details, and hands the cardholder's signature (or its abort)
 * of the running payment to the transaction gateway.
 */
public class AdyenLibManager {

    public interface LoginCompleteListener {
        void onSuccess();

        void onError(List<Object> errors);
    }

    private AdyenCredentials mCredentials;

    public void login(AdyenCredentials credentials, LoginCompleteListener listener) {
        List<Object> errors = new ArrayList<>();
        if (credentials == null || credentials.getUsername() == null || credentials.getPassword() == null) {
            errors.add("No POS vendor account");
            listener.onError(errors);
            return;
        }
        mCredentials = credentials;
        listener.onSuccess();
    }

    public void finalizeSignature(Bitmap signature, JSONObject signatureData) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        signature.compress(Bitmap.CompressFormat.PNG, 100, out);
        JSONObject response = new JSONObject();
        jsonUtil.setString(response, "signature", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
        jsonUtil.setObject(response, "signature_data", signatureData);
        sendResponse(response);
    }

    public void abortSignature() {
        JSONObject response = new JSONObject();
        jsonUtil.setBool(response, "signature_aborted", true);
        sendResponse(response);
    }

    private void sendResponse(JSONObject response) {
        jsonUtil.setString(response, "username", mCredentials != null ? mCredentials.getUsername() : null);
        CoreState.getBus().post(new SendAdyenResponseEvent(OrderModel.Instance().getTxGatewayTransactionId(), response, null));
    }
}

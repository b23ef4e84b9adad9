package com.fenvevo.merchant.util;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Headers for the backend's web pages shown in the SDK: the merchant's access token.
 */
public final class WebViewUtils {

    private WebViewUtils() {
    }

    public static Map<String, String> getSumUpHeader() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + CoreState.Instance().get(UserModel.class).getAccessToken());
        return headers;
    }
}

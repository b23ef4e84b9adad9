package com.fenvevo.merchant.Network;

import android.content.Context;

import java.io.IOException;
import java.security.GeneralSecurityException;

import okhttp3.OkHttpClient;

/**
 * Builds the SDK's HTTP client. No backend certificate pins ship with the tree, so the client
 * trusts the system's certificate authorities; it does not retry failed connections on its own.
 */
public class SSLPinningOkHttpClientFactory {

    public static OkHttpClient get(Context context) throws GeneralSecurityException, IOException {
        return new OkHttpClient.Builder()
                .retryOnConnectionFailure(false)
                .build();
    }
}

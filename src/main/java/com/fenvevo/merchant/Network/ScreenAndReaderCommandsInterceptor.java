package com.fenvevo.merchant.Network;

import com.fenvevo.android.logging.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sits in every backend call and logs the calls to the transaction gateway, whose answers carry
 * the screens and card reader commands of a payment.
 */
public class ScreenAndReaderCommandsInterceptor implements Interceptor {

    private final String mTransactionGatewayUrl;

    public ScreenAndReaderCommandsInterceptor(String transactionGatewayUrl) {
        mTransactionGatewayUrl = transactionGatewayUrl;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        if (mTransactionGatewayUrl != null && request.url().toString().startsWith(mTransactionGatewayUrl)) {
            Log.d("Transaction gateway " + request.url() + " answered " + response.code());
        }
        return response;
    }
}

/*
 * OkHttp interceptor that passes each request down the chain unchanged. When the response arrives,
 * it reads the TLS version and cipher suite negotiated in that response's handshake. The response
 * is returned as received.
 */
package com.fenvevo.merchant.reader.network;

import okhttp3.CipherSuite;
import okhttp3.Handshake;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.Objects;

public class SSLHandShakeInterceptor implements Interceptor {

    private void printTlsAndCipherSuiteInfo(Response response) {
        // A response can lack a handshake, for example over plain HTTP, which is why both values
        // are null-checked.
        if (response != null) {
            Handshake handshake = response.handshake();

            if (handshake != null) {
                CipherSuite cipherSuite = handshake.cipherSuite();
                Objects.toString(handshake.tlsVersion());
                Objects.toString(cipherSuite);
            }
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        printTlsAndCipherSuiteInfo(response);
        return response;
    }
}

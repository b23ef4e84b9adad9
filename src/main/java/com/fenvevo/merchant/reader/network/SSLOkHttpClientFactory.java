/*
 * Builds the OkHttpClient for network calls, choosing between two setups based on
 * ReaderModuleCoreState.byPassSSL. The bypass path returns a plain client with the default socket
 * factory. The other path limits connections to TLS 1.2 twice, once through a ConnectionSpec and
 * once through TLSSocketFactory, and adds SSLHandShakeInterceptor. Both setups turn off automatic
 * retry on connection failure.
 */
package com.fenvevo.merchant.reader.network;

import android.content.Context;

import com.fenvevo.merchant.CoreState;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SSLOkHttpClientFactory {
    public static OkHttpClient get(Context context) throws KeyStoreException, NoSuchAlgorithmException {

        if (CoreState.byPassSSL()) {
            return new OkHttpClient.Builder()
                    .socketFactory(new OkHttpClient().socketFactory())
                    .retryOnConnectionFailure(false)
                    .build();
        } else {
            // MODERN_TLS supplies the cipher list, and tlsVersions narrows the protocol to TLS 1.2
            // alone. A server that offers only other versions fails the handshake.
            ConnectionSpec connectionSpec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_2).build();

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm()
            );
            trustManagerFactory.init(KeyStore.getInstance(KeyStore.getDefaultType()));
            // The two-argument sslSocketFactory form passes the trust manager to OkHttp
            // explicitly. The first trust manager is cast to X509TrustManager, so if it is any
            // other type this throws ClassCastException.
            return new OkHttpClient.Builder()
                    .sslSocketFactory(
                            new TLSSocketFactory(new OkHttpClient().sslSocketFactory()),
                            (X509TrustManager) trustManagerFactory.getTrustManagers()[0]
                    )
                    .connectionSpecs(Collections.singletonList(connectionSpec))
                    .addInterceptor(new SSLHandShakeInterceptor())
                    .retryOnConnectionFailure(false)
                    .build();
        }
    }
}

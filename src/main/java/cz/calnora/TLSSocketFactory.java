package cz.calnora;

import javax.net.ssl.HttpsURLConnection;

// The SSL socket factory of HttpsURLConnection, limited to TLSv1.2.
public class TLSSocketFactory extends com.fenvevo.merchant.reader.network.TLSSocketFactory {

    public TLSSocketFactory() {
        super(HttpsURLConnection.getDefaultSSLSocketFactory());
    }
}

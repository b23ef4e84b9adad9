/*
 * SSLSocketFactory decorator that hands every socket creation to a wrapped factory and then limits
 * the new socket to TLSv1.2. Cipher suite queries go straight through, so the only difference from
 * the wrapped factory's sockets is the enabled protocol list. SSLOkHttpClientFactory creates it
 * around OkHttp's default SSL socket factory.
 */
package com.fenvevo.merchant.reader.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TLSSocketFactory extends SSLSocketFactory {

    /**
     * Set once in the constructor, and every override forwards to it.
     */
    private SSLSocketFactory mSSLSocketFactory;

    protected TLSSocketFactory(SSLSocketFactory sslSocketFactory) {
        mSSLSocketFactory = sslSocketFactory;
    }

    /**
     * Null and non-SSL sockets pass through untouched. setEnabledProtocols replaces the whole
     * list, so a socket that defaulted to TLSv1.2 and TLSv1.3 ends up with TLSv1.2 only.
     */
    private Socket enableTLSOnSocket(Socket socket) {
        if (socket != null && socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.2"});
        }
        return socket;
    }

    @Override
    public Socket createSocket() throws IOException {
        // The unconnected socket is restricted before the caller connects it, so its later
        // handshake can offer only TLSv1.2.
        return enableTLSOnSocket(mSSLSocketFactory.createSocket());
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return mSSLSocketFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mSSLSocketFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over the existing socket s. autoClose decides whether closing the TLS socket
        // also closes s.
        return enableTLSOnSocket(mSSLSocketFactory.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTLSOnSocket(mSSLSocketFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTLSOnSocket(mSSLSocketFactory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLSOnSocket(mSSLSocketFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLSOnSocket(mSSLSocketFactory.createSocket(address, port, localAddress, localPort));
    }
}

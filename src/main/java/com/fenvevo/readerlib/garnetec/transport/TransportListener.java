package com.fenvevo.readerlib.garnetec.transport;

/**
 * Receives what happens on a {@link GarneTecTransport}.
 */
public interface TransportListener {

    void onReceive(byte[] data);

    void onMessageSent();

    void onTransportReady();

    void onTransportError();

    void onFatalTransportError();

    void onTransportDisconnected();

    void cancelInitTimeout();

    void installInitTimeout();
}

package com.fenvevo.readerlib.garnetec.transport;

/**
 * The link to the reader (Bluetooth Smart or audio jack) that carries the framed messages.
 */
public interface GarneTecTransport {

    void sendData(byte[] data);

    void disconnect();

    void cleanup();

    boolean isConnected();
}

package com.fenvevo.readerlib.garnetec.comm;

/**
 * Receives what the audio modem library reports.
 */
public interface YouTransactorAndroidLibObserver {

    void onLibReady();

    void onMessageSent(String message);

    void onReceive(byte[] data);

    void onError(Exception exception);
}

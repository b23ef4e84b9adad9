package com.fenvevo.readerlib.garnetec.transport;

import static org.junit.Assert.assertTrue;

/** What an audio-jack transport's tests hear from the transport: ready, the frame sent, the frame received. */
class JackListener implements TransportListener {
    volatile boolean ready;
    volatile boolean sent;
    volatile byte[] received;

    @Override public void onReceive(byte[] data) { received = data; }
    @Override public void onMessageSent() { sent = true; }
    @Override public void onTransportReady() { ready = true; }
    @Override public void onTransportError() { }
    @Override public void onFatalTransportError() { }
    @Override public void onTransportDisconnected() { }
    @Override public void cancelInitTimeout() { }
    @Override public void installInitTimeout() { }

    /** Waits until the transport's threads have sent the frame and heard the answer. */
    void waitForAnswer() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!(received != null && sent) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertTrue("condition not reached", received != null && sent);
    }
}

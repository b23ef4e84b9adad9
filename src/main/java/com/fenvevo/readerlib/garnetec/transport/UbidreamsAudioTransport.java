/*
 * Adapts a singleton audio library to the transport interface: the constructor obtains it with an
 * observer that forwards readiness, sent, received and error events to the listener. sendData and
 * cleanup go straight to the library, disconnect does nothing, and connection state is the TRRS
 * plug detection from AudioTransport.
 */
package com.fenvevo.readerlib.garnetec.transport;

import android.content.Context;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.garnetec.comm.YouTransactorAndroidLib;
import com.fenvevo.readerlib.garnetec.comm.YouTransactorAndroidLibObserver;

public class UbidreamsAudioTransport extends AudioTransport implements GarneTecTransport {

    private final YouTransactorAndroidLib mYouTransactorAndroidLib;

    public UbidreamsAudioTransport(Context context, final TransportListener transportListener) {
        super(context);
        // Library errors map to the listener's onTransportError rather than onFatalTransportError,
        // and the sent message text is not passed on.
        mYouTransactorAndroidLib = YouTransactorAndroidLib.getInstance(context, new YouTransactorAndroidLibObserver() {
            @Override
            public void onLibReady() {
                transportListener.onTransportReady();
            }

            @Override
            public void onMessageSent(String message) {
                transportListener.onMessageSent();
            }

            @Override
            public void onReceive(byte[] bArray) {
                transportListener.onReceive(bArray);
            }

            @Override
            public void onError(Exception exception) {
                transportListener.onTransportError();
            }
        });
        // The library version is logged once per construction.
        Log.i("Ubidreams library Version: " + mYouTransactorAndroidLib.getVersion());
    }

    @Override
    public void sendData(byte[] data) {
        mYouTransactorAndroidLib.sendData(data);
    }

    @Override
    public void disconnect() {
        // stub: does not apply to audio transport
    }

    @Override
    public void cleanup() {
        mYouTransactorAndroidLib.cleanup();
    }

    @Override
    public boolean isConnected() {
        // Means a four-contact plug is detected; it does not confirm that the library is ready.
        return mAudioPlugStateManager.isTrrsConnected();
    }
}

/*
 * An audio-jack transport that hands framing and sound I/O to the shared NativeManchesterWrapper
 * instance. The constructor configures the wrapper from ReaderParameters: sample rate divider,
 * OpenSL use and audio source. It then starts the wrapper and reports readiness after a fixed
 * one-second delay rather than on any reply. The wrapper's delegate callbacks onReceived and
 * onSent are forwarded unchanged to the listener, and connection state comes from the TRRS plug
 * detection in AudioTransport.
 */
package com.fenvevo.readerlib.garnetec.transport;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.utils.HexUtils;

import de.lanrivel.sumup.garnetec.manchesterlib.NativeManchesterWrapper;
import de.lanrivel.sumup.garnetec.manchesterlib.e_2;

import java.io.IOException;

public class ManchesterTransport extends AudioTransport implements GarneTecTransport, e_2 {

    private NativeManchesterWrapper mNativeManchesterWrapper;
    private TransportListener mTransportListener;
    private Handler mHandler = new Handler();

    public ManchesterTransport(Context context,
                               TransportListener listener,
                               ReaderParameters readerParameters) {
        super(context);
        mTransportListener = listener;

        try {

            mNativeManchesterWrapper = NativeManchesterWrapper.getInstance();
            // The delegate is set before start, so data received from the first moment reaches
            // this instance.
            mNativeManchesterWrapper.setDelegate(this);
            mNativeManchesterWrapper.setSampleRateDivider(readerParameters.getTxSampleRateDivider());

            Log.i("Using OpenSL: " + readerParameters.isUseOpenSL());
            mNativeManchesterWrapper.setUseOpenSL(readerParameters.isUseOpenSL());
            // Voice-recognition source when the parameters ask for it, the plain microphone
            // otherwise.
            if (readerParameters.isUseVoiceRecognitionMode()) {
                mNativeManchesterWrapper.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
            } else {
                mNativeManchesterWrapper.setAudioSource(MediaRecorder.AudioSource.MIC);
            }

            mNativeManchesterWrapper.start(context);

            // Readiness is time-based, one second after start; cleanup removes this runnable if it
            // has not run yet.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mTransportListener.onTransportReady();
                }
            }, 1000);

        } catch (IOException e) {
            // A start or setup IOException is reported as fatal, and no readiness callback is
            // scheduled.
            Log.e("Error initializing Manchester transport " + e);
            mTransportListener.onFatalTransportError();
        }
    }

    @Override
    public void disconnect() {
        Log.w("stub -- does not apply to audio transport");
    }

    public void cleanup() {
        mHandler.removeCallbacksAndMessages(null);
        // Pending readiness is cancelled before the wrapper is released, so the listener is not
        // told the transport is ready after cleanup.
        mNativeManchesterWrapper.release();
    }

    @Override
    public boolean isConnected() {
        return mAudioPlugStateManager.isTrrsConnected();
    }

    /**
     * byteLen is not used; the whole result array is forwarded.
     */
    @Override
    public void onReceived(int byteLen, byte[] result) {
        mTransportListener.onReceive(result);
    }

    @Override
    public void onSent(int byteLen) {
        mTransportListener.onMessageSent();
    }

    @Override
    public void sendData(byte[] data) {
        Log.i("Sending Data() data: " + HexUtils.bsToString(data));
        mNativeManchesterWrapper.send(data);
    }
}

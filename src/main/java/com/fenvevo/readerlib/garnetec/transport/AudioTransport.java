package com.fenvevo.readerlib.garnetec.transport;

import android.content.Context;

import com.fenvevo.readerlib.AudioPlugStateManager;

/**
 * A transport over the audio jack: connected while a headset with microphone (TRRS) is plugged in.
 */
public abstract class AudioTransport {

    protected final AudioPlugStateManager mAudioPlugStateManager;

    public AudioTransport(Context context) {
        mAudioPlugStateManager = new AudioPlugStateManager(context, null);
    }
}

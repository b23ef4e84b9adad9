/*
 * Stand-in for Pure Data for Android (libpd), which is not on Maven Central: the service that runs Pd's audio.
 * It keeps the audio settings and whether audio runs; there is no native audio behind it.
 * Member names are the ones the calling code uses.
 */
package org.puredata.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;

public class PdService extends Service {

    /** The binder handed to clients; {@link #a()} gives the service. */
    public class d_2 extends Binder {
        public PdService a() {
            return PdService.this;
        }
    }

    private final d_2 mBinder = new d_2();
    private int mSampleRate;
    private boolean mAudioInitialised;
    private boolean mAudioRunning;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /** Initialise audio: sample rate, input channels, output channels, buffer size (-1: default). */
    public synchronized void a(int sampleRate, int inChannels, int outChannels, float bufferSizeMs) throws IOException {
        if (sampleRate <= 0) {
            throw new IOException("Invalid sample rate " + sampleRate);
        }
        mSampleRate = sampleRate;
        mAudioInitialised = true;
    }

    /** Start audio. */
    public synchronized void b() {
        if (!mAudioInitialised) {
            throw new IllegalStateException("Audio not initialised");
        }
        mAudioRunning = true;
    }

    /** Stop audio. */
    public synchronized void c() {
        mAudioRunning = false;
    }
}

package de.lanrivel.sumup.garnetec.manchesterlib;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * The device's audio output configuration: frames per buffer and sample rate.
 */
class j_2 {

    private static final int DEFAULT_FRAMES_PER_BUFFER = 256;

    private final int mFramesPerBuffer;
    private final int mSampleRate;

    private j_2(int framesPerBuffer, int sampleRate) {
        mFramesPerBuffer = framesPerBuffer;
        mSampleRate = sampleRate;
    }

    static j_2 a(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int framesPerBuffer = parse(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER),
                DEFAULT_FRAMES_PER_BUFFER);
        int sampleRate = parse(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE),
                AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC));
        return new j_2(framesPerBuffer, sampleRate);
    }

    private static int parse(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    int a() {
        return mFramesPerBuffer;
    }

    int b() {
        return mSampleRate;
    }
}

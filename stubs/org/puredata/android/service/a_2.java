/*
 * Stand-in for Pure Data for Android (libpd), which is not on Maven Central: reads the device's audio
 * parameters before the Pd service starts. The name is the one the calling code uses.
 */
package org.puredata.android.service;

import android.content.Context;
import android.media.AudioManager;

public final class a_2 {

    static String sOutputSampleRate;

    private a_2() {
    }

    public static synchronized void a(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        sOutputSampleRate = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
    }
}

/*
 * Formats reader identity bytes and plays a short audio tone. Firmware versions become dotted
 * decimal strings, or an int built from their first four bytes. Serial numbers are read as
 * big-endian longs, shifted right by two and printed zero-padded to twelve digits.
 * wakeGarneTecAudio synthesises a 1.5-second 1 kHz sine wave as 16-bit PCM and plays it once
 * through a static AudioTrack that releases itself when playback reaches the end.
 */
package com.fenvevo.readerlib.garnetec.util;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.utils.HexUtils;

import java.util.Locale;

public class GarneTecUtils {

    /**
     * This is the number of leading bytes that getFirmwareVersionInteger reads.
     */
    public static final int SVPP_SOFTWARE_VERSION_BYTES_LENGTH = 4;

    /**
     * Each byte is printed as an unsigned decimal, so {1, 2, 0xFF} gives "1.2.255"; null gives ""
     * and an empty array also gives "".
     */
    public static String getFirmwareVersionAsString(byte[] firmwareVersion) {
        if (firmwareVersion == null) {
            return "";
        }
        StringBuilder version = new StringBuilder();
        for (int i = 0; i < firmwareVersion.length; i++) {
            version.append(Utils.unsignedByte(firmwareVersion[i]));
            if (i < firmwareVersion.length - 1) {
                // 0x2E = '.'
                version.append(".");
            }
        }
        return version.toString();
    }

    public static int getFirmwareVersionInteger(byte[] firmwareVersion) {
        if (firmwareVersion == null) {
            return 0;
        }
        // The first four bytes are read big-endian, so {1, 2, 3, 4} gives 0x01020304 = 16909060;
        // shorter arrays make binaryBsToInt throw IllegalArgumentException.
        return HexUtils.binaryBsToInt(firmwareVersion, SVPP_SOFTWARE_VERSION_BYTES_LENGTH);
    }

    public static long getSerialNumberAsLong(byte[] serialNumberBytes) {
        // A null array throws NullPointerException here, and an empty one returns 0.
        if (serialNumberBytes.length == 0) {
            return 0;
        }
        // The bytes are read as a big-endian long and the two lowest bits are dropped, so {0x00,
        // 0x10} = 16 gives 4.
        return Long.valueOf(HexUtils.binaryBsToLong(serialNumberBytes)) >> 2;
    }

    public static String getSerialNumberAsString(byte[] serialNumberBytes) {
        // The value is padded to at least twelve digits, so 4 gives "000000000004"; longer values
        // are printed in full.
        return String.format(Locale.ENGLISH, "%012d", getSerialNumberAsLong(serialNumberBytes));
    }

    public static boolean wakeGarneTecAudio() {
        double durationS = 1.5;
        int fs = 8000;
        // 1.5 s at 8000 Hz gives 12000 samples, and each 16-bit sample needs two bytes, so the
        // buffer holds 24000 bytes.
        int numSamples = (int) (durationS * fs);
        double freq0 = 1000;

        double[] sample = new double[numSamples];
        byte[] generatedSnd = new byte[2 * numSamples];
        for (int i = 0; i < numSamples; ++i) {
            // fs / freq0 = 8 samples per period, so one full sine cycle repeats every 8 samples.
            sample[i] = Math.sin(2 * Math.PI * i / (fs / freq0));
        }

        // convert soundtones to PCM
        int idx = 0;
        for (final double dVal : sample) {
            // Scaling by 32767 maps the range -1..1 onto the full signed 16-bit range.
            final short val = (short) ((dVal * 32767));
            // The low byte is written first, giving little-endian PCM samples.
            generatedSnd[idx++] = (byte) (val & 0x00ff);
            generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
        }

        // MODE_STATIC with a buffer sized to the whole tone means all data must be written before
        // play().
        AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                fs, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, generatedSnd.length, AudioTrack.MODE_STATIC);
        audioTrack.write(generatedSnd, 0, generatedSnd.length);

        // A track that failed to initialise is released at once, and the method reports false.
        if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
            Log.w("AudioTrack not initialized. Aborting play()");
            audioTrack.release();
            return false;
        }

        // For mono audio one frame is one sample, so the marker fires at the last sample and the
        // listener releases the track; play() returns at once, so true is returned before the tone
        // ends.
        audioTrack.setNotificationMarkerPosition(numSamples);
        audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
            @Override
            public void onMarkerReached(AudioTrack track) {
                track.release();
            }

            @Override
            public void onPeriodicNotification(AudioTrack track) {
            }
        });
        audioTrack.play();

        return true;
    }
}

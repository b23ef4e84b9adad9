package com.fenvevo.readerlib.garnetec.manchester.negotiation;

import android.media.AudioManager;
import android.media.AudioTrack;

import com.fenvevo.readerlib.garnetec.util.Utils;
import com.fenvevo.readerlib.utils.tlv.ConstructedObject;
import com.fenvevo.readerlib.utils.tlv.PrimitiveObject;
import com.fenvevo.readerlib.utils.tlv.TlvObj;

public class ManchesterUtil {

    private static final int MODULE_ID = 1;
    private static final int COMMAND_ID = 0x10;
    private static final int SEQUENCE_NUMBER = 1;
    // Length in bytes of moduleId and commandId
    private static final int MODULE_ID_AND_COMMAND_ID_LENGTH = 2;

    public static final int PRECARRIER_MS = 30;

    public static final int DEFAULT_RX_DIVIDER_MAX = 40;
    public static final int DEFAULT_RX_DIVIDER = 20;
    public static final int DEFAULT_RX_DIVIDER_TARGET = 4;

    public static final int DEFAULT_TX_DIVIDER_MAX = 20;
    public static final int DEFAULT_TX_DIVIDER = 20;
    public static final int DEFAULT_TX_DIVIDER_TARGET = 4;

    /**
     * Returns the native output sample rate of the device in Hz that is used as the numerator for dividing
     * and calculating the frequency of the manchester communication. See
     * {@link ManchesterUtil#calcFrequencyHz(int, int)}.
     *
     * @return the sample rate of the device in Hz
     */
    public static int getDeviceSampleRate() {
        return AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
    }

    /**
     * Returns the communication frequency in Hz.
     *
     * @param deviceSampleRate The sample rate should be queried once at device startup with
     *                         {@link ManchesterUtil#getDeviceSampleRate()}.
     * @param divider          the frequency divider
     * @return the frequency in Hz.
     */
    public static float calcFrequencyHz(final int deviceSampleRate, final int divider) {
        if (divider == 0) {
            return 0;
        } else {
            return (float) deviceSampleRate / divider;
        }
    }

    /**
     * Returns the communication frequency in milliHz.
     *
     * @param deviceSampleRate The sample rate should be queried once at device startup with
     *                         {@link ManchesterUtil#getDeviceSampleRate()}.
     * @param divider          the frequency divider
     * @return the frequency in milliHz.
     */
    public static float calcFrequencyMilliHz(final int deviceSampleRate, final int divider) {
        return 1000 * calcFrequencyHz(deviceSampleRate, divider);
    }

    /**
     * Uses {@link #getDeviceSampleRate()} as the deviceSampleRate to calculate the {@link #calcFrequencyMilliHz(int, int)}
     *
     * @param divider the frequency divider
     * @return the frequency in milliHz.
     */
    public static float calcFrequencyMilliHz(final int divider) {
        return ManchesterUtil.calcFrequencyMilliHz(getDeviceSampleRate(), divider);
    }

    public static byte[] createSetComParametersCommand(final int precarrier_ms, final int baudrate_milliHz) {
        final byte[] precarrierBytes = Utils.intToBytes(precarrier_ms);
        final byte[] baudrateBytes = Utils.intToBytes(baudrate_milliHz);

        final PrimitiveObject baudrate = new PrimitiveObject(0xC1, baudrateBytes);
        final PrimitiveObject duration = new PrimitiveObject(0xC2, precarrierBytes);
        byte[] serializedPayload = new ConstructedObject(0xE1, new TlvObj[]{duration, baudrate}).serialize();
        return Utils
                .concatByteArrays(
                        Utils.getBlockLengthBytes(serializedPayload.length + MODULE_ID_AND_COMMAND_ID_LENGTH),
                        new byte[]{MODULE_ID, SEQUENCE_NUMBER, COMMAND_ID},
                        serializedPayload);
    }

}

/*
 * Stand-in for a PIN+ reader on the phone's audio jack (the Manchester modem), which can't be had here. A test plugs it
 * in (this sends the sticky headset-plug broadcast, with microphone, of a TRRS plug) and joins it to the phone's audio:
 * each sample of the phone's output (left channel) to hear(), and the phone's microphone reads from record().
 * What the phone plays is decoded as the codec stand-in codes it (stubs/manchestercodec/ManchesterAudio), at the rate
 * heard; each frame goes to a PinPlusReader, and the reader's
 * answers are played back to the microphone as Manchester audio at the reader's rate: a set-communication-parameters
 * command (01 10, its baud rate in mHz under tag C1) sets that rate for what the reader sends next.
 */
package pinplusreader;

import android.content.Context;
import android.content.Intent;

import com.fenvevo.readerlib.garnetec.transport.TransportListener;

import manchestercodec.ManchesterAudio;

import java.util.ArrayDeque;
import java.util.Map;

public class PinPlusJack {

    /** The phone's audio sample rate. */
    public static final int SAMPLE_RATE = 44100;
    private static final short LEVEL = 8000;

    private final PinPlusReader mReader;
    private final ArrayDeque<Short> mMicrophone = new ArrayDeque<>();
    private volatile int mDivider = 20;

    private final ManchesterAudio mDecoder = new ManchesterAudio();

    /** Plugs a PIN+ reader with the given data (by device-info tag) into the jack. */
    @SuppressWarnings("deprecation")
    public static PinPlusJack plugIn(Context context, Map<Integer, byte[]> deviceInfo) {
        PinPlusJack jack = new PinPlusJack(deviceInfo);
        context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        return jack;
    }

    private PinPlusJack(Map<Integer, byte[]> deviceInfo) {
        mReader = new PinPlusReader(new Speaker(), deviceInfo);
        mReader.connect();
    }

    /** The phone's microphone records what the reader plays (silence when it plays nothing). */
    public int record(short[] audioData, int offsetInShorts, int sizeInShorts) {
        synchronized (mMicrophone) {
            for (int i = 0; i < sizeInShorts; i++) {
                Short sample = mMicrophone.poll();
                audioData[offsetInShorts + i] = sample == null ? 0 : sample;
            }
        }
        return sizeInShorts;
    }

    /** The reader hears a sample the phone plays. */
    public synchronized void hear(short sample) {
        byte[] frame = mDecoder.hear(sample);
        if (frame != null) {
            setRate(frame);
            mReader.sendData(frame);
        }
    }

    /** A set-communication-parameters frame (E1: C2 precarrier, C1 baud rate in mHz, four bytes each) sets the reader's rate. */
    private void setRate(byte[] frame) {
        for (int i = 0; i + 14 <= frame.length; i++) {
            if ((frame[i] & 0xFF) == 0xE1 && (frame[i + 2] & 0xFF) == 0xC2 && (frame[i + 8] & 0xFF) == 0xC1) {
                long baud = 0;
                for (int j = i + 10; j < i + 14; j++) {
                    baud = (baud << 8) | (frame[j] & 0xFF);
                }
                mDivider = (int) Math.round(SAMPLE_RATE * 1000.0 / baud);
                return;
            }
        }
    }

    /** The reader's side of the jack: its frames are played to the phone's microphone. */
    private class Speaker implements TransportListener {
        @Override
        public void onReceive(byte[] frame) {
            synchronized (mMicrophone) {
                ManchesterAudio.play(frame, mDivider, LEVEL, mMicrophone);
            }
        }

        @Override public void onMessageSent() { }
        @Override public void onTransportReady() { }
        @Override public void onTransportError() { }
        @Override public void onFatalTransportError() { }
        @Override public void onTransportDisconnected() { }
        @Override public void cancelInitTimeout() { }
        @Override public void installInitTimeout() { }
    }
}

/*
 * Stand-in for a PIN+ reader on the phone's audio jack (the Manchester modem), which can't be had here. A test plugs it
 * in (this sends the sticky headset-plug broadcast, with microphone, of a TRRS plug) and joins it to the phone's audio:
 * each sample of the phone's output (left channel) to hear(), and the phone's microphone reads from record().
 * What the phone plays is decoded as the codec stand-in (stubs/manchestercodec) codes it, at the rate heard (the
 * first half-bit of a message gives the samples per half-bit); each frame goes to a PinPlusReader, and the reader's
 * answers are played back to the microphone as Manchester audio at the reader's rate: a set-communication-parameters
 * command (01 10, its baud rate in mHz under tag C1) sets that rate for what the reader sends next.
 */
package pinplusreader;

import android.content.Context;
import android.content.Intent;

import com.fenvevo.readerlib.garnetec.transport.TransportListener;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Map;

public class PinPlusJack {

    /** The phone's audio sample rate. */
    public static final int SAMPLE_RATE = 44100;
    private static final short LEVEL = 8000;

    private final PinPlusReader mReader;
    private final ArrayDeque<Short> mMicrophone = new ArrayDeque<>();
    private volatile int mDivider = 20;

    // the decoder of what the phone plays
    private int mRun;
    private int mSign;
    private int mHalfDivider;
    private int mPosition = -1;
    private int mFirstHalf;
    private int mHalves;
    private final ByteArrayOutputStream mHeard = new ByteArrayOutputStream();
    private int mBits;
    private int mByte;
    private int mLength;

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
        int sign = Integer.signum(sample);
        if (mPosition < 0) {
            // the first half-bit of a message: its length is the rate
            if (sign == 0 || mRun == 0 || sign == mSign) {
                mRun = sign == 0 ? 0 : mRun + 1;
                mSign = sign;
                return;
            }
            mHalfDivider = mRun;
            mRun = 0;
            mFirstHalf = mSign;
            mHalves = 1;
            mPosition = 0;
            mBits = 0;
            mByte = 0;
            mLength = -1;
            mHeard.reset();
        }
        if (mPosition == mHalfDivider / 2) {
            if (mHalves % 2 == 0) {
                mFirstHalf = sign;
            } else if (mFirstHalf == 0 || sign == mFirstHalf) {
                mPosition = -1;
                return;
            } else {
                bit(mFirstHalf > 0 ? 1 : 0);
                if (mPosition < 0) {
                    return;
                }
            }
            mHalves++;
        }
        mPosition = (mPosition + 1) % mHalfDivider;
    }

    private void bit(int bit) {
        mByte = (mByte << 1) | bit;
        if (++mBits % 8 != 0) {
            return;
        }
        if (mBits == 16) {
            mLength = mByte & 0xFFFF;
        } else if (mBits > 16) {
            mHeard.write(mByte);
        }
        if (mBits >= 16) {
            mByte = 0;
        }
        if (mLength >= 0 && mHeard.size() == mLength) {
            mPosition = -1;
            byte[] frame = mHeard.toByteArray();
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
            byte[] message = new byte[frame.length + 2];
            message[0] = (byte) (frame.length >> 8);
            message[1] = (byte) frame.length;
            System.arraycopy(frame, 0, message, 2, frame.length);
            synchronized (mMicrophone) {
                int divider = mDivider;
                for (byte b : message) {
                    for (int bit = 7; bit >= 0; bit--) {
                        boolean one = ((b >> bit) & 1) == 1;
                        play(one ? LEVEL : -LEVEL, divider);
                        play(one ? -LEVEL : LEVEL, divider);
                    }
                }
                play(0, 4 * divider);
            }
        }

        private void play(int level, int samples) {
            for (int i = 0; i < samples; i++) {
                mMicrophone.add((short) level);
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

/*
 * Part of the stand-ins for the audio jack (NativeManchesterCodec, the phone's side, and
 * stubs/pinplusreader/PinPlusJack, the reader's): Manchester code on audio samples as both play and hear it. A
 * message is played as two length bytes, then its bytes, each bit as two half-bits of the given samples (1: high then
 * low, 0: low then high), then silence. It is heard at the rate of its first half-bit (its samples per half-bit), each
 * half-bit read at its middle sample; a broken message (two equal half-bits) is dropped.
 */
package manchestercodec;

import java.io.ByteArrayOutputStream;
import java.util.Collection;

public class ManchesterAudio {

    private int mDivider;
    private int mRun;
    private int mRunSign;
    private int mHalfPosition = -1;
    private int mFirstHalf;
    private int mHalves;
    private int mBits;
    private int mCurrentByte;
    private int mLength = -1;
    private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();

    /** Adds the samples of a message, at the given samples per half-bit and level, to what is played. */
    public static void play(byte[] data, int divider, short level, Collection<Short> output) {
        byte[] message = new byte[data.length + 2];
        message[0] = (byte) (data.length >> 8);
        message[1] = (byte) data.length;
        System.arraycopy(data, 0, message, 2, data.length);
        for (byte b : message) {
            for (int bit = 7; bit >= 0; bit--) {
                boolean one = ((b >> bit) & 1) == 1;
                half(one ? level : (short) -level, divider, output);
                half(one ? (short) -level : level, divider, output);
            }
        }
        half((short) 0, 4 * divider, output);
    }

    private static void half(short level, int samples, Collection<Short> output) {
        for (int i = 0; i < samples; i++) {
            output.add(level);
        }
    }

    /** Hears a sample: returns the message it ends, else null. */
    public byte[] hear(short sample) {
        int sign = Integer.signum(sample);
        if (mHalfPosition < 0) {
            if (sign == 0 || mRun == 0 || sign == mRunSign) {
                mRun = sign == 0 ? 0 : mRun + 1;
                mRunSign = sign;
                return null;
            }
            mDivider = mRun;
            mRun = 0;
            mFirstHalf = mRunSign;
            mHalfPosition = 0;
            mHalves = 1;
            mBits = 0;
            mCurrentByte = 0;
            mLength = -1;
            mReceived.reset();
        }
        byte[] message = null;
        if (mHalfPosition == mDivider / 2) {
            if (mHalves % 2 == 0) {
                mFirstHalf = sign;
            } else if (mFirstHalf == 0 || sign == mFirstHalf) {
                mHalfPosition = -1;
                return null;
            } else {
                message = bit(mFirstHalf > 0 ? 1 : 0);
                if (mHalfPosition < 0) {
                    return message;
                }
            }
            mHalves++;
        }
        mHalfPosition = (mHalfPosition + 1) % mDivider;
        return message;
    }

    private byte[] bit(int bit) {
        mCurrentByte = (mCurrentByte << 1) | bit;
        if (++mBits % 8 != 0) {
            return null;
        }
        if (mLength < 0 && mBits == 16) {
            mLength = mCurrentByte & 0xFFFF;
        } else if (mLength >= 0) {
            mReceived.write(mCurrentByte);
        }
        if (mLength >= 0) {
            mBits = 0;
            mCurrentByte = 0;
        }
        if (mLength >= 0 && mReceived.size() == mLength) {
            mHalfPosition = -1;
            return mReceived.toByteArray();
        }
        return null;
    }
}

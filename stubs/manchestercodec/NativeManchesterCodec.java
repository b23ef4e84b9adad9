/*
 * Stand-in for the native part of the Manchester audio codec (libNativeManchesterWrapper.so), which can't be had
 * here. It is a plain Java class that Robolectric loads in place of NativeManchesterWrapper's native methods: a test
 * names it in @Config(shadows = NativeManchesterCodec.class, instrumentedPackages =
 * "de.lanrivel.sumup.garnetec.manchesterlib"); Robolectric then skips the System.loadLibrary of the wrapper's static
 * initialiser and calls these methods for the native ones.
 * The codec: a message given to sendData is played as Manchester code on the stereo output, each bit as two half-bits
 * of getSampleRateDivider() samples (1: high then low, 0: low then high), first two length bytes, then the bytes, with
 * silence between messages; when the whole message is out it calls the wrapper's nativeOnSent. The recorded input is
 * decoded the same way at the rate heard (the first half-bit of a message gives its samples per half-bit, a half-bit is
 * the sign of its middle sample);
 * each whole message goes to the wrapper's nativeOnReceived, a broken one (two equal half-bits) is dropped.
 * OpenSL is not played: openSLOpen/openSLStart fail (-1), openSLIsRunning is false.
 */
package manchestercodec;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import de.lanrivel.sumup.garnetec.manchesterlib.NativeManchesterWrapper;

@Implements(NativeManchesterWrapper.class)
public class NativeManchesterCodec {

    private static final short SILENCE = 0;

    @RealObject
    private NativeManchesterWrapper mWrapper;

    /** The half-bit levels still to play, and where each message ends. */
    private final Deque<Short> mOutput = new ArrayDeque<>();
    private final Deque<Integer> mMessageEnds = new ArrayDeque<>();
    private int mPlayed;

    // the decoder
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

    @Implementation
    protected synchronized void sendData(byte[] data, float ldata, float rdata) {
        int divider = mWrapper.getSampleRateDivider();
        short level = (short) (Short.MAX_VALUE * Math.max(ldata, rdata) / 2);
        byte[] message = new byte[data.length + 2];
        message[0] = (byte) (data.length >> 8);
        message[1] = (byte) data.length;
        System.arraycopy(data, 0, message, 2, data.length);
        for (byte b : message) {
            for (int bit = 7; bit >= 0; bit--) {
                boolean one = ((b >> bit) & 1) == 1;
                half(one ? level : (short) -level, divider);
                half(one ? (short) -level : level, divider);
            }
        }
        half(SILENCE, 4 * divider);
        mMessageEnds.add(mPlayed + mOutput.size());
    }

    private void half(short level, int samples) {
        for (int i = 0; i < samples; i++) {
            mOutput.add(level);
        }
    }

    @Implementation
    protected synchronized void getOutputSamples(int nSamples, short[] output) {
        for (int i = 0; i + 1 < Math.min(nSamples, output.length); i += 2) {
            Short level = mOutput.poll();
            short sample = level == null ? SILENCE : level;
            output[i] = sample;
            output[i + 1] = sample;
            if (level != null) {
                mPlayed++;
            }
            if (!mMessageEnds.isEmpty() && mPlayed == mMessageEnds.peek()) {
                mMessageEnds.poll();
                callback("nativeOnSent", new Class<?>[]{int.class}, 0);
            }
        }
    }

    @Implementation
    protected synchronized void addSamples(short[] input) {
        for (short sample : input) {
            if (mHalfPosition < 0) {
                int sign = Integer.signum(sample);
                if (sign == 0 || mRun == 0 || sign == mRunSign) {
                    mRun = sign == 0 ? 0 : mRun + 1;
                    mRunSign = sign;
                    continue;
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
            if (mHalfPosition == mDivider / 2) {
                int half = Integer.signum(sample);
                if (mHalves % 2 == 0) {
                    mFirstHalf = half;
                } else if (mFirstHalf == 0 || half == mFirstHalf) {
                    mHalfPosition = -1;
                    continue;
                } else {
                    bit(mFirstHalf > 0 ? 1 : 0);
                    if (mHalfPosition < 0) {
                        continue;
                    }
                }
                mHalves++;
            }
            mHalfPosition = (mHalfPosition + 1) % mDivider;
        }
    }

    private void bit(int bit) {
        mCurrentByte = (mCurrentByte << 1) | bit;
        if (++mBits % 8 != 0) {
            return;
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
            byte[] message = mReceived.toByteArray();
            mHalfPosition = -1;
            callback("nativeOnReceived", new Class<?>[]{int.class, byte[].class}, message.length, message);
        }
    }

    @Implementation
    protected boolean openSLIsRunning() {
        return false;
    }

    @Implementation
    protected long openSLOpen(int sampleRate, int samplesCount, int sendRec) {
        return -1;
    }

    @Implementation
    protected int openSLStart() {
        return -1;
    }

    @Implementation
    protected void openSLStop() {
    }

    @Implementation
    protected void openSLClose() {
    }

    /** Calls the wrapper's hook that the native part calls. */
    private static void callback(String name, Class<?>[] types, Object... args) {
        try {
            Method method = NativeManchesterWrapper.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            method.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

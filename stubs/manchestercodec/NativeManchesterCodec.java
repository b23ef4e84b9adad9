/*
 * Stand-in for the native part of the Manchester audio codec (libNativeManchesterWrapper.so), which can't be had
 * here. It is a plain Java class that Robolectric loads in place of NativeManchesterWrapper's native methods: a test
 * names it in @Config(shadows = NativeManchesterCodec.class, instrumentedPackages =
 * "de.lanrivel.sumup.garnetec.manchesterlib"); Robolectric then skips the System.loadLibrary of the wrapper's static
 * initialiser and calls these methods for the native ones.
 * The codec: a message given to sendData is played as Manchester code (ManchesterAudio) at getSampleRateDivider()
 * samples per half-bit on both channels of the stereo output; when the whole message is out it calls the wrapper's
 * nativeOnSent. The recorded input is decoded the same way at the rate heard; each whole message goes to the
 * wrapper's nativeOnReceived.
 * OpenSL is not played: openSLOpen/openSLStart fail (-1), openSLIsRunning is false.
 */
package manchestercodec;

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

    private final ManchesterAudio mDecoder = new ManchesterAudio();

    @Implementation
    protected synchronized void sendData(byte[] data, float ldata, float rdata) {
        short level = (short) (Short.MAX_VALUE * Math.max(ldata, rdata) / 2);
        ManchesterAudio.play(data, mWrapper.getSampleRateDivider(), level, mOutput);
        mMessageEnds.add(mPlayed + mOutput.size());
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
            byte[] message = mDecoder.hear(sample);
            if (message != null) {
                callback("nativeOnReceived", new Class<?>[]{int.class, byte[].class}, message.length, message);
            }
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

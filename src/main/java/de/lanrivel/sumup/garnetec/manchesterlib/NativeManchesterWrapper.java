package de.lanrivel.sumup.garnetec.manchesterlib;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Wraps the native parts for Manchester encoding and adds OpenSL support. Singleton because we
 * cann't have multiple instances of a Manchester decoder.
 */
public final class NativeManchesterWrapper extends d_2 implements e_2 {

    private static final String LOG_TAG = "NativeManchesterWrapper";
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static int sTrackBufferBytesCount;
    private static int sDataBufferShortsCount;

    boolean hasDelegate;
    e_2 delegate;
    static int sSampleRate;

    static volatile NativeManchesterWrapper sInstance;

    volatile int mSampleRateDivider = 8;

    private static final ExecutorService executorService = Executors.newSingleThreadExecutor();

    private static final ExecutorService callbackExecutorService = Executors
            .newSingleThreadExecutor();

    private static boolean sUseOpenSL = false;

    private NativeManchesterWrapper(int sampleRate, int samplesCount) throws IOException {
        super(sampleRate, samplesCount);
    }

    // setters and getters
    public synchronized int getSampleRateDivider() {
        return mSampleRateDivider;
    }

    /**
     * Returns the single NativeManchesterWrapper object (singleton).
     */
    public static synchronized NativeManchesterWrapper getInstance() throws IOException {
        if (sInstance != null)
            return sInstance;
        sSampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
        sTrackBufferBytesCount = AudioTrack.getMinBufferSize(sSampleRate,
                AudioFormat.CHANNEL_OUT_STEREO,
                ENCODING);
        sDataBufferShortsCount = sTrackBufferBytesCount / 2;
        sInstance = new NativeManchesterWrapper(sSampleRate, sDataBufferShortsCount);
        return sInstance;
    }

    private static void nativeOnReceived(final int count, final byte[] message) {
        callbackExecutorService.submit(new g_2(count, message));
    }

    private static void nativeOnSent(final int which) {
        callbackExecutorService.submit(new h_2(which));
    }

    @Override
    public void onReceived(int count, byte[] message) {
        // do nothing as standard
        Log.d(LOG_TAG, "onReceived");
    }

    @Override
    public void onSent(int which) {
        // do nothing as standard
        Log.d(LOG_TAG, "onSent");
    }

    // //////////////////////////////////////////////////////////
    // native stuff

    // native stuff - sending
    private native void getOutputSamples(int nSamples, short[] output);

    // native stuff - recording
    private native void addSamples(short[] input);

    private native boolean openSLIsRunning();

    private native int openSLStart();

    private native void openSLStop();

    private native void openSLClose();

    private native long openSLOpen(int sampleRate, int samplesCount, int sendRec);

    @Override
    protected int process(short[] inputSamples, short[] outputSamples) {
        getOutputSamples(bufSizeShorts, outBuf);
        addSamples(inBuf);
        return 0;
    }

    @Override
    public synchronized void release() {
        if (!sUseOpenSL) {
            super.release();
        } else {
            openSLStop();
            openSLClose();
        }
    }

    public void send(final byte[] data) {
        executorService.submit(new f_2(this, data));
    }

    final native void sendData(byte[] data, float ldata, float rdata);

    // setters and getters
    public synchronized void setDelegate(e_2 mReceiveDelegate) {
        this.delegate = mReceiveDelegate;
        hasDelegate = delegate != null ? true : false;
    }

    public synchronized void setSampleRateDivider(int divider) {
        if (divider < 4) {
            throw new IllegalArgumentException("Divider to small ( >= 4)");
        }
        if (divider > 20) {
            throw new IllegalArgumentException("Divider to large ( <= 20)");
        }
        mSampleRateDivider = divider;
        Log.v(LOG_TAG, "Set devider: " + mSampleRateDivider);
    }

    /**
     * If OpenSL is available, it can be turned off/on. If this is not possible because the sender
     * is running, false is returned and nothing happens.
     * 
     * @param use
     * @return Whether flag has been accepted
     */
    public synchronized boolean setUseOpenSL(boolean use) {
        // if we already use and the sender is running, do not turn off
        if (sUseOpenSL && openSLIsRunning())
            return false;

        // if we do not want to use OpenSL and the sender is running, return
        if (!sUseOpenSL && track != null)
            return false;

        sUseOpenSL = use;
        return true;
    }

    @Override
    public synchronized void start(Context context) throws IOException {
        j_2 config = j_2.a(context);
        sSampleRate = config.b();

        if (!sUseOpenSL) {
            super.start(context);
        } else {
            openSLOpen(sSampleRate, config.a(), (mAudioSource == MediaRecorder.AudioSource.VOICE_RECOGNITION) ? 1
                    : 0);
            openSLStart();
        }
    }

    /**
     * @return Whether this class uses OpenSL for playing and recording.
     */
    public boolean usesOpenSL() {
        return sUseOpenSL;
    }

    static {
        System.loadLibrary("NativeManchesterWrapper");
    }
}

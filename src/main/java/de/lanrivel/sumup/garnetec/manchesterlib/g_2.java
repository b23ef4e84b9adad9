package de.lanrivel.sumup.garnetec.manchesterlib;

/**
 * Hands a message the codec decoded to the wrapper's delegate.
 */
class g_2 implements Runnable {

    private final int mCount;
    private final byte[] mMessage;

    g_2(int count, byte[] message) {
        mCount = count;
        mMessage = message;
    }

    @Override
    public void run() {
        NativeManchesterWrapper wrapper = NativeManchesterWrapper.sInstance;
        if (wrapper != null && wrapper.hasDelegate) {
            wrapper.delegate.onReceived(mCount, mMessage);
        }
    }
}

package de.lanrivel.sumup.garnetec.manchesterlib;

/**
 * Tells the wrapper's delegate that the codec has sent a message.
 */
class h_2 implements Runnable {

    private final int mWhich;

    h_2(int which) {
        mWhich = which;
    }

    @Override
    public void run() {
        NativeManchesterWrapper wrapper = NativeManchesterWrapper.sInstance;
        if (wrapper != null && wrapper.hasDelegate) {
            wrapper.delegate.onSent(mWhich);
        }
    }
}

package de.lanrivel.sumup.garnetec.manchesterlib;

/**
 * Gives a message to the codec to send, on both channels at full level.
 */
class f_2 implements Runnable {

    private final NativeManchesterWrapper mWrapper;
    private final byte[] mData;

    f_2(NativeManchesterWrapper wrapper, byte[] data) {
        mWrapper = wrapper;
        mData = data;
    }

    @Override
    public void run() {
        mWrapper.sendData(mData, 1.0f, 1.0f);
    }
}

/*
 * Carries the settings for connecting to one reader: address and Bluetooth name, connection mode,
 * reader type, and flags for Manchester coding, voice recognition mode, OpenSL, reader variants
 * and the transmit sample rate divider. Instances come only from Builder.create, since the
 * constructor is private. Everything is fixed afterwards except the connection mode, which has a
 * setter.
 */
package com.fenvevo.readerlib.model;

public class ReaderParameters {

    private final String mAddress;
    private final String mBluetoothName;
    private final boolean mIsPinCSR;
    private final boolean mIsPinLite;
    private final boolean mIsWubleReader;
    private final boolean mUseManchester;
    private final boolean mUseVoiceRecognitionMode;
    // Amount of samples per period. Values lower than 4 fall back to 20.
    private final int mTxSampleRateDivider;
    private boolean mUseOpenSL;
    private ConnectionMode mConnectionMode;
    private final ReaderType mReaderType;

    public String getAddress() {
        return mAddress;
    }

    public String getBluetoothName() {
        return mBluetoothName;
    }

    public ConnectionMode getConnectionMode() {
        return mConnectionMode;
    }

    public ReaderType getReaderType() {
        return mReaderType;
    }

    public int getTxSampleRateDivider() {
        return mTxSampleRateDivider;
    }

    public boolean isPinCSR() {
        return mIsPinCSR;
    }

    public boolean isPinLite() {
        return mIsPinLite;
    }

    public boolean isUseManchester() {
        return mUseManchester;
    }

    public boolean isUseOpenSL() {
        return mUseOpenSL;
    }

    public boolean isUseVoiceRecognitionMode() {
        return mUseVoiceRecognitionMode;
    }

    public boolean isWubleReader() {
        return mIsWubleReader;
    }

    /**
     * The only setter; it changes this instance in place, so every holder of the reference sees
     * the new mode.
     */
    public void setConnectionMode(ConnectionMode connectionMode) {
        mConnectionMode = connectionMode;
    }

    @Override
    public String toString() {
        return "ReaderParameters{" +
                "mAddress='" + mAddress + '\'' +
                ", mBluetoothName='" + mBluetoothName + '\'' +
                ", mUseManchester=" + mUseManchester +
                ", mUseVoiceRecognitionMode=" + mUseVoiceRecognitionMode +
                ", mIsWubleReader=" + mIsWubleReader +
                ", mIsPinCSR=" + mIsPinCSR +
                ", mTxSampleRateDivider=" + mTxSampleRateDivider +
                ", mUseOpenSL=" + mUseOpenSL +
                ", mConnectionMode=" + mConnectionMode +
                ", mReaderType=" + mReaderType +
                '}';
    }

    /**
     * Parameters are positional and several neighbouring ones are booleans, so create must pass
     * them in this exact order; a swap would still compile.
     */
    private ReaderParameters(
            ConnectionMode connectionMode,
            ReaderType readerType,
            String address,
            String bluetoothName,
            boolean useManchester,
            boolean useVoiceRecognitionMode,
            boolean useOpenSL,
            int txSampleRateDivider,
            boolean isWubleReader,
            boolean isPinCSR,
            boolean isPinLite) {

        mConnectionMode = connectionMode;
        mBluetoothName = bluetoothName;
        mReaderType = readerType;
        mAddress = address;
        mUseManchester = useManchester;
        mUseVoiceRecognitionMode = useVoiceRecognitionMode;
        mIsWubleReader = isWubleReader;
        mIsPinCSR = isPinCSR;
        mIsPinLite = isPinLite;
        // A value below 4 becomes 20, including the builder default of 0 when
        // setTxSampleRateDivider is never called; 4 or more is kept, so 3 gives 20 and 4 gives 4.
        if (txSampleRateDivider < 4) {
            mTxSampleRateDivider = 20;
        } else {
            mTxSampleRateDivider = txSampleRateDivider;
        }
        mUseOpenSL = useOpenSL;
    }

    /**
     * Collects values with defaults of null, false and 0 until create; nothing is checked except
     * the divider clamp in the constructor, so an unset address, mode or type reaches the instance
     * as null.
     */
    public static class Builder {
        private String mAddress;
        private String mBluetoothName;
        private ConnectionMode mConnectionMode;
        private boolean mIsPinCSR;
        private boolean mIsPinLite;
        private boolean mIsWubleReader;
        private ReaderType mReaderType;
        private int mTxSampleRateDivider;
        private boolean mUseManchester;
        private boolean mUseOpenSL;
        private boolean mUseVoiceRecognitionMode;

        /**
         * Each call builds a new instance from the current values, so one builder can create
         * several.
         */
        public ReaderParameters create() {
            return new ReaderParameters(
                    mConnectionMode,
                    mReaderType,
                    mAddress,
                    mBluetoothName,
                    mUseManchester,
                    mUseVoiceRecognitionMode,
                    mUseOpenSL,
                    mTxSampleRateDivider,
                    mIsWubleReader,
                    mIsPinCSR,
                    mIsPinLite);
        }

        public Builder setAddress(String address) {
            mAddress = address;
            return this;
        }

        public Builder setBluetoothName(String bluetoothName) {
            mBluetoothName = bluetoothName;
            return this;
        }

        public Builder setConnectionMode(ConnectionMode connectionMode) {
            mConnectionMode = connectionMode;
            return this;
        }

        /**
         * setIsPinCSR, setIsPinLite and setIsWubleReader return void, unlike the other setters, so
         * they cannot be chained and must be separate statements.
         */
        public void setIsPinCSR(boolean isPinCSR) {
            mIsPinCSR = isPinCSR;
        }

        public void setIsPinLite(boolean isPinLite) {
            mIsPinLite = isPinLite;
        }

        public void setIsWubleReader(boolean isWubleReader) {
            mIsWubleReader = isWubleReader;
        }

        public Builder setReaderType(ReaderType readerType) {
            mReaderType = readerType;
            return this;
        }

        public Builder setTxSampleRateDivider(int txSampleRateDivider) {
            mTxSampleRateDivider = txSampleRateDivider;
            return this;
        }

        public Builder setUseManchester(boolean useManchester) {
            mUseManchester = useManchester;
            return this;
        }

        public Builder setUseOpenSL(boolean useOpenSL) {
            mUseOpenSL = useOpenSL;
            return this;
        }

        public Builder setUseVoiceRecognitionMode(boolean useVoiceRecognitionMode) {
            mUseVoiceRecognitionMode = useVoiceRecognitionMode;
            return this;
        }
    }
}

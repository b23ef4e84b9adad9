package com.fenvevo.readerlib.Devices;

import android.content.Context;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderError;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.model.UpdateDatecsFirmwareInfo;
import com.fenvevo.readerlib.garnetec.model.GarneTecParseErrorException;

import java.util.List;

public abstract class CardReaderDevice {

    // Battery was not read thus we cannot display information about it
    public static final int BATTERY_READ_UNSUPPORTED = -1;

    // Indicates system state
    protected ReaderState mReaderState = ReaderState.STATE_READY;
    private DeviceId mDeviceId;
    private CardReaderManager mManager;
    // Receives the reader callbacks
    public OnCardReaderListener mListener;
    // Battery level of device
    private int mBatteryLevel;
    private String mDeviceName;
    private String mDeviceVersion;
    // Device info
    private String mSerialNumber;

    public CardReaderDevice(CardReaderManager manager, DeviceId deviceId) {
        super();
        mManager = manager;
        mDeviceId = deviceId;
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    protected Context getContext() {
        return mManager.getContext();
    }

    public final DeviceId getDeviceId() {
        return mDeviceId;
    }

    public CardReaderDeviceInfo getDeviceInfo() {
        return new CardReaderDeviceInfo(
                mDeviceId,
                mBatteryLevel,
                mSerialNumber,
                mDeviceVersion,
                getDeviceVersionInt(),
                null,
                mDeviceName,
                ReaderType.CHIPSIG,
                ConnectionMode.CABLE
        );
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public String getDeviceVersion() {
        return mDeviceVersion;
    }

    public Integer getDeviceVersionInt() {
        try {
            return Integer.parseInt(mDeviceVersion.replace(".", ""));
        } catch (Exception e) {
            new StringBuilder().append("Failed to parse device version ").append(mDeviceVersion);
        }
        return null;
    }

    protected CardReaderManager getManager() {
        return mManager;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    protected final void onCardReaderError(ReaderError errorCode) {
        Log.e("onError(): " + errorCode);
        if (mListener != null) {
            Log.e("onError(): " + errorCode);
            this.mListener.onError(this, null, errorCode);
        }
    }

    /**
     * Indicates whether the Reader is connected.
     *
     * @return true if connected
     */
    public abstract boolean isConnected();

    public abstract boolean isReady();

    public void setBatteryLevel(int batteryLevel) {
        mBatteryLevel = batteryLevel;
    }

    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }

    public void setDeviceVersion(String deviceVersion) {
        mDeviceVersion = deviceVersion;
    }

    public void setSerialNumber(String serialNumber) {
        mSerialNumber = serialNumber;
    }

    /**
     * Start communication with device
     *
     * @param listener reference to external caller
     * @return true on success, false otherwise
     */
    public boolean start(OnCardReaderListener listener) {
        mListener = listener;
        final boolean success = startReaderThread();
        if (success) {
            mReaderState = ReaderState.STATE_STARTED;
        }
        return success;
    }

    protected abstract boolean startReaderThread();

    public boolean stop() {
        mListener = null;
        final boolean success = stopReaderThread();
        if (success) {
            mReaderState = ReaderState.STATE_STOPPED;
        }
        return success;
    }

    protected abstract boolean stopReaderThread();

    public abstract void disconnect();

    public enum DeviceId {

        // === SUPPORTED DEVICES ==========================================================
        ID_UNKOWN(DeviceType.TYPE_UNKOWN, DeviceModel.MODEL_UNKOWN),
        ID_DATECS_CHIP(DeviceType.TYPE_ECOM, DeviceModel.MODEL_DATECS_TRRS),
        ID_DATECS_EMV(DeviceType.TYPE_EMV, DeviceModel.MODEL_DATECS_TRRS),
        ID_GARNETEC(DeviceType.TYPE_GARNETEC, DeviceModel.MODEL_GARNETEC);


        DeviceType mDeviceType;
        DeviceModel mDeviceModel;

        DeviceId(DeviceType deviceType, DeviceModel deviceModel) {
            mDeviceType = deviceType;
            mDeviceModel = deviceModel;
        }

        /**
         * Get device model
         *
         * @return mDeviceModel
         */
        public final DeviceModel getModel() {
            return mDeviceModel;
        }

        /**
         * Get device type
         *
         * @return mDeviceType
         */
        public final DeviceType getType() {
            return mDeviceType;
        }

        @Override
        public final String toString() {
            return String.format("Device: Type=%s, Model=%s", mDeviceType.toString(), mDeviceModel
                    .toString());
        }
    }

    public enum DeviceModel {
        MODEL_UNKOWN, MODEL_DATECS_TRRS, MODEL_GARNETEC
    }

    public enum DeviceType {
        TYPE_UNKOWN, TYPE_ECOM, TYPE_EMV, TYPE_GARNETEC
    }

    /**
     * Interface to abstract the different card reader outputs
     */
    public interface CardInfo {

        String getCard();

        byte[] getData();

        String getHolder();

        /**
         * @return expiry month
         */
        int getMonth();

        /**
         * @return expiry year
         */
        int getYear();

        boolean isELV();

        boolean isEncrypted();
    }

    public enum ReaderState {
        STATE_READY,
        STATE_STARTED,
        STATE_PAUSED,
        STATE_STOPPED
    }
    public interface OnCardReaderListener {

        void onCardStatusResult(CardReaderDevice device, ReaderResponse status);

        void onDeviceInfoError(GarneTecParseErrorException errorProdInfo, ConnectionMode connectionMode);

        void onDeviceInfoReceived(CardReaderDevice device);

        void onDisplayTextPleaseWait(CardReaderDevice device);

        void onEchoResult(CardReaderDevice device, ReaderResponse status);

        /**
         * Triggered when reader enters protected mode {@link com.fenvevo.readerlib.model.ReaderStatus "ReaderStatus"}
         *
         * @param device TRRC device
         * @param status status information
         */
        void onEnteredProtectedMode(CardReaderDevice device, ReaderResponse status);

        /**
         * Triggered in error case
         *
         * @param device
         * @param rawFrames frames that were not passed correctly
         * @param cause explain error case
         */
        void onError(CardReaderDevice device, List<ReaderResponse> rawFrames, ReaderError cause);

        /**
         * File load complete to device.
         *
         * @param device TRRC device
         */
        void onLoadFileResult(CardReaderDevice device);

        /**
         * Prepare for File load has been finished
         *
         * @param device TRRC device
         */
        void onPrepareFileLoadResult(CardReaderDevice device);

        /**
         * A message has been processed successfully
         *
         * @param device device that sent the response
         * @param rawFrames the frames processed by this device
         */
        void onProcessedMessage(CardReaderDevice device, List<ReaderResponse> rawFrames);

        /**
         * Card read complete from device.
         *
         * @param device device that sent the result
         * @param card card read information
         */
        void onReadComplete(CardReaderDevice device, CardInfo card);

        /**
         * Reader is ready to accept new requests
         *
         * @param device device that is ready
         */
        void onReady(CardReaderDevice device);

        /**
         * Triggered when COM parameters are set
         *
         * @param device TRRC device
         */
        void onSetComParams(CardReaderDevice device);

        void onStarted(CardReaderDevice device);

        void onStopped(CardReaderDevice device);

        void onUpdateFirmwareInfo(CardReaderDevice device, UpdateDatecsFirmwareInfo updateDatecsFirmwareInfo);

        void onWaitingForCardResultDatecs(CardReaderDevice device, Integer resultCode);

        void onWaitingForCardResultGarneTec(CardReaderDevice device, ReaderResponse response);
    }

}

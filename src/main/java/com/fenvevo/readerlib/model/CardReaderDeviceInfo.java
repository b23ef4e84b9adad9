/*
 * Holds the details reported for one card reader, such as battery level, serial number, firmware
 * versions, name, type and connection mode, all set once by the constructor and read through
 * getters; toString prints every field.
 */
package com.fenvevo.readerlib.model;

import com.fenvevo.readerlib.Devices.CardReaderDevice;

public class CardReaderDeviceInfo {

    /**
     * Public sentinel of -1 for a firmware version that is not known; this class stores what its
     * constructor receives and does not substitute it itself.
     */
    public static final int FIRMWARE_VERSION_UNKNOWN = -1;

    private CardReaderDevice.DeviceId mDeviceId;
    private int mBatteryLevel;
    private String mSerialNumber;
    // this is the reader firmware version
    private String mFirmwareVersionString;
    /**
     * Integer rather than int, so this field and mBaseFirmwareVersion may hold null; a caller
     * unboxing the getter result into an int would then get a NullPointerException.
     */
    private Integer mFirmwareVersionInt;
    private Integer mBaseFirmwareVersion;
    private String mDeviceName;
    private ReaderType mReaderType;
    private ConnectionMode mConnectionMode;

    public CardReaderDeviceInfo(CardReaderDevice.DeviceId deviceId,
                                int batteryLevel,
                                String serialNumber,
                                String reportedVersion,
                                Integer firmwareVersionInt,
                                Integer baseFirmwareVersion,
                                String deviceName,
                                ReaderType readerType,
                                ConnectionMode connectionMode) {
        mDeviceId = deviceId;
        mBatteryLevel = batteryLevel;
        mSerialNumber = serialNumber;
        // The reportedVersion argument is kept as the firmware version string, separate from the
        // numeric firmware version.
        mFirmwareVersionString = reportedVersion;
        mFirmwareVersionInt = firmwareVersionInt;
        mBaseFirmwareVersion = baseFirmwareVersion;
        mDeviceName = deviceName;
        mReaderType = readerType;
        mConnectionMode = connectionMode;
    }

    public Integer getBaseFirmwareVersion() {
        return mBaseFirmwareVersion;
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    public ConnectionMode getConnectionMode() {
        return mConnectionMode;
    }

    public CardReaderDevice.DeviceId getDeviceId() {
        return mDeviceId;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public Integer getFirmwareVersionInt() {
        return mFirmwareVersionInt;
    }

    public String getFirmwareVersionString() {
        return mFirmwareVersionString;
    }

    public ReaderType getReaderType() {
        return mReaderType;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    @Override
    public String toString() {
        return "CardReaderDeviceInfo{" +
                "mDeviceId=" + mDeviceId +
                ", mBatteryLevel=" + mBatteryLevel +
                ", mSerialNumber='" + mSerialNumber + '\'' +
                ", mFirmwareVersionString='" + mFirmwareVersionString + '\'' +
                ", mFirmwareVersionInt=" + mFirmwareVersionInt +
                ", mBaseFirmwareVersion=" + mBaseFirmwareVersion +
                ", mDeviceName='" + mDeviceName + '\'' +
                ", mReaderType=" + mReaderType +
                ", mConnectionMode=" + mConnectionMode +
                '}';
    }
}

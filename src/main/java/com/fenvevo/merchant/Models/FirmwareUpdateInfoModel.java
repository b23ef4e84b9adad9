/*
 * Caches the last firmware update check in a process-wide singleton: the firmware info received,
 * the reader serial number it belongs to, the uptime when it arrived and whether the user was
 * told. updateFirmwareInfo or setNoUpdateAvailable records a result, shouldCheckForUpdates decides
 * when to ask again, and the deadline and availability checks read the cached info.
 */
package com.fenvevo.merchant.Models;

import android.os.SystemClock;

import com.fenvevo.readerlib.model.CardReaderDeviceInfo;

import java.util.Calendar;
import java.util.Date;

public class FirmwareUpdateInfoModel {
    private static FirmwareUpdateInfoModel sInstance;

    /**
     * Created on first call; reset clears it so the next call builds a fresh, empty cache.
     */
    public static FirmwareUpdateInfoModel Instance() {
        if (sInstance == null) {
            sInstance = new FirmwareUpdateInfoModel();
        }
        return sInstance;
    }

    public static void reset() {
        sInstance = null;
    }

    // Milliseconds after which it is okay to query again for new firmware updates.
    public static final int MIN_QUERY_INTERVAL_MS = FirmwareUpdateInfoModel.MIN_QUERY_INTERVAL_RELEASE_MS;
    private static final int MIN_QUERY_INTERVAL_DEBUG_MS = 10 * 60 * 1000; // 10 minutes
    private static final int MIN_QUERY_INTERVAL_RELEASE_MS = 6 * 60 * 60 * 1000; // 6 hours

    private FirmwareInfo mFirmwareInfo;
    /**
     * Uptime in ms from SystemClock.uptimeMillis, null until a result is recorded; uptime restarts
     * on reboot, so values compare only within one boot.
     */
    private Long mReceivedAtMs;
    private String mSerialNumber;
    private boolean mUserWasNotified;

    private FirmwareUpdateInfoModel() {
    }

    private void setFirmwareInfo(FirmwareInfo firmwareInfo) {
        mFirmwareInfo = firmwareInfo;
    }

    private void setReceivedAtMs(Long receivedAtMs) {
        mReceivedAtMs = receivedAtMs;
    }

    private void setSerialNumber(String serialNumber) {
        mSerialNumber = serialNumber;
    }

    public FirmwareInfo getFirmwareInfo() {
        return mFirmwareInfo;
    }

    public Long getReceivedAtMs() {
        return mReceivedAtMs;
    }

    public boolean isMandatoryDeadlineSoon() {
        if (mFirmwareInfo == null) {
            return false;
        }
        if (mFirmwareInfo.getMandatoryBy() == null) {
            return false;
        }
        Calendar deadline = Calendar.getInstance();
        deadline.setTime(new Date());
        deadline.add(Calendar.DATE, 7);
        // True when the earliest mandatory date lies within the next 7 days or has already passed;
        // a deadline 5 days away counts, one 8 days away does not.
        return deadline.getTime().after(mFirmwareInfo.getMandatoryBy());
    }

    public boolean isUpdateAvailable() {
        // A null info, as stored by setNoUpdateAvailable, means no update.
        return mFirmwareInfo != null;
    }

    public void setNoUpdateAvailable(CardReaderDeviceInfo cardReaderDeviceInfo) {
        updateFirmwareInfo(cardReaderDeviceInfo, null);
    }

    public void setUserWasNotified(boolean userWasNotified) {
        mUserWasNotified = userWasNotified;
    }

    public boolean shouldCheckForUpdates(CardReaderDeviceInfo cardReaderDeviceInfo) {
        if (getReceivedAtMs() == null) {
            return true;
        }
        if (mSerialNumber != null && !cardReaderDeviceInfo.getSerialNumber().equals(mSerialNumber)) {
            return true;
        }
        // Asks again when nothing is cached, when the reader serial differs, or once the interval
        // has passed: a result received at uptime 1,000 ms allows a new check after 21,601,000 ms.
        return getReceivedAtMs() + MIN_QUERY_INTERVAL_MS < SystemClock.uptimeMillis();
    }

    public void updateFirmwareInfo(CardReaderDeviceInfo cardReaderDeviceInfo, FirmwareInfo firmwareInfo) {
        setFirmwareInfo(firmwareInfo);
        setSerialNumber(cardReaderDeviceInfo.getSerialNumber());
        setReceivedAtMs(SystemClock.uptimeMillis());
        // Each new result clears the notified flag, so the user is told about it again.
        setUserWasNotified(false);
    }

    public boolean wasUserNotified() {
        return mUserWasNotified;
    }
}

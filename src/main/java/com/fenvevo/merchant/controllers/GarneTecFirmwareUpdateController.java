package com.fenvevo.merchant.controllers;

import android.os.Handler;
import android.os.Looper;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.FirmwareBytes;
import com.fenvevo.merchant.Models.FirmwareInfo;
import com.fenvevo.merchant.Models.FirmwareUpdateInfoModel;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.cardreader.events.CardReaderErrorEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderHotPluggedEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderNotFoundEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderReadyEvent;
import com.fenvevo.merchant.cardreader.events.LoadFileResultEvent;
import com.fenvevo.merchant.cardreader.events.GarneTecDeviceInfoEvent;
import com.fenvevo.merchant.cardreader.events.PrepareFileLoadResultEvent;
import com.fenvevo.merchant.events.GarneTecFirmwareUpdateResultEvent;
import com.fenvevo.merchant.events.GarneTecResultEvent;
import com.fenvevo.merchant.helpers.ReaderQualityIndicatorEventHandler;
import com.fenvevo.readerlib.Devices.GarneTecReaderDevice;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;

import java.util.List;

import javax.inject.Inject;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GarneTecFirmwareUpdateController implements GarneTecFirmwareFileLoadController.FirmwareFileLoadResultListener {

    /**
     * Callback at the end of firmware info actions
     */
    public interface OnFirmwareInfoResult {
        void onFirmwareUpdateFound(FirmwareInfo firmwareInfo);

        void onNoFirmwareUpdateFound();
    }

    /**
     * Callback at the end of firmware download actions
     */
    public interface OnFirmwareDownloadResult {
        void onFirmwareDownloadFailed();

        void onFirmwareDownloadSucceeded();
    }

    private static final long REBOOT_TIMEOUT_MS = 60 * 1000;   // 1 Minute
    private static final int REBOOT_POLL_FREQUENCY_MS = 8 * 1000; // 8 Seconds

    private ReaderLibManager mReaderLibManager;

    // Controllers for firmware loading
    private FirmwareDownloadController mFirmwareDownloadController;
    private final GarneTecFirmwareFileLoadController mGarneTecFirmwareFileLoadController;


    // The firmware info from when we first checked for updates
    private FirmwareInfo mFirmwareInfo;

    // Current file part of the firmware update
    private int mCurrentFile;

    // Flag used to determine if we should wait and see if the user reconnects the device (boot)
    private boolean mIsRebooting;
    private final Runnable mRebootTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            mIsRebooting = false;
        }
    };

    // Event Handler
    private final Handler mHandler;
    @Inject
    ReaderQualityIndicatorEventHandler mReaderQualityIndicatorEventHandler;

    @Inject
    public GarneTecFirmwareUpdateController(ReaderLibManager readerLibManager) {
        CoreState.Instance().inject(this);

        mFirmwareDownloadController = new FirmwareDownloadController();
        mGarneTecFirmwareFileLoadController = new GarneTecFirmwareFileLoadController(this);

        mReaderLibManager = readerLibManager;

        // Setup the event handler
        mHandler = new Handler(Looper.getMainLooper());
    }

    private void goToNextFile() {
        if (mCurrentFile < mFirmwareInfo.getFirmwareFiles().size()) {
            uploadNextFile();
        } else {
            handleResult(GarneTecResultEvent.Result.SUCCESS);
        }
    }

    /**
     * Runs through the final steps of the firmware updates, either success or failure
     *
     * @param result Success or Failure
     */
    private void handleResult(GarneTecResultEvent.Result result) {
        if (result == GarneTecResultEvent.Result.SUCCESS) {
            // We don't need to do it again
            FirmwareUpdateInfoModel.reset();
            mReaderQualityIndicatorEventHandler.finishAndSend("garnetec#firmware_update#success");
        } else {
            // Reset the reader because either the user cancelled or there was a failure
            mReaderLibManager.powerOffGarneTecDevice();

            mReaderQualityIndicatorEventHandler.finishAndSend("garnetec#firmware_update#failure");

        }

        unregister();
        cleanup();

        CoreState.getBus().post(new GarneTecFirmwareUpdateResultEvent(result));
    }

    private void handleCardReaderError() {
        if (mIsRebooting) {
            pollDeviceInfo();
        } else {
            // This serves as both a cancel and a failure
            onFileLoadResult(GarneTecResultEvent.Result.FAILURE);
        }
    }


    /**
     * Gets the PIN+ device info to make sure it has properly rebooted
     */
    private void pollDeviceInfo() {

        // Ask something trivial like the device info and make sure that we get a response
        // before we keep going.
        if (!mReaderLibManager.isReadyToTransmit()) {
            mReaderLibManager.detectCardReader(CoreState.getReaderType(), CoreState.getConnectionMode());
        } else {
            ((GarneTecReaderDevice) mReaderLibManager.getDevice()).deviceInfo();
        }
    }

    private void uploadNextFile() {
        if (mReaderLibManager.isReadyToTransmit()) {
            mGarneTecFirmwareFileLoadController.uploadNextFile(mCurrentFile);
        } else {
            mReaderLibManager.detectCardReader(CoreState.getReaderType(), CoreState.getConnectionMode());
        }
    }

    public void cancelFirmwareUpdate() {
        onFileLoadResult(GarneTecResultEvent.Result.CANCELLED);
    }

    /**
     * Checks our internal server to see if the connected reader is the newest firmware or not
     *
     * @param deviceInfo Device info for which the update is needed.
     */
    public void checkForFirmwareUpdate(final OnFirmwareInfoResult callback, final CardReaderDeviceInfo deviceInfo) {
        mFirmwareDownloadController.getFirmwareUpdateInfo(new FirmwareDownloadController.OnFirmwareInfoResult() {
            @Override
            public void onFirmwareUpdateFound(FirmwareInfo firmwareInfo) {
                FirmwareUpdateInfoModel.Instance().updateFirmwareInfo(deviceInfo, firmwareInfo);
                setFirmwareInfo(firmwareInfo);
                callback.onFirmwareUpdateFound(firmwareInfo);
            }

            @Override
            public void onNoFirmwareUpdateFound() {
                FirmwareUpdateInfoModel.Instance().setNoUpdateAvailable(deviceInfo);
                callback.onNoFirmwareUpdateFound();
            }
        }, deviceInfo);
    }

    /**
     * Cancels all firmware downloads, removes event handler callbacks and resets flags.
     */
    public void cleanup() {
        mFirmwareDownloadController.cancelFirmwareDownload();

        // Clear event handler callbacks
        mHandler.removeCallbacksAndMessages(null);

        // Reset flags
        mIsRebooting = false;
    }

    public FirmwareInfo getFirmwareInfo() {
        return mFirmwareInfo;
    }

    public boolean isReadyToUpload() {
        return mGarneTecFirmwareFileLoadController.hasFirmwareBytes();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardReaderError(CardReaderErrorEvent cardReaderErrorEvent) {
        handleCardReaderError();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardReaderHotPlugged(CardReaderHotPluggedEvent event) {
        if (mIsRebooting) {
            // Keep polling for the device info until we time out
            pollDeviceInfo();
        } else {
            // If the user removes the card reader in the middle of a firmware update, then it's not a good thing
            Log.e("User removed device during firmware update: PluggedIn: " + event.getPluggedIn());
            onFileLoadResult(GarneTecResultEvent.Result.FAILURE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardReaderNotFound(CardReaderNotFoundEvent event) {
        handleCardReaderError();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardReaderReady(CardReaderReadyEvent cardReaderReadyEvent) {
        mGarneTecFirmwareFileLoadController.setGarneTecReaderDevice((GarneTecReaderDevice) (mReaderLibManager.getDevice()));
        pollDeviceInfo();
    }

    /**
     * Called when uploading a file is a success, failure or cancelled.
     *
     * @param result Success or failure.
     */
    @Override
    public void onFileLoadResult(GarneTecResultEvent.Result result) {
        mGarneTecFirmwareFileLoadController.cleanup();

        if (result == GarneTecResultEvent.Result.SUCCESS) {
            mCurrentFile++;

            // We have to end the connection and allow the device to reboot
            mHandler.removeCallbacks(mRebootTimeoutRunnable);
            mHandler.postDelayed(mRebootTimeoutRunnable, REBOOT_TIMEOUT_MS);

            mReaderLibManager.forgetDevice();
            mIsRebooting = true;

            int delayTime = REBOOT_POLL_FREQUENCY_MS;
            if (CoreState.isPinLite()) {
                delayTime *= 1.5;
            }
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pollDeviceInfo();
                }
            }, delayTime);
        } else {
            handleResult(result);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadFileResult(LoadFileResultEvent loadFileResultEvent) {
        mGarneTecFirmwareFileLoadController.onFileBlockLoaded();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGarneTecDeviceInfo(GarneTecDeviceInfoEvent garneTecDeviceInfoEvent) {
        // The reboot is over
        mIsRebooting = false;

        // Whenever we retrieve the device info in the middle of an upload, this means the
        // reader has rebooted after the completion of the firmware file and it's ready for the next one
        goToNextFile();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPrepareFileLoadResult(PrepareFileLoadResultEvent prepareFileLoadResultEvent) {
        mGarneTecFirmwareFileLoadController.uploadBinary(mCurrentFile);
    }

    public void register() {
        CoreState.getBus().register(this);
    }

    public void setFirmwareInfo(FirmwareInfo firmwareInfo) {
        mFirmwareInfo = firmwareInfo;
    }

    public void setLoadFileBlockSize(int blockSize) {
        mGarneTecFirmwareFileLoadController.setLoadFileBlockSize(blockSize);
    }

    /**
     * Download the firmware files
     */
    public void startFirmwareDownload(final OnFirmwareDownloadResult callback) {
        mFirmwareDownloadController.startFirmwareDownload(new FirmwareDownloadController.OnFirmwareDownloadResult() {
            @Override
            public void onFirmwareDownloadFailed() {
                callback.onFirmwareDownloadFailed();
            }

            @Override
            public void onFirmwareDownloadSucceeded(List<FirmwareBytes> firmwareBytes) {
                // Tell the Upload controller that the bytes are available so it knows it's ready
                mGarneTecFirmwareFileLoadController.setFirmwareBytes(firmwareBytes);

                callback.onFirmwareDownloadSucceeded();
            }
        }, mFirmwareInfo.getFirmwareFiles());
    }

    public void startFirmwareUpload() {
        // Clean Up
        mCurrentFile = 0;

        // Event Handler Start
        mReaderQualityIndicatorEventHandler.start();

        // Load the Binary and LoadFile Controller
        mGarneTecFirmwareFileLoadController.setGarneTecReaderDevice((GarneTecReaderDevice) (mReaderLibManager.getDevice()));
        mGarneTecFirmwareFileLoadController.resetProgress();

        // Bus listen
        register();
        uploadNextFile();
    }

    public void unregister() {
        CoreState.getBus().unregister(this);
    }
}

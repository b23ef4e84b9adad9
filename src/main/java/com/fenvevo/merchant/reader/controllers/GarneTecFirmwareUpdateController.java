/*
 * Runs a multi-file firmware update of a GarneTec reader: it checks for updates, downloads the
 * files, then uploads them one at a time while listening for reader events on the shared bus.
 * startFirmwareUpload registers on the bus and sends the first file's signature. Prepare results
 * then start the binary, and each load-file result advances the file load controller, which
 * reports back through onFileLoadResult. After each file the reader reboots, so the controller
 * forgets the device, waits and polls device info. The device-info reply moves on to the next file
 * or, after the last one, finishes with SUCCESS. Any other result powers the reader off,
 * unregisters and posts the result event.
 */
package com.fenvevo.merchant.reader.controllers;

import android.os.Handler;
import android.os.Looper;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.reader.ReaderModuleCoreState;
import com.fenvevo.merchant.reader.cardreader.ReaderCoreManager;
import com.fenvevo.merchant.reader.cardreader.events.CardReaderDeviceInfoEvent;
import com.fenvevo.merchant.reader.cardreader.events.CardReaderErrorEvent;
import com.fenvevo.merchant.reader.cardreader.events.CardReaderNotFoundEvent;
import com.fenvevo.merchant.reader.cardreader.events.CardReaderReadyEvent;
import com.fenvevo.merchant.reader.cardreader.events.LoadFileResultEvent;
import com.fenvevo.merchant.reader.cardreader.events.PrepareFileLoadResultEvent;
import com.fenvevo.merchant.reader.events.CardReaderFirmwareUpdateResultEvent;
import com.fenvevo.merchant.reader.events.CardReaderResultEvent;
import com.fenvevo.merchant.reader.helpers.CardReaderHelper;
import com.fenvevo.merchant.reader.helpers.ReaderQualityIndicatorEventHandler;
import com.fenvevo.merchant.reader.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.reader.managers.ReaderPreferencesManager;
import com.fenvevo.merchant.reader.models.FirmwareBytes;
import com.fenvevo.merchant.reader.models.FirmwareInfo;
import com.fenvevo.merchant.reader.models.FirmwareUpdateInfoModel;
import com.fenvevo.merchant.reader.models.ReaderConfigurationModel;
import com.fenvevo.merchant.reader.network.rpcActions.rpcActionGetFirmwareUpdateInfo;
import com.fenvevo.merchant.reader.network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.reader.network.rpcEvents.rpcEventGetFirmwareUpdateInfo;
import com.fenvevo.merchant.reader.network.rpcManager;
import com.fenvevo.merchant.reader.serverdriven.model.Directive;
import com.fenvevo.merchant.reader.util.NetworkUtils;
import com.fenvevo.reader.core.Devices.GarneTecReaderDevice;
import com.fenvevo.reader.core.model.CardReaderDeviceInfo;

import java.util.List;

import javax.inject.Inject;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.m;

public class GarneTecFirmwareUpdateController implements GarneTecFirmwareFileLoadController.FirmwareFileLoadResultListener {

    @Inject
    ReaderQualityIndicatorEventHandler mReaderQualityIndicatorEventHandler;

    @Inject
    ReaderConfigurationModel mReaderConfigurationModel;

    @Inject
    ReaderPreferencesManager mReaderPreferencesManager;

    @Inject
    CardReaderHelper mCardReaderHelper;

    @Inject
    ReaderCoreManager mReaderCoreManager;

    private final GarneTecFirmwareFileLoadController mGarneTecFirmwareFileLoadController;
    private FirmwareDownloadController mFirmwareDownloadController;
    private FirmwareInfo mFirmwareInfo;
    private final Handler mHandler;
    /**
     * Index of the file being uploaded; reset in startFirmwareUpload and advanced after each
     * successful file.
     */
    private int mCurrentFile;
    /**
     * True while the reader is expected to be rebooting after a file load. Reader errors then lead
     * to another poll instead of a failure.
     */
    private boolean mIsRebooting;
    /**
     * Ends the reboot window, so later reader errors fail the update.
     */
    private final Runnable mRebootTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            mIsRebooting = false;
        }
    };

    private static final long REBOOT_TIMEOUT_MS = 60 * 1000L;

    public interface OnFirmwareDownloadResult {
        void onFirmwareDownloadFailed();

        void onFirmwareDownloadSucceeded();
    }

    public interface OnFirmwareInfoResult {
        void onFirmwareUpdateFound(FirmwareInfo firmwareInfo);

        void onNoFirmwareUpdateFound();
    }

    @Inject
    public GarneTecFirmwareUpdateController() {
        // Fields are injected before the sub-controllers and the main-looper Handler are built;
        // all delayed reboot callbacks run on the main thread.
        ReaderModuleCoreState.Instance().inject(this);

        mFirmwareDownloadController = new FirmwareDownloadController();
        mGarneTecFirmwareFileLoadController = new GarneTecFirmwareFileLoadController(this);
        mHandler = new Handler(Looper.getMainLooper());
    }

    public static void checkForFirmwareUpdates(final CardReaderDeviceInfo deviceInfo) {
        // When no check is due, the only action is to clear the user-notified flag if the
        // mandatory deadline is soon, with no network call.
        if (!(FirmwareUpdateInfoModel.Instance().shouldCheckForUpdates(deviceInfo))) {
            if (FirmwareUpdateInfoModel.Instance().isMandatoryDeadlineSoon()) {
                FirmwareUpdateInfoModel.Instance().setUserWasNotified(false);
            }
            return;
        }

        final rpcActionGetFirmwareUpdateInfo action = new rpcActionGetFirmwareUpdateInfo(deviceInfo);
        NetworkUtils.setUrlsForRpcAction(action, Directive.Api.TXGW_READER_FW, null);

        // The outcome is stored only in the FirmwareUpdateInfoModel singleton. Errors are only
        // logged, and showErrorMessage does nothing.
        rpcManager.Instance().postAction(action, new RpcEventProgressHelper.ResponseProgressHandler<rpcEventGetFirmwareUpdateInfo>() {
            @Override
            public void onSuccess(rpcEventGetFirmwareUpdateInfo response) {
                if (response.getFirmwareInfo().isUpToDate()) {
                    FirmwareUpdateInfoModel.Instance().setNoUpdateAvailable(deviceInfo);
                } else {
                    FirmwareUpdateInfoModel.Instance().updateFirmwareInfo(deviceInfo, response.getFirmwareInfo());
                }
            }

            @Override
            public void showErrorMessage(rpcEvent response) {
            }

            @Override
            public void onError(rpcEvent event) {
                Log.e("Error accessing firmware update API", event.getTechnicalErrorMessage());
            }
        });
    }

    // PUBLIC API

    public void cancelFirmwareUpdate() {
        // Goes through onFileLoadResult, so the stream is closed and any non-SUCCESS result powers
        // off the reader and ends the update.
        onFileLoadResult(CardReaderResultEvent.Result.CANCELLED);
    }

    public void checkForFirmwareUpdate(final OnFirmwareInfoResult onFirmwareInfoResult, final CardReaderDeviceInfo deviceInfo) {
        mFirmwareDownloadController.getFirmwareUpdateInfo(new FirmwareDownloadController.OnFirmwareInfoResult() {
            @Override
            public void onFirmwareUpdateFound(FirmwareInfo firmwareInfo) {
                FirmwareUpdateInfoModel.Instance().updateFirmwareInfo(deviceInfo, firmwareInfo);
                // The info is kept on this controller as well, because startFirmwareDownload reads
                // its file list.
                GarneTecFirmwareUpdateController.this.setFirmwareInfo(firmwareInfo);
                onFirmwareInfoResult.onFirmwareUpdateFound(firmwareInfo);
            }

            @Override
            public void onNoFirmwareUpdateFound() {
                FirmwareUpdateInfoModel.Instance().setNoUpdateAvailable(deviceInfo);
                onFirmwareInfoResult.onNoFirmwareUpdateFound();
            }
        }, deviceInfo);
    }

    public void cleanup() {
        mFirmwareDownloadController.cancelFirmwareDownload();
        // Removes the pending reboot timeout and polling callbacks, so no poll runs after the
        // update has ended.
        mHandler.removeCallbacksAndMessages(null);
        mIsRebooting = false;
    }

    public FirmwareInfo getFirmwareInfo() {
        return mFirmwareInfo;
    }

    public boolean isReadyToUpload() {
        return mGarneTecFirmwareFileLoadController.hasFirmwareBytes();
    }

    @m(threadMode = ThreadMode.MAIN)
    public void onCardReaderDeviceInfo(CardReaderDeviceInfoEvent event) {
        // A device-info reply means the reader is reachable again, so the reboot window closes
        // before the next file or completion.
        mIsRebooting = false;
        goToNextFile();
    }

    @m(threadMode = ThreadMode.MAIN)
    public void onCardReaderError(CardReaderErrorEvent event) {
        handleCardReaderError();
    }

    @m(threadMode = ThreadMode.MAIN)
    public void onCardReaderNotFound(CardReaderNotFoundEvent event) {
        handleCardReaderError();
    }

    @m(threadMode = ThreadMode.MAIN)
    public void onCardReaderReady(CardReaderReadyEvent event) {
        // The device might have changed at this step
        mGarneTecFirmwareFileLoadController.setGarneTecReaderDevice((GarneTecReaderDevice) mReaderCoreManager.getDevice());

        // Requesting device info, rather than uploading directly, lets onCardReaderDeviceInfo
        // decide between the next file and completion.
        pollDeviceInfo();
    }

    @Override
    public void onFileLoadResult(CardReaderResultEvent.Result result) {
        new StringBuilder("onFileLoadResult() ").append(result);

        // The binary stream is closed for every result, before the branch.
        mGarneTecFirmwareFileLoadController.cleanup();

        if (result == CardReaderResultEvent.Result.SUCCESS) {
            // Move on to the next file
            mCurrentFile++;

            // After the timeout, reader errors are no longer treated as part of the reboot
            mHandler.removeCallbacks(mRebootTimeoutRunnable);
            // Removing first keeps only one timeout pending, restarting the 60-second window for
            // each file.
            mHandler.postDelayed(mRebootTimeoutRunnable, REBOOT_TIMEOUT_MS);

            // The reader reboots after a file load, so forget the current device
            mReaderCoreManager.forgetDevice();

            // Poll the reader once it had time to reboot; PIN+ Lite readers get longer
            mIsRebooting = true;
            // Both waits are shorter than the 60-second reboot window, so a poll that fails while
            // the reader is still down leads to another poll.
            int timeout = 8000;

            if (mCardReaderHelper.isGarneTecLiteReaderSaved(mReaderPreferencesManager)) {
                timeout = 12000;
            }

            // This poll runnable is not kept; only cleanup's removeCallbacksAndMessages(null)
            // cancels it.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pollDeviceInfo();
                }
            }, timeout);
        } else {
            // FAILURE and CANCELLED both end the update here.
            handleResult(result);
        }
    }

    @m(threadMode = ThreadMode.MAIN)
    public void onLoadFileResult(LoadFileResultEvent event) {
        // Each acknowledgement either sends the next block or completes the current file.
        mGarneTecFirmwareFileLoadController.onFileBlockLoaded();
    }

    @m(threadMode = ThreadMode.MAIN)
    public void onPrepareFileLoadResult(PrepareFileLoadResultEvent event) {
        // Once the signature is accepted, the binary of the current file is sent.
        mGarneTecFirmwareFileLoadController.uploadBinary(mCurrentFile);
    }

    public void register() {
        ReaderModuleCoreState.getBus().p(this);
    }

    public void setFirmwareInfo(FirmwareInfo firmwareInfo) {
        mFirmwareInfo = firmwareInfo;
    }

    public void setLoadFileBlockSize(int loadFileBlockSize) {
        mGarneTecFirmwareFileLoadController.setLoadFileBlockSize(loadFileBlockSize);
    }

    public void startFirmwareDownload(final OnFirmwareDownloadResult onFirmwareDownloadResult) {
        // Requires mFirmwareInfo to be set first, through setFirmwareInfo or
        // checkForFirmwareUpdate.
        mFirmwareDownloadController.startFirmwareDownload(new FirmwareDownloadController.OnFirmwareDownloadResult() {
            @Override
            public void onFirmwareDownloadFailed() {
                onFirmwareDownloadResult.onFirmwareDownloadFailed();
            }

            @Override
            public void onFirmwareDownloadSucceeded(List<FirmwareBytes> firmwareBytes) {
                // Handing over the bytes is what makes isReadyToUpload return true.
                mGarneTecFirmwareFileLoadController.setFirmwareBytes(firmwareBytes);
                onFirmwareDownloadResult.onFirmwareDownloadSucceeded();
            }
        }, mFirmwareInfo.getFirmwareFiles());
    }

    public void startFirmwareUpload() {
        mCurrentFile = 0;

        // The quality indicator keeps running until handleResult sends success or failure.
        mReaderQualityIndicatorEventHandler.start();

        // The current device is taken now; onCardReaderReady replaces it after each reconnect.
        mGarneTecFirmwareFileLoadController.setGarneTecReaderDevice((GarneTecReaderDevice) mReaderCoreManager.getDevice());
        mGarneTecFirmwareFileLoadController.resetProgress();

        // Registration comes before the first upload, so prepare and load results reach this
        // controller.
        register();

        uploadNextFile();
    }

    public void unregister() {
        ReaderModuleCoreState.getBus().t(this);
    }

    // PRIVATE METHODS

    private void goToNextFile() {
        // Example: with 3 files, mCurrentFile is 3 after the third success, so the next
        // device-info reply completes the update.
        if (mCurrentFile < mFirmwareInfo.getFirmwareFiles().size()) {
            uploadNextFile();
        } else {
            // We are ready with the update
            handleResult(CardReaderResultEvent.Result.SUCCESS);
        }
    }

    private void handleCardReaderError() {
        if (mIsRebooting) {
            pollDeviceInfo();
        } else {
            // Outside a reboot, any reader error or missing reader fails the whole update.
            onFileLoadResult(CardReaderResultEvent.Result.FAILURE);
        }
    }

    private void handleResult(CardReaderResultEvent.Result result) {
        if (result == CardReaderResultEvent.Result.SUCCESS) {
            FirmwareUpdateInfoModel.reset();
            mReaderQualityIndicatorEventHandler.finishAndSend("garnetec#firmware_update#success");
        } else {
            // Power off the reader after a failed update
            mReaderCoreManager.powerOffGarneTecDevice();
            mReaderQualityIndicatorEventHandler.finishAndSend("garnetec#firmware_update#failure");
        }

        // Unregistering and cleanup come before the result is posted, so later reader events and
        // pending polls no longer reach this controller.
        unregister();
        cleanup();
        ReaderModuleCoreState.getBus().k(new CardReaderFirmwareUpdateResultEvent(result));
    }

    private void pollDeviceInfo() {
        if (!mReaderCoreManager.isReadyToTransmit()) {
            // Without a connection the reader is detected first; the ready event then calls back
            // here to request device info.
            mReaderCoreManager.detectCardReader(mCardReaderHelper.getConnectionMode(mReaderPreferencesManager, mReaderConfigurationModel));
        } else {
            ((GarneTecReaderDevice) mReaderCoreManager.getDevice()).deviceInfo();
        }
    }

    private void uploadNextFile() {
        if (mReaderCoreManager.isReadyToTransmit()) {
            // The file index is passed on so the load controller sends that file's signature.
            mGarneTecFirmwareFileLoadController.uploadNextFile(mCurrentFile);
        } else {
            mReaderCoreManager.detectCardReader(mCardReaderHelper.getConnectionMode(mReaderPreferencesManager, mReaderConfigurationModel));
        }
    }
}

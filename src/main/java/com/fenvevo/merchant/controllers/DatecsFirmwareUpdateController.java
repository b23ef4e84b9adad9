/*
 * Runs a firmware update for a cable-connected chip reader. It detects the reader, shows the
 * reader's firmware version, fetches update information, downloads the firmware files and flashes
 * the first file to the device while showing progress. Bus handlers, active between register and
 * unregister, pass reader events on to private handlers that open and close two dialogs: a
 * detection spinner and an update progress dialog. init must supply the Context before any dialog
 * or toast is built. The version and the update button's visibility are not shown here; they are
 * posted as events.
 */
package com.fenvevo.merchant.controllers;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import b.b.a.b_2;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.FirmwareBytes;
import com.fenvevo.merchant.Models.FirmwareInfo;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.cardreader.events.CardReaderErrorEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderHotPluggedEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderNotFoundEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderReadyEvent;
import com.fenvevo.merchant.cardreader.events.FirmwareInfoReceivedEvent;
import com.fenvevo.merchant.events.ShowFirmwareUpdateButtonEvent;
import com.fenvevo.merchant.events.ShowFirmwareVersionEvent;
import com.fenvevo.merchant.ui.Views.MaterialProgressDialogBuilder;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.Devices.DatecsTRRSChipReaderDevice;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import javax.inject.Inject;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class DatecsFirmwareUpdateController {
    /**
     * Set only by init; until then it is null.
     */
    private Context mContext;
    /**
     * Non-null only while the detection spinner exists. It is cleared in
     * hideConnectingReaderProgress so that later checks treat detection as finished.
     */
    private AlertDialog mDetectionProgressDialog;
    private ReaderLibManager mReaderLibManager;
    /**
     * Filled by the callback in startFirmwareInfoDownload, and read by downloadAndUpdateFirmware
     * for the file list, so an update must not start before it is set.
     */
    private FirmwareInfo mFirmwareInfo;
    FirmwareDownloadController mFirmwareDownloadController;
    /**
     * Belongs to the flashing dialog built in updateFirmware. Its maximum is the firmware data
     * length, so progress values are raw byte counts.
     */
    private ProgressBar mUpdateProgressBar;
    /**
     * Shared by the download spinner and the flashing dialog, and holds whichever was created
     * last.
     */
    private AlertDialog mUpdateProgressDialog;

    @Inject
    public DatecsFirmwareUpdateController(ReaderLibManager readerLibManager) {
        mReaderLibManager = readerLibManager;
        mFirmwareDownloadController = new FirmwareDownloadController();
        // Runs after mFirmwareDownloadController is assigned, so injection sees a fully built
        // download controller.
        CoreState.Instance().inject(this);
    }

    /**
     * A null titleResId gives an alert with no title. The alert cannot be cancelled, so only the
     * OK button closes it, and a null listener leaves OK with nothing to do beyond closing.
     */
    private void createUpdateDoneAlert(Integer titleResId, Integer messageResId, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext)
                .setMessage(messageResId.intValue())
                .setPositiveButton(R.string.sumup_btn_ok, listener)
                .setCancelable(false);
        if (titleResId != null) {
            alertBuilder.setTitle(titleResId.intValue());
        }
        alertBuilder.create().show();
    }

    private void handleCardReaderError(CardReaderErrorEvent cardReaderErrorEvent) {
        new StringBuilder("onCardReaderError()").append(cardReaderErrorEvent);
        handleDetectionError();
    }

    private void handleDetectionError() {
        // The toast appears only while the detection spinner is visible, so a reader error outside
        // detection closes nothing and shows no message.
        if (mDetectionProgressDialog != null && mDetectionProgressDialog.isShowing()) {
            Context context = mContext;
            Toast.makeText(context, context.getString(R.string.support_datecs_communication_failed_try_again), 1).show();
        }
        hideConnectingReaderProgress();
    }

    private void hideConnectingReaderProgress() {
        if (mDetectionProgressDialog != null && mDetectionProgressDialog.isShowing()) {
            mDetectionProgressDialog.dismiss();
            mDetectionProgressDialog = null;
        }
    }

    private void hideProgressDialog() {
        if (mUpdateProgressDialog != null) {
            mUpdateProgressDialog.dismiss();
            mUpdateProgressDialog = null;
        }
    }

    private boolean isDevicePluggedIn() {
        return mReaderLibManager.isDevicePluggedIn();
    }

    private void onDeviceNotFound() {
        handleDetectionError();
    }

    /**
     * Plugging the reader in restarts detection. Unplugging aborts any visible update dialog with
     * a toast, clears the shown version and hides the update button.
     */
    private void onDevicePlugStateChanged(boolean isPluggedIn) {
        if (isPluggedIn) {
            startReaderDetection();
            return;
        }
        if (mUpdateProgressDialog != null && mUpdateProgressDialog.isShowing()) {
            hideProgressDialog();
            Context context = mContext;
            Toast.makeText(context, context.getString(R.string.support_datecs_reader_removed), 1).show();
        }
        updateUi(null, false);
        hideConnectingReaderProgress();
    }

    private void onDeviceReady(CardReaderDevice cardReaderDevice) {
        new StringBuilder("onDeviceReady: ").append(cardReaderDevice);
        hideConnectingReaderProgress();
        // Shows the version but keeps the update button hidden until startFirmwareInfoDownload
        // reports an available update.
        updateUi(cardReaderDevice.getDeviceInfo().getFirmwareVersionString(), false);
        startFirmwareInfoDownload();
    }

    private void onUpdateFirmwareInfoReceived(FirmwareInfoReceivedEvent updateFirmwareInfoEvent) {
        new StringBuilder("UpdateFirmwareInfo received: ").append(updateFirmwareInfoEvent);
        // Equal counts mean the transfer has finished. For example, 5000 of 5000 bytes gives the
        // success alert, while 0 of 0 is treated as a cancelled update.
        if (updateFirmwareInfoEvent.getBytesSent() == updateFirmwareInfoEvent.getTotalBytes()) {
            hideProgressDialog();
            if (updateFirmwareInfoEvent.getBytesSent() > 0) {
                createUpdateDoneAlert(R.string.sumup_datecs_update_successful, R.string.sumup_support_datecs_charge_reader_details, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Forgets the device and detects it again so the newly flashed version is
                        // read back from the reader.
                        DatecsFirmwareUpdateController.this.mReaderLibManager.forgetDevice();
                        DatecsFirmwareUpdateController.this.startReaderDetection();
                    }
                });
                return;
            } else {
                createUpdateDoneAlert(null, R.string.sumup_firmware_update_canceled, null);
                return;
            }
        }
        // Relies on updateFirmware having created mUpdateProgressBar and the flashing dialog
        // before any progress event arrives.
        mUpdateProgressBar.setProgress(updateFirmwareInfoEvent.getBytesSent());
        // The percentage is floored at 1 so the label never reads 0% during a transfer. For
        // example, 250 of 1000 gives 25, and 3 of 1000 gives 0, which is raised to 1.
        int percentage = Math.max(1, (updateFirmwareInfoEvent.getBytesSent() * 100) / updateFirmwareInfoEvent.getTotalBytes());
        ((TextView) mUpdateProgressDialog.findViewById(R.id.tv_progress)).setText(percentage + "%");
    }

    private boolean pluggedInDeviceHasDeviceInfo() {
        // True only when all three hold: cached device info, a plugged-in reader and a device
        // object.
        return mReaderLibManager.getCurrentDeviceInfo() != null && isDevicePluggedIn() && mReaderLibManager.getDevice() != null;
    }

    private void showConnectingReaderProgress() {
        mDetectionProgressDialog = new MaterialProgressDialogBuilder(mContext).setMessage(R.string.support_datecs_connecting_to_reader).create();
        // Touches outside the dialog do not close it, so it stays up until detection finishes or
        // fails.
        mDetectionProgressDialog.setCanceledOnTouchOutside(false);
        mDetectionProgressDialog.show();
    }

    private void updateUi(String firmwareVersion, boolean updateAvailable) {
        // A null version clears the displayed version, as the unplug path does.
        CoreState.getBus().post(new ShowFirmwareVersionEvent(firmwareVersion));
        CoreState.getBus().post(new ShowFirmwareUpdateButtonEvent(updateAvailable));
    }

    public void downloadAndUpdateFirmware() {
        // Cancelling this spinner stops only the download; no flashing has started yet.
        mUpdateProgressDialog = new MaterialProgressDialogBuilder(mContext).setMessage(R.string.sumup_downloading_firmware).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DatecsFirmwareUpdateController.this.mFirmwareDownloadController.cancelFirmwareDownload();
            }
        }).create();
        mUpdateProgressDialog.show();
        mFirmwareDownloadController.startFirmwareDownload(new FirmwareDownloadController.OnFirmwareDownloadResult() {
            @Override
            public void onFirmwareDownloadFailed() {
                DatecsFirmwareUpdateController.this.hideProgressDialog();
            }

            @Override
            public void onFirmwareDownloadSucceeded(List<FirmwareBytes> firmwareBytes) {
                // The spinner is closed before updateFirmware runs because updateFirmware puts its
                // own dialog in the same field, and closing afterwards would dismiss the new
                // dialog instead.
                DatecsFirmwareUpdateController.this.hideProgressDialog();
                DatecsFirmwareUpdateController.this.updateFirmware(firmwareBytes);
            }
        }, mFirmwareInfo.getFirmwareFiles());
    }

    public void init(Context context) {
        mContext = context;
        // A reader that is already known skips detection. A reader that is plugged in without info
        // is forgotten and detected again. With no reader plugged in, nothing happens until a
        // hot-plug event arrives.
        if (pluggedInDeviceHasDeviceInfo()) {
            new StringBuilder("Device already plugged in: Version: ").append(mReaderLibManager.getCurrentDeviceInfo().getFirmwareVersionString());
            updateUi(mReaderLibManager.getCurrentDeviceInfo().getFirmwareVersionString(), false);
            startFirmwareInfoDownload();
            return;
        }
        if (isDevicePluggedIn()) {
            mReaderLibManager.forgetDevice();
            startReaderDetection();
        }
    }

    /**
     * Main-thread delivery lets every handler below touch dialogs and toasts directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardReaderError(CardReaderErrorEvent event) {
        handleCardReaderError(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardReaderHotPlugged(CardReaderHotPluggedEvent event) {
        onDevicePlugStateChanged(event.getPluggedIn());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardReaderNotFound(CardReaderNotFoundEvent event) {
        onDeviceNotFound();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardReaderReady(CardReaderReadyEvent event) {
        onDeviceReady(event.getDevice());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFirmwareInfoReceived(FirmwareInfoReceivedEvent updateFirmwareInfoEvent) {
        onUpdateFirmwareInfoReceived(updateFirmwareInfoEvent);
    }

    /**
     * Must be paired with unregister, or the instance keeps receiving reader events.
     */
    public void register() {
        CoreState.getBus().register(this);
    }

    public void startFirmwareInfoDownload() {
        mFirmwareDownloadController.getFirmwareUpdateInfo(new FirmwareDownloadController.OnFirmwareInfoResult() {
            @Override
            public void onFirmwareUpdateFound(FirmwareInfo firmwareInfo) {
                new StringBuilder("onFirmwareUpdateFound(): ").append(firmwareInfo);
                DatecsFirmwareUpdateController.this.mFirmwareInfo = firmwareInfo;
                // The result arrives asynchronously, so the reader is checked again and the button
                // is shown only if the reader is still usable.
                if (DatecsFirmwareUpdateController.this.pluggedInDeviceHasDeviceInfo()) {
                    CoreState.getBus().post(new ShowFirmwareUpdateButtonEvent(true));
                }
            }

            // The button stays hidden, as set earlier by updateUi with false.
            @Override
            public void onNoFirmwareUpdateFound() {
            }
        }, mReaderLibManager.getCurrentDeviceInfo());
    }

    public void startReaderDetection() {
        // The spinner is created before detection starts so that ready, not-found and error events
        // find it showing and can close it.
        showConnectingReaderProgress();
        mReaderLibManager.detectCardReader(ReaderType.CHIPSIG, ConnectionMode.CABLE);
    }

    public void unregister() {
        CoreState.getBus().unregister(this);
    }

    public void updateFirmware(List<FirmwareBytes> firmwares) {
        // Guards against a reader that was removed between the download and the flash.
        if (!pluggedInDeviceHasDeviceInfo()) {
            Log.e("No device plugged in.");
            return;
        }

        // Only this device type provides the firmware parsing and flashing calls used below.
        if (!(mReaderLibManager.getDevice() instanceof DatecsTRRSChipReaderDevice)) {
            Log.e("Not a C&S device, aborting");
            return;
        }

        try {
            DatecsTRRSChipReaderDevice datecsDevice = (DatecsTRRSChipReaderDevice) mReaderLibManager.getDevice();
            // Library fields: f = firmware data, a = header, d = header name, c = header version
            b_2.e_2 firmwareInformation = datecsDevice.getFirmwareFileInformation(new ByteArrayInputStream(firmwares.get(0).getBinaryBytes()));
            new StringBuilder("firmwareInformation: ").append(firmwareInformation);
            new StringBuilder("firmwareInformation.firmware.length: ").append(firmwareInformation.f.length);
            new StringBuilder("firmwareInformation.header.length: ").append(firmwareInformation.a.length);
            new StringBuilder("firmwareInformation.header.name: ").append(firmwareInformation.d);
            new StringBuilder("firmwareInformation.header.version: ").append(firmwareInformation.c);
            // Fills the template with the reader's current version and the version from the
            // firmware header.
            String updateVersionText = String.format(mContext.getString(R.string.support_datecs_from_version_to_version)
                    , datecsDevice.getDeviceInfo().getFirmwareVersionString()
                    , firmwareInformation.c);
            mUpdateProgressDialog = new MaterialProgressDialogBuilder(mContext)
                    .setMessage(updateVersionText)
                    .setHorizontal(true)
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling asks the manager to stop the transfer that is in
                            // progress.
                            DatecsFirmwareUpdateController.this.mReaderLibManager.stopFirmwareUpdate();
                        }
                    })
                    .create();
            mUpdateProgressDialog.show();
            // The view is looked up after show(), because the dialog's content views exist only
            // once it has been shown.
            mUpdateProgressBar = (ProgressBar) mUpdateProgressDialog.findViewById(R.id.progress_bar);
            // The maximum is the firmware data length, so the bytesSent values from progress
            // events map directly onto the bar.
            mUpdateProgressBar.setMax(firmwareInformation.f.length);
            mUpdateProgressBar.setProgress(0);
            // A false result closes the dialog without any message. A true result leaves the
            // dialog open for progress events to drive.
            if (!datecsDevice.updateFirmware(firmwareInformation)) {
                hideProgressDialog();
            }
        } catch (IOException e) {
            Log.e("IOException while reading firmware file");
            hideProgressDialog();
            Toast.makeText(mContext, mContext.getString(R.string.support_datecs_communication_failed_try_again), Toast.LENGTH_LONG).show();
        }
    }
}

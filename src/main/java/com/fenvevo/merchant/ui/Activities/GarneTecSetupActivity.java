/*
 * Runs the card-reader setup wizard screen. It reads the reader type and connection mode from the
 * launch intent, stores them in the injected setup controller, and starts either Bluetooth Smart
 * discovery or cable detection. Scan, connection, firmware-update and speed-negotiation results
 * arrive as event-bus events on the main thread, and each one picks the next fragment to fade in.
 * A successful connection leads to an optional speed negotiation, then a firmware update check,
 * then the success screen; failures step through troubleshooting screens chosen by scan and
 * connection-attempt counters. Bus registration follows onSafeCreate/onRestart and onStop, and
 * cleanAndFinish tears everything down before finishing.
 */
package com.fenvevo.merchant.ui.Activities;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.FirmwareInfo;
import com.fenvevo.merchant.Models.FirmwareUpdateInfoModel;
import com.fenvevo.merchant.Models.SpeedNegotiationConfigurations;
import com.fenvevo.merchant.Network.NetworkUtils;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.controllers.GarneTecBTSmartDiscoveryController;
import com.fenvevo.merchant.controllers.GarneTecFirmwareUpdateController;
import com.fenvevo.merchant.controllers.GarneTecSetupController;
import com.fenvevo.merchant.controllers.SpeedNegotiationController;
import com.fenvevo.merchant.events.GarneTecBluetoothScanResultEvent;
import com.fenvevo.merchant.events.GarneTecConnectionResultEvent;
import com.fenvevo.merchant.events.GarneTecConnectionRetryEvent;
import com.fenvevo.merchant.events.GarneTecFirmwareUpdateResultEvent;
import com.fenvevo.merchant.events.GarneTecResultEvent;
import com.fenvevo.merchant.helpers.BluetoothHelper;
import com.fenvevo.merchant.helpers.BluetoothStateChangeHelper;
import com.fenvevo.merchant.helpers.ScannedGarneTecBluetoothDevice;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.ui.Fragments.GarneTecAirUnsupportedFragment;
import com.fenvevo.merchant.ui.Fragments.GarneTecBtMoreHelpFragment;
import com.fenvevo.merchant.ui.Fragments.GarneTecBtPairingFragment;
import com.fenvevo.merchant.ui.Fragments.GarneTecBtScanFragment;
import com.fenvevo.merchant.ui.Fragments.GarneTecBtSmartErrorFragment;
import com.fenvevo.merchant.ui.Fragments.GarneTecBtToggleFragment;
import com.fenvevo.merchant.ui.Fragments.GarneTecCableModeQuestionFragment;
import com.fenvevo.merchant.ui.Fragments.GarneTecConnectCableFragment;
import com.fenvevo.merchant.ui.Fragments.GarneTecConnectFragment;
import com.fenvevo.merchant.ui.Fragments.GarneTecConnectionSuccessFragment;
import com.fenvevo.merchant.ui.Fragments.GarneTecErrorFragment;
import com.fenvevo.merchant.ui.Fragments.GarneTecFirmwareUploadCancelledFragment;
import com.fenvevo.merchant.ui.Fragments.GarneTecFirmwareUploadFailedFragment;
import com.fenvevo.merchant.ui.Fragments.GarneTecFirmwareUploadOngoingFragment;
import com.fenvevo.merchant.ui.Fragments.GarneTecModeFragment;
import com.fenvevo.merchant.ui.Fragments.GarneTecNoAudioCableFragment;
import com.fenvevo.merchant.ui.Fragments.GarneTecNoLocationFragment;
import com.fenvevo.merchant.ui.Fragments.GarneTecPowerOnFragment;
import com.fenvevo.merchant.ui.Fragments.GarneTecSelectBtSmartDiscoveryFragment;
import com.fenvevo.merchant.ui.Fragments.GarneTecSetupFragment;
import com.fenvevo.merchant.ui.Fragments.GarneTecSpeedNegotiationFragment;
import com.fenvevo.merchant.ui.Fragments.GarneTecVolumeFragment;
import com.fenvevo.merchant.ui.Views.MaterialProgressDialogBuilder;
import com.fenvevo.merchant.util.FirmwareUpdateUtil;
import com.fenvevo.merchant.util.Utils;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;

import javax.inject.Inject;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

/**
 * This Activity is intended for Setup of the GarneTec-Air device (Bluetooth SMART)
 * or also for GarneTec-GMX with audio jack (CABLE).
 * If it is started with connection mode NOT_SET, the Activity selects the
 * Bluetooth SMART (BT SMART) connection mode in case Bluetooth SMART is supported
 * by the device, if not then connection mode CABLE will be selected.
 */
public class GarneTecSetupActivity extends SumUpBaseActivity {

    /**
     * Cable-mode troubleshooting sequence, walked in order by showNextFragment using
     * mFragmentIndex. Once the index reaches the length (4), the next step finishes the activity.
     * showIntroForModeSwitch shows the mode fragment directly and bumps the index from 0 to 1, so
     * the next troubleshooting step resumes at the power-on fragment.
     */
    private static final Class[] FRAGMENTS_GMX_CABLE = new Class[]{GarneTecModeFragment.class,
            GarneTecPowerOnFragment.class,
            GarneTecVolumeFragment.class,
            GarneTecErrorFragment.class};

    /**
     * Ids for the showDialog/removeDialog mechanism. onCreateDialog maps each id to its dialog and
     * throws for any other id.
     */
    private static final int DIALOG_CONFIRM_FIRMWARE_UPDATE = 2;
    private static final int DIALOG_CHECKING_FOR_FIRMWARE_UPDATE = 3;
    private static final int DIALOG_DOWNLOADING_FIRMWARE = 4;

    public static final int REQUEST_GARNETEC_SETUP = 1001;
    /**
     * onSafeCreate requires the reader type and connection mode extras and throws
     * IllegalArgumentException if either is missing. The firmware-update flag is read with
     * Bundle.getBoolean, so it is false when absent.
     */
    public static final String EXTRA_READER_TYPE = "reader_type";
    public static final String EXTRA_CONNECTION_MODE = "connection_mode";
    public static final String EXTRA_FIRMWARE_UPDATE_MODE = "firmware_update_mode";

    /**
     * The injected fields are filled by CoreState.Instance().inject(this) at the start of
     * onSafeCreate and are unset before that call. The setup controller holds the reader type and
     * connection mode; getReaderType and getConnectionMode only read through to it.
     */
    @Inject
    GarneTecSetupController mSetupController;

    @Inject
    GarneTecFirmwareUpdateController mGarneTecFirmwareUpdateController;

    @Inject
    BluetoothHelper mBluetoothHelper;

    @Inject
    SpeedNegotiationController mSpeedNegotiationController;

    @Inject
    ReaderLibManager mReaderLibManager;

    @Inject
    EventTracker mTracker;

    /**
     * Bonding receiver. It is registered lazily for air-pin devices in onBtSmartDeviceSelected,
     * then unregistered and nulled in cleanAndFinish. Null means no receiver is registered, which
     * keeps it from being registered twice.
     */
    private BroadcastReceiver mBluetoothPairingReceiver;

    /**
     * Drive the Bluetooth Smart troubleshooting choice: once either count reaches 2, the toggle or
     * more-help screen replaces the generic error screen. switchGmxConnectionMode resets both to
     * zero.
     */
    private long mNumOfBluetoothScans;
    private long mNumOfConnectionAttempts;

    /**
     * Next position in FRAGMENTS_GMX_CABLE. resetFragmentCounter sets it back to 0.
     */
    int mFragmentIndex;
    /**
     * True when launched for a firmware update, or after a successful update that did not go to
     * the Manchester firmware. While true, discovery goes straight to the connecting screen, a
     * found update downloads without asking, and speed negotiation is skipped.
     */
    boolean mIsFirmwareUpdateMode;

    /**
     * Makes the teardown in onBackPressed run at most once. It is never cleared, because the
     * activity is finishing.
     */
    private boolean mIsAlreadyBackPressed;

    /**
     * Set only for Bluetooth Smart scans, because only those are aborted in onStop. It is cleared
     * when a scan result arrives or when the abort completes. mWentToBackgroundDuringScanning is
     * set in that abort callback so that onStart restarts the scan.
     */
    private boolean mIsScanRunning;
    private boolean mWentToBackgroundDuringScanning;
    /**
     * Read by the delayed pairing-request check so the toast only appears while this screen is
     * resumed.
     */
    private boolean mIsActivityPaused;

    /**
     * Set whenever a troubleshooting screen is shown and cleared on connection success. A back
     * press while it is true is tracked as a failed setup.
     */
    private boolean mIsSetupFailing;

    /**
     * Set from outside through setWasBluetoothToogled. After a toggle, repeated Bluetooth failures
     * show the more-help screen instead of the toggle screen again, and success or failure is
     * tracked with an extra event.
     */
    private boolean mWasBluetoothToggled;

    /**
     * Precondition: the firmware version must be known. -1 means unknown and throws
     * IllegalStateException. The checking dialog is cancelable, and cancelling it ends the whole
     * setup through cleanAndFinish.
     */
    private void checkForFirmwareUpdates(CardReaderDeviceInfo deviceInfo) {
        if (deviceInfo.getFirmwareVersionInt() == -1) {
            throw new IllegalStateException("Firmware version can not be determined");
        }

        showDialog(DIALOG_CHECKING_FOR_FIRMWARE_UPDATE);
        mGarneTecFirmwareUpdateController.checkForFirmwareUpdate(
                new GarneTecFirmwareUpdateController.OnFirmwareInfoResult() {

                    @Override
                    public void onFirmwareUpdateFound(FirmwareInfo firmwareInfo) {
                        removeDialog(DIALOG_CHECKING_FOR_FIRMWARE_UPDATE);
                        FirmwareUpdateInfoModel.Instance().setUserWasNotified(true);
                        // In firmware-update mode the download starts at once. Otherwise the
                        // confirm dialog is shown on top while the success screen fades in, so
                        // declining the update still completes setup.
                        if (mIsFirmwareUpdateMode) {
                            startFirmwareDownload();
                        } else {
                            showDialog(DIALOG_CONFIRM_FIRMWARE_UPDATE);
                            handleGarneTecConnectionSuccess();
                        }
                    }

                    @Override
                    public void onNoFirmwareUpdateFound() {
                        removeDialog(DIALOG_CHECKING_FOR_FIRMWARE_UPDATE);
                        handleGarneTecConnectionSuccess();
                    }

                }, deviceInfo);
    }

    /**
     * Teardown: the bonding receiver and the controllers are released first. finish() waits for
     * the scan-abort callback, so the activity stays alive until the discovery controller reports
     * the abort.
     */
    private void cleanAndFinish() {
        if (mBluetoothPairingReceiver != null) {
            unregisterReceiver(mBluetoothPairingReceiver);
            mBluetoothPairingReceiver = null;
        }
        mGarneTecFirmwareUpdateController.cleanup();
        mSetupController.unregister();
        mSetupController.abortBtScan(new GarneTecBTSmartDiscoveryController.ScanAbortListener() {
            @Override
            public void onScanAborted() {
                // only remove paired Bluetooth device when GarneTecSetupActivity was not started from GarneTec Checkout
                if (!isCalledFromCheckout()) {
                    mSetupController.forgetDevice();
                }
                finish();
            }
        });
    }

    private void doManchesterSpeedNegotation() {
        fetchManchesterConfigurations();
    }

    /**
     * The configuration URL is the API base from CoreState plus a fixed path. On a good parse, the
     * config for this device sets the duration shown in the negotiation fragment, and the
     * negotiation starts; its outcome comes back as a ResultEvent in handleSpeedNegotiationResult.
     * A parse failure, download error or cancellation all route to onError.
     */
    private void fetchManchesterConfigurations() {
        mSpeedNegotiationController.fetchConfigurations(CoreState.getApiTriangleUrl() + "man/speed_configuration-android.json",
                new NetworkUtils.DownloadTask.Callback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            SpeedNegotiationConfigurations configurations = JsonHelperFactory.getParser().parseModel(response, SpeedNegotiationConfigurations.class);
                            SpeedNegotiationConfigurations.Configuration config = SpeedNegotiationController.getConfigurationForDevice(configurations);
                            int timeInMinutes = SpeedNegotiationController.getDurationForConfigMinutes(config);

                            showFragment(GarneTecSpeedNegotiationFragment.newInstance(timeInMinutes), false);

                            mSetupController.forgetDevice();
                            mSpeedNegotiationController.startNegotiation(config);
                        } catch (JsonParsingException e) {
                            onError();
                        }
                    }

                    @Override
                    public void onError() {
                        // Calls the bus handler directly with a failed result instead of posting
                        // it, so a failed configuration fetch ends the activity with RESULT_OK.
                        handleSpeedNegotiationResult(new SpeedNegotiationController.ResultEvent(false));
                    }

                    @Override
                    public void onCancelled() {
                        onError();
                    }
                });
    }

    /**
     * Shared by the checking and downloading progress dialogs. Because it is cancelable,
     * dismissing it with the back key cancels it, and the cancel listener ends the whole setup
     * rather than just the dialog.
     */
    private Dialog getCancelableDialogBuilder(int msgID) {
        return new MaterialProgressDialogBuilder(this)
                .setMessage(msgID)
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        cleanAndFinish();
                    }
                }).create();
    }

    /**
     * Builds the launch intent. It does not set EXTRA_FIRMWARE_UPDATE_MODE, so activities started
     * with it run in normal setup mode.
     */
    public static Intent getIntent(Context context, ReaderType readerType, ConnectionMode connectionMode) {
        Intent intent = new Intent(context, GarneTecSetupActivity.class);
        intent.putExtra(EXTRA_READER_TYPE, readerType);
        intent.putExtra(EXTRA_CONNECTION_MODE, connectionMode);
        return intent;
    }

    /**
     * Clears the failing flag so a later back press is not counted as a failure. It tracks
     * success, including the number of connection attempts, and passes the firmware version string
     * to the success fragment under "firmware_version". It reads device info from the setup
     * controller, so a connection must already have produced it.
     */
    private void handleGarneTecConnectionSuccess() {
        mIsSetupFailing = false;

        if (mWasBluetoothToggled) {
            mTracker.compatibilityEvent("setup_successful_after_bt_toggle");
        }

        mTracker.compatibilityEvent("setup_detection_successful", mNumOfConnectionAttempts);
        mTracker.compatibilityEvent("setup_successful");
        Bundle args = new Bundle();
        args.putString("firmware_version", mSetupController.getCardReaderDeviceInfo().getFirmwareVersionString());
        Fragment fragment = new GarneTecConnectionSuccessFragment();
        fragment.setArguments(args);
        fadeInFragment(fragment);
    }

    /**
     * The receiver reacts to bond-state transitions. BONDING shows the pairing screen and BONDED
     * shows the connecting screen. NONE is only logged and tracked, and only when the previous
     * state was BONDING. Adapter state changes also match the filter but have no case, so they are
     * ignored.
     */
    private void initBondingReceiver() {
        mBluetoothPairingReceiver = new BroadcastReceiver() {
            @TargetApi(Build.VERSION_CODES.KITKAT)
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                final Bundle extras = intent.getExtras();
                switch (action) {
                    case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                        final BluetoothDevice device = extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
                        int previousBondState = extras.getInt(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE);
                        switch (extras.getInt(BluetoothDevice.EXTRA_BOND_STATE)) {
                            case BluetoothDevice.BOND_NONE:
                                // Only a BONDING-to-NONE transition counts as a failed bond;
                                // reaching NONE from any other state is ignored.
                                if (previousBondState == BluetoothDevice.BOND_BONDING) {
                                    Log.w("Bonding failed with " + device);
                                    mTracker.compatibilityEvent("bonding_failed");
                                }
                                break;
                            case BluetoothDevice.BOND_BONDED:
                                Log.v("Bonded to " + device.getName());
                                showSetupFragment(GarneTecConnectFragment.class);
                                mTracker.compatibilityEvent("bonding_successful");
                                break;
                            case BluetoothDevice.BOND_BONDING:
                                Log.v("Bonding to " + device.getName());
                                showSetupFragment(GarneTecBtPairingFragment.class);
                                break;
                        }
                        break;
                    case BluetoothDevice.ACTION_PAIRING_REQUEST:
                        // The posted runnable runs on the main thread 500 ms after the pairing
                        // request. The toast is shown only if onPause has not run by then.
                        Handler handler = new Handler(Looper.getMainLooper());
                        // delayed check whether the activity is still in the foreground
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(!mIsActivityPaused) {
                                    // fires only when the screen is still visible to user
                                    mTracker.event("debug", "air_pairing_background");
                                    Toast.makeText(GarneTecSetupActivity.this, R.string.sumup_pairing_in_notification_bar, Toast.LENGTH_LONG).show();
                                }
                            }
                        }, 500);
                        break;
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // ACTION_PAIRING_REQUEST is public only from API 19, matching the KITKAT target on
        // onReceive. On older systems only bond-state changes reach the receiver.
        if (Build.VERSION.SDK_INT >= 19) {
            intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        }
        registerReceiver(mBluetoothPairingReceiver, intentFilter);
    }

    /**
     * True only when the checkout activity started this one for a result; getCallingActivity is
     * null for a plain startActivity. This decides whether the paired device is forgotten on
     * finish.
     */
    private boolean isCalledFromCheckout() {
        return getCallingActivity() != null && getCallingActivity().getClassName().equals(CheckoutAPIDrivenPageActivity.class.getName());
    }

    /**
     * On success, cable mode with legacy audio firmware means the update went to the Manchester
     * firmware. Update mode is then turned off so the next successful connection can run speed
     * negotiation. In any other case update mode stays on, so the reconnect skips scanning. Both
     * success paths restart the troubleshooting counter and reconnect.
     */
    private void onFirmwareUpdateResult(GarneTecResultEvent.Result result) {
        String analyticsEvent;
        switch (result) {
            case SUCCESS:
                // in cable mode with legacy audio firmware the update went to the Manchester firmware
                if (getConnectionMode() == ConnectionMode.CABLE
                        && mSetupController.isLegacyAudioFirmware()) {
                    mIsFirmwareUpdateMode = false;
                    analyticsEvent = "fw_update_successful_to_man";
                } else {
                    mIsFirmwareUpdateMode = true;
                    analyticsEvent = "fw_update_successful";
                }
                resetFragmentCounter();
                handleConnectionRequest();
                break;
            case CANCELLED:
                showSetupFragment(GarneTecFirmwareUploadCancelledFragment.class);
                analyticsEvent = "fw_update_cancelled";
                break;
            case FW_DOWNLOAD_FAILED:
                showSetupFragment(GarneTecFirmwareUploadFailedFragment.class);
                analyticsEvent = "fw_download_failed";
                break;
            // Every other result, including any value not listed, shows the upload-failed screen
            // and is tracked as a generic update failure.
            default:
                showSetupFragment(GarneTecFirmwareUploadFailedFragment.class);
                analyticsEvent = "fw_update_failed";
                break;
        }

        // Each result is tracked together with the current connection mode.
        mTracker.garneTecEvent(analyticsEvent, getConnectionMode());
    }

    private void showAirUnsupportedFragment() {
        showSetupFragment(GarneTecAirUnsupportedFragment.class);
    }

    /**
     * "Yes" cancels the configuration download and aborts the negotiation; "No" only closes the
     * dialog.
     */
    private void showConfirmCancelSpeedNegotiationDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.pp_setup_cancel_negotiation)
                .setPositiveButton(getResources().getText(R.string.sumup_btn_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mSpeedNegotiationController.cancelDownload();
                        mSpeedNegotiationController.abort();
                    }
                })
                .setNegativeButton(getResources().getText(R.string.sumup_btn_no), null)
                .create();
        alertDialog.show();
    }

    /**
     * In cable mode the index moves past the mode fragment (0 becomes 1) because this method shows
     * that fragment directly. The next troubleshooting step then shows the power-on fragment.
     */
    private void showIntroForModeSwitch() {
        if (getConnectionMode() == ConnectionMode.CABLE) {
            mFragmentIndex++;
        }

        showSetupFragment(GarneTecModeFragment.class);
    }

    /**
     * Example: with length 4 and index 3, the error fragment is shown and the index becomes 4; the
     * next call finishes the activity. The index must not exceed the length, or the array access
     * throws.
     */
    private void showNextFragment(Class[] fragments) {
        if (mFragmentIndex == fragments.length) {
            cleanAndFinish();
            return;
        }
        showSetupFragment(fragments[mFragmentIndex++]);
    }

    /**
     * Bluetooth Smart example: two scans without results and no toggle yet show the toggle screen.
     * The same counts after a toggle show more help. Fewer than two of each shows the generic
     * Bluetooth error screen. Cable mode steps through the cable sequence. NOT_SET matches no
     * case, so nothing is shown, but the failing flag is still set.
     */
    private void showNextTroubleshootingFragment() {
        mIsSetupFailing = true;

        switch (getConnectionMode()) {
            case BLUETOOTH_SMART:
                // if no scan results or no connection after 2 attempts Toggle BT
                if (mNumOfConnectionAttempts >= 2L || mNumOfBluetoothScans >= 2L) {
                    if (mWasBluetoothToggled) {
                        showGarneTecMoreHelp();
                        return;
                    } else {
                        mTracker.compatibilityEvent("bt_toggle_screen_auto_shown");
                        showSetupFragment(GarneTecBtToggleFragment.class);
                        return;
                    }
                }
                showSetupFragment(GarneTecBtSmartErrorFragment.class);
                break;
            case CABLE:
                showNextFragment(FRAGMENTS_GMX_CABLE);
                break;
        }
    }

    /**
     * The scan fragment is shown before the connection request. This matters because
     * handleConnectionRequest may return early with only a message when BLE is unavailable.
     */
    private void startBluetoothSetup() {
        // Start straight into device discovery / connecting process
        showFragment(Fragment.instantiate(this, GarneTecBtScanFragment.class.getName()), false);
        handleConnectionRequest();
    }

    private void startCableSetup() {
        showFragment(Fragment.instantiate(this, GarneTecConnectCableFragment.class.getName()), false);
        handleConnectionRequest();
    }

    /**
     * Cable or update mode goes straight to the connecting screen. Bluetooth with the adapter off
     * launches the enable request with code 1 and returns; onActivityResult re-enters here on
     * RESULT_OK. The discovery controller singleton is attached on first use. Bluetooth counts
     * scans, cable counts connection attempts, and any other mode throws before a scan starts.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void startDeviceDiscovery() {
        if (getConnectionMode() == ConnectionMode.CABLE || mIsFirmwareUpdateMode) {
            showConnectingFragment();
        } else {
            showSetupFragment(GarneTecBtScanFragment.class);
            if (!mBluetoothHelper.isBluetoothEnabled()) {
                Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBTIntent, 1);
                return;
            }
            if (mSetupController.getGarneTecBTSmartDiscoveryController() == null) {
                mSetupController.setGarneTecBTSmartDiscoveryController(GarneTecBTSmartDiscoveryController.getInstance());
            }
        }
        switch (getConnectionMode()) {
            case BLUETOOTH_SMART:
                mNumOfBluetoothScans++;
                break;
            case CABLE:
                mNumOfConnectionAttempts++;
                break;
            default:
                throw new IllegalArgumentException("Illegal Argument: ConnectionMode " + getConnectionMode());
        }

        startScan();
    }

    /**
     * Only Bluetooth Smart scans are flagged, because onStop aborts and onStart restarts only
     * those.
     */
    private void startScan() {
        if (getConnectionMode() == ConnectionMode.BLUETOOTH_SMART) {
            mIsScanRunning = true;
        }
        mSetupController.startDeviceScan(getReaderType(), getConnectionMode(), mIsFirmwareUpdateMode);
    }

    /**
     * A null selection counts as "could have a jack", so this returns true for null, whereas
     * isNotGarneTecLite returns false for null. The two methods are therefore not opposites.
     */
    public boolean couldHaveAudioJack() {
        // Pin Plus Lite does not have audio jack
        return (mSetupController.isGarneTecLiteSelected() == null || !mSetupController.isGarneTecLiteSelected());
    }

    public ConnectionMode getConnectionMode() {
        return mSetupController.getConnectionMode();
    }

    public ReaderType getReaderType() {
        return mSetupController.getReaderType();
    }

    /**
     * An empty device list is tracked with the current scan count and leads to troubleshooting.
     * Otherwise the found devices are handed to the selection fragment.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public synchronized void handleBluetoothScanResult(GarneTecBluetoothScanResultEvent event) {
        mIsScanRunning = false;
        if (event.getDevices().isEmpty()) {
            mTracker.compatibilityEvent("scan_failed", mNumOfBluetoothScans);
            showNextTroubleshootingFragment();
        } else {
            mTracker.compatibilityEvent("scan_successful", (long) event.getDevices().size());
            fadeInFragment(GarneTecSelectBtSmartDiscoveryFragment.newInstance(event.getDevices()));
        }
    }

    /**
     * Bluetooth Smart without BLE support only shows a message and leaves the current screen as it
     * is.
     */
    public void handleConnectionRequest() {
        if (getConnectionMode() == ConnectionMode.BLUETOOTH_SMART
                && !mBluetoothHelper.isBTLECapable()) {
            Utils.showMessage(this, getString(R.string.pp_setup_btle_not_available));
            return;
        }
        startDeviceDiscovery();
    }

    /**
     * As a sticky subscriber this also receives a result posted while unregistered, as soon as the
     * activity registers again. The event is removed right away so it is not delivered again on
     * the next register. NO_AUDIO_DEVICE_CONNECTED and LOCATION_DISABLED get dedicated screens
     * without entering troubleshooting; every other failure is tracked and advances
     * troubleshooting.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handleConnectionResult(GarneTecConnectionResultEvent result) {
        Log.d("handleConnectionResult: " + result);
        CoreState.getBus().removeStickyEvent(result);

        if (result.isSuccess()) {
            if (getReaderType() == ReaderType.GARNETEC_GMX) {
                CoreState.Instance().getUserPreferences().setGarneTecGmxConnectionMode(getConnectionMode());
            }
            // Speed negotiation runs only for the Manchester GMX outside firmware-update mode. In
            // every other case the firmware check follows the successful connection directly.
            if (CoreState.isGarneTecGMXManchesterSelected() && !mIsFirmwareUpdateMode) {
                doManchesterSpeedNegotation();
            } else {
                checkForFirmwareUpdates(result.getDeviceInfo());
            }
        } else if (result.getResult() == GarneTecResultEvent.Result.NO_AUDIO_DEVICE_CONNECTED) {
            showSetupFragment(GarneTecNoAudioCableFragment.class);
        } else if (result.getResult() == GarneTecResultEvent.Result.LOCATION_DISABLED) {
            showSetupFragment(GarneTecNoLocationFragment.class);
        } else {
            mTracker.compatibilityEvent("setup_detection_failed", mNumOfConnectionAttempts);
            String.format("Connection attempt #%s has failed", mNumOfConnectionAttempts);
            showNextTroubleshootingFragment();
        }
    }

    /**
     * Reuses the connecting screen if it is already shown; otherwise it replaces the current
     * screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleConnectionRetry(GarneTecConnectionRetryEvent event) {
        showConnectingFragment();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleFirmwareUpdateResult(GarneTecFirmwareUpdateResultEvent event) {
        Log.d("handleFirmwareUpdateResult: " + event);
        onFirmwareUpdateResult(event.getResult());
    }

    /**
     * On success, the firmware check uses the device info kept by the setup controller. On
     * failure, including a failed configuration fetch, the activity finishes with RESULT_OK.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleSpeedNegotiationResult(SpeedNegotiationController.ResultEvent result) {
        if (result.isSuccessful()) {
            checkForFirmwareUpdates(mSetupController.getCardReaderDeviceInfo());
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    public boolean isNotGarneTecLite() {
        return (mSetupController.isGarneTecLiteSelected() != null && !mSetupController.isGarneTecLiteSelected());
    }

    /**
     * Request 1 is the enable-Bluetooth prompt from startDeviceDiscovery. Refusing it goes through
     * onBackPressed, so the same teardown and failure tracking run. For request 10 with RESULT_OK,
     * the current setup fragment, if any, retries the connection in the current mode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("onActivityResult() called with: requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], data = [" + data + "]");
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                startDeviceDiscovery();
            } else {
                onBackPressed();
            }
        }

        if (resultCode == RESULT_OK && requestCode == 10) {
            Fragment current = getCurrentFragment();
            if (current instanceof GarneTecSetupFragment) {
                ((GarneTecSetupFragment) current).attemptConnection(getConnectionMode());
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * During a firmware upload or speed negotiation, a back press only asks for confirmation and
     * does not set the guard flag, so later presses ask again. Otherwise the guard is set, a
     * failing setup is tracked, and teardown starts.
     */
    @Override
    public void onBackPressed() {
        if (mIsAlreadyBackPressed) {
            return;
        }

        Fragment f = getCurrentFragment();
        if (f != null) {
            if (f instanceof GarneTecFirmwareUploadOngoingFragment) {
                showConfirmCancelFWUpdateDialog();
                return;
            } else if (f instanceof GarneTecSpeedNegotiationFragment) {
                showConfirmCancelSpeedNegotiationDialog();
                return;
            }
        }

        mIsAlreadyBackPressed = true;
        if (mIsSetupFailing) {
            if (mWasBluetoothToggled) {
                mTracker.compatibilityEvent("setup_failed_after_bt_toggle");
            }

            mTracker.compatibilityEvent("setup_failed");
        }

        cleanAndFinish();
    }

    /**
     * The connecting screen appears before Bluetooth is switched on. After the adapter is on, the
     * attempt is counted, the bonding receiver is registered once for air-pin devices, and the
     * device is passed to the controller. The outcome arrives in handleConnectionResult.
     */
    public void onBtSmartDeviceSelected(final ScannedGarneTecBluetoothDevice device) {
        showConnectingFragment();
        BluetoothStateChangeHelper.turnBluetoothOn(mBluetoothHelper, new BluetoothStateChangeHelper.Callback() {
            @Override
            public void onComplete() {
                mNumOfConnectionAttempts++;
                if (device.isAirPin() && mBluetoothPairingReceiver == null) {
                    initBondingReceiver();
                }
                mSetupController.onBtSmartDeviceSelected(device);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the window and inflated views use it.
        setTheme(R.style.SumUpTheme_WithTranslucentActionBar);
        super.onCreate(savedInstanceState);
    }

    /**
     * The two progress dialogs are shown here at creation. The confirm dialog is returned for the
     * framework to show. Its message comes from the controller's current firmware info when the
     * dialog is created. "Later" cancels the dialog, so its tracking runs in the cancel listener,
     * which also catches the back key.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_CHECKING_FOR_FIRMWARE_UPDATE: {
                Dialog dialog = getCancelableDialogBuilder(R.string.sumup_checking_firmware_info);
                dialog.show();
                return dialog;
            }

            case DIALOG_CONFIRM_FIRMWARE_UPDATE: {
                String firmwareUpdateMsg = FirmwareUpdateUtil.getFirmwareUpdateMessage(mGarneTecFirmwareUpdateController.getFirmwareInfo(), this);
                return new AlertDialog.Builder(this)
                        .setMessage(firmwareUpdateMsg)
                        .setPositiveButton(R.string.sumup_btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mTracker.event("PIN+", "firmware_notification", "from_setup_now");
                                startFirmwareDownload();
                            }
                        })
                        .setNegativeButton(getString(R.string.sumup_btn_later), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mTracker.event("PIN+", "firmware_notification", "from_setup_later");
                            }
                        }).create();
            }

            case DIALOG_DOWNLOADING_FIRMWARE: {
                Dialog dialog = getCancelableDialogBuilder(R.string.sumup_downloading_firmware);
                dialog.show();
                return dialog;
            }
        }

        throw new RuntimeException("Unexpected Dialog id: " + id);
    }

    /**
     * Read by the delayed pairing-request check; cleared again in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mIsActivityPaused = true;
    }

    /**
     * onStop unregisters from the bus, so a restart must register again. onRestart runs before
     * onStart, so the bus is listening before onStart restarts an interrupted scan.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        CoreState.getBus().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsActivityPaused = false;
        mTracker.screen("/garnetec_setup");
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        // Injection comes first because everything below uses injected fields. Any stale sticky
        // connection result is removed before registering, so it cannot be delivered as if it came
        // from this session.
        CoreState.Instance().inject(this);
        CoreState.getBus().removeStickyEvent(GarneTecConnectionResultEvent.class);
        CoreState.getBus().register(this);

        getSupportActionBar().hide();
        setTitle(null);

        setContentView(R.layout.fragment_container_transparent);
        // Switch volume control to music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        Bundle args = getIntent().getExtras();
        if (args.get(EXTRA_READER_TYPE) == null) {
            throw new IllegalArgumentException("Missing reader type");
        }
        if (args.get(EXTRA_CONNECTION_MODE) == null) {
            throw new IllegalArgumentException("Missing connection type");
        }

        ReaderType readerType = (ReaderType) args.getSerializable(EXTRA_READER_TYPE);
        ConnectionMode connectionMode = (ConnectionMode) args.getSerializable(EXTRA_CONNECTION_MODE);

        mSetupController.setReaderType(readerType);
        mSetupController.setConnectionMode(connectionMode);
        mSetupController.setActivityReference(this);

        mIsFirmwareUpdateMode = args.getBoolean(EXTRA_FIRMWARE_UPDATE_MODE);

        // An AIR reader over Bluetooth Smart on a device without BLE only shows the unsupported
        // screen and starts nothing.
        if (getReaderType() == ReaderType.GARNETEC_AIR && getConnectionMode() == ConnectionMode.BLUETOOTH_SMART
                && !mBluetoothHelper.isBTLECapable()) {
            // if this device does not support BT SMART, stop immediately and show info
            showAirUnsupportedFragment();
            return;
        }
        switch (getConnectionMode()) {
            case BLUETOOTH_SMART:
                startBluetoothSetup();
                break;
            case CABLE:
                startCableSetup();
                break;
            // NOT_SET is allowed only for GMX. Example: with BLE, the mode becomes Bluetooth Smart
            // and scanning starts. Without BLE, the mode becomes CABLE and only the mode intro is
            // shown; no connection request is made.
            case NOT_SET:
                if (getReaderType() == ReaderType.GARNETEC_AIR) {
                    // only GarneTec GMX can have CONNECTION_MODE NOT_SET
                    throw new IllegalStateException("NOT_SET not allowed for ReaderType AIR");
                }
                if (mBluetoothHelper.isBTLECapable()) {
                    mSetupController.setConnectionMode(ConnectionMode.BLUETOOTH_SMART);
                    startBluetoothSetup();
                } else {
                    mSetupController.setConnectionMode(ConnectionMode.CABLE);
                    showIntroForModeSwitch();
                }
                break;
            default:
                throw new IllegalArgumentException("Illegal Argument: ConnectionMode " + getConnectionMode());
        }
    }

    /**
     * RESULT_OK is set before teardown so the caller receives it when the activity finishes.
     */
    public void onSetupSuccessful() {
        setResult(RESULT_OK);

        if (!isCalledFromCheckout()) {
            mSetupController.forgetDevice();
        }
        cleanAndFinish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Restarts a Bluetooth scan that onStop aborted, clearing the marker first so it happens
        // only once.
        if (mWentToBackgroundDuringScanning) {
            mWentToBackgroundDuringScanning = false;
            startScan();
        }
    }

    /**
     * After unregistering, only sticky connection results still reach this activity later. A
     * running Bluetooth scan is aborted, and the abort callback marks it for restart in onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        CoreState.getBus().unregister(this);
        if (mIsScanRunning) {
            mSetupController.abortBtScan(new GarneTecBTSmartDiscoveryController.ScanAbortListener() {
                @Override
                public void onScanAborted() {
                    mIsScanRunning = false;
                    mWentToBackgroundDuringScanning = true;
                }
            });
        }
    }

    public void resetFragmentCounter() {
        mFragmentIndex = 0;
    }

    /**
     * If the firmware is already downloaded, the upload restarts directly, and cable mode sets a
     * load block size of 100 first. Otherwise the firmware is downloaded again.
     */
    public void retryUpdate() {
        if (mGarneTecFirmwareUpdateController.isReadyToUpload()) {
            showSetupFragment(GarneTecFirmwareUploadOngoingFragment.class);
            if (getConnectionMode() == ConnectionMode.CABLE) {
                mGarneTecFirmwareUpdateController.setLoadFileBlockSize(100);
            }
            mGarneTecFirmwareUpdateController.startFirmwareUpload();
        } else {
            startFirmwareDownload();
        }
    }

    public void setConnectionMode(ConnectionMode mode) {
        mSetupController.setConnectionMode(mode);
    }

    public void setReaderType(ReaderType type) {
        mSetupController.setReaderType(type);
    }

    /**
     * Records that Bluetooth was toggled; this changes the troubleshooting screens and adds
     * toggle-specific success and failure events.
     */
    public void setWasBluetoothToogled(boolean wasBluetoothToggled) {
        mWasBluetoothToggled = wasBluetoothToggled;
    }

    public void showBtHelpScreen() {
        showSetupFragment(GarneTecBtToggleFragment.class);
    }

    public void showCableModeQuestion() {
        showSetupFragment(GarneTecCableModeQuestionFragment.class);
    }

    public void showConfirmCancelFWUpdateDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.sumup_pp_setup_firmware_cancel_sure)
                .setPositiveButton(getResources().getText(R.string.sumup_btn_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mGarneTecFirmwareUpdateController.cancelFirmwareUpdate();
                    }
                })
                .setNegativeButton(getResources().getText(R.string.sumup_btn_no), null)
                .create();
        alertDialog.show();
    }

    public void showConnectingFragment() {
        // If the connecting fragment is already current, the method returns, so repeated calls do
        // not replace it with a new instance.
        Fragment current = getCurrentFragment();
        if (current != null && current.getClass().equals(GarneTecConnectFragment.class)) {
            return;
        }
        showSetupFragment(GarneTecConnectFragment.class);
    }

    public void showGarneTecMoreHelp() {
        showSetupFragment(GarneTecBtMoreHelpFragment.class);
    }

    /**
     * Creates a new instance on each call, with no arguments, and fades it in.
     */
    public void showSetupFragment(Class fragmentClass) {
        Fragment f = Fragment.instantiate(this, fragmentClass.getName());
        fadeInFragment(f);
    }

    /**
     * The download dialog is cancelable, and cancelling it ends setup. A failed download follows
     * the FW_DOWNLOAD_FAILED path. A successful one starts the upload, whose result arrives in
     * handleFirmwareUpdateResult. The upload-ongoing screen is shown at once beneath the dialog,
     * so a back press during the upload asks for confirmation.
     */
    public void startFirmwareDownload() {
        showDialog(DIALOG_DOWNLOADING_FIRMWARE);

        mGarneTecFirmwareUpdateController.startFirmwareDownload(new GarneTecFirmwareUpdateController.OnFirmwareDownloadResult() {

            @Override
            public void onFirmwareDownloadFailed() {
                removeDialog(DIALOG_DOWNLOADING_FIRMWARE);
                onFirmwareUpdateResult(GarneTecResultEvent.Result.FW_DOWNLOAD_FAILED);
            }

            @Override
            public void onFirmwareDownloadSucceeded() {
                removeDialog(DIALOG_DOWNLOADING_FIRMWARE);
                mGarneTecFirmwareUpdateController.startFirmwareUpload();
            }

        });

        showSetupFragment(GarneTecFirmwareUploadOngoingFragment.class);
    }

    public void switchGmxConnectionMode() {
        ConnectionMode currentConnectionMode = getConnectionMode();
        // Any mode other than Bluetooth Smart, including NOT_SET, switches to Bluetooth Smart;
        // Bluetooth Smart switches to CABLE.
        ConnectionMode newConnectionMode = currentConnectionMode == ConnectionMode.BLUETOOTH_SMART ? ConnectionMode.CABLE : ConnectionMode.BLUETOOTH_SMART;

        if (newConnectionMode == ConnectionMode.BLUETOOTH_SMART && !mBluetoothHelper.isBTLECapable()) {
            Utils.showMessage(this, getString(R.string.pp_setup_btle_not_available));
            return;
        }

        mSetupController.setConnectionMode(newConnectionMode);
        // Cable mode installs the reader library's hot-plug listener, and Bluetooth mode clears
        // it.
        if (getConnectionMode() == ConnectionMode.CABLE) {
            mReaderLibManager.installHotPlugListener();
        } else {
            mReaderLibManager.clearHotPlugListener();
        }
        // Counters and the troubleshooting index restart so the new mode begins with a fresh
        // failure history. The mode intro then bumps the index to 1 in cable mode.
        resetFragmentCounter();
        mNumOfConnectionAttempts = 0;
        mNumOfBluetoothScans = 0;
        showIntroForModeSwitch();
    }
}

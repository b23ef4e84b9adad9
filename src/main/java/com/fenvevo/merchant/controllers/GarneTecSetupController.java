/*
 * Sets up a GarneTec card reader over an audio cable or Bluetooth Smart and ends each attempt with
 * one sticky GarneTecConnectionResultEvent on the bus. startDeviceScan resets state, then either
 * checks location services and hands scanning to the discovery controller, or starts cable
 * detection directly. onBtSmartDeviceSelected saves the chosen device to user preferences and
 * starts detection. While registered, reader events move the flow: ready leads to comm parameters
 * or a device info request, device info ends in success or a default-message request, and an error
 * or not-found triggers one retry before failure. Two handlers supply timeouts, and unregister,
 * called on every reporting path, clears their timeout messages.
 */
package com.fenvevo.merchant.controllers;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.ManchesterPreferences;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.cardreader.events.CardReaderErrorEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderNotFoundEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderReadyEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderResponseEvent;
import com.fenvevo.merchant.cardreader.events.GarneTecDeviceInfoEvent;
import com.fenvevo.merchant.cardreader.events.SetCommParamsResultEvent;
import com.fenvevo.merchant.events.GarneTecConnectionResultEvent;
import com.fenvevo.merchant.events.GarneTecConnectionRetryEvent;
import com.fenvevo.merchant.events.GarneTecResultEvent.Result;
import com.fenvevo.merchant.helpers.BluetoothHelper;
import com.fenvevo.merchant.helpers.ReaderQualityIndicatorEventHandler;
import com.fenvevo.merchant.helpers.ScannedGarneTecBluetoothDevice;
import com.fenvevo.merchant.location.LocationManager;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.Devices.GarneTecReaderDevice;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.garnetec.model.GarneTecParseErrorException;

import java.lang.ref.WeakReference;

import javax.inject.Inject;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;

public class GarneTecSetupController {

    /**
     * isLegacyAudioFirmware compares the reader's firmware version integer against this value;
     * anything lower counts as legacy.
     */
    private static final int FIRST_MANCHESTER_AUDIO_FW_VERSION_INT = 16912136;

    /**
     * The single message code used by both timeout handlers; the location callback uses
     * hasMessages on it to tell whether the timeout has already fired.
     */
    private static final int TIMEOUT_MESSAGE = 0;
    /**
     * Armed only for GMX cable detection; when it elapses, mDetectionTimeoutHandler reports
     * FAILURE.
     */
    private static final long AUDIO_TOTAL_DETECTION_TIMEOUT_MS = 15000;
    /**
     * If the location status callback has not arrived within this time, mLocationTimeoutHandler
     * reports LOCATION_DISABLED.
     */
    private static final long LOCATION_STATUS_RESPONSE_TIMEOUT_MS = 15000;

    @Inject
    protected ReaderLibManager mReaderLibManager;

    @Inject
    protected BluetoothHelper mBluetoothHelper;

    @Inject
    LocationManager mLocationManager;

    @Inject
    ReaderQualityIndicatorEventHandler mQualityEventHandler;

    /**
     * Supplied from outside through the setter; a Bluetooth Smart scan in startDeviceScan
     * dereferences it, so it must be set first.
     */
    private GarneTecBTSmartDiscoveryController mGarneTecBTSmartDiscoveryController;

    /**
     * Set when a ready event carries a GarneTec device and cleared by forgetDevice;
     * onCardReaderError uses null here to detect an error arriving before any device is ready.
     */
    public GarneTecReaderDevice mGarneTecReaderDevice;

    private ConnectionMode mConnectionMode;
    private ReaderType mReaderType;

    /**
     * Null until device info parses, reset to null at the start of every scan; isDeviceFound reads
     * only this field.
     */
    private CardReaderDeviceInfo mCardReaderDeviceInfo;

    /**
     * Held weakly so the controller does not keep the activity alive; the location check receives
     * whatever get() returns, possibly null.
     */
    private WeakReference<Activity> mActivityReference;

    /**
     * False on the first detection error, so one retry is made; true on the second, which gives
     * up. reportConnectionResult resets it for the next setup.
     */
    private boolean mHasRetriedDetection;

    /**
     * Null until a Bluetooth Smart device is chosen; then false for Air readers, or the device's
     * lite flag for other readers.
     */
    private Boolean mIsGarneTecLiteSelected;

    // Cancels audio detection if no device is found within the detection timeout
    private final Handler mDetectionTimeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Besides this timeout message, the handler also runs the delayed Air discovery
            // runnables from startCardReaderDetection.
            reportFailure(Result.FAILURE);
        }
    };

    /**
     * Whichever comes first, this timeout or the location callback, decides the result, because
     * the callback acts only while the timeout message is still queued.
     */
    private final Handler mLocationTimeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            reportFailure(Result.LOCATION_DISABLED);
        }
    };

    @Inject
    public GarneTecSetupController() {
        // Fields marked @Inject are filled through CoreState's injector here.
        CoreState.Instance().inject(this);
    }

    /**
     * Closes the quality-indicator tracking that startDeviceScan began, tagged by
     * result.isSuccess().
     */
    private void finishQualityIndicatorEvent(Result result) {
        if (result.isSuccess()) {
            mQualityEventHandler.finishAndSend("garnetec#setup#success");
        } else {
            mQualityEventHandler.finishAndSend("garnetec#setup#failure");
        }
    }

    private boolean isDeviceFound() {
        return (mCardReaderDeviceInfo != null);
    }

    /**
     * Reached on reader errors and on not-found. The first time it posts a retry, records a failed
     * setup with the quality indicator and restarts detection; the second time it reports FAILURE.
     */
    private void onDetectionError() {
        Log.e("onDetectionError()");

        // Cable attempts alternate libraries: a stored Manchester flag of true becomes false, so
        // the log names ytlib for the next try.
        if (getConnectionMode() == ConnectionMode.CABLE) {
            boolean usesManchesterLib = CoreState.Instance().getUserPreferences().getGarneTecUsesManchesterLib();
            // Switch lib. If it failed with Manchester lib, try to switch to ytlib. Or the other way around.
            CoreState.Instance().getUserPreferences().setGarneTecUsesManchesterLib(!usesManchesterLib);
            Log.d("Audio connecting failed, next try will be with " + (!usesManchesterLib ? "Manchester" : "ytlib"));
        }

        if (mHasRetriedDetection) {
            Log.e("Retried already, giving up");
            mHasRetriedDetection = false;
            reportFailure(Result.FAILURE);
        } else {
            // Report the retry and try again
            reportRetry();
            // Set after reportRetry, which has just unregistered; the restart below registers
            // again through startCardReaderDetection.
            mHasRetriedDetection = true;

            // Notify the Quality indicator about the failed setup
            finishQualityIndicatorEvent(Result.FAILURE);

            // Drops the old detection timeout and any queued Air runnables so they cannot fail or
            // disturb the new attempt.
            mDetectionTimeoutHandler.removeCallbacksAndMessages(null);

            // Cable retries go back through startDeviceScan without forced redetection; other
            // modes retry Bluetooth Smart detection with the stored reader type.
            if (getConnectionMode() == ConnectionMode.CABLE) {
                // TODO: Maybe use getReaderType()?
                startDeviceScan(ReaderType.GARNETEC_GMX, ConnectionMode.CABLE, false);
            } else {
                startCardReaderDetection(getReaderType(), ConnectionMode.BLUETOOTH_SMART);
            }
        }
    }

    /**
     * Common end point: unregisters, which also clears pending timeouts, resets the retry flag,
     * posts the result as sticky so a subscriber that registers later still receives it, and
     * closes the quality indicator.
     */
    private void reportConnectionResult(Result result, @Nullable CardReaderDeviceInfo deviceInfo) {
        unregister();
        mHasRetriedDetection = false;
        CoreState.getBus().postSticky(new GarneTecConnectionResultEvent(result, deviceInfo));
        finishQualityIndicatorEvent(result);
    }

    private void reportFailure(Result errorMessage) {
        // Failures also drop the device so the next attempt starts without one.
        forgetDevice();
        reportConnectionResult(errorMessage, null);
    }

    /**
     * Not sticky, so only subscribers registered at this moment see the retry.
     */
    private void reportRetry() {
        unregister();
        CoreState.getBus().post(new GarneTecConnectionRetryEvent());
    }

    private void startCardReaderDetection(final ReaderType readerType, final ConnectionMode mode) {
        // Registers before detection starts so ready, error and not-found events reach this
        // controller.
        register();

        // GMX over cable only: resets Manchester preferences, fails at once with
        // NO_AUDIO_DEVICE_CONNECTED when nothing is plugged in, sets maximum volume and arms the
        // 15 s timeout.
        if (readerType == ReaderType.GARNETEC_GMX && mode == ConnectionMode.CABLE) {
            // Reset manchester preferences before detecting
            CoreState.Instance().getUserPreferences().resetManchesterPreferences();

            if (!mReaderLibManager.isDevicePluggedIn()) {
                reportFailure(Result.NO_AUDIO_DEVICE_CONNECTED);
                return;
            }
            mReaderLibManager.setMaxVolume();

            mDetectionTimeoutHandler.sendEmptyMessageDelayed(TIMEOUT_MESSAGE, AUDIO_TOTAL_DETECTION_TIMEOUT_MS);
        }

        // Air timing: discovery starts now, is cancelled at 1000 ms, and detectCardReader runs at
        // 1500 ms; every other type detects immediately.
        if (readerType == ReaderType.GARNETEC_AIR) {
            mDetectionTimeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBluetoothHelper.cancelDiscovery();
                    mDetectionTimeoutHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mReaderLibManager.detectCardReader(readerType, mode);
                        }
                    }, 500);
                }
            }, 1000);
            mBluetoothHelper.startDiscovery();
        } else {
            mReaderLibManager.detectCardReader(readerType, mode);
        }
    }

    /**
     * Without a discovery controller there is no scan to stop, so the listener is called at once
     * and the caller always gets onScanAborted.
     */
    public void abortBtScan(GarneTecBTSmartDiscoveryController.ScanAbortListener scanAbortListener) {
        if (mGarneTecBTSmartDiscoveryController != null) {
            GarneTecBTSmartDiscoveryController.abortScan(scanAbortListener);
        } else {
            scanAbortListener.onScanAborted();
        }
    }

    /**
     * Clears both the library's device and the local reference; used before each new detection and
     * on failure.
     */
    public void forgetDevice() {
        mReaderLibManager.forgetDevice();
        mGarneTecReaderDevice = null;
    }

    public CardReaderDeviceInfo getCardReaderDeviceInfo() {
        return mCardReaderDeviceInfo;
    }

    public ConnectionMode getConnectionMode() {
        return mConnectionMode;
    }

    public GarneTecBTSmartDiscoveryController getGarneTecBTSmartDiscoveryController() {
        return mGarneTecBTSmartDiscoveryController;
    }

    public ReaderType getReaderType() {
        return mReaderType;
    }

    /**
     * Only valid after device info has been parsed, since getCardReaderDeviceInfo() is null until
     * then.
     */
    public boolean isLegacyAudioFirmware() {
        return getCardReaderDeviceInfo().getFirmwareVersionInt() < FIRST_MANCHESTER_AUDIO_FW_VERSION_INT;
    }

    public Boolean isGarneTecLiteSelected() {
        return mIsGarneTecLiteSelected;
    }

    /**
     * Stores the address and flags under Air or GMX keys depending on the reader type, stores the
     * name for that type, drops any previous device and starts Bluetooth Smart detection.
     */
    public void onBtSmartDeviceSelected(ScannedGarneTecBluetoothDevice device) {
        Log.d("onBtSmartDeviceSelected() called with: device = [" + device + "]");
        mIsGarneTecLiteSelected = false;
        if (getReaderType() == ReaderType.GARNETEC_AIR) {
            CoreState.Instance().getUserPreferences().setGarneTecAirBtSmartAddress(device.getAddress());
            CoreState.Instance().getUserPreferences().setGarneTecAirHasPinPad(device.isAirPin());
        } else {
            CoreState.Instance().getUserPreferences().setGarneTecGmxBtSmartAddress(device.getAddress());
            CoreState.Instance().getUserPreferences().setGarneTecIsWubleReader(device.isGarneTecWuble());
            CoreState.Instance().getUserPreferences().setGarneTecIsPinCSRReader(device.isGarneTecCSR());
            // The assignment inside the call saves the lite flag to preferences and keeps it in
            // mIsGarneTecLiteSelected.
            CoreState.Instance().getUserPreferences().setGarneTecIsPinLiteReader(mIsGarneTecLiteSelected = device.isGarneTecLite());
        }
        CoreState.Instance().getUserPreferences().setGarneTecBluetoothDeviceName(getReaderType(), device.getName());

        forgetDevice();

        startCardReaderDetection(getReaderType(), ConnectionMode.BLUETOOTH_SMART);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardReaderError(CardReaderErrorEvent event) {
        // An error with no ready device fails outright and skips the retry logic.
        if (mGarneTecReaderDevice == null) {
            Log.e("Unexpected event" + event);
            reportFailure(Result.FAILURE);
            return;
        }
        Log.d("Error connecting to PIN+ device " + event.toString());
        onDetectionError();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardReaderNotFound(CardReaderNotFoundEvent event) {
        onDetectionError();
    }

    /**
     * A ready GarneTec device is asked for its info, except on cable with the Manchester library,
     * where comm parameters (30 and the stored rx divider) are sent first and info follows in
     * onSetCommParamsResult. A non-GarneTec device fails.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardReaderReady(CardReaderReadyEvent event) {
        final CardReaderDevice device = event.getDevice();
        if (device instanceof GarneTecReaderDevice) {
            mGarneTecReaderDevice = (GarneTecReaderDevice) device;
            if (mGarneTecReaderDevice.getConnectionMode() == ConnectionMode.CABLE) {
                if (CoreState.Instance().getUserPreferences().getGarneTecUsesManchesterLib()) {
                    ManchesterPreferences preferences = CoreState.Instance().getUserPreferences().getManchesterPreferences();
                    mGarneTecReaderDevice.setComParameters(30, preferences.getRxDivider());
                } else {
                    mGarneTecReaderDevice.deviceInfo();
                }
            } else {
                mGarneTecReaderDevice.deviceInfo();
            }
        } else {
            Log.e("Not a PIN+ device");
            reportFailure(Result.FAILURE);
        }
    }

    /**
     * Ends the path where onGarneTecDeviceInfo stored info but deferred reporting; any response
     * without parsed info counts as failure.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardReaderResponse(CardReaderResponseEvent event) {
        if (isDeviceFound()) {
            reportConnectionResult(Result.SUCCESS, mCardReaderDeviceInfo);
        } else {
            reportFailure(Result.FAILURE);
        }
    }

    /**
     * A parse error fails setup. For GMX, judged by CoreState's global reader type, a device whose
     * info is not a born device is sent the default-message command and the result waits for its
     * response; otherwise success is reported now.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGarneTecDeviceInfo(GarneTecDeviceInfoEvent event) {
        try {
            mCardReaderDeviceInfo = mGarneTecReaderDevice.getDeviceInfo();
        } catch (GarneTecParseErrorException e) {
            Log.e("Error parsing device, probably in protected mode");
            reportFailure(Result.FAILURE);
            return;
        }

        if (CoreState.getReaderType() == ReaderType.GARNETEC_GMX && !mGarneTecReaderDevice.getGarneTecDeviceInfo().isBornDevice()) {
            mReaderLibManager.showDefaultMessageOnGarneTecDevice();
        } else {
            reportConnectionResult(Result.SUCCESS, mCardReaderDeviceInfo);
        }
    }

    /**
     * Second step of the Manchester cable path: comm parameters are set, so device info is
     * requested next.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSetCommParamsResult(SetCommParamsResultEvent event) {
        mGarneTecReaderDevice.deviceInfo();
    }

    /**
     * EventBus throws when an object registers twice; catching it lets every detection attempt
     * call register.
     */
    public void register() {
        try {
            CoreState.getBus().register(this);
        } catch (EventBusException e) {
            Log.w("GarneTecSetupController already registered on bus");
        }
    }

    public void setActivityReference(Activity ref) {
        mActivityReference = new WeakReference<>(ref);
    }

    public void setConnectionMode(ConnectionMode connectionMode) {
        mConnectionMode = connectionMode;
    }

    public void setGarneTecBTSmartDiscoveryController(GarneTecBTSmartDiscoveryController garneTecBTSmartDiscoveryController) {
        this.mGarneTecBTSmartDiscoveryController = garneTecBTSmartDiscoveryController;
    }

    public void setReaderType(ReaderType readerType) {
        mReaderType = readerType;
    }

    /**
     * Entry point for a setup attempt. It drops any device, starts quality tracking and clears old
     * info before choosing a path. forceAudioRedetection skips the mode switch and location check
     * and goes straight to detection. An unknown mode throws IllegalStateException.
     */
    public void startDeviceScan(final ReaderType readerType, final ConnectionMode connectionMode, boolean forceAudioRedetection) {
        Log.d("startDeviceScan() " + connectionMode);

        mReaderLibManager.forgetDevice();

        // Start tracking reader connection quality
        mQualityEventHandler.start();

        mCardReaderDeviceInfo = null;

        if (forceAudioRedetection) {
            startCardReaderDetection(readerType, connectionMode);
            return;
        }

        switch (connectionMode) {
            case BLUETOOTH_SMART:
                // check if location services are enabled on Android M and later before scanning
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    final Activity activity = mActivityReference != null ? mActivityReference.get() : null;

                    // Arms the timeout before the location query is posted, so hasMessages in the
                    // callback can see whether time ran out.
                    mLocationTimeoutHandler.sendEmptyMessageDelayed(TIMEOUT_MESSAGE,
                            LOCATION_STATUS_RESPONSE_TIMEOUT_MS);
                    mLocationTimeoutHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mLocationManager.areLocationServicesEnabled(new LocationManager.LocationStatusListener() {
                                @Override
                                public void onStatus(boolean locationEnabled, boolean locationAvailable) {
                                    // If the timeout already reported LOCATION_DISABLED, the
                                    // message is gone and a late callback does nothing.
                                    if (mLocationTimeoutHandler.hasMessages(TIMEOUT_MESSAGE)) {
                                        mLocationTimeoutHandler.removeMessages(TIMEOUT_MESSAGE);

                                        if (locationEnabled) {
                                            mGarneTecBTSmartDiscoveryController.startScan(readerType);
                                        } else {
                                            reportFailure(Result.LOCATION_DISABLED);
                                        }
                                    }
                                }
                            }, activity);
                        }
                    });
                } else {
                    mGarneTecBTSmartDiscoveryController.startScan(readerType);
                }
                break;
            case CABLE:
                startCardReaderDetection(readerType, connectionMode);
                break;
            default:
                throw new IllegalStateException("Unknown connection mode " + connectionMode);
        }
    }

    /**
     * Only messages with the timeout code are removed; posted runnables are not.
     */
    public void unregister() {
        CoreState.getBus().unregister(this);
        mDetectionTimeoutHandler.removeMessages(TIMEOUT_MESSAGE);
        mLocationTimeoutHandler.removeMessages(TIMEOUT_MESSAGE);
    }

}

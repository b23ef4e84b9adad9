/*
 * Drives the setup of a GarneTec-family card reader. It starts a scan or a detection, handles
 * reader events from the module bus, reads the device info and publishes the outcome as a
 * CardReaderConnectionResultEvent. startDeviceScan resets state and either detects the reader at
 * once (cable, or when discovery is forced) or starts a Bluetooth Smart scan after a
 * location-services check; onBtSmartDeviceSelected then saves the chosen reader and starts
 * detection. Detection registers the controller on the bus. The ready, device-info, response,
 * error and not-found handlers then move the attempt toward success, a single retry, or failure.
 * Every reported result unregisters the controller and closes the quality-indicator event.
 */
package com.fenvevo.merchant.reader.controllers;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.reader.ReaderModuleCoreState;
import com.fenvevo.merchant.reader.bluetooth.ScannedCardReaderDevice;
import com.fenvevo.merchant.reader.cardreader.ReaderCoreManager;
import com.fenvevo.merchant.reader.cardreader.events.CardReaderDeviceInfoEvent;
import com.fenvevo.merchant.reader.cardreader.events.CardReaderErrorEvent;
import com.fenvevo.merchant.reader.cardreader.events.CardReaderNotFoundEvent;
import com.fenvevo.merchant.reader.cardreader.events.CardReaderReadyEvent;
import com.fenvevo.merchant.reader.events.CardReaderConnectionResultEvent;
import com.fenvevo.merchant.reader.events.CardReaderResponseEvent;
import com.fenvevo.merchant.reader.events.CardReaderResultEvent;
import com.fenvevo.merchant.reader.events.GarneTecConnectionRetryEvent;
import com.fenvevo.merchant.reader.helpers.BluetoothHelper;
import com.fenvevo.merchant.reader.helpers.CardReaderHelper;
import com.fenvevo.merchant.reader.helpers.ReaderQualityIndicatorEventHandler;
import com.fenvevo.merchant.reader.location.LocationManager;
import com.fenvevo.merchant.reader.managers.ReaderPreferencesManager;
import com.fenvevo.merchant.reader.models.ReaderConfigurationModel;
import com.fenvevo.merchant.reader.tracking.AnalyticsTracker;
import com.fenvevo.merchant.reader.tracking.ReaderMonitoringTracking;
import com.fenvevo.reader.core.Devices.CardReaderDevice;
import com.fenvevo.reader.core.Devices.GarneTecReaderDevice;
import com.fenvevo.reader.core.model.CardReaderDeviceInfo;
import com.fenvevo.reader.core.model.ConnectionMode;
import com.fenvevo.reader.core.model.Reader;
import com.fenvevo.reader.core.model.ReaderType;
import com.fenvevo.reader.core.garnetec.model.CardReaderParseErrorException;

import java.lang.ref.WeakReference;

import javax.inject.Inject;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.e_2;
import org.greenrobot.eventbus.m;

public class GarneTecSetupController {

    /**
     * Upper bound on the wait for a location-status answer in startDeviceScan; if it passes first,
     * mLocationTimeoutHandler reports LOCATION_DISABLED.
     */
    private static final long LOCATION_STATUS_RESPONSE_TIMEOUT_MS = 15000;
    /**
     * What-code of the location timeout message. unregister clears literal what 0 on both
     * handlers, so this value must stay 0 for unregister to cancel the timeout.
     */
    private static final int TIMEOUT_MESSAGE = 0;

    /**
     * Discovery Controllers
     */
    @Inject
    AirUsbDiscoveryController mAirUsbDiscoveryController;

    @Inject
    CardReaderBTSmartDiscoveryController mCardReaderBTSmartDiscoveryController;

    @Inject
    protected BluetoothHelper mBluetoothHelper;

    @Inject
    protected ReaderCoreManager mReaderCoreManager;

    @Inject
    ReaderConfigurationModel mReaderConfigurationModel;

    @Inject
    CardReaderHelper mCardReaderHelper;

    @Inject
    ReaderPreferencesManager mReaderPreferencesManager;

    @Inject
    ReaderQualityIndicatorEventHandler mQualityEventHandler;

    @Inject
    LocationManager mLocationManager;

    @Inject
    AnalyticsTracker mAnalyticsTracker;

    /**
     * Device from the last CardReaderReadyEvent; null until then, and cleared again by
     * forgetDevice. onCardReaderError treats null as meaning the error did not follow a ready
     * device.
     */
    public GarneTecReaderDevice mGarneTecReaderDevice;
    /**
     * Set only in onCardReaderDeviceInfo and cleared by startDeviceScan; non-null is what
     * isDeviceFound and onCardReaderResponse take as a found reader.
     */
    private CardReaderDeviceInfo mCardReaderDeviceInfo;
    /**
     * Type of the last selected Bluetooth Smart device; isAirTroubleshootingEnabled compares it to
     * AIR, and forgetSelectedReaderType resets it to null.
     */
    private Reader.Type mSelectedReaderType;
    /**
     * Weak, so the controller does not keep the activity alive; the location check receives null
     * when it was never set or has been collected.
     */
    private WeakReference<Activity> mActivityReference;

    private ConnectionMode mConnectionMode;
    /**
     * Boxed value that stays null until a Bluetooth Smart device is selected, which sets it to
     * false.
     */
    private Boolean mIsGarneTecLiteSelected;

    /**
     * Both handlers bind to the looper of the thread that constructs the controller. This one runs
     * the delayed air-family discovery steps, and any message delivered to handleMessage becomes a
     * FAILURE result.
     */
    private final Handler mDetectionTimeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            reportFailure(CardReaderResultEvent.Result.FAILURE);
        }
    };

    /**
     * Holds the location timeout; if that message is handled before a location status arrives,
     * setup fails with LOCATION_DISABLED.
     */
    private final Handler mLocationTimeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            reportFailure(CardReaderResultEvent.Result.LOCATION_DISABLED);
        }
    };
    /**
     * True from the first detection error until the next result or scan, so a second error gives
     * up instead of retrying again.
     */
    private boolean mHasRetriedDetection;

    @Inject
    public GarneTecSetupController() {
        ReaderModuleCoreState.Instance().inject(this);
    }

    /**
     * Closes the quality-indicator event with a success or failure tag, chosen by
     * Result.isSuccess().
     */
    private void finishQualityIndicatorEvent(CardReaderResultEvent.Result connectionResult) {
        if (connectionResult.isSuccess()) {
            mQualityEventHandler.finishAndSend("garnetec#setup#success");
        } else {
            mQualityEventHandler.finishAndSend("garnetec#setup#failure");
        }
    }

    private boolean isDeviceFound() {
        return mCardReaderDeviceInfo != null;
    }

    /**
     * Allows exactly one retry. On the first error it sets the flag, announces the retry, closes
     * the quality event as a failure and detects again. On a second error it clears the flag and
     * reports FAILURE.
     */
    private void onDetectionError() {
        Log.e("onDetectionError()");
        if (mHasRetriedDetection) {
            Log.e("Retried already, giving up");
            mHasRetriedDetection = false;
            reportFailure(CardReaderResultEvent.Result.FAILURE);
            return;
        }

        reportRetry();
        mHasRetriedDetection = true;
        finishQualityIndicatorEvent(CardReaderResultEvent.Result.FAILURE);
        // Drops pending discovery-cancel or detect runnables from the earlier attempt so they
        // cannot run alongside the new one.
        mDetectionTimeoutHandler.removeCallbacksAndMessages(null);
        // Retries with the type currently selected in the configuration model and with the mode
        // last stored by setConnectionMode.
        startCardReaderDetection(mReaderConfigurationModel.getSelectedReaderType(), mConnectionMode);
    }

    /**
     * Only place that publishes CardReaderConnectionResultEvent. It first unregisters and clears
     * both handlers' what-0 messages, then resets the retry flag for the next attempt, posts the
     * result and closes the quality event.
     */
    private void reportConnectionResult(final CardReaderResultEvent.Result connectionResult,
                                        final CardReaderDeviceInfo cardReaderDeviceInfo) {
        unregister();
        mHasRetriedDetection = false;
        ReaderModuleCoreState.getBus().n(new CardReaderConnectionResultEvent(connectionResult, cardReaderDeviceInfo));
        finishQualityIndicatorEvent(connectionResult);
    }

    /**
     * Failure results carry no device info and also drop the core manager's device and
     * mGarneTecReaderDevice.
     */
    private void reportFailure(final CardReaderResultEvent.Result result) {
        forgetDevice();
        reportConnectionResult(result, null);
    }

    /**
     * Unregisters before announcing the retry; startCardReaderDetection registers again for the
     * new attempt.
     */
    private void reportRetry() {
        unregister();
        ReaderModuleCoreState.getBus().k(new GarneTecConnectionRetryEvent());
    }

    public void abortBtScan(CardReaderBTSmartDiscoveryController.ScanAbortListener listener) {
        mCardReaderBTSmartDiscoveryController.abortScan(listener);
    }

    /**
     * Clears both the core manager's device and the local reference; used on every failure and
     * before each Bluetooth Smart detection.
     */
    public void forgetDevice() {
        mReaderCoreManager.forgetDevice();
        mGarneTecReaderDevice = null;
    }

    public void forgetSelectedReaderType() {
        mSelectedReaderType = null;
    }

    public CardReaderDeviceInfo getCardReaderDeviceInfo() {
        return mCardReaderDeviceInfo;
    }

    public ConnectionMode getConnectionMode() {
        return mConnectionMode;
    }

    public ReaderType getReaderType() {
        return mReaderConfigurationModel.getSelectedReaderType();
    }

    /**
     * True only when all three hold: Air is the selected type, an Air reader is saved, and the
     * last Bluetooth Smart selection was of type AIR.
     */
    public boolean isAirTroubleshootingEnabled() {
        return mCardReaderHelper.isAirSelected(mReaderConfigurationModel) &&
                mCardReaderHelper.isAirReaderSaved(mReaderPreferencesManager) &&
                (mSelectedReaderType == Reader.Type.AIR);
    }

    public Boolean isGarneTecLiteSelected() {
        return mIsGarneTecLiteSelected;
    }

    public void onAirUsbSelected() {
        mAirUsbDiscoveryController.discover();
    }

    /**
     * Saves the scanned device as the preferred Reader and forgets any previous device before
     * detecting over Bluetooth Smart. Detection uses the type from the configuration model, not
     * the scanned device's own type.
     */
    public void onBtSmartDeviceSelected(final ScannedCardReaderDevice cardReaderDevice) {

        new StringBuilder("onBtSmartDeviceSelected() called with: device = [").append(cardReaderDevice).append("]");
        mIsGarneTecLiteSelected = false;
        mSelectedReaderType = cardReaderDevice.getReaderType();
        mReaderPreferencesManager.setReader(new Reader(cardReaderDevice.getReaderType(), cardReaderDevice.getAddress(),
                cardReaderDevice.getName(), cardReaderDevice.getServiceUUID(), null));
        forgetDevice();
        startCardReaderDetection(mReaderConfigurationModel.getSelectedReaderType(), ConnectionMode.BLUETOOTH_SMART);
    }

    @m(threadMode = ThreadMode.MAIN)
    public void onCardReaderDeviceInfo(final CardReaderDeviceInfoEvent deviceInfoEvent) {
        try {
            // getDeviceInfo may throw CardReaderParseErrorException; the firmware version is saved
            // only when parsing succeeds.
            mCardReaderDeviceInfo = mGarneTecReaderDevice.getDeviceInfo();
            mReaderPreferencesManager.setSavedReaderMainSoftwareVersion(mCardReaderDeviceInfo.getFirmwareVersionString());
        } catch (CardReaderParseErrorException e) {
            Log.e("Error parsing device, probably in protected mode");
            reportFailure(CardReaderResultEvent.Result.FAILURE);
            return;
        }

        // When a GarneTec-family reader is saved and the device is not a born device, the default
        // message is shown and no result is reported here; onCardReaderResponse reports it later.
        // Otherwise success is reported at once.
        if (mCardReaderHelper.isGarneTecFamilyReaderSaved(mReaderPreferencesManager) &&
                !mGarneTecReaderDevice.getGarneTecDeviceInfo().isBornDevice()) {
            mReaderCoreManager.showDefaultMessageOnGarneTecDevice();
        } else {
            reportConnectionResult(CardReaderResultEvent.Result.SUCCESS, mCardReaderDeviceInfo);
        }
    }

    @m(threadMode = ThreadMode.MAIN)
    public void onCardReaderError(CardReaderErrorEvent event) {
        // Without a device the error did not follow a ready event, so it fails with no retry;
        // otherwise it counts toward the single retry.
        if (mGarneTecReaderDevice == null) {
            Log.e("Unexpected event" + event);
            reportFailure(CardReaderResultEvent.Result.FAILURE);
        } else {
            new StringBuilder("Error connecting to PIN+ device ").append(event.toString());
            onDetectionError();
        }
    }

    @m(threadMode = ThreadMode.MAIN)
    public void onCardReaderNotFound(CardReaderNotFoundEvent event) {
        // Handled like a device error: one retry, then FAILURE.
        onDetectionError();
    }

    @m(threadMode = ThreadMode.MAIN)
    public void onCardReaderReady(CardReaderReadyEvent event) {
        final CardReaderDevice device = event.getDevice();
        // Only a GarneTecReaderDevice can continue. It is kept and deviceInfo() is requested, and
        // onCardReaderDeviceInfo reads the parsed result through getDeviceInfo.
        if (device instanceof GarneTecReaderDevice) {
            mGarneTecReaderDevice = (GarneTecReaderDevice) device;
            mGarneTecReaderDevice.deviceInfo();
        } else {
            Log.e("Not a PIN+ device");
            reportFailure(CardReaderResultEvent.Result.FAILURE);
        }
    }

    @m(threadMode = ThreadMode.MAIN)
    public void onCardReaderResponse(CardReaderResponseEvent event) {
        // A response counts as success only if device info was already read; otherwise setup
        // fails.
        if (isDeviceFound()) {
            reportConnectionResult(CardReaderResultEvent.Result.SUCCESS, mCardReaderDeviceInfo);
        } else {
            reportFailure(CardReaderResultEvent.Result.FAILURE);
        }
    }

    /**
     * Any e_2 from the bus call is logged as a warning and not rethrown, so
     * startCardReaderDetection can call register on every attempt, including retries.
     */
    public void register() {
        try {
            ReaderModuleCoreState.getBus().p(this);
        } catch (e_2 e) {
            Log.w("GarneTecSetupController already registered on bus");
        }
    }

    public void setActivityReference(Activity activity) {
        mActivityReference = new WeakReference<>(activity);
    }

    public void setConnectionMode(ConnectionMode connectionMode) {
        mConnectionMode = connectionMode;
    }

    /**
     * Each scan starts clean: it forgets the core manager's device, opens a quality event, and
     * clears the device info and the retry flag. Forced discovery or CABLE detects directly,
     * BLUETOOTH_SMART starts a scan, and any other mode throws IllegalStateException.
     */
    public void startDeviceScan(final ReaderType deviceType, final ConnectionMode connectionMode, boolean shouldTriggerDiscovery) {
        new StringBuilder("startDeviceScan() ").append(connectionMode);
        mReaderCoreManager.forgetDevice();
        mQualityEventHandler.start();
        mCardReaderDeviceInfo = null;
        mHasRetriedDetection = false;
        if (shouldTriggerDiscovery) {
            startCardReaderDetection(deviceType, connectionMode);
        } else {
            switch (connectionMode) {
                case CABLE:
                    startCardReaderDetection(deviceType, connectionMode);
                    break;
                case BLUETOOTH_SMART:
                    // From API 23 (Android M) the scan waits on a location-services check; older
                    // versions scan at once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        final Activity activity = mActivityReference != null ? mActivityReference.get() : null;
                        // The timeout is queued before the status request is posted, so the
                        // listener can tell a timely answer by the message still being pending.
                        mLocationTimeoutHandler.sendEmptyMessageDelayed(TIMEOUT_MESSAGE, LOCATION_STATUS_RESPONSE_TIMEOUT_MS);
                        mLocationTimeoutHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                final LocationManager.LocationStatusListener locationStatusListener = new LocationManager.LocationStatusListener() {
                                    @Override
                                    public void onStatus(boolean isEnabled, boolean isHighAccuracy) {

                                        // Whichever of the timeout and the status comes first
                                        // wins. For example, a status at 3000 ms removes the
                                        // pending message and acts on it. A status after 15000 ms
                                        // finds no message and is ignored, because the timeout has
                                        // already reported LOCATION_DISABLED.
                                        if (mLocationTimeoutHandler.hasMessages(TIMEOUT_MESSAGE)) {
                                            mLocationTimeoutHandler.removeMessages(TIMEOUT_MESSAGE);
                                            if (!isEnabled) {
                                                reportFailure(CardReaderResultEvent.Result.LOCATION_DISABLED);
                                            } else {
                                                mCardReaderBTSmartDiscoveryController.startScan(deviceType);
                                                ReaderMonitoringTracking.trackScanStartedSetup(mAnalyticsTracker);
                                            }
                                        }
                                    }
                                };

                                mLocationManager.areLocationServicesEnabled(locationStatusListener, activity);
                            }
                        });

                    } else {
                        mCardReaderBTSmartDiscoveryController.startScan(deviceType);
                        ReaderMonitoringTracking.trackScanStartedSetup(mAnalyticsTracker);
                    }
                    break;
                default:
                    throw new IllegalStateException("Unknown connection mode " + connectionMode);
            }
        }
    }

    /**
     * Registers on every call, relying on register to absorb repeats.
     */
    private void startCardReaderDetection(final ReaderType readerType, final ConnectionMode connectionMode) {
        register();
        // Timing for the Air family: discovery starts now, is cancelled at 1000 ms, and detection
        // runs 500 ms later, about 1500 ms after this call. Other types detect at once.
        if (com.fenvevo.reader.core.CardReaderHelper.isAirFamilyCheckoutPreference(readerType)) {
            // Air family: run a short Bluetooth discovery, cancel it, then detect the reader
            mDetectionTimeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBluetoothHelper.cancelDiscovery();

                    // Both steps are posted on mDetectionTimeoutHandler, so
                    // removeCallbacksAndMessages(null) in onDetectionError cancels any step still
                    // pending.
                    mDetectionTimeoutHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mReaderCoreManager.detectCardReader(connectionMode);
                        }
                    }, 500);
                }
            }, 1000);
            mBluetoothHelper.startDiscovery();
        } else {
            mReaderCoreManager.detectCardReader(connectionMode);
        }
    }

    /**
     * Besides leaving the bus, drops queued what-0 messages on both handlers, including a pending
     * location timeout.
     */
    public void unregister() {
        ReaderModuleCoreState.getBus().t(this);
        mDetectionTimeoutHandler.removeMessages(0);
        mLocationTimeoutHandler.removeMessages(0);
    }
}

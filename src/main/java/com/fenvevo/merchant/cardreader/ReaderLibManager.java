/*
 * Wraps the library's CardReaderManager as a single shared manager that detects, starts and drives
 * card-reader devices, and turns most device callbacks into events posted on the CoreState bus.
 * Detection starts in detectCardReader, which either attaches a CHIPSIG device directly or builds
 * ReaderParameters from user preferences before asking CardReaderManager to attach. The
 * attached-device listener then starts the device with a freshly created callback listener, whose
 * onReady ends detection. The detection flag, current listener and shutdown flag are reset
 * together by forgetDevice. Command methods first check isReadyToTransmit, then dispatch on the
 * concrete device class, and headset-jack plug changes can adjust volume and restart detection.
 */
package com.fenvevo.merchant.cardreader;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.ManchesterPreferences;
import com.fenvevo.merchant.cardreader.events.CardDetailsReceivedEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderErrorEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderHotPluggedEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderNotFoundEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderReadyEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderResponseEvent;
import com.fenvevo.merchant.cardreader.events.CardStatusResultEvent;
import com.fenvevo.merchant.cardreader.events.DisplayedTextPleaseWaitResultEvent;
import com.fenvevo.merchant.cardreader.events.EchoResultEvent;
import com.fenvevo.merchant.cardreader.events.FirmwareInfoReceivedEvent;
import com.fenvevo.merchant.cardreader.events.LoadFileResultEvent;
import com.fenvevo.merchant.cardreader.events.GarneTecDeviceInfoEvent;
import com.fenvevo.merchant.cardreader.events.PrepareFileLoadResultEvent;
import com.fenvevo.merchant.cardreader.events.ProtectedModeEnteredEvent;
import com.fenvevo.merchant.cardreader.events.SetCommParamsResultEvent;
import com.fenvevo.merchant.cardreader.events.WaitForCardResultEvent;
import com.fenvevo.merchant.helpers.BluetoothHelper;
import com.fenvevo.merchant.util.LogUtils;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.Devices.DatecsEmvChipReaderDevice;
import com.fenvevo.readerlib.Devices.DatecsTRRSChipReaderDevice;
import com.fenvevo.readerlib.Devices.GarneTecReaderDevice;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.GarneTecReaderError;
import com.fenvevo.readerlib.model.ReaderError;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.model.UpdateDatecsFirmwareInfo;
import com.fenvevo.readerlib.garnetec.model.GarneTecParseErrorException;
import com.fenvevo.readerlib.garnetec.util.GarneTecUtils;
import com.fenvevo.readerlib.garnetec.util.Utils;
import com.fenvevo.readerlib.utils.HexUtils;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class ReaderLibManager {

    /**
     * Encoded command payloads sent only through processMessages; the power-off timeout is also
     * reused as the timeout for the default-message command.
     */
    private static final String GARNETEC_SHOW_DEFAULT_MESSAGE = "ABUBAQsAAAABAAtTdW1VcCBQSU4rAP8A";
    private static final String GARNETEC_DEVICE_POWER_OFF_COMMAND = "AAIBAQ4=";
    private static final int GARNETEC_DEVICE_POWER_OFF_TIMEOUT_MS = 5000;

    /**
     * Created lazily by getInstance and cleared by destroy.
     */
    private static ReaderLibManager sInstance;
    /**
     * Receives the result of every attach request and of the replay done by detectCardReader. A
     * null device means detection failed, so session state is reset and CardReaderNotFoundEvent is
     * posted. If the device is already ready and a listener exists, that listener's onReady is
     * replayed directly. Otherwise a new listener is created and device.start is called, with
     * onReady arriving later from the device.
     */
    private final CardReaderManager.OnDeviceAttachedListener mDeviceAttachedListener =
            new CardReaderManager.OnDeviceAttachedListener() {
                @Override
                public void onDeviceAttached(final CardReaderDevice device) {
                    Log.d("onDeviceAttached() " + device);

	                if (device == null) {
		                forgetDevice();
		                CoreState.getBus().post(new CardReaderNotFoundEvent());
	                } else {
	                    if (isReadyToTransmit() && mDeviceListener != null) {
	                        mDeviceListener.onReady(device);
	                        mDeviceDetectionInProgress = false;
	                    } else {
	                        // The listener is stored so a later replay for an already ready device
	                        // can reuse it and forgetDevice can drop it.
	                        mDeviceListener = createCardReaderListener();
	                        device.start(mDeviceListener);
	                    }
	                }
                }
            };
	@Inject BluetoothHelper mBluetoothHelper;
    /**
     * True from the moment detectCardReader issues an attach until onReady, a null attach result,
     * or forgetDevice. While it is set, further detectCardReader calls return immediately.
     */
    private boolean mDeviceDetectionInProgress;
    private CardReaderDeviceInfo mCurrentDeviceInfo;

    /**
     * Listener passed to the current device's start; null once forgetDevice runs, which forces the
     * attach listener to create and start a fresh one.
     */
    private CardReaderDevice.OnCardReaderListener mDeviceListener;
    /**
     * Last plug state accepted by onPlugStateChanged; cable detection for every reader type except
     * GARNETEC_AIR requires it to be true.
     */
    private boolean mIsDevicePluggedIn;
    /**
     * Set by powerOffGarneTecDevice while its command is pending; the next processed-message
     * callback then forgets the device.
     */
    private boolean mWasShutDownCommandSend;

    protected AudioVolumeManager mAudioManager;

    /**
     * Injection runs first so mBluetoothHelper is available, and CardReaderManager.Init must
     * precede getInstance. Registering the attach listener right after Init ensures attach results
     * from detectCardReader reach mDeviceAttachedListener.
     */
    @Inject
    protected ReaderLibManager(final Context context) {
        CoreState.Instance().inject(this);

        mAudioManager = new AudioVolumeManager(context);

        CardReaderManager.Init(context, CoreState.getBus(), false);
        CardReaderManager.getInstance().setOnDeviceAttachedListener(mDeviceAttachedListener);

    }

    /**
     * A new listener is built for each device start. Each callback is mapped onto one bus event or
     * log entry, so subscribers never talk to the device listener directly.
     */
    private CardReaderDevice.OnCardReaderListener createCardReaderListener() {
        return new CardReaderDevice.OnCardReaderListener() {
            @Override
            public void onCardStatusResult(final CardReaderDevice device, final ReaderResponse data) {
                CoreState.getBus().post(new CardStatusResultEvent(data));
            }

            @Override
            public void onDeviceInfoError(final GarneTecParseErrorException error, final ConnectionMode connectionType) {
                // Builds a JSON log entry for the backend; the hex dump of the raw reader data is
                // added only when the exception carries data. A JSONException drops the entry
                // silently.
                final JSONObject errorObject = new JSONObject();
                try {
                    errorObject.put("identifier", "device_info_error");
                    errorObject.put("message", error.getMessage());
                    if (error.getData() != null) {
                        errorObject.put("reader_response", HexUtils.bsToString(error.getData()));
                    }
                    errorObject.put("transport", connectionType);

                    LogUtils.sendLogToBackend(errorObject);

                } catch (final JSONException e) {
                    // don't care about not sending log
                }
            }

            @Override
            public void onDeviceInfoReceived(final CardReaderDevice device) {
                Log.d("onDeviceInfoReceived() called: " + device.getDeviceInfo());
                CoreState.getBus().post(new GarneTecDeviceInfoEvent());
            }

            @Override
            public void onDisplayTextPleaseWait(final CardReaderDevice device) {
                CoreState.getBus().post(new DisplayedTextPleaseWaitResultEvent());
            }

            @Override
            public void onEchoResult(final CardReaderDevice device, final ReaderResponse data) {
                CoreState.getBus().post(new EchoResultEvent(data));
            }

            @Override
            public void onEnteredProtectedMode(final CardReaderDevice device, final ReaderResponse data) {
                CoreState.getBus().post(new ProtectedModeEnteredEvent(data));
            }

            @Override
            public void onError(final CardReaderDevice device, @Nullable final List<ReaderResponse> data, final ReaderError errorCode) {
                Log.d("onError event received. error code: " + errorCode);

                // Recovery is attempted for only these two error codes, only on a ready
                // GarneTecReaderDevice that has not tried before. The readiness and class checks
                // come first because shouldGarneTecTryToLeaveProtectedMode throws otherwise.
                // leaveProtectedMode sets the tried flag, so a second such error from the same
                // device object is posted as a CardReaderErrorEvent instead.
                if ((errorCode == GarneTecReaderError.NOT_ALLOWED || errorCode == GarneTecReaderError.INVALID_SEQUENCE_NUMBER_IN_PROTECTED_MODE)
                        && isReadyToTransmit() && getDevice() instanceof GarneTecReaderDevice
                        && shouldGarneTecTryToLeaveProtectedMode()) {
                    // try once to get the PIN+ out of protected mode instead of reporting the error
                    leaveProtectedMode();
                } else {
                    CoreState.getBus().post(new CardReaderErrorEvent(errorCode, isReadyToTransmit(), data));
                }
            }

            @Override
            public void onLoadFileResult(final CardReaderDevice device) {
                CoreState.getBus().post(new LoadFileResultEvent());
            }

            @Override
            public void onPrepareFileLoadResult(final CardReaderDevice device) {
                CoreState.getBus().post(new PrepareFileLoadResultEvent());
            }

            @Override
            public void onProcessedMessage(final CardReaderDevice device, final List<ReaderResponse> readerResponse) {
                // After powerOffGarneTecDevice, the reply to the power-off command forgets the
                // device before the response event is posted, so subscribers already see the
                // session cleared.
                if (mWasShutDownCommandSend) {
                    forgetDevice();
                }
                CoreState.getBus().post(new CardReaderResponseEvent(readerResponse));
            }

            @Override
            public void onReadComplete(final CardReaderDevice device, final CardReaderDevice.CardInfo data) {
                CoreState.getBus().post(new CardDetailsReceivedEvent(data));
            }

            @Override
            public void onReady(final CardReaderDevice device) {
                Log.d("Reader type: " + device.getDeviceId().getType());

                // An unknown device type throws rather than posting a ready event, and detection
                // is left marked as in progress.
                if (device.getDeviceId().getType() == CardReaderDevice.DeviceType.TYPE_UNKOWN) {
                    throw new IllegalStateException("Unknown device type");
                }
                mDeviceDetectionInProgress = false;
                // Cached so getCurrentDeviceInfo keeps returning it; forgetDevice does not clear
                // it.
                mCurrentDeviceInfo = device.getDeviceInfo();

                CoreState.getBus().post(new CardReaderReadyEvent(device));
            }

            @Override
            public void onSetComParams(final CardReaderDevice device) {
                CoreState.getBus().post(new SetCommParamsResultEvent());
            }

            @Override
            public void onStarted(final CardReaderDevice device) {
            }

            @Override
            public void onStopped(final CardReaderDevice device) {
            }

            @Override
            public void onUpdateFirmwareInfo(final CardReaderDevice device, final UpdateDatecsFirmwareInfo firmwareInfo) {
                // Progress is reported as bytes sent and total bytes, leaving any percentage to
                // subscribers.
                CoreState.getBus().post(new FirmwareInfoReceivedEvent(firmwareInfo.getBytesSent(), firmwareInfo.getTotalBytes()));
            }
            @Override
            public void onWaitingForCardResultDatecs(final CardReaderDevice device, final Integer processingResult) {
                Log.d("onWaitingForCardResultDatecs() called: mProcessingResult: " + processingResult);
                CoreState.getBus().post(new WaitForCardResultEvent(processingResult));
            }

            @Override
            public void onWaitingForCardResultGarneTec(final CardReaderDevice device, final ReaderResponse response) {
                Log.d("onWaitingForCardResultGarneTec() called: " + response.getBase64String());
                CoreState.getBus().post(new WaitForCardResultEvent(response));
            }
        };
    }

    /**
     * Cleanly forget current device and release singleton instance
     */
    public static void destroy() {
        // The device is forgotten through the existing instance before it is dropped, and the
        // library manager is destroyed afterwards. A later getInstance therefore builds a new
        // manager, which calls Init again.
        if (sInstance != null) {
            sInstance.forgetDevice();
            sInstance = null;
        }
        CardReaderManager.destroy();
    }

    /**
     * Get an instance of the ReaderLibManager to interact with.
     */
    @Deprecated
    public static ReaderLibManager getInstance(final Context context) {
        // Later calls return the existing instance and ignore the passed context.
        if (sInstance != null) {
            return sInstance;
        }

        sInstance = new ReaderLibManager(context);

        return sInstance;
    }

    private boolean hasAudioPermission() {
        // Checked against the CoreState context rather than the one given to the constructor.
        return ContextCompat.checkSelfPermission(CoreState.Instance().getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Callers must check readiness and device class first, as onError does, because violations
     * throw here.
     */
    private void leaveProtectedMode() {
        if (!isReadyToTransmit()) {throw new IllegalStateException("Device not ready");}
        if (!(getDevice() instanceof GarneTecReaderDevice)) {throw new IllegalStateException("Not a PIN+ based reader");}
        final GarneTecReaderDevice device = (GarneTecReaderDevice)getDevice();
        // Marked before sending, so the onError recovery path makes at most one attempt per device
        // object.
        device.setHasTriedToLeaveProtected(true);

        // A stored command from preferences is used once: it is cleared from preferences before
        // sending. With nothing stored, the unencrypted variant is sent.
        final String sessionId = CoreState.Instance().getUserPreferences().getLeaveProtectedModeCommand();
        if (sessionId == null) {
            device.leaveProtectedModeUnencrypted();
        } else {
            CoreState.Instance().getUserPreferences().setLeaveProtectedModeCommand(null);
            device.leaveProtectedMode(sessionId);
        }
    }

    private void onPlugStateChanged(final boolean isPlugged) {
        // ignore repeated notifications of the same plug state
        if (mIsDevicePluggedIn == isPlugged) {
            return;
        }
        mIsDevicePluggedIn = isPlugged;

        if (CoreState.getReaderType() == null) {
            Log.i("Reader type is null");
            return;
        }

        // for BT selected readers, we will ignore the plug state change, and stop here.
        if (CoreState.isBluetoothReaderSelected()) {
            return;
        }

        // without audio permission nothing is done, not even the event is sent
        if (!hasAudioPermission()) {
            return;
        }

        // Any current session is dropped on both plug and unplug before reacting.
        forgetDevice();
        if (isPlugged) {
	        try {
		        setMaxVolume();

		        // Cable detection starts only if the volume actually reached maximum; a
		        // SecurityException from the volume change is logged, and the hot-plug event is
		        // still posted.
		        if (isMaxVolume()) {
                    detectCardReader(CoreState.getReaderType(), ConnectionMode.CABLE);
                }
	        } catch (final SecurityException e) {
		        Log.e("Error setting volume " + e.getMessage());
	        }
        } else {
            resetVolume();
        }

	    // Posted only after all the early-return checks have passed.
	    CoreState.getBus().post(new CardReaderHotPluggedEvent(isPlugged));
    }

    /**
     * Bluetooth parameters come straight from user preferences: the stored address plus three
     * reader-variant flags.
     */
    private void setGarneTecGmxBtReaderParameters(final ReaderParameters.Builder paramsBuilder) {
        paramsBuilder.setAddress(CoreState.Instance().getUserPreferences().getGarneTecGmxBtSmartAddress());
        paramsBuilder.setIsWubleReader(CoreState.Instance().getUserPreferences().getGarneTecIsWubleReader());
        paramsBuilder.setIsPinCSR(CoreState.Instance().getUserPreferences().getGarneTecIsPinCSRReader());
        paramsBuilder.setIsPinLite(CoreState.Instance().getUserPreferences().getGarneTecIsPinLiteReader());
    }

    /**
     * Volume is raised before waking the audio link, and wakeGarneTecAudio does nothing unless the
     * jack is plugged in. Manchester tuning values are read only when that mode is enabled.
     */
    private void setGarneTecGmxCableReaderParameters(final ReaderParameters.Builder paramsBuilder) {
        if (!isMaxVolume()) {
            setMaxVolume();
        }
        wakeGarneTecAudio();
        final boolean isManchester = CoreState.Instance().getUserPreferences().getGarneTecUsesManchesterLib();
        paramsBuilder.setUseManchester(isManchester);

        if (isManchester) {
            final ManchesterPreferences manchesterPreferences = CoreState.Instance().getUserPreferences().getManchesterPreferences();
            paramsBuilder.setTxSampleRateDivider(manchesterPreferences.getTxDivider());
            paramsBuilder.setUseVoiceRecognitionMode(manchesterPreferences.isUseVoiceRec());
        }
    }

    /**
     * Throws under the same conditions as leaveProtectedMode. It returns true until
     * leaveProtectedMode has marked the current device object.
     */
    private boolean shouldGarneTecTryToLeaveProtectedMode() {
        if (!isReadyToTransmit()) {throw new IllegalStateException("Device not ready");}
        if (!(getDevice() instanceof GarneTecReaderDevice)) {throw new IllegalStateException("Not a PIN+ based reader");}
        final GarneTecReaderDevice device = (GarneTecReaderDevice)getDevice();

        return !device.hasTriedToLeaveProtectedMode();
    }

    private void stopDevice() {
        CardReaderManager.getInstance().stopDevice();
    }

    /**
     * Up to three attempts, stopping at the first success; the final result is not reported to the
     * caller.
     */
    private void wakeGarneTecAudioWithRetry() {
        boolean isSuccessful = false;
        for (int i = 0; !isSuccessful && i < 3; i++) {
            isSuccessful = GarneTecUtils.wakeGarneTecAudio();
        }
    }

    /**
     * Forget device and wake it up. If already connected, this forces a reset of the device to clean
     * all ongoing sessions and start from a clean slate.
     */
    public void cleanAndWakeGarneTecDevice() {
        // Forgetting first stops any existing device, so the wake-up that follows starts from a
        // fresh session.
        forgetDevice();
        wakeGarneTecDevice();
    }

    /**
     * Removing the listener also lets a later installHotPlugListener register a new one.
     */
    public void clearHotPlugListener() {
        CardReaderManager.getInstance().setOnTrrsStateChangeListener(null);
    }

    /**
     * Synchronized so concurrent calls cannot both pass the in-progress check and issue two
     * attaches.
     */
    public synchronized void detectCardReader(final ReaderType readerType, final ConnectionMode connectionMode) {
        Log.d("detectCardReader() " + readerType + " / " + connectionMode);

        if (readerType == null) {
            throw new IllegalStateException("Reader type is null");
        }

        if (mDeviceDetectionInProgress) {
            return;
        }

        // A device that is already ready is reported through the attach listener instead of being
        // reattached. One that exists but is not ready is stopped, and detection continues.
        if (getDevice() != null) {
            if (isReadyToTransmit()) {
                mDeviceAttachedListener.onDeviceAttached(getDevice());
                return;
            } else {
                Log.e("Device found, but not ready to transmit. Cleaning up");
                stopDevice();
            }
        }

        // Example: GARNETEC_GMX over CABLE while unplugged returns here without setting the
        // in-progress flag. GARNETEC_AIR is exempt from the plug check.
        if (connectionMode == ConnectionMode.CABLE && !ReaderType.GARNETEC_AIR.equals(readerType) && !mIsDevicePluggedIn) {
            return;
        }

        // Set before the attach call; cleared by onReady, a null attach result or forgetDevice.
        mDeviceDetectionInProgress = true;

        // CHIPSIG is attached through the chip-device path with no parameters, while all other
        // types go through the ReaderParameters builder.
        if (ReaderType.CHIPSIG == readerType) {
            CardReaderManager.getInstance().attachDatecsDevice();
        } else {
            final ReaderParameters.Builder garneTecParameters = new ReaderParameters.Builder()
                    .setConnectionMode(connectionMode)
                    .setReaderType(readerType);

            garneTecParameters.setBluetoothName(CoreState.Instance().getUserPreferences().getGarneTecBluetoothDeviceName(readerType));

            // GMX readers choose cable or Bluetooth parameters; other types only receive an
            // address, and only in BLUETOOTH_SMART mode.
            if (ReaderType.GARNETEC_GMX == readerType) {
                if (connectionMode == ConnectionMode.CABLE) {
                    setGarneTecGmxCableReaderParameters(garneTecParameters);
                } else {
                    setGarneTecGmxBtReaderParameters(garneTecParameters);
                }
            } else {
                if (connectionMode == ConnectionMode.BLUETOOTH_SMART) {
                    garneTecParameters.setAddress(CoreState.Instance().getUserPreferences().getGarneTecAirBtSmartAddress());
                }
            }

            CardReaderManager.getInstance().attachGarneTecDevice(garneTecParameters.create());
        }
    }

    public void disconnect() {
        CardReaderManager.getInstance().disconnectDevice();
    }

    public boolean enterProtectedMode() throws UnsupportedReaderOperationException {
        // Returns false without contacting the device when not ready, and throws for device
        // classes other than the two supported ones.
        if (isReadyToTransmit()) {
            if (getDevice() instanceof DatecsEmvChipReaderDevice) {
                return ((DatecsEmvChipReaderDevice)getDevice()).enterProtectedMode();
            } else if (getDevice() instanceof GarneTecReaderDevice) {
                return ((GarneTecReaderDevice)getDevice()).enterProtectedMode();
            } else {
                throw new UnsupportedReaderOperationException(getDevice(), DatecsEmvChipReaderDevice.class);
            }
        }
        return false;
    }

	/**
     * Disconnect device and clear current session information
     */
    public void forgetDevice() {
        // The plug state and cached device info survive this reset; only session state is cleared.
        stopDevice();
        mDeviceListener = null;
        mDeviceDetectionInProgress = false;
        mWasShutDownCommandSend = false;
    }

    public CardReaderDeviceInfo getCurrentDeviceInfo() {
        return mCurrentDeviceInfo;
    }

    public CardReaderDevice getDevice() {
        return CardReaderManager.getInstance().getDevice();
    }

    public int getVolumePercent() {
        // Integer arithmetic truncates: current 7 of maximum 15 gives 700 / 15 = 46.
        return mAudioManager.getCurrentVolume() * 100 / mAudioManager.getMaxVolume();
    }

    public void installHotPlugListener() {
        // Installs at most once; an existing listener is left in place.
        if (CardReaderManager.getInstance().getOnTrrsStateChangeListener() != null) {
            return;
        }

        final CardReaderManager.OnTrrsStateChangeListener trrsStateChangeListener = new CardReaderManager.OnTrrsStateChangeListener() {
            @Override
            public void onTrrs_StateChanged(final boolean isPlugged) {
                onPlugStateChanged(isPlugged);
            }
        };

        CardReaderManager.getInstance().setOnTrrsStateChangeListener(trrsStateChangeListener);
    }

    public boolean isDetectionInProgress() {
        return mDeviceDetectionInProgress;
    }

    public boolean isDevicePluggedIn() {
        return mIsDevicePluggedIn;
    }

    public boolean isMaxVolume() {
        return mAudioManager.isMaxVolume();
    }

    public boolean isReadyToTransmit() {
        // The device is fetched from CardReaderManager on each call, so the result follows the
        // library's current device.
        return ((getDevice() != null)
                && (getDevice().isReady())
                && (getDevice().isConnected()));
    }

    public void powerOffGarneTecDevice() {
        // Set before sending so the processed-message callback can see it. It is reset if sending
        // returns false or the device class is unsupported.
        mWasShutDownCommandSend = true;
        try {
            if (!processMessages(Collections.singletonList(GARNETEC_DEVICE_POWER_OFF_COMMAND), Collections.singletonList(GARNETEC_DEVICE_POWER_OFF_TIMEOUT_MS))) {
                mWasShutDownCommandSend = false;
            }
        } catch (final UnsupportedReaderOperationException e) {
            mWasShutDownCommandSend = false;
            Log.e("Sending power off command failed.", e);
        }
    }

    public boolean processMessages(final List<String> commands, final List<Integer> timeoutMs) throws UnsupportedReaderOperationException {
        if (isReadyToTransmit()) {
            if (getDevice() instanceof DatecsEmvChipReaderDevice) {
                // The Datecs chip device receives only the commands and ignores the timeouts. The
                // GarneTec device receives both lists combined through Utils.merge.
                return ((DatecsEmvChipReaderDevice)getDevice()).processMessage(commands);
            } else if (getDevice() instanceof GarneTecReaderDevice) {
                return ((GarneTecReaderDevice)getDevice()).processMessages(Utils.merge(commands, timeoutMs));
            } else {
                throw new UnsupportedReaderOperationException(getDevice(), DatecsEmvChipReaderDevice.class);
            }
        }
        // When not ready, the failure is logged and reported as false rather than thrown.
        Log.e("Device not ready");
        return false;
    }

    public boolean readCardInformation() {
        if (!isReadyToTransmit()) {
            return false;
        }
        // Only the TRRS chip reader needs an explicit read; any other ready device reports success
        // without a call.
        if (getDevice() instanceof DatecsTRRSChipReaderDevice) {
            return ((DatecsTRRSChipReaderDevice)getDevice()).readCard();
        }
        return true;
    }

    public void resetVolume() {
        mAudioManager.restoreVolumeSetting();
    }

    public void setMaxVolume() {
        mAudioManager.setMaxVolume();
    }

    public void showDefaultMessageOnGarneTecDevice() {
        try {
            // Reuses the power-off timeout; the boolean result is ignored and only the exception
            // is logged.
            processMessages(Collections.singletonList(GARNETEC_SHOW_DEFAULT_MESSAGE), Collections.singletonList(GARNETEC_DEVICE_POWER_OFF_TIMEOUT_MS));
        } catch (final UnsupportedReaderOperationException e) {
            Log.e("Sending command failed.", e);
        }
    }

    public void stopFirmwareUpdate() {
        // Only the device class is checked, not readiness.
        if (getDevice() instanceof DatecsTRRSChipReaderDevice) {
            ((DatecsTRRSChipReaderDevice)getDevice()).stopFirmwareUpdate();
        }
    }

    public boolean waitForCard() throws UnsupportedReaderOperationException {
        // True means the wait was started; its outcome arrives later as a WaitForCardResultEvent
        // from one of the waiting callbacks.
        if (isReadyToTransmit()) {
            if (getDevice() instanceof DatecsEmvChipReaderDevice) {
                ((DatecsEmvChipReaderDevice)getDevice()).waitForCard();
                return true;
            } else if (getDevice() instanceof GarneTecReaderDevice) {
                ((GarneTecReaderDevice)getDevice()).waitForCard();
                return true;
            } else {
                throw new UnsupportedReaderOperationException(getDevice(), DatecsEmvChipReaderDevice.class);
            }
        }
        return false;
    }

    public void wakeGarneTecAudio() {
        // Waking over audio is skipped entirely while the jack is unplugged.
        if (!isDevicePluggedIn()) {
            return;
        }

        wakeGarneTecAudioWithRetry();
    }

    public void wakeGarneTecDevice() {
        if (!CoreState.isGarneTecSelected()) {
            return;
        }

        // Cable mode wakes over audio. Otherwise a Bluetooth Smart reader is woken only when that
        // option is set, Bluetooth is enabled and a device name is stored, and it is woken by
        // running detection over BLUETOOTH_SMART.
        if (CoreState.Instance().getUserPreferences().getGarneTecGmxConnectionMode() == ConnectionMode.CABLE) {
            wakeGarneTecAudio();
        } else if (CoreState.isWakeUpGarneTecBtSmartReader()) {
            if (!mBluetoothHelper.isBluetoothEnabled()) {
                return;
            }
            if (CoreState.Instance().getUserPreferences().getGarneTecBluetoothDeviceName(CoreState.getReaderType()) == null) {
                return;
            }
            detectCardReader(CoreState.getReaderType(), ConnectionMode.BLUETOOTH_SMART);
        }
    }
}

package com.fenvevo.merchant.presenter;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.cardreader.events.CardDetailsReceivedEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderErrorEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderHotPluggedEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderNotFoundEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderReadyEvent;
import com.fenvevo.merchant.cardreader.events.GarneTecDeviceInfoEvent;
import com.fenvevo.merchant.cardreader.events.SetCommParamsResultEvent;
import com.fenvevo.merchant.controllers.EmvCardReaderController;
import com.fenvevo.merchant.controllers.GarneTecBTSmartDiscoveryController;
import com.fenvevo.merchant.events.CompleteTransactionEvent;
import com.fenvevo.merchant.events.GarneTecBluetoothScanResultEvent;
import com.fenvevo.merchant.helpers.BluetoothHelper;
import com.fenvevo.merchant.helpers.DatecsReaderHelper;
import com.fenvevo.merchant.helpers.EmvCancelReason;
import com.fenvevo.merchant.helpers.GarneTecReaderHelper;
import com.fenvevo.merchant.helpers.ReaderQualityIndicatorEventHandler;
import com.fenvevo.merchant.helpers.ScannedGarneTecBluetoothDevice;
import com.fenvevo.merchant.serverdriven.FlowState;
import com.fenvevo.merchant.serverdriven.model.CardScheme;
import com.fenvevo.merchant.serverdriven.model.LastTransaction;
import com.fenvevo.merchant.serverdriven.model.Reader;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.ui.Fragments.ReadCardUI;
import com.fenvevo.merchant.util.BluetoothUtils;
import com.fenvevo.merchant.util.ReaderAllowedUtils;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.Devices.GarneTecReaderDevice;
import com.fenvevo.readerlib.model.ChipSigReaderError;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.GarneTecReaderError;
import com.fenvevo.readerlib.model.ReaderError;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.garnetec.model.GarneTecDeviceInfo;

import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Presents business logic for cardreader features
 * Acts on event from the {@link com.fenvevo.merchant.cardreader.ReaderLibManager} class.
 */

public class CardReaderPresenter {

	/**
	 * Retries for ChipSig reader connection
	 */
	public static final long AUDIO_READER_MAX_CONNECTION_RETRIES = 2;

	/**
	 * Time to wait before showing the setup button for the GarneTec reader
	 * */
	private static final long GARNETEC_CONNECTION_TIMEOUT_TO_SETUP_BTN_MS = 7000;

	/**
	 * GARNETEC reader battery level (percent) below which we check if we should report a low battery.
	 */
	public static final int GARNETEC_MIN_BATTERY_LEVEL = 75;

	static final int GARNETEC_NUM_OF_RETRIES_TO_TRY_DISCOVERY = 2;

	/**
	 * Key of the screen's supplementary info holding the transaction messages
	 */
	private static final String SUPP_INFO_TRANSACTION_MESSAGES = "transaction_messages";

	/**
	 * The card reader manager sits between the cardreader library and this class. Gets injected.
	 */
	@Inject
	ReaderLibManager mReaderLibManager;

	/**
	 * The EMV controller
	 */
	@Inject
	EmvCardReaderController mEmvCardReaderController;

	/**
	 * Bluetooth helper
	 */
	@Inject
	BluetoothHelper mBluetoothHelper;

	/**
	 * The reader quality event handler
	 */
	@Inject
	ReaderQualityIndicatorEventHandler mReaderQualityIndicatorEventHandler;

	/**
	 * Tracker
	 */
	@Inject
	EventTracker mTracker;

	/**
	 * Used to post the volume check and to show the setup button with a delay
	 */
	private Handler mHandler = new Handler();

	/**
	 * Helper class to handle the Datecs Ecom reader
	 *
	 * @see DatecsReaderHelper
	 */
	DatecsReaderHelper mDatecsReaderHelper;

	/**
	 * Helper class to handle the GarneTec reader
	 *
	 * @see GarneTecReaderHelper
	 * @see ReaderType#GARNETEC_GMX
	 */
	GarneTecReaderHelper mGarneTecReaderHelper;

	/** Flag to indicate that the PIN+ setup is in progress. */
	private boolean mGarneTecSetupInProgress;

	/** Flag to indicate that we are trying to detect the PIN+ again */
	private boolean mIsGarneTecDetectionRetryInProgress;

	/**
	 * The number of retries for detecting the PIN+ bluetooth device.
	 * If the number of attempts reaches a preset value, a BT rescan is started.
	 */
	int mGarneTecConnectionRetries;

	/** Task to show the setup button. */
	Runnable mShowSetupButtonRunnable = new Runnable() {
		@Override
		public void run() {
			mGarneTecSetupButtonIsShown = true;
			mReadCardUI.showGarneTecSetupButton(true);
		}
	};

	/** Flag to indicate that the setup button is being shown. */
	private boolean mGarneTecSetupButtonIsShown;

	/**
	 * The view instance used to display UI notifications to the user
	 *
	 * @see ReadCardUI
	 */
	private final ReadCardUI mReadCardUI;

	/**
	 * The current detected device or null (if there is none)
	 * If this object is non-null then we have an instance of the ReaderLib device
	 */
	private CardReaderDevice mDetectedDevice;

	/**
	 * The current reader object or null (if there is none)
	 */
	private Reader mCurrentReader;

	/**
	 * Flow state passed to the constructor
	 */
	private final FlowState mFlowState;

	private final Screen mScreenData;

	/**
	 * Set when the detected device is not one of the allowed readers.
	 *
	 * @see #onDevicePlugStateChanged(boolean)
	 */
	private boolean mUnsupportedDeviceDetected;

	/**
	 * The context passed to the constructor
	 */
	private final Context mContext;

	/**
	 * Number of ChipSig connection retries.
	 * Starts at 1 on the first retry
	 */
	public long mChipSigConnectionRetries = 0;


	/**
	 * Runnable to be executed after an arbitrary time to ask the user
	 * for max volume in order to use the CardReader.
	 *
	 * @see #promptForVolumeIncrease
	 */
	Runnable mCheckVolumeRunnable = new Runnable() {
		@Override
		public void run() {
			// If the device system volume is at max
			if (isMaxVolume()) {
				// Update the reader status in the UI
				mReadCardUI.updateCardUi();
				// Ensure that the device scan has started
				startDeviceScan();
				return;
			}
			// Keep checking if device volume is at max
			promptForVolumeIncrease();
		}
	};


	public CardReaderPresenter(Context context, ReadCardUI readCardUI, Screen screenData, FlowState flowState) {
		CoreState.Instance().inject(this);
		this.mContext = context;
		this.mReadCardUI = readCardUI;
		this.mScreenData = screenData;
		this.mFlowState = flowState;
		mDatecsReaderHelper = new DatecsReaderHelper(context);
		mGarneTecReaderHelper = new GarneTecReaderHelper();
	}

	/**
	 * Get the elapsed minutes between current time and a {@link LastTransaction} time.
	 * Used for double transaction detection scenario.
	 */
	protected static long getMinutesSinceLastTx(LastTransaction lastTransaction) {
		Calendar c = Calendar.getInstance();
		c.setTime(lastTransaction.getTimeStamp());
		long startMillis = c.getTimeInMillis();
		long endMillis = System.currentTimeMillis();
		long diff = endMillis - startMillis;
		return TimeUnit.MILLISECONDS.toMinutes(diff);
	}

	/**
	 * Aborts an ongoing PIN+ Bluetooth scan.
	 */
	public void abortBTScan() {
		mGarneTecReaderHelper.abortBTScan(null);
	}

	/**
	 * Cancels the EMV transaction when the application goes in background.
	 * Note that there might be no transactions running.
	 *
	 * @return True if the cancel action was initiated. False if there is no transaction running.
	 */
	public boolean cancelEmvTransactionOnPause() {
		if (isEmvTransactionRunning()) {
			if (CoreState.getConnectionMode() == ConnectionMode.BLUETOOTH_SMART) {
				// For bluetooth, we actually cancel by disconnecting the transport
				Log.i("For bluetooth, cancelling will happen by disconnecting the transport");
				mReaderLibManager.disconnect();
			}
			mEmvCardReaderController.cancelTransactionByUser(EmvCancelReason.CANCELLATION_APP_IN_BACKGROUND);
			return true;
		}
		return false;
	}

	/**
	 * Verify if the detected device is an instance of a ChipSig device
	 * i.e. either an ECOM or an EMV device type
	 *
	 * @return True if the detected device is an instance of ChipSig else false
	 */
	public boolean detectedDeviceIsChipSigReader() {
		return getDetectedDeviceType() == CardReaderDevice.DeviceType.TYPE_ECOM
				|| getDetectedDeviceType() == CardReaderDevice.DeviceType.TYPE_EMV;
	}

	/**
	 * Verify if the detected device is an instance of a GarneTec reader
	 *
	 * @return True if the detected device is an instance of a garnetec reader
	 */
	public boolean detectedDeviceIsGarneTecReader() {
		return getDetectedDeviceType() == CardReaderDevice.DeviceType.TYPE_GARNETEC;
	}

	/**
	 * Perform an ecom checkout (via mDatecsReaderHelper) with the current reader.
	 *
	 * @param cardScheme The card scheme of the card that was read
	 * @param cardInfo   Card information read by the reader. See {@link CardReaderDevice.CardInfo}
	 */
	public void doEcomCheckout(final CardScheme cardScheme, final CardReaderDevice.CardInfo cardInfo) {
		mDatecsReaderHelper.doEcomCheckout(mCurrentReader, cardScheme, cardInfo);
	}

	/**
	 * @return the battery level as a percentage, or -1 if it could not be determined
	 */
	public int getBatteryLevel() {
		// Can't read battery level without a reader
		return mDetectedDevice == null ? -1 : mDetectedDevice.getBatteryLevel();
	}

	/**
	 * @return the current reader if any or null otherwise
	 */
	public Reader getCurrentReader() {
		return mCurrentReader;
	}

	/**
	 * Get the detected device instance
	 *
	 * @return The device or null
	 * @see #mDetectedDevice
	 */
	@Nullable
	public CardReaderDevice getDetectedDevice() {
		return mDetectedDevice;
	}

	/**
	 * @return the current device type (see {@link CardReaderDevice.DeviceType}) or null
	 * @see #mDetectedDevice
	 */
	@Nullable
	public CardReaderDevice.DeviceType getDetectedDeviceType() {
		return mDetectedDevice == null ? null : mDetectedDevice.getDeviceId().getType();
	}

	public String getEmvMessage() {
		return mEmvCardReaderController.getEmvMessage();
	}

	/**
	 * Read and return the audio volume in percent
	 *
	 * @return the current volume in percent
	 */
	public int getVolumePercent() {
		return mReaderLibManager.getVolumePercent();
	}

	/**
	 * Handle a bluetooth scan result event.
	 * On success, save the found device name and start the device detection.
	 *
	 * @param event The bluetooth scan result event.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void handleScanResult(GarneTecBluetoothScanResultEvent event) {
		Log.d("handleBluetoothScanResult: " + event);

		if (mGarneTecSetupInProgress) {
			Log.w("Event should not be threaded here. Aborting");
			return;
		}
		if (!event.getDevices().isEmpty()) {
			// Scan successful. Log and start the connection
			mTracker.garneTecEvent("rescan_sucessful", ConnectionMode.BLUETOOTH_SMART, (long) mGarneTecConnectionRetries);

			// Save the found devices' name for future use
			CoreState.Instance().getUserPreferences().setGarneTecBluetoothDeviceName(CoreState.getReaderType(),
					((ScannedGarneTecBluetoothDevice) event.getDevices().get(0)).getName());

			startDeviceDetection();
		} else {
			// Bluetooth scan failed (no devices). Abort.
			mTracker.garneTecEvent("rescan_failed", ConnectionMode.BLUETOOTH_SMART, (long) mGarneTecConnectionRetries);
			CoreState.getBus().post(new CardReaderErrorEvent(GarneTecReaderError.TRANSPORT_ERROR, false, null));
		}

	}

	/**
	 * @return true if the EMV controller has a message
	 */
	public boolean hasEmvMessage() {
		return mEmvCardReaderController.hasEmvMessage();
	}

	public void initDetection() {
		mGarneTecSetupInProgress = false;

		// We must have a checkout preference when checkout starts
		if (CoreState.Instance().get(UserModel.class)
				.getSelectedCheckoutPreference() == null) {
			throw new IllegalStateException("No checkout preference selected in user model - Not sent by the backend?");
		}

		// With PIN+ selected, run the setup first if it is required
		if (isGarneTecSelected() && GarneTecReaderHelper.isSetupRequired()) {
			prepareForGarneTecSetup();
		} else {
			startFirstDeviceScan();
		}
	}

	/**
	 * Test the bluetooth status and return if enabled or not
	 *
	 * @return True if bluetooth is on else false
	 */
	protected boolean isBluetoothEnabled() {
		return mBluetoothHelper.isBluetoothEnabled();
	}

	/**
	 * Check if a device is plugged in or not.
	 */
	public boolean isDevicePluggedIn() {
		return mReaderLibManager.isDevicePluggedIn();
	}

	/**
	 * Test whether the user is attempting to pay for two transactions at the same time.
	 *
	 * @return {@code true} if this is a double transaction
	 */
	public boolean isDoubleTransaction() {
		return OrderModel.Instance().isDoubleTransaction(mFlowState.getLastTransaction());
	}

	/**
	 * Check whether an emv transaction is running or not.
	 */
	public boolean isEmvTransactionRunning() {
		return mEmvCardReaderController.isTransactionRunning();
	}

	/** Check if device volume is at maximum level. */
	public boolean isMaxVolume() {
		return mReaderLibManager.isDevicePluggedIn() && mReaderLibManager.isMaxVolume();
	}

	/**
	 * @return true if we are detecting the PIN+ device again
	 */
	public boolean isGarneTecDetectionRetryInProgress() {
		return mIsGarneTecDetectionRetryInProgress;
	}

	public boolean isUnsupportedDeviceDetected() {
		return mUnsupportedDeviceDetected;
	}

	/**
	 * Handle the back button depending on whether an EMV transaction is running.
	 *
	 * @return {@code true} if the back button press was intercepted, {@code false}
	 * if the activity should just finish.
	 */
	public boolean onBackPressed() {

		if (!isEmvTransactionRunning()) {
			// If we are not running a transaction
			// we can pass the buck back to the calling activity
			unregister();
			if (mGarneTecSetupButtonIsShown && getDetectedDevice() == null) {
				// We are currently showing the button.
				// If the back button is tapped assume detection failed
				mTracker.compatibilityEvent("detection_failed");
			}
			abortBTScan();
			return false;

		}
		if (isWaitingForCard()) {
			mReadCardUI.showTxCancelPowerOffInstructions();
			return true;
		}
		DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// Show that the cancellation is in progress
				mReadCardUI.showTxCancelInProgressInstructions();
				// Tell the emv lib that we are cancelling
				mEmvCardReaderController.cancelTransactionByUser(EmvCancelReason.CANCELLATION_BACK_BUTTON_PRESSED);
			}
		};
		DialogInterface.OnClickListener onResume = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				resumeTransaction();
			}
		};

		// Pause the transaction for now
		pauseTransaction();

		// Ask the user if he really wants to cancel
		mReadCardUI.showConfirmCancelPayment(onCancel, onResume);

		// Don't do anything else, this is handled by the listeners
		return true;
	}

	/**
	 * Event bus handler for card reader events
	 *
	 * @param event the card reader event object
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onCardReaderEvent(CardReaderEvent event) {
		Log.d("Event received " + event);
		// Ignore reader events while a transaction is running
		if (isEmvTransactionRunning()) {
			return;
		}
		// Handle the event
		if (event instanceof CardReaderErrorEvent) {
			onCardReaderError((CardReaderErrorEvent) event);
		} else if (event instanceof CardReaderHotPluggedEvent) {
			onDevicePlugStateChanged(((CardReaderHotPluggedEvent) event).getPluggedIn());
		} else if (event instanceof CardReaderNotFoundEvent) {
			mTracker.endReaderTiming();
			onDeviceNotFound();
		} else if (event instanceof CardReaderReadyEvent) {
			onDeviceReady(((CardReaderReadyEvent) event).getDevice());
		} else if (event instanceof CardDetailsReceivedEvent) {
			mTracker.endReaderTiming(mDetectedDevice);
			onCardDetailsReceived(((CardDetailsReceivedEvent) event).getCardDetails());
		} else if (event instanceof GarneTecDeviceInfoEvent) {
			mTracker.endReaderTiming(mDetectedDevice);
			mTracker.setCardReaderForCheckoutReaderTiming(mDetectedDevice);
			handleGarneTecDeviceInfoEvent();
		} else if (event instanceof SetCommParamsResultEvent) {
			((GarneTecReaderDevice) mDetectedDevice).deviceInfo();
		}

		// Update UI changes that concerns the reader states
		mReadCardUI.updateCardUi();
	}

	public void onStart() {
		register();
	}

	public void onStop() {
		unregister();
		// Don't clear fields if a transaction is running
		if (isEmvTransactionRunning()) {
			return;
		}

		mDetectedDevice = null;
		if (!isGarneTecSelected()) {
			// Reset the library if PIN+ not selected
			mReaderLibManager.forgetDevice();
		}
	}

	/**
	 * Puts the EMV transaction on hold.
	 */
	public void pauseTransaction() {
		mEmvCardReaderController.pauseTransaction();
	}

	/**
	 * Abort an ongoing PIN+ BT scan and then start the PIN+ setup
	 * for the connection mode of the selected reader.
	 */
	public void prepareForGarneTecSetup() {
		mReaderLibManager.forgetDevice();
		mGarneTecSetupInProgress = true;
		mIsGarneTecDetectionRetryInProgress = false;
		mGarneTecConnectionRetries = 0;
		// We need to abort an ongoing BT discovery before we show the setup
		mGarneTecReaderHelper.abortBTScan(new GarneTecBTSmartDiscoveryController.ScanAbortListener() {
			@Override
			public void onScanAborted() {
				// Show the setup for the selected PIN+ reader
				if (CoreState.isGarneTecAirSelected()) {
					mReadCardUI.startGarneTecSetup(CoreState.Instance().getUserPreferences().getGarneTecAirConnectionMode());
				} else {
					mReadCardUI.startGarneTecSetup(CoreState.Instance().getUserPreferences().getGarneTecGmxConnectionMode());
				}
			}
		});

	}

	/**
	 * Read card information from the selected reader
	 */
	public boolean readCardInformation() {
		return mReaderLibManager.readCardInformation();
	}

	/**
	 * Register with the event bus
	 */
	public void register() {
		CoreState.getBus().register(this);
	}

	/**
	 * Resume the current emv transaction.
	 */
	public void resumeTransaction() {
		mEmvCardReaderController.resumeTransaction();
	}

	/**
	 * Start a scan for the current reader type.
	 * This is done differently depending on preferences and connection mode. See implementation.
	 */
	public void startDeviceScan() {
		if (CoreState.isGarneTecBluetoothReaderSelected() && !isBluetoothEnabled()) {
			mReadCardUI.promptForBluetooth();
		} else if (!CoreState.isGarneTecBluetoothReaderSelected() && mReaderLibManager.isDevicePluggedIn() && !mReaderLibManager.isMaxVolume()) {
			// We are not using PIN+ BT and MaxVolume not set. Prompt the user.
			promptForVolumeIncrease();
		} else if (CoreState.isGarneTecGMXBtSmartSelected()) {
			if (mGarneTecConnectionRetries == GARNETEC_NUM_OF_RETRIES_TO_TRY_DISCOVERY
					|| BluetoothUtils.isBTRescanRequiredForDevice()) {
				// BT rescan is required
				if (!mReaderLibManager.isDetectionInProgress()) {
					mGarneTecReaderHelper.startGarneTecBTRescan();
				}
			} else {
				if (CoreState.Instance().getUserPreferences()
						.getGarneTecBluetoothDeviceName(ReaderType.GARNETEC_GMX) == null) {
					if (!mReaderLibManager.isDetectionInProgress()) {
						// No saved device name, a rescan is needed
						mGarneTecReaderHelper.startGarneTecBTRescan();
					}
				} else if (!DatecsReaderHelper.haveCardInfo()) {
					startDeviceDetection();
				}
			}
		} else {
			if (!DatecsReaderHelper.haveCardInfo()) {
				startDeviceDetection();
			}
		}
	}

	/**
	 * Start a new EMV transaction with the given device.
	 */
	public void startEmvCheckout(CardReaderDevice cardReaderDevice) {
		// Start a new transaction with the transaction messages of the screen
		final Map transactionMessages = mScreenData.getSuppInfo(SUPP_INFO_TRANSACTION_MESSAGES, Map.class);
		mEmvCardReaderController.startNewTransaction(cardReaderDevice, mReaderLibManager, transactionMessages);

		// Notify the UI that the EMV checkout has started
		mReadCardUI.onEmvCheckoutStarted();
	}

	/**
	 * Unregister from the event bus and remove any callbacks
	 */
	public void unregister() {
		// Stop handler callbacks if needed
		mHandler.removeCallbacksAndMessages(null);
		try {
			CoreState.getBus().unregister(this);
		} catch (IllegalArgumentException ignored) {
			// Thrown if this subscriber was not registered
		}
	}

	/**
	 * Process {@link CardDetailsReceivedEvent} from the cardreader event handler
	 *
	 * @param cardInfo Card information read by the reader. See {@link CardReaderDevice.CardInfo}
	 */
	private void onCardDetailsReceived(final CardReaderDevice.CardInfo cardInfo) {
		// Stop the reader quality check and send the result
		mReaderQualityIndicatorEventHandler.finishAndSend(null);

		final CardScheme cardScheme = mCurrentReader.getCardScheme(cardInfo.getCard());

		if (cardScheme == null) {
			// Card doesn't exist. Show error instead
			mReadCardUI.handleUnsupportedCard(mCurrentReader.getNotificationUnmatchedCard());
		} else if (cardScheme.isBlocked()) {
			// The card is blocked. Display the the blocked message from the scheme configuration instead
			mReadCardUI.handleUnsupportedCard(cardScheme.getNotification());
		} else if (mDatecsReaderHelper.isCardExpired(cardInfo)) {
			// Card is expired. Show error instead
			mReadCardUI.handleExpiredCard();
		} else {
			// Forget the device so that another reader can connect
			mReaderLibManager.forgetDevice();

			// Stop the checkout reader timing
			mTracker.endCheckoutReaderTiming();
			mTracker.compatibilityEvent("read_card_successful");
			mDatecsReaderHelper.setCardInfo(cardInfo);
			if (isDoubleTransaction()) {
				// Check for double transaction using the last tx of the current flowstate and show a warning
				long minutesAgo = getMinutesSinceLastTx(mFlowState.getLastTransaction());
				mReadCardUI.showDoubleTransactionDialog(cardScheme, cardInfo, minutesAgo);
			} else {
				doEcomCheckout(cardScheme, cardInfo);
			}
		}
	}

	/**
	 * Handle the Card reader Error event.
	 * Calls the chipsig error handler unless a PIN+ error has occured
	 *
	 * @see #handleChipSigError(ChipSigReaderError)
	 */
	private void onCardReaderError(CardReaderErrorEvent event) {

		Log.d("onCardReaderError() " + event.getReaderError());

		ReaderError error = event.getReaderError();

		if (error instanceof GarneTecReaderError) {
			handleGarneTecError();
		} else {
			// For ChipSig reader services
			handleChipSigError((ChipSigReaderError) error);
		}
	}

	/**
	 * Processes ChipSig reader errors.
	 *
	 * @param error The reader error (see {@link com.fenvevo.readerlib.model.ChipSigReaderError})
	 */
	private void handleChipSigError(ChipSigReaderError error) {

		// A device is already detected, so the card could not be read
		if (mDetectedDevice != null) {
			mReadCardUI.handleUnreadableCard();
			mTracker.compatibilityEvent("read_card_error");
		} else if (error.getErrorCode() == 1) {
			mDetectedDevice = null;
			mReadCardUI.handleUnsupportedDevice(null);
		} else if (error.getErrorCode() == 2) {
			// Complete transaction to unsubscribe the payment
			CoreState.getBus().post(new CompleteTransactionEvent(null, TransactionStatus.FAILED));
		} else {
			Log.e("Unhandled error" + error.getErrorCode());
		}
	}

	/**
	 * Called when a GarneTecDeviceInfoEvent is received. Checks for firmware and starts the EMV flow.
	 */
	private void handleGarneTecDeviceInfoEvent() {
		GarneTecReaderDevice garneTecReaderDevice = (GarneTecReaderDevice) mDetectedDevice;

		mIsGarneTecDetectionRetryInProgress = false;
		// Track the battery level
		onGarneTecBatteryLevelRead(garneTecReaderDevice.getGarneTecDeviceInfo());
		// Remove the PIN+ setup button (and cancel the show handler if needed)
		mGarneTecSetupButtonIsShown = false;
		mReadCardUI.showGarneTecSetupButton(false);
		mHandler.removeCallbacks(mShowSetupButtonRunnable);
		startEmvCheckout(mDetectedDevice);
		// Check for firmware updates
		GarneTecReaderHelper.checkForFirmwareUpdates(garneTecReaderDevice.getDeviceInfo());
	}

	/**
	 * Handles PIN+ reader errors by retrying the device scan.
	 */
	private void handleGarneTecError() {
		retryGarneTecDeviceScan();
	}

	/**
	 * Verify if the current preference is GarneTec
	 *
	 * @return {@code true} if the selected checkout preference is a pin plus device, else false
	 */
	private boolean isGarneTecSelected() {
		return CoreState.isGarneTecSelected();
	}

	/**
	 * @return true if we are waiting for the user's card
	 */
	private boolean isWaitingForCard() {
		return mEmvCardReaderController.isWaitingForCard();
	}

	/**
	 * Called when no reader was found.
	 * Retries the detection, and completes the transaction when the retries are used up.
	 */
	private void onDeviceNotFound() {
		if (CoreState.isGarneTecSelected()) {
			retryGarneTecDeviceScan();
		} else {
			// Increment the retry counter
			mChipSigConnectionRetries++;
			Log.d(String.format("Retried audio connection %s times", mChipSigConnectionRetries));
			if (mChipSigConnectionRetries <= AUDIO_READER_MAX_CONNECTION_RETRIES) {
				// Forget the device and detect the ChipSig reader again
				mReaderLibManager.forgetDevice();
				mReaderLibManager.detectCardReader(ReaderType.CHIPSIG, ConnectionMode.CABLE);
			} else {
				// Track compatibility issue
				mTracker.compatibilityEvent("detection_failed");

				// Complete transaction to unsubscribe the payment
				CoreState.getBus().post(new CompleteTransactionEvent(null, TransactionStatus.READER_NOT_DETECTED));
			}
		}
	}

	/**
	 * Update the {@link #mUnsupportedDeviceDetected} and device state when a device is plugged in or out.
	 */
	private void onDevicePlugStateChanged(boolean pluggedIn) {
		Log.d("onDevicePlugStateChanged() called with: devicePresent = [" + pluggedIn + "]");
		// Ignore if pin plus is selected and we don't use a cable connection
		if (isGarneTecSelected() && CoreState.Instance()
				.getUserPreferences().getGarneTecGmxConnectionMode() != ConnectionMode.CABLE) {
			return;
		}
		// Initiate the reader detection process
		if (pluggedIn) {
			startDeviceScan();
		} else {
			mCurrentReader = null;
			mDetectedDevice = null;
			mUnsupportedDeviceDetected = false;
		}
	}

	/**
	 * Called when a device is ready.
	 * If the device is an allowed reader, start the action required.
	 * For ecom and EMV devices, this enables the "Insert card" process.
	 * For PIN+ devices, see {@link #onGarneTecDeviceReady()}.
	 *
	 * @param cardReaderDevice The card reader device
	 */
	private void onDeviceReady(CardReaderDevice cardReaderDevice) {
		try {
			Log.d("Device ready: \n" + cardReaderDevice.getDeviceInfo());


			// Verify if the detected device is accepted by the backend

			final Reader reader = ReaderAllowedUtils.findAllowedReader(mFlowState.getReaders(),
					cardReaderDevice.getDeviceName(),
					cardReaderDevice.getDeviceVersion());

			if (reader == null) {
				mTracker.endReaderTiming(cardReaderDevice);
				mReadCardUI.handleUnsupportedDevice(cardReaderDevice);
				// Flag the status of the device
				mUnsupportedDeviceDetected = true;
			} else {
				mTracker.compatibilityEvent("detection_successful");
				// Set the current device values
				mCurrentReader = reader;
				mDetectedDevice = cardReaderDevice;

				if (!detectedDeviceIsGarneTecReader()) {
					mTracker.endReaderTiming(cardReaderDevice);
					mTracker.setCardReaderForCheckoutReaderTiming(cardReaderDevice);
				}

				CoreState.Instance().getCheckoutFlowController().setApi(mCurrentReader.getApi());
				CoreState.Instance().getPaymentController().setApi(mCurrentReader.getApi());

				// Nothing more to do if we already have card information
				if (!DatecsReaderHelper.haveCardInfo()) {
					switch (mDetectedDevice.getDeviceId().getType()) {
						case TYPE_ECOM:
						case TYPE_EMV:
							// Start the insert card process on the view
							mReadCardUI.initReadCardButton();
							break;
						case TYPE_GARNETEC:
							onGarneTecDeviceReady();
							break;
						default:
							throw new IllegalStateException("Unknown reader type");
					}
				}
			}

		} catch (NullPointerException e) {
			Log.e("Unexpected NullPointerException: ", e);
			CoreState.getBus().post(new CompleteTransactionEvent(null, TransactionStatus.READER_NOT_DETECTED));
		}
	}

	/**
	 * Only called for Garnetec.
	 * Counts consecutive low battery readings.
	 */
	private void onGarneTecBatteryLevelRead(GarneTecDeviceInfo deviceInfo) {
		if (deviceInfo.getBatteryStatePercent() <= GARNETEC_MIN_BATTERY_LEVEL) {
			int warnings = CoreState.Instance().getUserPreferences().getGarneTecBatteryLevelLowCounter();
			Log.d(String.format("Battery is low at %d percent, %d concurrent events", deviceInfo.getBatteryStatePercent(), warnings));

			CoreState.Instance().getUserPreferences().setGarneTecBatteryLevelLowCounter(warnings + 1);
		} else {
			CoreState.Instance().getUserPreferences().setGarneTecBatteryLevelLowCounter(0);
		}
	}

	/**
	 * Called for Garnetec devices once the device is recognized.
	 * Sets the communication parameters for Manchester connections, otherwise requests the device info.
	 */
	private void onGarneTecDeviceReady() {
		if (mDetectedDevice instanceof GarneTecReaderDevice) {
			GarneTecReaderDevice garneTecDevice = (GarneTecReaderDevice) mDetectedDevice;
			// Set the communication parameters for Manchester connections
			if (CoreState.isGarneTecGMXManchesterSelected()) {
				garneTecDevice.setComParameters(30, CoreState.Instance().getUserPreferences().getManchesterPreferences().getRxDivider());
			} else {
				// Request the device info
				((GarneTecReaderDevice) mDetectedDevice).deviceInfo();
			}
		} else {
			throw new IllegalStateException("Not a PIN+ reader");
		}
	}

	/**
	 * Sets an arbitrary delay in order to ask the user
	 * for max volume. Launches the scan afterwards.
	 */
	private void promptForVolumeIncrease() {
		mReadCardUI.updateCardUi();

		mHandler.postDelayed(mCheckVolumeRunnable, 1000);
	}

	/**
	 * Forget the device and scan again for the PIN+ reader, unless the setup is in progress.
	 */
	private void retryGarneTecDeviceScan() {
		if (mGarneTecSetupInProgress) {
			return;
		}
		mReaderLibManager.forgetDevice();
		mIsGarneTecDetectionRetryInProgress = true;
		mGarneTecConnectionRetries++;
		startDeviceScan();
	}

	/**
	 * Start the detection of the selected reader type and connection mode from the ReaderLib.
	 */
	private void startDeviceDetection() {
		// Start the reader quality check
		mReaderQualityIndicatorEventHandler.start();
		// Start timing for the detection
		mTracker.startReaderTiming("detection");
		// Start timing for the checkout
		mTracker.startCheckoutReaderTiming();
		mReaderLibManager.detectCardReader(CoreState.getReaderType(), CoreState.getConnectionMode());
	}

	/**
	 * Perform the initial device detection step.
	 * Processing depends on the device type and connection mode.
	 */
	private void startFirstDeviceScan() {
		if (isGarneTecSelected()) {
			// Show the setup button if the device cannot be found in time
			mHandler.postDelayed(mShowSetupButtonRunnable, GARNETEC_CONNECTION_TIMEOUT_TO_SETUP_BTN_MS);
		}
		// Proceed with the device scan
		startDeviceScan();
	}

}

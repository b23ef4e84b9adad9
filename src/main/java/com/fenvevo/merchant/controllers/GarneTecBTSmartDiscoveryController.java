/*
 * Runs one Bluetooth Smart scan at a time for a chosen reader type and posts the sorted matches on
 * the event bus. The controller is a lazily created singleton. startScan picks the service UUIDs
 * and one of three scanner implementations, then passes itself as the callback. The scanner
 * answers through onScanResult, which splits devices into known and unknown lists. Control then
 * runs through finishScan and sendResults. Calling startScan while a scan runs stops that scan
 * first and restarts with the new arguments. The static abortScan stops a running scan from
 * outside.
 */
package com.fenvevo.merchant.controllers;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.support.annotation.Nullable;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.rpcActions.rpcAction;
import com.fenvevo.merchant.Network.rpcActions.rpcActionLog;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.events.GarneTecBluetoothScanResultEvent;
import com.fenvevo.merchant.helpers.BluetoothHelper;
import com.fenvevo.merchant.helpers.BtSmartScanner;
import com.fenvevo.merchant.helpers.LegacyBtScanner;
import com.fenvevo.merchant.helpers.LenovoA3500BtScanner;
import com.fenvevo.merchant.helpers.ModernBtSmartScanner;
import com.fenvevo.merchant.helpers.ScannedGarneTecBluetoothDevice;
import com.fenvevo.merchant.helpers.ScannedUnkownBTDevice;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.garnetec.transport.BtSmartAirTransport;
import com.fenvevo.readerlib.garnetec.transport.BtSmartGmxTransport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class GarneTecBTSmartDiscoveryController implements BtSmartScanner.Callback {

	@Inject ReaderLibManager mReaderLibManager;
	@Inject BluetoothHelper mBluetoothHelper;
	@Inject EventTracker mTracker;

	/**
	 * True from startScan until the scanner reports results or confirms a stop; while true, a
	 * further startScan restarts rather than running a second scan.
	 */
	private boolean mIsScanRunning;
	private ReaderType mReaderType;
	/**
	 * Devices that reported a service UUID; replaced with a new list at each scan start, so
	 * results from earlier scans are never merged in.
	 */
	private ArrayList<ScannedGarneTecBluetoothDevice> mMeasuredDevices;
	/**
	 * Devices seen without a service UUID, kept only as address and signal strength candidates for
	 * the device-specific fallback.
	 */
	private ArrayList<ScannedUnkownBTDevice> mMeasuredUnknownDevices;
	private List<UUID> mServiceUuids;
	private BtSmartScanner mBtSmartScanner;
	/**
	 * Sole instance, created by getInstance; abortScan reads it without creating one.
	 */
	private static GarneTecBTSmartDiscoveryController sInstance;
	private String mPreviousAddress;

	private GarneTecBTSmartDiscoveryController() {
		CoreState.Instance().inject(this);
	}

	/**
	 * Stops the currently running Scan asynchronously by using the listener.
	 * 
	 * @param listener a @Nullable listener for the abort event
	 */
	public static void abortScan(@Nullable final ScanAbortListener listener) {
		// With no instance or no running scan, the listener is called at once on the calling
		// thread; only a running scan makes the callback wait for the scanner's stop confirmation.
		if (sInstance == null) {
			if (listener != null) {
				listener.onScanAborted();
			}
		} else if (sInstance.mIsScanRunning) {
			sInstance.stopScan(listener);
		} else {
			if (listener != null) {
				listener.onScanAborted();
			}
		}
	}

	private synchronized void addDeviceToList(ScannedGarneTecBluetoothDevice device) {
		mMeasuredDevices.add(device);
	}

	private synchronized void addDeviceToUnknownList(ScannedUnkownBTDevice device) {
		// Duplicates are filtered with contains, so this relies on how ScannedUnkownBTDevice
		// defines equality.
		if (!mMeasuredUnknownDevices.contains(device)) {
			mMeasuredUnknownDevices.add(device);
			String macAddress = device.getAddress();
			Log.d(String.format("Unknown PIN+ MAC %s added!", macAddress));
		}
	}

	private void finishScan() {
		mIsScanRunning = false;
		sendResults();
	}

	public static synchronized GarneTecBTSmartDiscoveryController getInstance() {
		if (sInstance == null) {
			sInstance = new GarneTecBTSmartDiscoveryController();
		}

		return sInstance;
	}

	/**
	 * On the special device model, known devices are reported as usual; otherwise the best unknown
	 * candidate is stored and handed to reader detection.
	 */
	private void handleBrokenBT() {
		if (!mMeasuredDevices.isEmpty()) {
			reportScanResult(mMeasuredDevices);
		} else {
			if (!mMeasuredUnknownDevices.isEmpty()) {
				Collections.sort(mMeasuredUnknownDevices);
				// store the first unknown device after sorting as the new device
				if (ReaderType.GARNETEC_GMX == mReaderType) {
					CoreState.Instance().getUserPreferences().setGarneTecGmxBtSmartAddress(mMeasuredUnknownDevices.get(
							0).getAddress());
				} else if (ReaderType.GARNETEC_AIR == mReaderType) {
					CoreState.Instance().getUserPreferences().setGarneTecAirBtSmartAddress(mMeasuredUnknownDevices.get(
							0).getAddress());
				}

				// This branch posts no scan result event; the reader library's detection takes
				// over instead.
				mReaderLibManager.detectCardReader(mReaderType, ConnectionMode.BLUETOOTH_SMART);
			} else {
				// Reached only when both lists are empty, so subscribers receive an empty result.
				reportScanResult(mMeasuredDevices);
			}
		}
	}

	/**
	 * Exact match on one device model string; on that model a dedicated scanner is built and
	 * results go through handleBrokenBT.
	 */
	private boolean isBTBroken() {
		return "Lenovo A3500-FL".equals(Build.MODEL);
	}

	@Override
	public void onScanResult(List<ScannedGarneTecBluetoothDevice> devices) {
		mIsScanRunning = false;

		for (ScannedGarneTecBluetoothDevice device : devices) {
			// A null service UUID means the device did not identify itself by a service, so only
			// its address and RSSI are kept as an unknown candidate.
			if (device.getServiceUUID() != null) {
				addDeviceToList(device);
			} else {
				addDeviceToUnknownList(new ScannedUnkownBTDevice(device.getAddress(), device.getRssi()));
			}
		}
		finishScan();
	}

	private void reportScanResult(ArrayList<ScannedGarneTecBluetoothDevice> measuredDevices) {
		Log.d("reportScanResult(): " + measuredDevices);
		CoreState.getBus().post(new GarneTecBluetoothScanResultEvent(measuredDevices));
	}

	public void sendResults() {
		// Sorted before either branch, so the posted event and handleBrokenBT both see the ordered
		// known list.
		Collections.sort(mMeasuredDevices);

		if (isBTBroken()) {
			handleBrokenBT();
		} else {
			reportScanResult(mMeasuredDevices);
		}
	}

	/**
	 * Starts the background scan.
	 *
	 * @param readerType	 - The type of reader that will be scanned.
	 */
	public void startScan(ReaderType readerType) {
		startScan(readerType, null);
	}
	
	/**
	 * Starts the background scan.
	 *
	 * @param readerType	 - The type of reader that will be scanned.
	 * @param previousAddress - The address of the previously used reader, may be null.
	 */
	public void startScan(final ReaderType readerType, @Nullable String previousAddress) {
		Log.d("startScan() " + readerType + " previous address " + previousAddress);

		if (mIsScanRunning) {
			Log.e("Scan is already running, aborting previous scan!");
			mTracker.event("debug", "bt_scan_already_running");
			sendLogToBackend(readerType);

			// restart the scan once the running one has stopped
			stopScan(new ScanAbortListener() {
				@Override
				public void onScanAborted() {
					// Runs after the stop is confirmed and mIsScanRunning is already false, so
					// this nested call takes the normal start path.
					startScan(readerType, previousAddress);
				}
			});

			return;
		}

		mIsScanRunning = true;

		mPreviousAddress = previousAddress;
		mReaderType = readerType;

		// Every reader type other than AIR is treated as GMX here, including the bond cleanup.
		if (mReaderType == ReaderType.GARNETEC_AIR) {
			mServiceUuids = BtSmartAirTransport.GARNETEC_AIR_SERVICE_UUIDS;
		} else {
			mServiceUuids = BtSmartGmxTransport.GARNETEC_GMX_SERVICE_UUIDS;
			// remove old bonds of GMX readers
			unbondGmxReaders();
		}
		// The lists must exist before the scanner starts, because onScanResult adds into them.
		mMeasuredDevices = new ArrayList<>();
		mMeasuredUnknownDevices = new ArrayList<>();

		// Checks run in order: the device model check wins over the API level check; below
		// Lollipop (API 21) the legacy scanner is used, and otherwise the modern one.
		if (isBTBroken()) {
			mBtSmartScanner = new LenovoA3500BtScanner(mServiceUuids, mReaderType, previousAddress);
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			mBtSmartScanner = new LegacyBtScanner(mServiceUuids, mReaderType, previousAddress);
		} else {
			mBtSmartScanner = new ModernBtSmartScanner(mBluetoothHelper, mServiceUuids, mReaderType, previousAddress);
		}

		mBtSmartScanner.startScan(this);
	}

	private void sendLogToBackend(ReaderType readerType) {
		try {
			JSONObject data = new JSONObject();
			// The key names the event and the value is the reader type's string form; a
			// JSONException is only printed, so logging never blocks the restart.
			data.put("bt_scan_already_running", readerType.toString());
			rpcAction log = new rpcActionLog(data);
			rpcManager.Instance().postAction(log);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void stopScan(final ScanAbortListener listener) {
		// mBtSmartScanner is set only by startScan, and both callers get here only while a scan is
		// running, so it is already assigned.
		mBtSmartScanner.stopScan(new BtSmartScanner.ScanStopListener() {
			@Override
			public void onScanStopped() {
				mIsScanRunning = false;
				if (listener != null) {
					listener.onScanAborted();
				}
			}
		});
	}

	private void unbondGmxReaders() {
		Set<BluetoothDevice> bondedDevices = mBluetoothHelper.getBondedDevices();
		for (BluetoothDevice bondedDevice : bondedDevices) {
			// Bonded devices can have a null name, which is checked before the prefix test.
			if (bondedDevice.getName() != null && bondedDevice.getName().startsWith("Pin+")) {
				Log.d("Removing bond with " + bondedDevice.getName());
				mBluetoothHelper.removeBond(bondedDevice);
			}
		}
	}

	public interface ScanAbortListener {
		void onScanAborted();
	}
}

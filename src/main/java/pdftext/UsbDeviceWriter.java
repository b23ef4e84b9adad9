/*
 * Keeps a USB bulk connection to one device, chosen by a vendor:product id string, and writes byte
 * arrays to an OUT endpoint of its first interface. The constructor registers a receiver for
 * attach, detach and permission broadcasts. connect stores the id, closes any open connection and
 * requests permission for matching devices already attached; the device opens later, when the
 * permission broadcast arrives. Attaching a matching device beeps and requests permission, and
 * detaching it beeps and closes the connection. write requires isOpen to be true, and release
 * closes the connection and unregisters the receiver.
 */
package pdftext;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.media.ToneGenerator;

import java.io.IOException;

public class UsbDeviceWriter
{
	private Context context;
	/**
	 * Lowercase hex "vvvv:pppp" as built by matchesDevice; null until connect, so no device
	 * matches before then.
	 */
	private String deviceId;
	private UsbManager usbManager;
	private UsbInterface usbInterface;
	private UsbEndpoint outEndpoint;
	/**
	 * Null whenever no device is open; write uses it together with usbInterface and outEndpoint,
	 * which openDevice sets.
	 */
	private UsbDeviceConnection connection;

	private BroadcastReceiver permissionReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

				if (matchesDevice(device)) {
					beep();
					requestPermission(device);
				}
			}
			else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

				if (matchesDevice(device)) {
					beep();
					closeConnection();
				}
			}
			else if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						// openDevice uses interface 0, so devices without interfaces are skipped.
						if (device != null && device.getInterfaceCount() > 0) {
							openDevice(device);
						}
					}
				}
			}
		}
	};

	/**
	 * The permission PendingIntent broadcasts this action back to permissionReceiver.
	 */
	private static final String ACTION_USB_PERMISSION = "cz.calnora.elio.vrpdriver.USB_PERMISSION";

	public UsbDeviceWriter(Context context) {
		this.context = context;

		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		filter.addAction(ACTION_USB_PERMISSION);
		// The receiver stays registered until release.
		context.registerReceiver(permissionReceiver, filter);

		usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
	}

	private void beep() {
		ToneGenerator tg = new ToneGenerator (
			AudioManager.STREAM_ALARM,
			ToneGenerator.MAX_VOLUME
		);
		tg.startTone(93, 200);
	}

	private void requestPermission(UsbDevice device) {
		// The intent carries only the action; the system adds the device and granted-flag extras
		// when it broadcasts the result.
		PendingIntent permissionIntent = PendingIntent.getBroadcast(
			context, 0, new Intent(ACTION_USB_PERMISSION), 0
		);
		usbManager.requestPermission(device, permissionIntent);
	}

	/**
	 * Releases the interface before closing, then nulls the connection so isOpen turns false and
	 * repeated calls do nothing.
	 */
	private void closeConnection() {
		if (connection != null) {
			connection.releaseInterface(usbInterface);
			connection.close();
			connection = null;
		}
	}

	private void requestForMatchingDevices() {
		for (UsbDevice device : usbManager.getDeviceList().values()) {
			if (matchesDevice(device)) {
				requestPermission(device);
			}
		}
	}

	private boolean matchesDevice(UsbDevice device) {
		// %04x zero-pads and lowercases: vendor 0x1A2B and product 0x3 give "1a2b:0003".
		String deviceId = String.format("%04x:%04x", device.getVendorId(), device.getProductId());
		return deviceId.equals(this.deviceId);
	}

	private void openDevice(UsbDevice device) {
		usbInterface = device.getInterface(0);
		// If several OUT endpoints exist, the last one found is kept.
		for (int x = 0; x < usbInterface.getEndpointCount(); x++) {
			if (usbInterface.getEndpoint(x).getDirection() == UsbConstants.USB_DIR_OUT)
				outEndpoint = usbInterface.getEndpoint(x);
		}
		connection = usbManager.openDevice(device);
	}

	public void connect(String deviceId) {
		this.deviceId = deviceId;
		// Closing first stops an earlier device from staying open after the id changes.
		closeConnection();
		requestForMatchingDevices();
	}

	public boolean isOpen() {
		return connection != null;
	}

	public void write(byte[] data) throws IOException {
		// Force-claims the interface on every write.
		connection.claimInterface(usbInterface, true);

		int transferredLength;
		// Each bulk transfer waits up to 3000 ms.
		transferredLength = connection.bulkTransfer(outEndpoint, data,
			data.length, 3000);

		// Sends the rest in chunks no larger than the first transfer. With 10000 bytes and 4096
		// taken first, the next chunk is 4096 (total 8192), then 1808 (total 10000), then parcel
		// becomes 0 and the loop ends. A chunk returning 0 or less also ends the loop, and the
		// check after it throws.
		if (transferredLength < data.length) {
			if (transferredLength <= 0)
				throw new IOException("USB printer took no data");
			byte[] parceledTransfer;
			int parcel;
			if (data.length - transferredLength > transferredLength)
				parcel = transferredLength;
			else
				parcel = data.length - transferredLength;
			parceledTransfer = new byte[parcel];
			do {
				System.arraycopy(data, transferredLength, parceledTransfer, 0,
					parcel);
				parcel = connection.bulkTransfer(outEndpoint,
					parceledTransfer, parcel, 3000);
				transferredLength += parcel;
				if (data.length - transferredLength <= parcel)
					parcel = data.length - transferredLength;
			} while (parcel > 0);
			if (transferredLength < data.length)
				throw new IOException("USB printer did not take all data");
		}
	}

	/**
	 * Call once, when done; afterwards the object gets no further USB broadcasts.
	 */
	public void release() {
		closeConnection();
		context.unregisterReceiver(permissionReceiver);
	}
}

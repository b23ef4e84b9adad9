/*
 * Looks up a GATT service's write, read, power and wake characteristics by UUIDs that subclasses
 * supply, and fails communication if any one of them is absent. Once all four are found, it turns
 * on notifications for the power characteristic. Incoming data goes to a MessageAssembler, and the
 * wakeup payload is the configured token's raw bytes.
 */
package cardreader.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import logging.Log;
import java.util.Objects;
import java.util.UUID;
import analytics.Analytics;
import model.DeviceConfig;
import reader.MessageAssembler;

/**
 * Base for BLE services with separate write, read, power and wake characteristics.
 */
@TargetApi(18)
abstract class BleServiceBase extends CardReaderTransport {

    public BleServiceBase(Context context, TransportListener transportListener, DeviceConfig config) {
        super(context, transportListener, config);
    }

    private boolean hasMissingCharacteristics() {
        return commandCharacteristic == null || responseCharacteristic == null || statusCharacteristic == null || wakeupCharacteristic == null;
    }

    private void throwMissingCharacteristics() {
        throw new IllegalStateException(
                "Characteristics cannot be null:\n" + "write characteristic = " + commandCharacteristic + "\n" + "read characteristic = " + responseCharacteristic + "\n" + "power characteristic = " + statusCharacteristic + "\n" + "wake characteristic = " + wakeupCharacteristic + "\n"
        );
    }

    @Override
    protected void setupCharacteristics(BluetoothGattService service) {
        Objects.toString(service.getUuid());

        // Each lookup returns null when the service has no characteristic with that UUID, and the
        // check below catches that.
        commandCharacteristic = service.getCharacteristic(getWriteUuid());
        responseCharacteristic = service.getCharacteristic(getReadUuid());
        statusCharacteristic = service.getCharacteristic(getPowerUuid());
        wakeupCharacteristic = service.getCharacteristic(getWakeUuid());
        if (hasMissingCharacteristics()) {
            Log.warn("One or more characteristics are missing");
            // In debug builds a missing characteristic throws, with all four values listed in the
            // message, so the gap shows up at once; otherwise the transport just fails
            // communication.
            if (Analytics.getInstance().isDebug()) {
                throwMissingCharacteristics();
            }
            failCommunication();
        } else {
            // Only the power characteristic is subscribed here; this method does not enable
            // notifications on the read characteristic.
            setNotification(statusCharacteristic, true);
        }
    }

    @Override
    public void initCharacteristics() {
        assembler = new MessageAssembler(this);
    }

    @Override
    protected byte[] getWakeupPayload() {
        // String.getBytes() uses the platform default charset, and the bytes are sent as they are,
        // unlike DeviceGattService, which hashes them first.
        return config.getWakeupToken().getBytes();
    }

    protected abstract UUID getWakeUuid();

    protected abstract UUID getPowerUuid();

    protected abstract UUID getReadUuid();

    protected abstract UUID getWriteUuid();
}

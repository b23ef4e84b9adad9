/*
 * Adapts the card-reader transport to several GATT service UUIDs and picks one of two
 * characteristic layouts by which service was found. Services 2 to 6 use one data characteristic
 * for both command and response, plus separate power and wake characteristics. Any other service
 * uses one control characteristic for everything. Outgoing bytes are encoded with Codec, in legacy
 * mode when the config flags an old reader, firmware or hardware, and incoming bytes are decoded,
 * with framing done by a FrameAssembler. Readiness is reported once notifications are enabled,
 * after a two-second wait if the config asks for a startup delay.
 */
package cardreader.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import model.DeviceConfig;
import protocol.Codec;
import reader.FrameAssembler;
import crypto.Digest;

@TargetApi(18)
public class DeviceGattService extends CardReaderTransport {

    public static final UUID SERVICE_UUID_0 = UUID.fromString("BC2F4CC6-AAEF-4351-9034-D66268E328F0");
    public static final UUID SERVICE_UUID_1 = UUID.fromString("BC2F4CC6-AAEF-4351-9034-D66268E328F1");

    public static final UUID SERVICE_UUID_2 = UUID.fromString("E3BBC0AC-6AB5-4D40-A86C-F6AB146C9B4B");
    public static final UUID SERVICE_UUID_3 = UUID.fromString("E3BBC0AC-6AB5-4D40-A86C-F6AB146C9B4C");

    public static final UUID SERVICE_UUID_4 = UUID.fromString("11A7A236-D841-42D1-A99C-061C6E909BF9");
    public static final UUID SERVICE_UUID_5 = UUID.fromString("11A7A236-D841-42D1-A99C-061C6E909BFA");
    public static final UUID SERVICE_UUID_6 = UUID.fromString("11A7A236-D841-42D1-A99C-061C6E909BFB");


    /**
     * This is every UUID this transport accepts as its service, returned by getServiceUuids; UUIDs
     * 0 and 1 fall into the single-characteristic branch of setupCharacteristics.
     */
    public static final List<UUID> ALL_SERVICE_UUIDS = Arrays
            .asList(SERVICE_UUID_0,
                    SERVICE_UUID_1,
                    SERVICE_UUID_2,
                    SERVICE_UUID_3,
                    SERVICE_UUID_4,
                    SERVICE_UUID_5,
                    SERVICE_UUID_6);

    private static final UUID CONTROL_CHARACTERISTIC_UUID = UUID.fromString("06D1E5E7-79AD-4A71-8FAA-373789F7D93C");

    private static final UUID POWER_CHARACTERISTIC_UUID = UUID.fromString("D329A8CB-B872-4C13-971B-72BCA85EF0CD");

    private static final UUID WAKE_CHARACTERISTIC_UUID = UUID.fromString("4E6EFAB4-7028-49D4-8458-95E69A93607D");

    private static final UUID DATA_CHARACTERISTIC_UUID = UUID.fromString("D1F4C2D0-F8C2-4565-9349-E0312EFFD1EE");

    private boolean legacyMode;

    public DeviceGattService(Context context, TransportListener transportListener, DeviceConfig config) {
        super(context, transportListener, config);
        // Any one of the three legacy flags is enough to switch outgoing encoding to legacy mode,
        // and nothing here switches it back.
        if (this.config.isLegacyReader() || this.config.isLegacyFirmware() || this.config.isLegacyHardware()) {
            enableLegacyMode();
        }
    }

    @Override
    protected void setupCharacteristics(BluetoothGattService service) {
        if (service.getUuid().equals(SERVICE_UUID_2) || service.getUuid().equals(SERVICE_UUID_3) || service.getUuid().equals(SERVICE_UUID_4) ||
                service.getUuid().equals(SERVICE_UUID_5) || service.getUuid().equals(SERVICE_UUID_6)) {

            commandCharacteristic = service.getCharacteristic(DATA_CHARACTERISTIC_UUID);
            // Command and response share one characteristic, so writes and notifications both go
            // over the data UUID.
            responseCharacteristic = commandCharacteristic;
            statusCharacteristic = service.getCharacteristic(POWER_CHARACTERISTIC_UUID);
            wakeupCharacteristic = service.getCharacteristic(WAKE_CHARACTERISTIC_UUID);

            // In this layout notifications are enabled on the power characteristic, not on the
            // data one.
            setNotification(statusCharacteristic, true);

        } else {
            // This branch covers SERVICE_UUID_0, SERVICE_UUID_1 and any other UUID, and it does
            // not assign the status or wake characteristic.
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(CONTROL_CHARACTERISTIC_UUID);
            commandCharacteristic = characteristic;
            responseCharacteristic = characteristic;
            setNotification(characteristic, true);
        }

    }

    @Override
    protected void onNotificationEnabled() {
        if (config.hasStartupDelay()) {
            // The wait runs on a new thread so the caller is not blocked; if the sleep is
            // interrupted, the stack trace is printed and readiness is still reported.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    notifyTransportReady();
                }
            }).start();
        } else {
            notifyTransportReady();
        }
    }

    @Override
    public void initCharacteristics() {
        assembler = new FrameAssembler(this);
    }

    public void enableLegacyMode() {
        this.legacyMode = true;
    }

    @Override
    protected byte[] transformIncoming(byte[] data) {
        return Codec.decode(data);
    }

    @Override
    protected byte[] transformOutgoing(byte[] data) {
        // Only encoding depends on legacyMode; transformIncoming decodes the same way in either
        // mode.
        return Codec.encode(data, legacyMode);
    }

    @Override
    protected List<UUID> getServiceUuids() {
        return ALL_SERVICE_UUIDS;
    }

    @Override
    protected byte[] getWakeupPayload() {
        // The token bytes are hashed with Digest, and the digest is sent instead of the raw token.
        byte[] token = config.getWakeupToken().getBytes();
        Digest digest = new Digest();
        digest.update(token, 0, token.length);
        return digest.digest();
    }
}

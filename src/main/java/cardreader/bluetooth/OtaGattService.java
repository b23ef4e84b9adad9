/*
 * Gives BleServiceBase a fixed set of UUIDs: five service UUIDs it will accept, plus the four
 * characteristic UUIDs it looks up inside the service it finds. All connection, lookup and
 * notification behaviour comes from BleServiceBase.
 */
package cardreader.bluetooth;

import android.annotation.TargetApi;
import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import model.DeviceConfig;

@TargetApi(18)
public class OtaGattService extends BleServiceBase {

    private static final UUID SERVICE_UUID = UUID.fromString("B378DB85-4EC3-4DAA-828E-1B99607BD6A0");
    private static final UUID READ_UUID = UUID.fromString("1F6B14C9-97FA-4F1E-AAA6-7E152FDD04F4");
    private static final UUID POWER_UUID = UUID.fromString("22FFC547-1BEF-48E2-AA87-B87E23AC0BBD");
    private static final UUID WAKE_UUID = UUID.fromString("F953144B-E33A-4079-B202-E3D7C1F3DBB0");

    public static final UUID OTA_UUID_0 = UUID.fromString("D839FC3C-84DD-4C36-9126-187B07255125");
    public static final UUID OTA_UUID_1 = UUID.fromString("D839FC3C-84DD-4C36-9126-187B07255126");
    public static final UUID OTA_UUID_3 = UUID.fromString("D839FC3C-84DD-4C36-9126-187B07255128");

    public static final UUID OTA_UUID_2 = UUID.fromString("D839FC3C-84DD-4C36-9126-187B07255127");
    public static final UUID OTA_UUID_4 = UUID.fromString("D839FC3C-84DD-4C36-9126-187B07255129");

    /**
     * The list order is 1, 3, 2, 4, 0 rather than numeric, and getServiceUuids returns the list in
     * that order.
     */
    public static final List<UUID> OTA_UUIDS = Arrays.asList(OTA_UUID_1, OTA_UUID_3, OTA_UUID_2,OTA_UUID_4, OTA_UUID_0);


    public OtaGattService(Context context, TransportListener transportListener, DeviceConfig config) {
        super(context, transportListener, config);
    }

    @Override
    protected UUID getWakeUuid() {
        return WAKE_UUID;
    }

    @Override
    protected UUID getPowerUuid() {
        return POWER_UUID;
    }

    @Override
    protected UUID getReadUuid() {
        return READ_UUID;
    }

    @Override
    protected UUID getWriteUuid() {
        // The write characteristic is looked up by SERVICE_UUID, so the service found must contain
        // a characteristic with that UUID or setup fails.
        return SERVICE_UUID;
    }

    @Override
    protected List<UUID> getServiceUuids() {
        return OTA_UUIDS;
    }
}

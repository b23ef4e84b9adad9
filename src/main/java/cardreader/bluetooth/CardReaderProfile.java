/*
 * Binds one reader profile to fixed GATT identifiers. Each overridden getter returns a constant
 * UUID: one for the service and one each for its read, notify and write characteristics. The
 * transport base class it extends queries these getters instead of holding UUIDs itself.
 */
package cardreader.bluetooth;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import m3.DeviceInfo;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class CardReaderProfile extends UuidCardReaderTransport {
    private static final UUID WRITE_CHAR_UUID = UUID.fromString("dc13a2d0-94e7-4f03-985e-74ff2f786aba");
    private static final UUID SERVICE_UUID = UUID.fromString("3da610ae-e21a-415b-a030-d1a21a693805");
    private static final UUID READ_CHAR_UUID = UUID.fromString("f421aa0b-55a5-4073-86f9-458139ef2c71");
    private static final UUID NOTIFY_CHAR_UUID = UUID.fromString("9276298f-ada0-4eee-b5fd-ffb7ee974d61");

    public static final UUID READER_SERVICE_UUID = UUID.fromString("134441a1-384e-4100-9c1d-d0cff27c5a60");
    /**
     * Unmodifiable single-element list, so code that receives it cannot add or remove service
     * UUIDs.
     */
    public static final List<UUID> READER_SERVICE_UUIDS = Collections.singletonList(READER_SERVICE_UUID);

    public CardReaderProfile(Context context, TransportListener listener, DeviceInfo deviceInfo) {
        super(context, listener, deviceInfo);
    }

    @Override
    protected UUID getReadCharUuid() { return READ_CHAR_UUID; }

    @Override
    protected UUID getNotifyCharUuid() {
        return NOTIFY_CHAR_UUID;
    }

    @Override
    protected UUID getWriteCharUuid() { return WRITE_CHAR_UUID; }

    @Override
    protected UUID getServiceUuid() {
        return SERVICE_UUID;
    }

    /**
     * Returns the list holding READER_SERVICE_UUID, which differs from the SERVICE_UUID given by
     * getServiceUuid, so the two getters name different services.
     */
    @Override
    protected List<UUID> getServiceUuids() { return READER_SERVICE_UUIDS; }
}

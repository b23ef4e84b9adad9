/*
 * Concrete transport for the Solo reader. It supplies the one service UUID to look for and the
 * four characteristic UUIDs that the air-like base class resolves inside that service. Everything
 * else is inherited from the base class.
 */
package com.fenvevo.reader.core.garnetec.transport;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.fenvevo.reader.core.model.ReaderParameters;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BtSmartSoloTransport extends BtSmartAirLikeTransport {

    private static final UUID WRITE_TO_PERIPHERAL_CHARACTERISTIC =
        UUID.fromString("3DA610AE-E21A-415B-A030-D1A21A693805");
    private static final UUID READ_FROM_PERIPHERAL_CHARACTERISTIC =
        UUID.fromString("DC13A2D0-94E7-4F03-985E-74FF2F786ABA");
    private static final UUID POWER_STATE_CHARACTERISTIC =
        UUID.fromString("9276298F-ADA0-4EEE-B5FD-FFB7EE974D61");
    private static final UUID CONNECT_CHARACTERISTIC =
        UUID.fromString("F421AA0B-55A5-4073-86F9-458139EF2C71");

    /**
     * Public, unlike the four characteristic UUIDs, which are only reachable through the protected
     * getters.
     */
    public static final UUID SOLO_SERVICE_UUID =
        UUID.fromString("134441A1-384E-4100-9C1D-D0CFF27C5A60");
    /**
     * Immutable one-element list. The getter returns this same instance on every call, and callers
     * cannot change it.
     */
    public static final List<UUID> SOLO_SERVICE_UUIDS =
        Collections.singletonList(SOLO_SERVICE_UUID);

    public BtSmartSoloTransport(final Context context, final TransportListener transportListener,
                                final ReaderParameters readerParameters) {
        super(context, transportListener, readerParameters);
    }

    @Override
    protected List<UUID> getCardReaderServiceUUUIDs() {
        return SOLO_SERVICE_UUIDS;
    }

    /**
     * Each of these four getters ties one base-class role to a fixed UUID. The base class checks
     * only for null lookups, so swapping two UUIDs here would bind the wrong characteristic
     * without any error.
     */
    @Override
    protected UUID getWriteToPeripheralCharacteristicUUID() {
        return WRITE_TO_PERIPHERAL_CHARACTERISTIC;
    }

    @Override
    protected UUID getReadFromPeripheralCharacteristicUUID() {
        return READ_FROM_PERIPHERAL_CHARACTERISTIC;
    }

    @Override
    protected UUID getPowerStateCharacteristicUUID() {
        return POWER_STATE_CHARACTERISTIC;
    }

    @Override
    protected UUID getConnectCharacteristicUUID() {
        return CONNECT_CHARACTERISTIC;
    }
}

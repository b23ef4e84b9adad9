/*
 * Builds the transport for a reader by switching first on its reader type and then on its
 * connection mode; TransportController.init calls it when a controller is prepared. GMX readers
 * support Bluetooth Smart and cable, and AIR readers support only Bluetooth Smart. Any other type
 * or mode throws IllegalStateException, so prepare fails before a transport exists.
 */
package com.fenvevo.readerlib.garnetec;

import android.content.Context;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.garnetec.transport.BtSmartAirTransport;
import com.fenvevo.readerlib.garnetec.transport.BtSmartGmxTransport;
import com.fenvevo.readerlib.garnetec.transport.ManchesterTransport;
import com.fenvevo.readerlib.garnetec.transport.GarneTecTransport;
import com.fenvevo.readerlib.garnetec.transport.TransportListener;
import com.fenvevo.readerlib.garnetec.transport.UbidreamsAudioTransport;

public class TransportFactory {
    /**
     * AIR readers have a single transport, used only in Bluetooth Smart mode.
     */
    private static GarneTecTransport getAirTransport(Context context, TransportListener listener,
                                                    ReaderParameters readerParameters) {
        switch (readerParameters.getConnectionMode()) {
            case BLUETOOTH_SMART:
                return new BtSmartAirTransport(context, listener, readerParameters);
            default:
                throw new IllegalStateException("Invalid connection mode " + readerParameters.getConnectionMode());
        }
    }

    private static GarneTecTransport getGmxTransport(Context context, TransportListener listener,
                                                    ReaderParameters readerParameters) {
        switch (readerParameters.getConnectionMode()) {
            case BLUETOOTH_SMART:
                return new BtSmartGmxTransport(context, listener, readerParameters);
            // Cable mode picks one of two audio transports by the isUseManchester flag; the
            // fallback one is built without the reader parameters.
            case CABLE:
                Log.d("mUseManchesterLib: " + readerParameters.isUseManchester());
                if (readerParameters.isUseManchester()) {
                    return new ManchesterTransport(context, listener, readerParameters);
                }
                return new UbidreamsAudioTransport(context, listener);
            default:
                throw new IllegalStateException("Invalid connection mode " + readerParameters.getConnectionMode());
        }
    }

    /**
     * The listener passed in receives readiness, data and error callbacks from the transport that
     * is built.
     */
    public static GarneTecTransport getTransport(Context context, TransportListener listener,
                                                ReaderParameters readerParameters) {
        switch (readerParameters.getReaderType()) {
            case GARNETEC_GMX:
                return getGmxTransport(context, listener, readerParameters);
            case GARNETEC_AIR:
                return getAirTransport(context, listener, readerParameters);
            default:
                throw new IllegalStateException("Invalid reader type " + readerParameters.getReaderType());
        }
    }
}

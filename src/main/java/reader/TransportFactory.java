/*
 * Builds the Transport for a reader from its type and its connection mode. createConnection,
 * called by ReaderTransport.initialize, picks a helper for the reader family, and that helper
 * picks the implementation by connection mode. Any type or mode combination not listed throws
 * IllegalStateException, so configuration errors surface when the transport is prepared.
 */
package reader;

import android.content.Context;
import cardreader.bluetooth.CableTransport;
import cardreader.bluetooth.CardReaderProfile;
import cardreader.bluetooth.DeviceGattService;
import cardreader.bluetooth.OtaGattService;
import cardreader.bluetooth.Transport;
import cardreader.bluetooth.TransportListener;
import model.DeviceConfig;

public class TransportFactory {

    /**
     * Only this family supports a cable connection, and the cable transport is built without the
     * config.
     */
    private static Transport createAirConnection(Context context, TransportListener listener, DeviceConfig config) {
        switch (config.getConnectionMode()) {
            case BLUETOOTH_SMART: {
                return new OtaGattService(context, listener, config);
            }
            case CABLE: {
                return new CableTransport(context, listener);
            }
            default:
                throw new IllegalStateException("Invalid connection mode " + config.getConnectionMode());
        }
    }

    /**
     * PIN_PLUS readers get DeviceGattService, the only type that ReaderTransport.setLegacyMode
     * acts on.
     */
    private static Transport createGarneTecConnection(Context context, TransportListener listener, DeviceConfig config) {
        switch (config.getConnectionMode()) {
            case BLUETOOTH_SMART: {
                return new DeviceGattService(context, listener, config);
            }
            default:
                throw new IllegalStateException("Invalid connection mode " + config.getConnectionMode());
        }
    }

    private static Transport createSoloConnection(Context context, TransportListener listener, DeviceConfig config) {
        switch (config.getConnectionMode()) {
            case BLUETOOTH_SMART: {
                return new CardReaderProfile(context, listener, config);
            }
            default:
                throw new IllegalStateException("Invalid connection mode " + config.getConnectionMode());
        }
    }

    /**
     * THREE_G, AIR and AIR_LITE share one helper, as do the three PIN_PLUS variants.
     */
    public static Transport createConnection(Context context, TransportListener listener, DeviceConfig config) {
        switch (config.getReaderType()) {
            case PIN_PLUS:
            case PIN_PLUS_LITE:
            case PIN_PLUS_CLESS: {return createGarneTecConnection(context, listener, config); }
            case SOLO: {return createSoloConnection(context, listener, config); }
            case THREE_G:
            case AIR:
            case AIR_LITE: {return createAirConnection(context, listener, config); }
            default:
                throw new IllegalStateException("Invalid reader type " + config.getReaderType());
        }
    }

}

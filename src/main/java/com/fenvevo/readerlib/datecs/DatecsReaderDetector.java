package com.fenvevo.readerlib.datecs;

import android.content.Context;

import b.b.a.b_2;
import b.b.a.c_2;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.Devices.DatecsEmvChipReaderDevice;
import com.fenvevo.readerlib.Devices.DatecsTRRSChipReaderDevice;
import com.fenvevo.readerlib.model.BackendLogEvent;
import com.fenvevo.readerlib.utils.HexUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detection logic for supported device models.
 */
public class DatecsReaderDetector {

    public static final String SCR_REGEX = ".*SCR.*";
    public static final String EMV_REGEX = ".*EMV.*";
    public static final String MSR_REGEX = ".*MSR.*";

    private final AudioReaderWrapper mAudioReaderWrapper;
    private final CardReaderManager mManager;

    /**
     * Constructs a reader detection.
     *
     * @param context the Application context
     * @param manager the CardReaderManager context which wants to use this class
     */
    public DatecsReaderDetector(final Context context,
            final CardReaderManager manager) {
        this(manager, new AudioReaderWrapper(new AudioReaderFactoryImpl(context)));
    }

    /**
     * Constructs a reader detection by initializing the base classes.
     *
     * @param manager the {@link CardReaderManager} to support
     * @param wrapper the {@link AudioReaderWrapper} to use
     */
    protected DatecsReaderDetector(final CardReaderManager manager,
            final AudioReaderWrapper wrapper) {
        mAudioReaderWrapper = wrapper;
        mManager = manager;
    }

    /**
     * Log relevant information (like `lastSentData`, etc.) as exception to our logging system.
     *
     * @param e the exception to report
     */
    private void sendExceptionToLogger(final Exception e) {
        try {
            if (false) {
                throw (IOException) null;
            }
            final JSONObject json = new JSONObject();
            json.put("type", e.getClass().getCanonicalName());
            json.put("message", e.getMessage());
            json.put("lastSentData", HexUtils.nullSafeBsToString(
                    mAudioReaderWrapper.getLastSendData(), false));
            json.put("lastRecvData", HexUtils.nullSafeBsToString(
                    mAudioReaderWrapper.getLastRevdData(), false));
            json.put("lastRetries", mAudioReaderWrapper.getLastRetries());
            final JSONObject log = new JSONObject();
            log.put("chipsig_exception", json);
            final BackendLogEvent event = new BackendLogEvent(log);
            CardReaderManager.getInstance().logToBackend(event);
        } catch (IOException | JSONException logException) {
            Log.e("Exception while analysing exception", logException);
        }
    }

    /**
     * Detect connected card reader device based on some information.
     *
     * @return the recognized reader device
     */
    public CardReaderDevice getConnectedDevice() {
        CardReaderDevice connectedReader = null;
        try {
            if (!mAudioReaderWrapper.isPoweredOn()) {
                mAudioReaderWrapper.powerOn();
            }
            final b_2.f_2 ident = mAudioReaderWrapper.getIdent();
            final String model = ident.a;
            if (model.matches(MSR_REGEX)) {
                throw new IOException("MSR is not supported anymore");
            }
            if (model.matches(SCR_REGEX)) {
                connectedReader = new DatecsTRRSChipReaderDevice(mManager);
            } else if (model.matches(EMV_REGEX)) {
                connectedReader = new DatecsEmvChipReaderDevice(mManager);
            }
            if (connectedReader != null) {
                connectedReader.setDeviceName(ident.a);
                connectedReader.setDeviceVersion(ident.b);
                connectedReader.setSerialNumber(mAudioReaderWrapper.getSerialNumber());
                try {
                    if (mAudioReaderWrapper.getBattery() != null) {
                        connectedReader.setBatteryLevel(mAudioReaderWrapper.getBattery().b);
                    }
                } catch (c_2 e) {
                    // not able to get datecs battery info
                    connectedReader.setBatteryLevel(-1);
                }
            }
        } catch (IOException e) {
            connectedReader = null;
            Log.e("IOException during DatecsReaderDetection. Failed to detect Datecs reader", e);
        } catch (ArrayIndexOutOfBoundsException e) {
            connectedReader = null;
            Log.e("ArrayIndexOutOfBoundsException during DatecsReaderDetection. Fatal error in Datecs Reader Library");
            /* This is an exception in the Datecs library itself; report it to the backend */
            sendExceptionToLogger(e);
        } finally {
            try {
                if (mAudioReaderWrapper.isPoweredOn()) {
                    mAudioReaderWrapper.powerOff();
                }
            } catch (Exception e) {
                connectedReader = null;
                Log.e("In finally: Exception while powering off Datecs reader.", e);
            }
            mAudioReaderWrapper.close();
        }

        return connectedReader;
    }
}

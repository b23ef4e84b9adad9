package com.fenvevo.readerlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.Devices.GarneTecReaderDevice;
import com.fenvevo.readerlib.datecs.DatecsReaderDetector;
import com.fenvevo.readerlib.model.BackendLogEvent;
import com.fenvevo.readerlib.model.ReaderParameters;

import org.greenrobot.eventbus.EventBus;

public class CardReaderManager {

    private static CardReaderManager sInstance;

    private final boolean mIsInternalBuild;
    private Context mContext;
    private CardReaderDevice mCardReaderDevice;
    private final EventBus mEventBus;
    private AsyncTask<Void, Void, CardReaderDevice> mDatecsConnectionThread;
    private OnDeviceAttachedListener mDeviceAttachedListener;
    private OnTrrsStateChangeListener mOnTrrsStateChangeListener = null;
    private BroadcastReceiver mReceiver = null;

    private CardReaderManager(Context context, EventBus eventBus, boolean isInternalBuild) {
        super();
        mContext = context;
        mEventBus = eventBus;
        mIsInternalBuild = isInternalBuild;
    }

    /**
     * Initializes the card reader, sets the given context as master context and enables card readers for internal builds
     *
     * @param context application context
     */
    public static void Init(Context context) {
        Init(context, null, true);
    }

    /**
     * Initializes the card reader, sets the given context as master context
     *
     * @param context application context
     * @param internalBuild whether this is an internal build
     */
    public static void Init(Context context, EventBus eventBus, boolean internalBuild) {
        if (sInstance == null) {
            sInstance = new CardReaderManager(context, eventBus, internalBuild);
        }
    }

    public static void destroy() {
        if (sInstance != null) {
            sInstance.setOnTrrsStateChangeListener(null);
            sInstance = null;
        }
    }

    public static CardReaderManager getInstance() {
        return sInstance;
    }

    public void attachDatecsDevice() {
        class _1DeviceConnectionThread extends AsyncTask<Void, Void, CardReaderDevice> {
            @Override
            protected CardReaderDevice doInBackground(Void... params) {
                // Detect the device when plugged in
                final DatecsReaderDetector detector = new DatecsReaderDetector(getContext(),
                        CardReaderManager.this);

                // Return new connected device
                return detector.getConnectedDevice();
            }

            @Override
            protected void onPostExecute(CardReaderDevice device) {
                if (this != mDatecsConnectionThread) {
                    return;
                }

                deviceAttached(device);
            }
        }
        mDatecsConnectionThread = new _1DeviceConnectionThread();
        mDatecsConnectionThread.execute();
    }

    public void attachGarneTecDevice(ReaderParameters parameters) {
        mCardReaderDevice = new GarneTecReaderDevice(
                this,
                CardReaderDevice.DeviceId.ID_GARNETEC,
                parameters
        );
        mCardReaderDevice.setDeviceName("PIN+");
        ((GarneTecReaderDevice) mCardReaderDevice).attachDevice();
    }

    public void deviceAttached(CardReaderDevice device) {

        new StringBuilder().append("deviceAttached() called with:").append(" device = [").append(device).append("]");

        if (sInstance == null) {
            return;
        }

        mCardReaderDevice = device;

        // Notify the device attached listener.
        mDeviceAttachedListener.onDeviceAttached(mCardReaderDevice);
    }

    /**
     * Close and destroy all connections etc
     */
    public void disconnectDevice() {
        if (mCardReaderDevice != null) {
            mCardReaderDevice.disconnect();
        }
    }

    /**
     * Get the application context
     *
     * @return the application global application context
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Get the connected device
     *
     * @return the connected device, if any
     */
    public CardReaderDevice getDevice() {
        return mCardReaderDevice;
    }

    public EventBus getEventBus() {
        return mEventBus;
    }

    public OnTrrsStateChangeListener getOnTrrsStateChangeListener() {
        return mOnTrrsStateChangeListener;
    }

    public boolean isInternalBuild() {
        return mIsInternalBuild;
    }

    /**
     * Log an event to backend
     *
     * @param event is a BackendLog event
     */
    public void logToBackend(final BackendLogEvent event) {
        if (getEventBus() == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // We are already at the UI thread so just post what we have
            getEventBus().post(event);
        } else {
            // Execute the post at the UI thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    getEventBus().post(event);
                }
            });
        }
    }

    public void setOnDeviceAttachedListener(OnDeviceAttachedListener listener) {
        mDeviceAttachedListener = listener;
    }

    /**
     * Set the listener for TRRS connection state updates. Set this to <code>null</code> to remove the listener.
     *
     * @param listener connection status change listener to set
     */
    public void setOnTrrsStateChangeListener(OnTrrsStateChangeListener listener) {
        mOnTrrsStateChangeListener = listener;

        if (mReceiver == null && mOnTrrsStateChangeListener != null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // state
                    int stateInt = intent.getExtras().getInt("state", 0);
                    boolean state = (stateInt == 1);
                    // microphone
                    int microphoneInt = intent.getExtras().getInt("microphone", 0);
                    boolean microphone = (microphoneInt == 1);

                    if (mOnTrrsStateChangeListener != null) {
                        mOnTrrsStateChangeListener.onTrrs_StateChanged(state && microphone);
                    }
                }
            };
            mContext.registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        } else if (mReceiver != null && mOnTrrsStateChangeListener == null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    public void stopDevice() {
        if (mDatecsConnectionThread != null) {
            mDatecsConnectionThread.cancel(true);
            mDatecsConnectionThread = null;
        }

        if (mCardReaderDevice != null) {
            mCardReaderDevice.stop();
            mCardReaderDevice = null;
        }
    }

    public interface OnDeviceAttachedListener {
        /**
         * Triggered if a new device has been detected
         *
         * @param device card reader plugged in or null
         */
        void onDeviceAttached(CardReaderDevice device);
    }

    public interface OnTrrsStateChangeListener {
        /**
         * Receives the Audio Plug TRRS connection state.
         */
        void onTrrs_StateChanged(boolean isIs_TRC_Plugged);
    }

}

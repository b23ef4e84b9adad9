/*
 * Reports whether a headset with a microphone is plugged in, using Intent.ACTION_HEADSET_PLUG
 * broadcasts. The constructor calls start, which registers one receiver and seeds the flag from
 * the sticky intent returned at registration; each later broadcast updates the flag and notifies
 * the listener. stop unregisters the receiver, and finalize calls stop if one is still registered.
 */
package com.fenvevo.readerlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class AudioPlugStateManager {

    private boolean mIsTrrsConnected = false;
    private BroadcastReceiver mReceiver;
    private Context mContext;
    private ConnectionStateChangeListener mListener;

    public AudioPlugStateManager(Context context, ConnectionStateChangeListener listener) {
        super();
        this.mContext = context;
        this.mListener = listener;
        start();
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (mReceiver != null) {
                stop();
            }
        } finally {
            super.finalize();
        }
    }

    public boolean isTrrsConnected() {
        return mIsTrrsConnected;
    }

    public void start() {
        // Returning early keeps repeated calls from registering a second receiver.
        if (mReceiver != null) {
            return;
        }
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int stateInt = intent.getExtras().getInt("state", 0);
                boolean state = (stateInt == 1);
                int microphoneInt = intent.getExtras().getInt("microphone", 0);
                boolean microphone = (microphoneInt == 1);
                // True only when both extras equal 1; for example state 1 with microphone 0 gives
                // false.
                mIsTrrsConnected = state && microphone;
                if (mListener != null) {
                    mListener.onStateChanged(mIsTrrsConnected);
                }
            }
        };
        Intent val = mContext.registerReceiver(mReceiver, new IntentFilter(
                Intent.ACTION_HEADSET_PLUG));
        // Null when no plug broadcast is held yet, so the flag keeps its false default.
        if (val != null) {
            int stateInt = val.getExtras().getInt("state", 0);
            boolean state = (stateInt == 1);
            int microphoneInt = val.getExtras().getInt("microphone", 0);
            boolean microphone = (microphoneInt == 1);
            mIsTrrsConnected = state && microphone;
        }

    }

    public void stop() {
        mContext.unregisterReceiver(mReceiver);
        // Clearing the field lets start register again and stops finalize from unregistering
        // twice.
        mReceiver = null;
    }

    public interface ConnectionStateChangeListener {
        void onStateChanged(boolean connected);
    }

}

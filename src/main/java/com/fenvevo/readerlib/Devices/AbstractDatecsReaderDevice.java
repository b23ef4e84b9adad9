package com.fenvevo.readerlib.Devices;

import com.fenvevo.readerlib.AudioPlugStateManager;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.datecs.AudioReaderFactoryImpl;
import com.fenvevo.readerlib.datecs.AudioReaderWrapper;

/**
 * An audio-jack reader: it is there while a headset with microphone (TRRS) is plugged in.
 */
public abstract class AbstractDatecsReaderDevice extends CardReaderDevice {

    protected final AudioPlugStateManager mAudioPlugStateManager;
    private AudioReaderWrapper mAudioReaderWrapper;

    public AbstractDatecsReaderDevice(CardReaderManager manager, DeviceId deviceId) {
        super(manager, deviceId);
        mAudioPlugStateManager = new AudioPlugStateManager(getContext(), null);
    }

    @Override
    public boolean isConnected() {
        return mAudioPlugStateManager.isTrrsConnected();
    }

    public AudioReaderWrapper getAudioReaderWrapper() {
        if (mAudioReaderWrapper == null) {
            mAudioReaderWrapper = new AudioReaderWrapper(new AudioReaderFactoryImpl(getContext()));
        }
        return mAudioReaderWrapper;
    }
}

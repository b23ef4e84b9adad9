package com.fenvevo.readerlib.Devices;

import static com.fenvevo.readerlib.Devices.DeviceListener.waitFor;

import android.content.Context;

import audiojackreader.AudioJackReader;

import com.fenvevo.readerlib.CardReaderManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

/** The set-up of the audio-jack (Datecs) device tests: the reader library finds the reader plugged in, and is taken down after. */
abstract class DatecsDevices {

    final Context mContext = RuntimeEnvironment.getApplication();
    final List<CardReaderDevice> mAttached = new ArrayList<>();

    @After
    public void stop() {
        AudioJackReader.unplug(mContext);
        if (CardReaderManager.getInstance() != null) {
            CardReaderManager.getInstance().stopDevice();
            CardReaderManager.destroy();
        }
    }

    void attach() throws InterruptedException {
        CardReaderManager.Init(mContext, null, false);
        CardReaderManager.getInstance().setOnDeviceAttachedListener(mAttached::add);
        CardReaderManager.getInstance().attachDatecsDevice();
        waitFor(() -> !mAttached.isEmpty());
    }
}

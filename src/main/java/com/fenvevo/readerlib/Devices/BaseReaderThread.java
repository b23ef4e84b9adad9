package com.fenvevo.readerlib.Devices;

import com.fenvevo.readerlib.model.ReaderError;
import com.fenvevo.readerlib.model.ReaderResponse;

import java.util.List;

/**
 * Thread that runs a device's commands and reports to the device's listener.
 */
public abstract class BaseReaderThread extends Thread {

    protected final CardReaderDevice.OnCardReaderListener mCardReaderListener;

    public BaseReaderThread(CardReaderDevice.OnCardReaderListener cardReaderListener) {
        mCardReaderListener = cardReaderListener;
    }

    protected void sendError(CardReaderDevice device, ReaderError error) {
        sendError(device, error, null);
    }

    protected void sendError(CardReaderDevice device, ReaderError error, List<ReaderResponse> responses) {
        if (mCardReaderListener != null) {
            mCardReaderListener.onError(device, responses, error);
        }
    }
}

package com.fenvevo.merchant.cardreader;

import com.fenvevo.readerlib.Devices.CardReaderDevice;

/** The connected card reader can't do what was asked: only readers of another kind can. */
public class UnsupportedReaderOperationException extends Exception {

    public UnsupportedReaderOperationException(CardReaderDevice device, Class<? extends CardReaderDevice> supportedType) {
        super("Only " + supportedType.getSimpleName() + " supports this, not "
                + (device == null ? "no reader" : device.getClass().getSimpleName()));
    }
}

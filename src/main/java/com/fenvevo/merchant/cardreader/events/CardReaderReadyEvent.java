package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.readerlib.Devices.CardReaderDevice;

public class CardReaderReadyEvent extends CardReaderEvent {

	private final CardReaderDevice mDevice;

	public CardReaderReadyEvent(final CardReaderDevice device) {
		mDevice = device;
	}

	public CardReaderDevice getDevice() {
		return mDevice;
	}
}

package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.readerlib.Devices.CardReaderDevice;

public class CardDetailsReceivedEvent extends CardReaderEvent {

	private final CardReaderDevice.CardInfo mCardDetails;

	public CardDetailsReceivedEvent(final CardReaderDevice.CardInfo cardDetails) {
		mCardDetails = cardDetails;
	}

	public CardReaderDevice.CardInfo getCardDetails() {
		return mCardDetails;
	}
}

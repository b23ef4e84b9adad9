package com.fenvevo.merchant.cardreader.events;

public class CardReaderNotFoundEvent extends CardReaderEvent {

	public CardReaderNotFoundEvent() {
	}
}

package com.fenvevo.merchant.cardreader.events;

public class CardReaderHotPluggedEvent extends CardReaderEvent {

	private final boolean mPluggedIn;

	public CardReaderHotPluggedEvent(final boolean pluggedIn) {
		mPluggedIn = pluggedIn;
	}

	public boolean getPluggedIn() {
		return mPluggedIn;
	}
}

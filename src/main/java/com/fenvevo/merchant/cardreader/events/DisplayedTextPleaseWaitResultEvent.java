package com.fenvevo.merchant.cardreader.events;

public class DisplayedTextPleaseWaitResultEvent {

	public DisplayedTextPleaseWaitResultEvent() {
	}
}

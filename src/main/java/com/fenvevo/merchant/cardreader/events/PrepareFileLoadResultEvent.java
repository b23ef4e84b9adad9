package com.fenvevo.merchant.cardreader.events;

public class PrepareFileLoadResultEvent {

	public PrepareFileLoadResultEvent() {
	}
}

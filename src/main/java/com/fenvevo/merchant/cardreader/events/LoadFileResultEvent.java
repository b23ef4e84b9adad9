package com.fenvevo.merchant.cardreader.events;

public class LoadFileResultEvent {

	public LoadFileResultEvent() {
	}
}

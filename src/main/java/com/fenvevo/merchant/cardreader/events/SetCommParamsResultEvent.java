package com.fenvevo.merchant.cardreader.events;

public class SetCommParamsResultEvent extends CardReaderEvent {

	public SetCommParamsResultEvent() {
	}
}

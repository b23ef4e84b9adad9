package com.fenvevo.merchant.cardreader.events;

public class GarneTecDeviceInfoEvent extends CardReaderEvent {

	public GarneTecDeviceInfoEvent() {
	}
}

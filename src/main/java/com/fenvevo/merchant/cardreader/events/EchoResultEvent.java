package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.readerlib.model.ReaderResponse;

public class EchoResultEvent {

	private final ReaderResponse mData;

	public EchoResultEvent(final ReaderResponse data) {
		mData = data;
	}
}

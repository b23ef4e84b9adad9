package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.readerlib.model.ReaderResponse;

public class CardStatusResultEvent {

	private final ReaderResponse mData;

	public CardStatusResultEvent(final ReaderResponse data) {
		mData = data;
	}

	public ReaderResponse getReaderResponse() {
		return mData;
	}
}

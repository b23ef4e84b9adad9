package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.readerlib.model.ReaderResponse;

public class ProtectedModeEnteredEvent {

	private final ReaderResponse mData;

	public ProtectedModeEnteredEvent(final ReaderResponse data) {
		mData = data;
	}

	public ReaderResponse getReaderResponse() {
		return mData;
	}
}

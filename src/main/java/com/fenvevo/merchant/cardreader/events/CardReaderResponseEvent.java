package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.readerlib.model.ReaderResponse;

import java.util.List;

public class CardReaderResponseEvent {

	private final List<ReaderResponse> mReaderResponses;

	public CardReaderResponseEvent(final List<ReaderResponse> readerResponses) {
		mReaderResponses = readerResponses;
	}

	public List<ReaderResponse> getReaderResponses() {
		return mReaderResponses;
	}
}

package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.readerlib.model.ReaderError;
import com.fenvevo.readerlib.model.ReaderResponse;

import java.util.List;

public class CardReaderErrorEvent extends CardReaderEvent {

	private final ReaderError mErrorCode;
	private final boolean mReadyToTransmit;
	private final List<ReaderResponse> mReaderResponses;

	public CardReaderErrorEvent(final ReaderError errorCode, final boolean readyToTransmit, final List<ReaderResponse> readerResponses) {
		mErrorCode = errorCode;
		mReadyToTransmit = readyToTransmit;
		mReaderResponses = readerResponses;
	}

	public ReaderError getReaderError() {
		return mErrorCode;
	}

	public List<ReaderResponse> getReaderResponses() {
		return mReaderResponses;
	}
}

/*
 * Carries the outcome of waiting for a card from one of two reader kinds, as either an Integer
 * processing result or a ReaderResponse. Each constructor sets its own field and leaves the other
 * null, so a receiver tells the source apart by which getter returns a value.
 */
package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.readerlib.model.ReaderResponse;

public class WaitForCardResultEvent {

	protected final Integer  mDatecsProcessingResult;
	protected final ReaderResponse mGarneTecReaderResponse;

	public WaitForCardResultEvent(final Integer datecsProcessingResult) {
		mDatecsProcessingResult = datecsProcessingResult;
		mGarneTecReaderResponse = null;
	}

	public WaitForCardResultEvent(final ReaderResponse garneTecReaderResponse) {
		mGarneTecReaderResponse = garneTecReaderResponse;
		mDatecsProcessingResult = null;
	}

	public Integer getDatecsProcessingResult() {
		return mDatecsProcessingResult;
	}

	public ReaderResponse getGarneTecReaderResponse() {
		return mGarneTecReaderResponse;
	}

	/**
	 * Prints both fields, so the unused one shows as null.
	 */
	@Override public String toString() {
		return "WaitForCardResultEvent{" + "mDatecsProcessingResult=" + mDatecsProcessingResult + ", mGarneTecReaderResponse="
			+ mGarneTecReaderResponse + '}';
	}
}

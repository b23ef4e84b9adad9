package com.fenvevo.merchant.cardreader.events;

public class FirmwareInfoReceivedEvent {

	private final int mBytesSent;
	private final int mTotalBytes;

	public FirmwareInfoReceivedEvent(final int bytesSent, final int totalBytes) {
		mBytesSent = bytesSent;
		mTotalBytes = totalBytes;
	}

	public int getBytesSent() {
		return mBytesSent;
	}

	public int getTotalBytes() {
		return mTotalBytes;
	}
}

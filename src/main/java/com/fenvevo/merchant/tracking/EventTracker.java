package com.fenvevo.merchant.tracking;

import android.os.SystemClock;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.model.ConnectionMode;

import javax.inject.Inject;

/**
 * Records the SDK's usage events and timings (checkout, reader compatibility, reader and network
 * timings) to the log, as category / action / label / value.
 */
public class EventTracker {

    private long mReaderTimingStart;
    private String mReaderTimingGroup;
    private String mReaderTimingName;
    private long mCheckoutReaderTimingStart;
    private long mFullCheckoutTimingStart;
    private CardReaderDevice mCheckoutReaderDevice;

    @Inject
    public EventTracker() {
    }

    private void record(String category, String action, String label, Long value) {
        Log.d("track " + category + " / " + action + (label != null ? " / " + label : "") + (value != null ? " = " + value : ""));
    }

    public void event(String category, String action) {
        record(category, action, null, null);
    }

    public void event(String category, String action, String label) {
        record(category, action, label, null);
    }

    public void screen(String name) {
        record("screen", name, null, null);
    }

    public void checkoutEvent(String action) {
        record("checkout", action, null, null);
    }

    public void checkoutEvent(String action, String label) {
        record("checkout", action, label, null);
    }

    public void compatibilityEvent(String action) {
        record("compatibility", action, null, null);
    }

    public void compatibilityEvent(String action, long value) {
        record("compatibility", action, null, value);
    }

    public void garneTecEvent(String action, ConnectionMode connectionMode) {
        record("garnetec", action, String.valueOf(connectionMode), null);
    }

    public void garneTecEvent(String action, ConnectionMode connectionMode, long value) {
        record("garnetec", action, String.valueOf(connectionMode), value);
    }

    public void speedNegotiationEvent(String merchantCode, int rxDivider, int txDivider, boolean voiceRecognitionMode, long durationMs) {
        record("speed_negotiation", merchantCode,
                "rx " + rxDivider + " tx " + txDivider + (voiceRecognitionMode ? " voice" : ""), durationMs);
    }

    public void networkTiming(long durationMs, String api, String backend, String method) {
        record("network_timing", api, backend + " " + method, durationMs);
    }

    public void startReaderTiming(String name) {
        startReaderTiming("reader", name);
    }

    public void startReaderTiming(String group, String name) {
        mReaderTimingGroup = group;
        mReaderTimingName = name;
        mReaderTimingStart = SystemClock.elapsedRealtime();
    }

    public void endReaderTiming() {
        endReaderTiming(null);
    }

    public void endReaderTiming(CardReaderDevice device) {
        if (mReaderTimingName == null) {
            return;
        }
        record("reader_timing", mReaderTimingGroup + " " + mReaderTimingName,
                device != null ? device.getClass().getSimpleName() : null,
                SystemClock.elapsedRealtime() - mReaderTimingStart);
        mReaderTimingName = null;
    }

    public void startCheckoutReaderTiming() {
        mCheckoutReaderTimingStart = SystemClock.elapsedRealtime();
    }

    public void setCardReaderForCheckoutReaderTiming(CardReaderDevice device) {
        mCheckoutReaderDevice = device;
    }

    public void recordCheckoutReaderTiming(TransactionStatus status) {
        record("checkout_reader_timing", String.valueOf(status),
                mCheckoutReaderDevice != null ? mCheckoutReaderDevice.getClass().getSimpleName() : null,
                SystemClock.elapsedRealtime() - mCheckoutReaderTimingStart);
    }

    public void endCheckoutReaderTiming() {
        mCheckoutReaderDevice = null;
    }

    public void startFullCheckoutTiming() {
        mFullCheckoutTimingStart = SystemClock.elapsedRealtime();
    }

    public void endFullCheckoutTiming(TransactionStatus status) {
        record("full_checkout_timing", String.valueOf(status), null,
                SystemClock.elapsedRealtime() - mFullCheckoutTimingStart);
    }
}

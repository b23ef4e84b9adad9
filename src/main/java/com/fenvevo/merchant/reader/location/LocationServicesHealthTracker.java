/*
 * Counts location-settings checks within a 30-second window and reports a malfunction to analytics
 * when the count is high. The first call opens a window by posting a delayed message. Calls made
 * while that message is pending increment the counter. When the window ends, the posted runnable
 * compares the count with the threshold.
 */
package com.fenvevo.merchant.reader.location;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import c3.AnalyticsTracker;

import com.fenvevo.merchant.reader.tracking.AppMonitoringTracking;

import e3.Logger;

import javax.inject.Inject;

public class LocationServicesHealthTracker {
    private static final int AVAILABILITY_CHECK_INVOCATIONS_COUNT_DURATION_MS = 30 * 1000;
    private static final int AVAILABILITY_CHECK_MALFUNCTION_THRESHOLD = 30;
    private static final int AVAILABILITY_CHECK_MESSAGE = 42;

    private final AnalyticsTracker mAnalyticsTracker;

    /**
     * Bound to the main looper, so the window callback runs on the main thread.
     */
    private final Handler mAvailabilityCheckingInvocationsHandler = new Handler(Looper.getMainLooper());
    private int mAvailabilityInvocationsCounter = 0;
    private final Runnable mAvailabilityCheckCounterCallback = new Runnable() {
        @Override
        public void run() {
            // Example: the opening call resets the count to 0, so 30 further calls inside the
            // window reach 30 and trigger the report, while 29 do not.
            if (mAvailabilityInvocationsCounter >= AVAILABILITY_CHECK_MALFUNCTION_THRESHOLD) {
                String message = "Availability check malfunction threshold reached";
                Logger.b(message + " (actual invocations: " + mAvailabilityInvocationsCounter + ")" + ". Reporting failure");
                AppMonitoringTracking.trackLocationServicesMalfunction(mAnalyticsTracker, message);
            }
        }
    };

    @Inject
    public LocationServicesHealthTracker(AnalyticsTracker analyticsTracker) {
        mAnalyticsTracker = analyticsTracker;
    }

    public void reportCheckingLocationServices() {
        // hasMessages matches on the what code, so the custom code set below is what marks an open
        // window.
        if (mAvailabilityCheckingInvocationsHandler.hasMessages(AVAILABILITY_CHECK_MESSAGE)) {
            mAvailabilityInvocationsCounter += 1;
        } else {
            mAvailabilityInvocationsCounter = 0;
            // The message carries the runnable as its callback, so the handler runs it directly
            // when the delay expires.
            Message msg = Message.obtain(mAvailabilityCheckingInvocationsHandler, mAvailabilityCheckCounterCallback);
            msg.what = AVAILABILITY_CHECK_MESSAGE;
            mAvailabilityCheckingInvocationsHandler.sendMessageDelayed(msg, AVAILABILITY_CHECK_INVOCATIONS_COUNT_DURATION_MS);
        }
    }
}

/*
 * Records reader quality indicators between start and finishAndSend. start clears the buffer and
 * subscribes to the CoreState event bus; each ReaderQualityIndicatorEvent delivered on the main
 * thread is appended; finishAndSend unsubscribes and posts the collected list under a prefixed
 * identifier. Calls are expected to alternate, and a repeated start or an unmatched finish only
 * logs a warning. Nothing is posted when no indicators arrived.
 */
package com.fenvevo.merchant.helpers;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.Network.rpcActions.rpcAction;
import com.fenvevo.merchant.Network.rpcActions.rpcActionLogQualityIndicators;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.readerlib.garnetec.ReaderQualityIndicator;
import com.fenvevo.readerlib.garnetec.ReaderQualityIndicatorEvent;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;

public class ReaderQualityIndicatorEventHandler {

    /**
     * Identifier parts for callers; finishAndSend prefixes the given identifier, so
     * IDENTIFIER_SUCCESS is posted as quality_indicator#success.
     */
    public static final String IDENTIFIER_SUCCESS = "success";
    public static final String IDENTIFIER_FAILURE = "failure";
    public static final String IDENTIFIER_PIN_PLUS_CHECKOUT = "garnetec#checkout#";
    public static final String IDENTIFIER_PIN_PLUS_FWUPDATE = "garnetec#firmware_update#";
    public static final String IDENTIFIER_PIN_PLUS_SETUP = "garnetec#setup#";

    private static final String IDENTIFIER_PREFIX = "quality_indicator#";

    /**
     * Created lazily on the first event; null means nothing has been recorded since the last
     * start.
     */
    private List<ReaderQualityIndicator> mReaderQualityIndicators;

    /**
     * Ensures the handler is registered on the bus at most once per session.
     */
    private boolean mIsStarted;

    @Inject
    public ReaderQualityIndicatorEventHandler() {
    }

    private void addEvent(ReaderQualityIndicator readerQualityIndicator) {
        if (mReaderQualityIndicators == null) {
            mReaderQualityIndicators = new ArrayList<ReaderQualityIndicator>();
        }

        mReaderQualityIndicators.add(readerQualityIndicator);
    }

    public synchronized void start() {
        // The buffer is cleared even on a repeated start, dropping indicators from the unfinished
        // session.
        mReaderQualityIndicators = null;

        if (!mIsStarted) {
            mIsStarted = true;
            CoreState.getBus().register(this);
        } else {
            Log.w("Tried to start event, but last event was not finished");
        }
    }

    public synchronized void finishAndSend(String identifier) {
        if (mIsStarted) {
            // Stop receiving events
            CoreState.getBus().unregister(this);
            // Unregistering first stops further events from being appended to the list that is
            // about to be sent.
            mIsStarted = false;
            if (mReaderQualityIndicators == null || mReaderQualityIndicators.isEmpty()) {
                // Nothing to send, just end
                return;
            }
            // The buffer is not cleared here; the next start does that.
            sendData(mReaderQualityIndicators, IDENTIFIER_PREFIX + identifier);
        } else {
            Log.w("Tried to finish recording but was not started before");
        }
    }

    /**
     * Building the action can fail while serializing the indicators; the failure is logged and the
     * data is dropped.
     */
    private void sendData(List<ReaderQualityIndicator> readerQualityIndicators, String identifier) {
        try {
            rpcAction action = new rpcActionLogQualityIndicators(readerQualityIndicators,
                    identifier);
            rpcManager.Instance().postAction(action);
        } catch (JsonParsingException e) {
            Log.e("Failed to send quality indicator event", e);
        } catch (JSONException e) {
            Log.e("Failed to send quality indicator event", e);
        }

    }

    /**
     * Receives events only between start and finishAndSend, and they are delivered on the main
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReaderQualityEvent(ReaderQualityIndicatorEvent event) {
        addEvent(event.getReaderQualityIndicator());
    }

}

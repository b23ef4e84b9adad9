/*
 * Models the reader transport protocol as a state machine. Each constant returns the next state
 * for an event such as send, Ack, Nack, response or timeout. Any event a constant does not
 * override falls through to a base method that throws IllegalStateException. Retries are bounded
 * by four Counter fields that every constant holds separately. The reset methods give all
 * constants fresh counters at once, and a reset must have run before any handler that touches a
 * counter, since the fields start null. Once a limit is hit the handler throws
 * CommunicationFailedException, while resending and Nacking go through TransportController.
 */
package com.fenvevo.readerlib.garnetec;

import com.fenvevo.android.logging.Log;

public enum TransportState {

    /**
     * Before the transport is ready, only initializationError, which stays here, and
     * transportReady, which moves to IDLE, are accepted.
     */
    NOT_READY {
        @Override
        public final TransportState initializationError() {
            return NOT_READY;
        }

        @Override
        public final TransportState transportReady() {
            return TransportState.IDLE;
        }

    },
    /**
     * Between exchanges, send starts a new one, and stray Acks, Nacks and responses are logged and
     * ignored, but either timeout throws CommunicationFailedException.
     */
    IDLE {
        @Override
        public final TransportState send() {
            // The transition itself sends nothing and only moves to WAIT_FOR_ACK.
            return TransportState.WAIT_FOR_ACK;
        }

        @Override
        public final TransportState ackReceived() {
            Log.w("Ignoring unexpected Ack in IDLE");
            return IDLE;
        }

        @Override
        public final TransportState nackReceived() {
            Log.w("Ignoring unexpected Nack in IDLE");
            return IDLE;
        }

        @Override
        public final TransportState acknowledgeTimeout()
                throws CommunicationFailedException {
            throw new CommunicationFailedException(
                    "acknowledgeTimeout in IDLE");
        }

        @Override
        public final TransportState responseReceived() {
            Log.w("Ignoring unexpected response.");
            return IDLE;
        }

        @Override
        public final TransportState responseTimeout()
                throws CommunicationFailedException {
            throw new CommunicationFailedException("responseTimeout in IDLE");
        }

        @Override
        public final TransportState brokenResponseReceived() {
            Log.w("Ignoring unexpected broken response in IDLE");
            return IDLE;
        }

    },
    /**
     * After a command goes out, the state waits for the peer's Ack. Nacks, Ack timeouts, response
     * timeouts and broken responses all lead to a resend bounded by mNumberCommandsResent, while a
     * full response ends the exchange early.
     */
    WAIT_FOR_ACK {
        @Override
        public final TransportState ackReceived() {
            // Gives every constant a fresh resend counter, so the next command again gets the full
            // MAX_COMMAND_RESENDS resends.
            resetNumberOfCommandResends();
            return TransportState.WAIT_FOR_RESPONSE;
        }

        @Override
        public final TransportState nackReceived()
                throws CommunicationFailedException {
            // The Nack count is only recorded here; the resend limit, not MAX_NACKS_RECEIVED,
            // decides when this state gives up.
            mNumberOfNacksReceived.increase();
            try {
                resendCommand();
            } catch (CommunicationFailedException e) {
                new StringBuilder()
                                .append("nackReceived(")
                                .append(mNumberOfNacksReceived.getCounterValue())
                                .append("): WAIT_FOR_ACK -> IDLE");
                // Rethrown unchanged so the caller sees the resend-limit failure from
                // resendCommand.
                throw e;
            }
            new StringBuilder()
                            .append("nackReceived(")
                            .append(mNumberOfNacksReceived.getCounterValue())
                            .append("): WAIT_FOR_ACK -> WAIT_FOR_ACK");
            return TransportState.WAIT_FOR_ACK;
        }

        @Override
        public final TransportState acknowledgeTimeout()
                throws CommunicationFailedException {
            // A missing Ack is treated like a Nack: the command is resent under the same resend
            // limit, and any failure propagates.
            resendCommand();
            return TransportState.WAIT_FOR_ACK;
        }

        @Override
        public final TransportState responseReceived() {
            // A response arriving before its Ack still completes the exchange: all four counters
            // on every constant are reset and IDLE is returned.
            return TransportState.IDLE.resetCommunicationErrorCounters();
        }

        @Override
        public final TransportState responseTimeout()
                throws CommunicationFailedException {
            // A response timeout here is handled like a missing Ack: the command is resent and the
            // state stays WAIT_FOR_ACK.
            resendCommand();
            return TransportState.WAIT_FOR_ACK;
        }

        @Override
        public final TransportState brokenResponseReceived()
                throws CommunicationFailedException {
            // The increment comes before the check, so with MAX_BROKEN_RESPONSE_RECEIVED of 3 the
            // first two broken responses trigger a resend and the third throws, even if resends
            // remain.
            mBrokenResponsesReceived.increase();
            if (mBrokenResponsesReceived.isMaxValueReached()) {
                new StringBuilder()
                                .append("brokenResponseReceived(")
                                .append(mBrokenResponsesReceived.getCounterValue())
                                .append("): WAIT_FOR_ACK -> IDLE");
                throw new CommunicationFailedException(
                        "Too many broken responses. Communication impossible");
            } else {
                try {
                    resendCommand();
                } catch (CommunicationFailedException e) {
                    new StringBuilder()
                                    .append("brokenResponseReceived( resend counter: ")
                                    .append(mNumberCommandsResent.getCounterValue())
                                    .append("): WAIT_FOR_ACK -> IDLE");
                    throw e;
                }
            }
            new StringBuilder()
                            .append("brokenResponseReceived( resend counter: ")
                            .append(mNumberCommandsResent.getCounterValue())
                            .append("): WAIT_FOR_ACK -> WAIT_FOR_ACK");
            return TransportState.WAIT_FOR_ACK;
        }

        // The limit is checked before resending. With MAX_COMMAND_RESENDS of 2 and a fresh
        // counter, calls one and two resend and raise the count to 1 and 2, and the third call
        // throws without resending. When it returns at all, the result is true.
        private boolean resendCommand() throws CommunicationFailedException {

            Log.e("resendCommand() -> getNumberOfCommandResends(): "
                    + mNumberCommandsResent.getCounterValue());
            if (mNumberCommandsResent.isMaxValueReached()) {
                Log.e("Too many command resends. Bailing out.");
                throw new CommunicationFailedException(
                        "Too many resends necessary. Communication impossible");
            }
            // The count rises only after TransportController's resend returns, so if that call
            // throws the count is unchanged.
            TransportController.getInstance().resendCommand();
            mNumberCommandsResent.increase();
            return true;
        }
    },
    /**
     * Waits for the response after an Ack. Repeated Acks and Ack timeouts are ignored, while
     * Nacks, response timeouts and broken responses are answered with a Nack until a limit is
     * reached.
     */
    WAIT_FOR_RESPONSE {
        @Override
        public final TransportState ackReceived() {
            return TransportState.WAIT_FOR_RESPONSE;
        }

        @Override
        public final TransportState nackReceived()
                throws CommunicationFailedException {
            // The increment comes before the check, so with MAX_NACKS_RECEIVED of 3 the first two
            // Nacks are answered with a Nack and the third throws.
            mNumberOfNacksReceived.increase();
            new StringBuilder()
                            .append("nackReceived(")
                            .append(mNumberOfNacksReceived.getCounterValue())
                            .append("): WAIT_FOR_RESPONSE -> WAIT_FOR_RESPONSE");
            if (mNumberOfNacksReceived.isMaxValueReached()) {
                throw new CommunicationFailedException(
                        "Received too many Nacks. Communication impossible");
            }
            // Sends a Nack through TransportController; the state is unchanged.
            TransportController.getInstance().sendNack();
            return TransportState.WAIT_FOR_RESPONSE;
        }

        @Override
        public final TransportState acknowledgeTimeout() {
            // The Ack has already arrived in this state, so a later Ack timeout changes nothing.
            return TransportState.WAIT_FOR_RESPONSE;
        }

        @Override
        public final TransportState responseReceived() {
            return TransportState.IDLE.resetCommunicationErrorCounters();
        }

        @Override
        public final TransportState responseTimeout()
                throws CommunicationFailedException {
            Log.w("responseTimeout received in WAIT_FOR_RESPONSE");
            // The check comes before the increment, so with MAX_NACKS_SENT of 3 up to three Nacks
            // go out and the fourth timeout throws. Broken responses draw on the same counter.
            if (mNumberOfNacksSent.isMaxValueReached()) {
                throw new CommunicationFailedException(
                        "Sent too many Nacks. Communication impossible");
            }
            mNumberOfNacksSent.increase();
            TransportController.getInstance().sendNack();
            return TransportState.WAIT_FOR_RESPONSE;
        }

        @Override
        public final TransportState brokenResponseReceived()
                throws CommunicationFailedException {
            // The broken-response count is recorded but not checked here; only the shared
            // Nacks-sent limit ends the exchange.
            mBrokenResponsesReceived.increase();
            new StringBuilder()
                            .append("brokenResponseReceived - number of nacks sent: ")
                            .append(mNumberOfNacksSent.getCounterValue());
            if (mNumberOfNacksSent.isMaxValueReached()) {
                throw new CommunicationFailedException(
                        "Too many NACKs send. Communication impossible");
            }
            mNumberOfNacksSent.increase();
            TransportController.getInstance().sendNack();
            return TransportState.WAIT_FOR_RESPONSE;
        }

    },
    /**
     * Overrides nothing, so every event in this state throws IllegalStateException.
     */
    STOPPED {

    };

    /**
     * Each constant holds its own four counters, and they stay null until a reset method assigns
     * them.
     */
    protected Counter mBrokenResponsesReceived;

    protected Counter mNumberCommandsResent;

    protected Counter mNumberOfNacksReceived;

    protected Counter mNumberOfNacksSent;

    /**
     * This is the default for every event. Constants override only the transitions they allow, so
     * any other event ends here and reports the current state's name.
     */
    public TransportState ackReceived() {
        throw new IllegalStateException("Illegal transition: ackReceived() in "
                + this);
    }

    public TransportState acknowledgeTimeout()
            throws CommunicationFailedException {
        throw new IllegalStateException(
                "Illegal transition: acknowledgeTimeout() in " + this);
    }

    public TransportState brokenResponseReceived()
            throws CommunicationFailedException {
        throw new IllegalStateException(
                "Illegal transition: brokenResponseReceived() in " + this);
    }

    public TransportState initializationError() {
        throw new IllegalStateException(
                "Illegal transition: initializationError() in " + this);
    }

    public TransportState nackReceived() throws CommunicationFailedException {
        throw new IllegalStateException("Illegal transition: nackReceived() in "
                + this);
    }

    /**
     * Resets the counters for number of resent commands, number of nacks
     * received, number of broken responses and number of nacks sent.
     * 
     * @return this state.
     */
    public TransportState resetCommunicationErrorCounters() {
        // Chaining works because each reset returns this. All four counter kinds are replaced on
        // every constant, not only the receiver, and the receiver is returned.
        return resetNumberOfCommandResends().resetNumberOfNacksReceived()
                .resetNumberOfBrokenResponses().resetNumberOfNacksSent();
    }

    public TransportState resetNumberOfBrokenResponses() {
        // New Counter objects replace the old ones on all constants, so counts held by any state
        // are discarded and restart at zero.
        for (TransportState state : TransportState.values()) {
            state.mBrokenResponsesReceived = new Counter(
                    Constants.MAX_BROKEN_RESPONSE_RECEIVED);
        }
        return this;
    }

    /**
     * Uses the same pattern as the other resets; WAIT_FOR_ACK calls it alone when an Ack arrives,
     * keeping the Nack and broken-response counts.
     */
    protected TransportState resetNumberOfCommandResends() {
        for (TransportState state : TransportState.values()) {
            state.mNumberCommandsResent = new Counter(
                    Constants.MAX_COMMAND_RESENDS);
        }
        return this;
    }

    protected TransportState resetNumberOfNacksReceived() {
        for (TransportState state : TransportState.values()) {
            state.mNumberOfNacksReceived = new Counter(
                    Constants.MAX_NACKS_RECEIVED);
        }
        return this;
    }

    public TransportState resetNumberOfNacksSent() {
        for (TransportState state : TransportState.values()) {
            state.mNumberOfNacksSent = new Counter(Constants.MAX_NACKS_SENT);
        }
        return this;
    }

    public TransportState responseReceived() {
        throw new IllegalStateException(
                "Illegal transition: responseReceived() in " + this);
    }

    public TransportState responseTimeout()
            throws CommunicationFailedException {
        throw new IllegalStateException(
                "Illegal transition: responseTimeout() in " + this);
    }

    public TransportState send() {
        throw new IllegalStateException("Illegal transition: send() in " + this);
    }

    public TransportState transportReady() {
        throw new IllegalStateException(
                "Illegal transition: transportReady() in " + this);
    }

    /**
     * Private inner class to have counters with max values.
     */
    private class Counter {

        private int mCounterValue = 0;
        private final int mAllowedMax;

        public Counter(final int allowedMax) {
            mAllowedMax = allowedMax;
        }

        public int getCounterValue() {
            return mCounterValue;
        }

        public void increase() {
            // Has no upper bound: the value can pass mAllowedMax, and callers test the limit
            // through isMaxValueReached.
            ++mCounterValue;
        }

        /**
         * Returns true once the count equals or exceeds the limit. For example, with a limit of 2,
         * values 0 and 1 give false and 2 gives true.
         */
        public boolean isMaxValueReached() {
            if (mCounterValue < mAllowedMax) {
                return false;
            }
            new StringBuilder().append("isMaxValueReached(): mCounterValue: ")
                    .append(mCounterValue);
            return true;
        }

    }

    /**
     * Private inner class to have all constants defined in one place.
     */
    private static class Constants {
        /**
         * The maximum number of broken responses received.
         */
        public static final int MAX_BROKEN_RESPONSE_RECEIVED = 3;
        /**
         * The maximum number of command resends.
         */
        public static final int MAX_COMMAND_RESENDS = 2;

        /**
         * The maximum number of Nacks received from the card / touch screen
         * during one sending attempt.
         */
        public static final int MAX_NACKS_RECEIVED = 3;

        /**
         * The maximum number of nacks sent during one receiving of a response.
         */
        public static final int MAX_NACKS_SENT = 3;

    }

}

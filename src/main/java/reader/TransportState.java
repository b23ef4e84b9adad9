/*
 * Defines the transitions ReaderTransport applies for each transport event. The reader is
 * NOT_READY until the transport is ready, IDLE between commands, WAIT_FOR_ACK after a send and
 * WAIT_FOR_RESPONSE after an ACK, while STOPPED accepts nothing. Each event method returns the
 * next state; the base versions throw IllegalStateException, and transitions that give up throw
 * the checked ReaderException, which ReaderTransport turns into a transmission error. Recovery
 * calls back through ReaderTransport.getInstance() to resend or cancel, bounded by four
 * RetryCounter fields. Enum constants are singletons, so these counters are process-wide, and
 * every init method replaces the counters of all constants at once.
 */
package reader;

import app.logging.Log;

/**
 * This class implements the state machine of the reader transport.
 */
public enum TransportState {
    /**
     * Init errors keep NOT_READY and readiness leads to IDLE; every other event is illegal here.
     */
    NOT_READY {
        @Override
        public final TransportState onInitError() {
            return NOT_READY;
        }

        @Override
        public final TransportState onTransportReady() {
            return IDLE;
        }
    },

    /**
     * Stray ACKs, NACKs, broken replies and normal responses are logged and ignored. A timer
     * firing here throws ReaderException, so ReaderTransport ends the exchange.
     */
    IDLE {

        @Override
        public final TransportState onAck() {
            Log.logWarning("Ignoring unexpected Ack in IDLE");
            return IDLE;
        }

        @Override
        public final TransportState onAckTimeout() throws ReaderException {
            throw new ReaderException("acknowledgeTimeout in IDLE");
        }

        @Override
        public final TransportState onBrokenResponse() {
            Log.logWarning("Ignoring unexpected broken response in IDLE");
            return IDLE;
        }

        @Override
        public final TransportState onNack() {
            Log.logWarning("Ignoring unexpected Nack in IDLE");
            return IDLE;
        }

        @Override
        public final TransportState onResponse() {
            Log.logWarning("Ignoring unexpected response.");
            return IDLE;
        }

        @Override
        public final TransportState onResponseTimeout() throws ReaderException {
            throw new ReaderException("responseTimeout in IDLE");
        }

        // Only IDLE can send, and sendCommand calls this before arming the ack timer.
        @Override
        public final TransportState onSend() {
            return TransportState.WAIT_FOR_ACK;
        }
    },

    /**
     * Entered after a send. Each failure here is answered by resending the whole command.
     */
    WAIT_FOR_ACK {

        /**
         * Resets the resend counters, since the command got through.
         */
        @Override
        public final TransportState onAck() {
            initResendCounter();
            // The broken-response and NACK counters are kept, so they carry over into the rest of
            // this command.
            return TransportState.WAIT_FOR_RESPONSE;
        }

        @Override
        public final TransportState onAckTimeout() throws ReaderException {
            this.resendCommand();
            return TransportState.WAIT_FOR_ACK;
        }

        // The counter is incremented before the check, so with a limit of 3 the first two broken
        // replies each cause a resend and the third throws. The resend itself also throws once
        // resendCounter is used up.
        @Override
        public final TransportState onBrokenResponse() throws ReaderException {
            brokenResponseCounter.increment();

            if (brokenResponseCounter.isLimitReached()) {
                brokenResponseCounter.getCount();
                throw new ReaderException("Too many broken responses. Communication impossible");
            } else try {
                this.resendCommand();
            } catch (ReaderException e) {
                resendCounter.getCount();
                throw e;
            }

            resendCounter.getCount();

            return TransportState.WAIT_FOR_ACK;
        }

        // Here NACKs are bounded only by the resend limit, because nackReceivedCounter is counted
        // but never checked in this state.
        @Override
        public final TransportState onNack() throws ReaderException {
            nackReceivedCounter.increment();

            try {
                resendCommand();
            } catch (ReaderException e) {
                nackReceivedCounter.getCount();
                throw e;
            }

            nackReceivedCounter.getCount();

            return TransportState.WAIT_FOR_ACK;
        }

        @Override
        public final TransportState onResponse() {
            return IDLE.reset();
        }

        @Override
        public final TransportState onResponseTimeout() throws ReaderException {
            this.resendCommand();
            return TransportState.WAIT_FOR_ACK;
        }

        /**
         * Resend the command before giving up resend is at most
         * {@link RetryCounter#limit} times.
         */
        private boolean resendCommand() throws ReaderException {
            // The limit of 2 is checked before incrementing: counts 0 and 1 each resend, and the
            // next attempt throws, so a command goes out at most three times. Ack timeouts,
            // response timeouts, NACKs and broken replies all draw on this one counter.
            Log.logError("resendCommand() -> getNumberOfCommandResends(): " + resendCounter.getCount());

            if (resendCounter.isLimitReached()) {
                Log.logError("Too many command resends. Bailing out.");
                throw new ReaderException("Too many resends necessary. Communication impossible");
            }

            ReaderTransport.getInstance().resendLastCommand();

            resendCounter.increment();

            return true;
        }
    },

    /**
     * After an ACK the command is no longer resent; failures are answered by sendCancel, and
     * further ACKs or ack timeouts are ignored.
     */
    WAIT_FOR_RESPONSE {

        @Override
        public final TransportState onAck() {
            return WAIT_FOR_RESPONSE;
        }

        @Override
        public final TransportState onAckTimeout() {
            return WAIT_FOR_RESPONSE;
        }

        @Override
        public final TransportState onBrokenResponse() throws ReaderException {
            // nackSentCounter is checked before it is incremented, so with a limit of 3 three
            // cancels are sent and the fourth trigger throws. Response timeouts draw on the same
            // counter.
            brokenResponseCounter.increment();
            nackSentCounter.getCount();
            if (nackSentCounter.isLimitReached()) {
                throw new ReaderException("Too many NACKs send. Communication impossible");
            }

            nackSentCounter.increment();
            ReaderTransport.getInstance().sendCancel();

            return TransportState.WAIT_FOR_RESPONSE;
        }

        @Override
        public final TransportState onNack() throws ReaderException {
            // The counter is incremented before the check: the first two NACKs each send a cancel,
            // and the third throws.
            nackReceivedCounter.increment();

            nackReceivedCounter.getCount();
            if (nackReceivedCounter.isLimitReached()) {
                throw new ReaderException("Received too many Nacks. Communication impossible");
            }
            ReaderTransport.getInstance().sendCancel();

            return TransportState.WAIT_FOR_RESPONSE;
        }

        @Override
        public final TransportState onResponse() {
            // Any result returns to IDLE with fresh counters for the next command.
            return IDLE.reset();
        }

        @Override
        public final TransportState onResponseTimeout() throws ReaderException {
            Log.logWarning("responseTimeout received in WAIT_FOR_RESPONSE");

            if (nackSentCounter.isLimitReached()) {
                throw new ReaderException("Sent too many Nacks. Communication impossible");
            }

            nackSentCounter.increment();
            ReaderTransport.getInstance().sendCancel();

            return TransportState.WAIT_FOR_RESPONSE;
        }
    },

    /**
     * No transitions are overridden, so every event in STOPPED throws IllegalStateException.
     */
    STOPPED;

    /**
     * Each constant holds its own counter objects, so WAIT_FOR_ACK and WAIT_FOR_RESPONSE count
     * separately, but the init methods replace all of them together.
     */
    protected RetryCounter brokenResponseCounter;

    protected RetryCounter nackReceivedCounter;

    protected RetryCounter nackSentCounter;

    protected RetryCounter resendCounter;

    /**
     * @return reader is now in initialized state
     */
    public TransportState onTransportReady() {
        throw new IllegalStateException("Illegal transition: transportReady() in " + this);
    }

    /**
     * These default transitions throw the unchecked IllegalStateException, which the
     * ReaderException handlers in ReaderTransport do not catch.
     */
    public TransportState onAck() {
        throw new IllegalStateException("Illegal transition: ackReceived() in " + this);
    }

    public TransportState onAckTimeout() throws ReaderException {
        throw new IllegalStateException("Illegal transition: acknowledgeTimeout() in " + this);
    }

    public TransportState onBrokenResponse() throws ReaderException {
        throw new IllegalStateException("Illegal transition: brokenResponseReceived() in " + this);
    }

    public TransportState onInitError() {
        throw new IllegalStateException("Illegal transition: initializationError() in " + this);
    }

    public TransportState onNack() throws ReaderException {
        throw new IllegalStateException("Illegal transition: nackReceived() in " + this);
    }

    /** Resets all retry counters and returns this state. */
    public TransportState reset() {
        // Returns the constant it was called on, so IDLE.reset() yields IDLE, while the counters
        // of every state are reset.
        return initResendCounter()
                .initNackReceivedCounter()
                .initBrokenResponseCounter()
                .initNackSentCounter();
    }

    public TransportState initBrokenResponseCounter() {
        // The limits are 3 broken responses, 2 resends, 3 received NACKs and 3 sent cancels, and
        // each init call restarts every state's counter at zero.
        for (TransportState state : values()) state.brokenResponseCounter = new RetryCounter(3);
        return this;
    }

    protected TransportState initResendCounter() {
        for (TransportState state : values()) state.resendCounter = new RetryCounter(2);
        return this;
    }

    protected TransportState initNackReceivedCounter() {
        for (TransportState state : values()) state.nackReceivedCounter = new RetryCounter(3);
        return this;
    }

    public TransportState initNackSentCounter() {
        for (TransportState state : values()) state.nackSentCounter = new RetryCounter(3);
        return this;
    }

    public TransportState onResponse() {
        throw new IllegalStateException("Illegal transition: responseReceived() in " + this);
    }

    public TransportState onResponseTimeout() throws ReaderException {
        throw new IllegalStateException("Illegal transition: responseTimeout() in " + this);
    }

    /**
     * Command is being sent now
     */
    public TransportState onSend() {
        throw new IllegalStateException("Illegal transition: send() in " + this);
    }

    /**
     * Counts retries and tells when the limit is reached.
     */
    class RetryCounter {
        private int count = 0;
        private final int limit;

        public RetryCounter(int limit) {
            this.limit = limit;
        }

        public int getCount() {
            return this.count;
        }

        public void increment() {
            ++count;
        }

        /**
         * The limit counts as reached once count equals it. Callers differ in whether they check
         * before or after incrementing, and that decides how many retries happen.
         */
        public boolean isLimitReached() {
            return count >= limit;
        }
    }
}

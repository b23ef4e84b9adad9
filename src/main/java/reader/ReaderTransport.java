/*
 * Runs one request/response exchange at a time with a card reader over a Transport built by
 * TransportFactory, using TransportState as its state machine. sendCommand waits on a latch until
 * the previous exchange, or the transport's readiness, releases it. It then sends the frame and
 * arms an ack timer. Incoming data goes through onDataReceived, which checks sequence numbers and
 * routes ACK, NACK, broken, status and result frames to handlers; these move the state and swap
 * the ack timer for a response timer. The state machine calls back through getInstance() to resend
 * or cancel, so prepare must run first, and stop clears the singleton.
 */
package reader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.logging.Log;
import cardreader.bluetooth.DeviceGattService;
import cardreader.bluetooth.Transport;
import cardreader.bluetooth.TransportListener;
import core.Analytics;
import core.ConnectionUtil;
import model.DeviceConfig;
import model.ReaderError;
import frame.Frame;
import frame.FrameException;
import frame.FrameStatus;
import protocol.ResponseParser;
import util.ByteUtil;
import events.StatusListener;

import java.util.Objects;
import java.util.concurrent.CountDownLatch;

public class ReaderTransport implements TransportListener {
    /**
     * Singleton that TransportState reaches through getInstance(). The constructor sets it,
     * prepare refuses to run while it is set, and stop clears it so prepare can run again.
     */
    private static ReaderTransport instance;
    private final DeviceConfig readerConfig;
    private final Context context;
    /**
     * Created on the constructing thread, so that thread needs a Looper. All timeouts, resends and
     * cancels run on it.
     */
    private final Handler handler;
    private ReaderCallback initCallback;
    private ResultCallback callback;
    private TransportState state;
    private final StatusListener listener;
    private QualityTracker monitor;
    private Transport connection;

    /**
     * Each timeout task is a single reused instance, so removeCallbacks cancels exactly the
     * pending timer of that kind.
     */
    private ResponseTimeoutTask responseTimeoutTask = new ResponseTimeoutTask();
    private AckTimeoutTask ackTimeoutTask = new AckTimeoutTask();
    private InitTimeoutTask initTimeoutTask = new InitTimeoutTask();

    /**
     * Sequence read from byte 3 of the command being sent. Every reply except a NACK must carry
     * it.
     */
    private int expectedSeqNumber;
    /**
     * Sequence of the last ACK. NACKs are matched against this value instead of expectedSeqNumber.
     */
    private int protectedSeqNumber;
    /**
     * Response wait for the current command, in milliseconds. It is armed again each time an ACK
     * arrives or a cancel is sent.
     */
    private int responseTimeoutMs;
    private byte[] lastCommand;
    /**
     * Gate with a count of 1. setConnection arms it, and the transport becoming ready releases it.
     * Each sendCommand then arms it again, and it is released when the exchange ends in a result
     * or an error, so only one command is in flight.
     */
    private CountDownLatch responseLatch;
    /**
     * Held by a sender from its wait on responseLatch until it has armed the next one, so each
     * release lets one waiting sender through.
     */
    private final Object sendLock = new Object();

    ReaderTransport(Context context, DeviceConfig readerConfig, ReaderCallback initCallback) {
        // Starts in NOT_READY with fresh retry counters. Enum constants are shared, so this reset
        // applies to every transport.
        this.state = TransportState.NOT_READY.reset();
        this.context = context.getApplicationContext();
        this.handler = new Handler();
        instance = this;
        this.readerConfig = readerConfig;
        this.listener = Analytics.getTracker().getSink();
        this.monitor = new QualityTracker(listener);
        this.initCallback = initCallback;
    }

    public static void prepare(final Context context, final DeviceConfig config, final ReaderCallback callback) {
        if (instance != null)
            throw new IllegalStateException("Can not prepare, transport already initialized");
        // Creating the instance also starts the connection, and initialize arms the init timeout
        // before the transport is built.
        instance = new ReaderTransport(context, config, callback);
        instance.initialize();
    }

    public static ReaderTransport getInstance() {
        if (instance == null)
            throw new IllegalStateException("You must call prepare() before using this method.");

        return instance;
    }

    /**
     * The ack wait grows with frame size: 2500 ms plus 50 ms per byte. A 10-byte command gets 3000
     * ms, and a null message gives 0.
     */
    protected static long calculateTimeout(final byte[] msg) {
        if (msg == null) return 0;

        final int TIMEOUT_PER_BYTE = 50;
        final int BASE_TIMEOUT = 2500;

        return ((long) (BASE_TIMEOUT + msg.length * TIMEOUT_PER_BYTE));
    }

    protected void initialize() {
        // The init timeout is armed first, so a transport that never reports either readiness or
        // failure ends in InitTimeoutTask.
        onBondingStarted();
        setConnection(TransportFactory.createConnection(context, this, readerConfig));
    }

    public boolean isConnected() {
        return connection.isConnected();
    }

    /**
     * TransportState calls this on ack timeouts, response timeouts, NACKs and broken replies. The
     * ack timer restarts with the same length as the first send, and the send is posted so it runs
     * later on the handler thread, not inside the state transition.
     */
    protected void resendLastCommand() {
        rescheduleAck(lastCommand);

        handler.post(new Runnable() {
            @Override
            public void run() {
                ByteUtil.logBytes(lastCommand, false);
                connection.send(lastCommand);

                if (monitor.getBuilder() != null)
                    monitor.getBuilder().onResend();
            }
        });
    }

    /**
     * Blocks the calling thread until the previous exchange releases the latch; on the first call
     * it waits until the transport is ready. command needs at least four bytes for its sequence.
     * An interrupt while waiting is logged, and the method returns without sending. A wait that
     * stop ends is refused like any send after stop, with IllegalStateException.
     */
    public void sendCommand(final byte[] command, final ResultCallback cb, final int timeout) {
        Objects.toString(cb);
        try {
            getSequenceNumber(command);
            synchronized (sendLock) {
                responseLatch.await();
                getSequenceNumber(command);
                // Arms the latch for this exchange before sending, so the next caller waits for
                // this one to finish.
                responseLatch = new CountDownLatch(1);
            }
        } catch (InterruptedException e) {
            Log.logError("InterruptedException: " + e);
            return;
        }

        // The bookkeeping and the send share the lock of onDataReceived, so a reply cannot be
        // processed before expectedSeqNumber and the callback are set.
        synchronized (this) {
            lastCommand = command;
            // IDLE moves to WAIT_FOR_ACK. Any other state throws IllegalStateException.
            setState(state.onSend());
            setCallback(cb);
            expectedSeqNumber = getSequenceNumber(command);
            responseTimeoutMs = timeout;

            Frame phalMessage = new Frame(command, true);
            monitor.begin(phalMessage);
            // Only the ack timer starts here; the response timer is armed when the ACK arrives.
            scheduleAckTimeout(command);

            ByteUtil.logBytes(command, false);
            connection.send(command);
        }
    }

    /**
     * The state machine uses this in WAIT_FOR_RESPONSE after a broken reply, a NACK or a response
     * timeout. It builds an ack frame from fixed bytes and the current expected sequence. It then
     * stops the ack timer and restarts the response timer before posting the send.
     */
    protected void sendCancel() {
        final byte[] cancel = ResponseParser.buildAck(ByteUtil.hexToBytes("0004FF8001FFF8"), expectedSeqNumber);

        cancelAckTimer();
        rescheduleResponse();

        handler.post(new Runnable() {
            @Override
            public void run() {
                connection.send(cancel);

                if (monitor.getBuilder() != null)
                    monitor.getBuilder().onCancel();
            }
        });
    }

    public void setConnection(final Transport connection) {
        // Each new connection arms a fresh latch, which onTransportReady releases.
        responseLatch = new CountDownLatch(1);
        this.connection = connection;
    }

    public void setLegacyMode() {
        if (connection instanceof DeviceGattService)
            ((DeviceGattService) connection).enableLegacyMode();
    }

    /**
     * Reads byte 3, so a frame shorter than four bytes throws ArrayIndexOutOfBoundsException.
     */
    private int getSequenceNumber(byte[] frame) {
        return ResponseParser.getSequence(frame[3]);
    }

    /**
     * Swaps the ack timer for a response timer of responseTimeoutMs and moves to
     * WAIT_FOR_RESPONSE. It also keeps the ACK's sequence so that later NACKs can be matched.
     */
    private void handleAck(Frame phalMessage) {
        if (monitor.getBuilder() != null)
            monitor.getBuilder().onAck();

        cancelAckTimer();
        rescheduleResponse();

        setState(state.onAck());
        protectedSeqNumber = phalMessage.getSeqNumber();
    }

    /**
     * NACKs are compared with the sequence of the last ACK; every other frame must match the sent
     * command.
     */
    private boolean isExpectedSequence(final Frame frame) {
        int sequence = frame.getSeqNumber();
        if (frame.isNack()) {
            if (protectedSeqNumber == sequence) return true;
        } else if (expectedSeqNumber == sequence) {
            return true;
        }

        return false;
    }

    /**
     * Ends the exchange after the state machine gives up. Its timers are stopped, the counters are
     * reset in IDLE, and the latch is released so the next command can go, even from the pending
     * callback, which then gets TRANSMISSION_ERROR through handleFatalError.
     */
    private void handleCommFailure(ReaderException e) {
        Log.logError("handleCommunicationFailedException() " + e.getMessage());
        cancelAckTimer();
        cancelResponseTimer();
        setState(TransportState.IDLE.reset());
        releaseLatch();
        handleFatalError(ReaderError.TRANSMISSION_ERROR);
    }

    private void handleBrokenResponse() {
        try {
            // If the state machine throws, the state is not changed here, and handleCommFailure
            // moves it to IDLE.
            setState(state = state.onBrokenResponse());
        } catch (ReaderException e) {
            handleCommFailure(e);
        }

        if (monitor.getBuilder() != null)
            monitor.getBuilder().onBrokenResponse();
    }

    private void handleNack() {
        if (monitor.getBuilder() != null)
            monitor.getBuilder().onNack();

        try {
            setState(state.onNack());
        } catch (ReaderException e) {
            handleCommFailure(e);
        }
    }

    /**
     * Ends a protected-mode exchange: stops its timers, resets to IDLE and frees the next command
     * before reporting once to the pending callback, which is cleared first.
     */
    private void handleInvalidSequence() {
        cancelAckTimer();
        cancelResponseTimer();
        setState(TransportState.IDLE.reset());
        releaseLatch();
        ResultCallback failed = callback;
        setCallback(null);
        failed.onError(ReaderError.INVALID_SEQUENCE_NUMBER_IN_PROTECTED_MODE);
    }

    private void handleNotAllowed() {
        cancelAckTimer();
        cancelResponseTimer();
        setState(TransportState.IDLE.reset());
        releaseLatch();
        ResultCallback failed = callback;
        setCallback(null);
        failed.onError(ReaderError.NOT_ALLOWED);
    }

    /**
     * Clears the callback and releases the latch before delivering the parsed result, so a later
     * stray response is only logged and onResult may send the next command at once. The latch of
     * this exchange is released in finally as well, so a parse failure still frees the next
     * command.
     */
    private void handleResponse(byte[] response) {
        cancelResponseTimer();
        cancelAckTimer();

        // From WAIT_FOR_ACK or WAIT_FOR_RESPONSE this returns IDLE with fresh counters. In IDLE it
        // logs and stays.
        setState(state.onResponse());

        ReaderQualityIndicator linkIndicator = monitor.parseIndicator(response);
        monitor.notifyListener(linkIndicator, response);

        final CountDownLatch exchangeLatch = responseLatch;
        try {
            if (callback != null) {
                ByteUtil.toHex(response);
                Response result = ResponseParser.parse(response);
                ResultCallback resultCallback = callback;
                setCallback(null);
                exchangeLatch.countDown();
                resultCallback.onResult(result);
            } else {
                Log.logError("Unexpected response received: " + (response == null ? "No Data" : ByteUtil.toHex(response)));
            }
        } finally {
            exchangeLatch.countDown();
        }
    }

    /**
     * Forwards status frames to the listener on the main thread without changing the state or the
     * timers. A status byte that FrameStatus cannot decode drops the frame.
     */
    private void dispatchStatus(Frame phalMessage) {
        int statusByte;

        try {
            statusByte = FrameStatus.decode(phalMessage.getStatusByte());
        } catch (IllegalArgumentException e) {
            return;
        }

        final FrameStatus status = new FrameStatus(phalMessage.getPayload(), statusByte);

        switch (status.getCode()) {
            case 1: {
                break;
            }
            case 2: {
                break;
            }
            default:
                status.getCode();
                break;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onStatus(status);
            }
        });
    }

    private void scheduleAckTimeout(final byte[] command) {
        long timeout = calculateTimeout(command);
        handler.postDelayed(ackTimeoutTask, timeout);
    }

    private void scheduleInitTimeout() {
        // The 20 s default covers test mode and legacy reader types. A slow connection gets 6 s,
        // and other non-legacy readers get 5 s.
        long timeoutCancelPollingMs = 20 * 1000L;

        if (readerConfig.isTestMode()) {
            timeoutCancelPollingMs = 20 * 1000L;
        } else if (readerConfig.isSlowConnection()) {
            timeoutCancelPollingMs = 6 * 1000L;
        } else if (!ConnectionUtil.isLegacyType(readerConfig.getReaderType())) {
            timeoutCancelPollingMs = 5 * 1000L;
        }

        handler.postDelayed(initTimeoutTask, timeoutCancelPollingMs);
    }

    private void scheduleResponseTimeout() {
        handler.postDelayed(responseTimeoutTask, responseTimeoutMs);
    }

    /**
     * During initialization every fatal error takes the init path: the init timer is dropped, and
     * InitTimeoutTask runs at once and reports TRANSPORT_ERROR. After stop, nothing is reported.
     */
    private synchronized void handleFatalError(ReaderError error) {
        if (state == TransportState.NOT_READY) {
            cancelInitTimer();
            handler.post(initTimeoutTask);
            return;
        }

        if (state == TransportState.STOPPED)
            return;

        Log.logError("onFatalError() " + error);

        if (monitor.getBuilder() != null) {
            monitor.getBuilder().dispatchStatus(error.getFrame());
            ReaderQualityIndicator linkIndicator = monitor.parseIndicator(null);
            monitor.notifyListener(linkIndicator, null);
        }

        // The error goes to the pending command's callback if there is one, cleared before it is
        // told, otherwise to the init callback. initCallback is then cleared either way, so it
        // hears at most one error.
        if (callback != null) {
            ResultCallback failed = callback;
            setCallback(null);
            failed.onError(error);
        } else if (initCallback != null) initCallback.onError(error);

        initCallback = null;
    }

    private void rescheduleAck(byte[] lastCommand) {
        cancelAckTimer();
        scheduleAckTimeout(lastCommand);
    }

    private void rescheduleResponse() {
        cancelResponseTimer();
        scheduleResponseTimeout();
    }

    private void cancelAckTimer() {
        handler.removeCallbacks(ackTimeoutTask);
    }

    private void cancelInitTimer() {
        handler.removeCallbacks(initTimeoutTask);
    }

    private void cancelResponseTimer() {
        handler.removeCallbacks(responseTimeoutTask);
    }

    private void setCallback(ResultCallback callback) {
        Objects.toString(callback);
        this.callback = callback;
    }

    private void releaseLatch() {
        responseLatch.countDown();
    }

    public void setState(TransportState state) {
        this.state.name();
        Objects.toString(state);
        this.state = state;
    }

    /**
     * Removing every handler callback drops pending timers as well as posted resends and cancels.
     * Releasing the latch ends the wait of a sender still in sendCommand.
     */
    public void stop() {
        setCallback(null);
        synchronized (this) {
            handler.removeCallbacksAndMessages(null);
            setState(TransportState.STOPPED);
            instance = null;
            connection.close();
            releaseLatch();
        }
    }

    @Override
    public void onTransportReady() {
        // The init timer is cancelled before onReady so it cannot report an error afterwards.
        // Releasing the latch lets the first waiting sendCommand proceed.
        cancelInitTimer();
        setState(state.onTransportReady());
        initCallback.onReady();
        releaseLatch();
    }

    @Override
    public void onBondingStarted() {
        scheduleInitTimeout();
    }

    @Override
    public void onFailed() {
        handleFatalError(ReaderError.TRANSPORT_ERROR);
    }

    @Override
    public synchronized void onDataReceived(byte[] data) {
        // Data that arrives outside an active exchange is dropped.
        if (state == TransportState.IDLE || state == TransportState.STOPPED || state == TransportState.NOT_READY) {
            Log.logError("Ignoring response received in " + state);
            return;
        }

        ByteUtil.logBytes(data, false);

        final Frame frame;

        // A frame that cannot be parsed counts as a broken response, which leads to a resend or a
        // cancel.
        try {
            frame = new Frame(data, true);
        } catch (FrameException e) {
            Log.logError("Invalid message received: " + e.getMessage());
            handleBrokenResponse();
            return;
        }

        if (!isExpectedSequence(frame)) {
            Log.logError("Wrong sequence number: Expected: "
                    + expectedSeqNumber + ", received: " + getSequenceNumber(data));

            // On a sequence mismatch, a secure frame with a sequence error ends the exchange with
            // INVALID_SEQUENCE_NUMBER_IN_PROTECTED_MODE. Any other secure frame is still taken as
            // the result, and a plain frame counts as broken.
            if (frame.isSecure()) {
                if (frame.isSequenceError()) handleInvalidSequence();
                else handleResponse(data);
            } else handleBrokenResponse();

            return;
        }

        // Status is checked first, so a status frame never reaches the ACK, NACK or response
        // handlers.
        if (frame.isStatus()) dispatchStatus(frame);
        else if (frame.isAck()) handleAck(frame);
        else if (frame.isNack()) handleNack();
        else if (frame.isBrokenResponse()) handleBrokenResponse();
        else if (frame.isNotAllowed()) handleNotAllowed();
        else handleResponse(data);
    }

    @Override
    public void onConnectionLost() {
        handleFatalError(ReaderError.TRANSPORT_DISCONNECTED);
    }

    @Override
    public void onBondNone() {
        cancelInitTimer();
    }

    @Override
    public void onWriteComplete() {}

    public void disconnect() {
        connection.disconnect();
    }

    public interface ReaderCallback {
        void onReady();
        void onError(ReaderError error);
    }

    /**
     * Fires responseTimeoutMs after an ACK or a cancel. In WAIT_FOR_ACK it resends, in
     * WAIT_FOR_RESPONSE it sends a cancel until the limit, and in IDLE it throws so the exchange
     * fails.
     */
    class ResponseTimeoutTask implements Runnable {
        private ResponseTimeoutTask() {}

        @Override
        public void run() {
            synchronized (ReaderTransport.this) {
                try {
                    setState(state.onResponseTimeout());
                } catch (ReaderException e) {
                    handleCommFailure(e);
                }
            }

            if (monitor.getBuilder() != null)
                monitor.getBuilder().onResponseTimeout();
        }
    }

    /**
     * Fires after calculateTimeout of the command. In WAIT_FOR_ACK it resends, in
     * WAIT_FOR_RESPONSE it is ignored, and in IDLE it fails the exchange.
     */
    class AckTimeoutTask implements Runnable {
        private AckTimeoutTask() {}

        @Override
        public void run() {
            synchronized (ReaderTransport.this) {
                try {
                    setState(state.onAckTimeout());
                } catch (ReaderException e) {
                    handleCommFailure(e);
                }
            }

            if (monitor.getBuilder() != null)
                monitor.getBuilder().onAckTimeout();
        }
    }

    /**
     * Runs when initialization does not finish in time, or when a fatal error occurs in NOT_READY.
     * The state stays NOT_READY and the init callback gets TRANSPORT_ERROR.
     */
    class InitTimeoutTask implements Runnable {
        private InitTimeoutTask() {}

        @Override
        public void run() {
            setState(state.onInitError());
            initCallback.onError(ReaderError.TRANSPORT_ERROR);
        }
    }
}

/*
 * Runs request and response exchanges with a card reader one at a time, over a transport that
 * TransportFactory builds. A caller's sendData blocks on a one-shot latch until the previous
 * exchange ends, whether by a response, a fatal failure or transport readiness. It then records
 * the frame, its sequence number and callback, and arms an acknowledge timeout. Incoming frames
 * arrive through onReceive, are parsed into BaseMessage and checked against the stored sequence
 * numbers. They are then routed to ack, nack, error, unsolicited or response handling, each of
 * which moves the TransportState and cancels or re-arms Handler timeouts. prepare must run before
 * getInstance, and stop clears the singleton so prepare can run again.
 */
package com.fenvevo.readerlib.garnetec;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.VisibleForTesting;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.GarneTecReaderError;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.garnetec.model.BaseMessage;
import com.fenvevo.readerlib.garnetec.model.GarneTecParseErrorException;
import com.fenvevo.readerlib.garnetec.model.GarneTecUnsolicitedMessage;
import com.fenvevo.readerlib.garnetec.transport.BtSmartGmxTransport;
import com.fenvevo.readerlib.garnetec.transport.GarneTecTransport;
import com.fenvevo.readerlib.garnetec.transport.TransportListener;
import com.fenvevo.readerlib.garnetec.util.Utils;
import com.fenvevo.readerlib.utils.HexUtils;

import java.util.concurrent.CountDownLatch;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives the transport's callbacks for readiness, received bytes and failures, and keeps the one
 * live instance in sInstance.
 */
public class TransportController implements TransportListener {

    /**
     * Time allowed for the transport to report ready before InitializationErrorAction fires;
     * installInitializationErrorAction picks one of the three constants below instead for
     * particular reader kinds.
     */
    private static final int INIT_TIMEOUT_MS = 5000;
    private static final int INIT_TIMEOUT_AIR_BT_SMART = 20000;
    private static final int INIT_TIMEOUT_WUBLE = 6000;
    private static final int INIT_TIMEOUT_PINCSR_MS = 20000;
    private static TransportController sInstance;
    private final ReaderParameters mReaderParameters;
    private final Context mContext;
    private final Handler mHandler;
    private OnReaderResponse mOnReaderResponse;
    private TransportControllerListener mListener;
    private final EventBus mEventBus;
    private ReaderQualityIndicatorCollector mReaderQualityIndicatorCollector;
    private TransportState mTransportState;
    private volatile boolean mIgnoreAudioInput;
    /**
     * One-shot gate between exchanges: it is created with count 1 and counted down when an
     * exchange finishes. Each sendData replaces it after its wait, so the next sender blocks until
     * the current exchange ends.
     */
    private CountDownLatch mBarrier;
    // Held from the wait on mBarrier until the next barrier is set, so one release lets one sender through.
    private final Object mSendLock = new Object();

    private GarneTecTransport mGarneTecTransport;
    /**
     * Set by each sendData and used whenever the response timeout is armed, which happens after an
     * ack arrives or a nack is sent.
     */
    private int mResponseTimeoutMilliseconds;
    /**
     * Sequence number of the last sent frame, read from byte 3; every reply other than a nack must
     * carry it.
     */
    private int mLastSequenceNumber;
    /**
     * Sequence number of the last ack received; an incoming nack is accepted only if it carries
     * this value.
     */
    private int mLastAckedSequenceNumber;
    /**
     * Kept so resendCommand can send the same bytes again.
     */
    private byte[] mLastMessage;

    // -- Timeouts --
    private static final int ACK_BASE_TIMEOUT_MS = 2500;
    /**
     * The acknowledge wait grows with frame length; see calculateAcknowledgeTimeout.
     */
    private static final int ACK_PER_BYTE_TIMEOUT_MS = 50;
    private AcknowledgeTimeoutAction mAcknowledgeTimeoutAction;
    private ResponseTimeoutAction mResponseTimeoutAction;
    private InitializationErrorAction mInitializationErrorAction;
    private AudioGarbageTimeoutAction mAudioGarbageDelayAction;

    public interface TransportControllerListener {
        void onTransportReady();

        void onTransportError(GarneTecReaderError garneTecReaderError);
    }

    /**
     * new Handler() binds to the looper of the constructing thread, so all timeouts and posted
     * resends and nacks run there. The state starts NOT_READY, so received bytes are dropped until
     * onTransportReady. The event bus is taken from CardReaderManager, which must already be set
     * up.
     */
    @VisibleForTesting
    TransportController(Context context, ReaderParameters readerParameters, TransportControllerListener listener) {
        mAcknowledgeTimeoutAction = new AcknowledgeTimeoutAction();
        mResponseTimeoutAction = new ResponseTimeoutAction();
        mInitializationErrorAction = new InitializationErrorAction();
        mAudioGarbageDelayAction = new AudioGarbageTimeoutAction();
        mTransportState = TransportState.NOT_READY.resetCommunicationErrorCounters();
        mContext = context.getApplicationContext();
        mHandler = new Handler();
        // Publishes the instance at once; prepare then assigns the same object again.
        sInstance = this;
        mReaderParameters = readerParameters;
        mEventBus = CardReaderManager.getInstance().getEventBus();
        mReaderQualityIndicatorCollector = new ReaderQualityIndicatorCollector(mEventBus);

        mListener = listener;
    }

    private void acceptAllAudioInput() {
        mIgnoreAudioInput = false;
    }

    /**
     * Base time plus an allowance per byte: a 20-byte frame gives 2500 + 20 * 50 = 3500 ms. Null
     * gives 0, so the posted timeout runs as soon as the looper reaches it.
     */
    protected static long calculateAcknowledgeTimeout(byte[] data) {
        if (data == null) {
            return 0L;
        }
        return ACK_BASE_TIMEOUT_MS + data.length * ACK_PER_BYTE_TIMEOUT_MS;
    }

    private void cancelAcknowledgeTimeoutActions() {
        mHandler.removeCallbacks(mAcknowledgeTimeoutAction);
    }

    private void cancelAudioGarbageDelayAction() {
        mHandler.removeCallbacks(mAudioGarbageDelayAction);
    }

    private void cancelInitializationErrorAction() {
        mHandler.removeCallbacks(mInitializationErrorAction);
    }

    private void cancelResponseTimeoutAction() {
        mHandler.removeCallbacks(mResponseTimeoutAction);
    }

    /**
     * A nack refers to our last ack, so it is compared with mLastAckedSequenceNumber; every other
     * message must echo the sequence number of the frame just sent.
     */
    private boolean checkSequenceNumber(BaseMessage baseMessage) {
        int sqn = baseMessage.getSequenceNumber();

        if (baseMessage.isNack()) {
            if (mLastAckedSequenceNumber == sqn) {
                return true;
            }
        } else {
            if (mLastSequenceNumber == sqn) {
                return true;
            }
        }

        return false;
    }

    public static TransportController getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("You must call prepare() before using this method.");
        } else {
            return sInstance;
        }

    }

    /**
     * Reads byte 3 as unsigned, giving 0 to 255 (byte 0xFE becomes 254); the array must hold at
     * least four bytes.
     */
    private int getSequenceNumber(byte[] data) {
        return Utils.unsignedByte(data[3]);
    }

    /**
     * An ack ends the acknowledge wait and starts the response wait, which runs for
     * mResponseTimeoutMilliseconds from now.
     */
    private void handleAck(BaseMessage baseMessage) {
        if (mReaderQualityIndicatorCollector.getCurrentEventBuilder() != null) {
            mReaderQualityIndicatorCollector.getCurrentEventBuilder().increaseAcksReceived();
        }

        cancelAcknowledgeTimeoutActions();
        resetResponseTimeoutAction();
        setTransportState(mTransportState.ackReceived());

        mLastAckedSequenceNumber = baseMessage.getSequenceNumber();
    }

    /**
     * In cable mode a broken frame is not counted at once. Input is muted, and
     * AudioGarbageTimeoutAction counts the frame as invalid later, after a delay that Utils
     * derives from the frame.
     */
    private void handleBrokenMessage(byte[] data) {
        if (getConnectionMode() != ConnectionMode.CABLE) {
            // Outside cable mode a broken message counts as an invalid message.
            handleInvalidMessage();
            return;
        }
        // Ignore audio input until the next send or until the garbage delay expires.
        mIgnoreAudioInput = true;
        // Stops the ack timeout so that the garbage delay, not the ack wait, decides what happens
        // next.
        cancelAcknowledgeTimeoutActions();
        installAudioGarbageDelayAction(data);
    }

    /**
     * Ends the exchange after a state transition throws. Timers are cleared and the state drops to
     * IDLE with its counters reset, so later bytes are ignored. The pending callback or the
     * listener gets TRANSMISSION_ERROR, and the latch is released so the next sendData can go
     * ahead.
     */
    private void handleCommunicationFailedException(CommunicationFailedException e) {
        Log.e("handleCommunicationFailedException() " + e.getMessage());
        cancelAcknowledgeTimeoutActions();
        cancelResponseTimeoutAction();
        setTransportState(TransportState.IDLE.resetCommunicationErrorCounters());
        onFatalError(GarneTecReaderError.TRANSMISSION_ERROR);
        unblockBarrier();
    }

    /**
     * Counts one bad reply against the state; if brokenResponseReceived throws
     * CommunicationFailedException, the exchange ends as a transmission error.
     */
    private void handleInvalidMessage() {
        try {
            mTransportState = mTransportState.brokenResponseReceived();
            setTransportState(mTransportState);
        } catch (CommunicationFailedException e) {
            handleCommunicationFailedException(e);
        }
        if (mReaderQualityIndicatorCollector.getCurrentEventBuilder() != null) {
            mReaderQualityIndicatorCollector.getCurrentEventBuilder().increaseErrorsReceived();
        }
    }

    /**
     * Ends the exchange: timers are cleared, the state is set to IDLE and the latch is released.
     * The callback is cleared before onError is called, so a sendData made from inside the
     * callback can install its own.
     */
    private void handleInvalidSequenceNumberInProtectedMode() {
        cancelAcknowledgeTimeoutActions();
        cancelResponseTimeoutAction();
        setTransportState(TransportState.IDLE.resetCommunicationErrorCounters());
        unblockBarrier();
        OnReaderResponse failed = mOnReaderResponse;
        setOnReaderResponse(null);
        failed.onError(GarneTecReaderError.INVALID_SEQUENCE_NUMBER_IN_PROTECTED_MODE);
    }

    /**
     * Counts the nack against the state; nackReceived may throw CommunicationFailedException,
     * which ends the exchange as a transmission error.
     */
    private void handleNack() {
        if (mReaderQualityIndicatorCollector.getCurrentEventBuilder() != null) {
            mReaderQualityIndicatorCollector.getCurrentEventBuilder().increaseNacksReceived();
        }

        try {
            mTransportState = mTransportState.nackReceived();
            setTransportState(mTransportState);
        } catch (CommunicationFailedException e) {
            handleCommunicationFailedException(e);
        }

    }

    /**
     * Ends the exchange the same way as the protected-mode case, but reports NOT_ALLOWED.
     */
    private void handleNotAllowedError() {
        cancelAcknowledgeTimeoutActions();
        cancelResponseTimeoutAction();
        setTransportState(TransportState.IDLE.resetCommunicationErrorCounters());
        unblockBarrier();
        OnReaderResponse failed = mOnReaderResponse;
        setOnReaderResponse(null);
        failed.onError(GarneTecReaderError.NOT_ALLOWED);
    }

    /**
     * Final step of a normal exchange: timers stop, and the quality record is closed and sent
     * along with the raw frame. The callback then receives the payload with its framing removed by
     * Utils.removeFrame.
     */
    private void handleResponse(byte[] data) {
        cancelResponseTimeoutAction();
        cancelAcknowledgeTimeoutActions();
        setTransportState(mTransportState.responseReceived());
        // Stop recording and send event.
        ReaderQualityIndicator readerQualityIndicator = mReaderQualityIndicatorCollector
                .finishRecordingEvents(data);
        mReaderQualityIndicatorCollector.sendEvent(readerQualityIndicator, data);
        try {
            if (mOnReaderResponse != null) {
                Log.d("Sending response to callback: " + HexUtils.bsToString(data));
                mOnReaderResponse.onResult(Utils.removeFrame(data));
                setOnReaderResponse(null);
            } else {
                Log.e("Unexpected response received: " + (data == null ? "No Data" : HexUtils.bsToString(data)));
            }
        } finally {
            // The latch is released even if the callback throws; otherwise every later sendData
            // would block for good.
            unblockBarrier();
        }
    }


    /**
     * Notifications are not tied to the current exchange, so no timer or state changes here. A
     * payload without a readable notification id is dropped silently; ids other than 1 and 2 are
     * only logged and are still posted.
     */
    private void handleUnsolicitedMessage(BaseMessage baseMessage) {

        int notificationId;


        try {
            notificationId = GarneTecUnsolicitedMessage.getNotificationIdFromPayload(baseMessage.getPayload());
        } catch (IllegalArgumentException ex) {
            return;
        }

        final GarneTecUnsolicitedMessage unsolicitedMessage =
                new GarneTecUnsolicitedMessage(baseMessage.getCommandId(), notificationId);

        if (unsolicitedMessage.getNotificationId() != 1 && unsolicitedMessage.getNotificationId() != 2) {
            Log.d("Unknown notification ID" + unsolicitedMessage.getNotificationId());
        }

        // Deliver the event on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mEventBus != null) {
                    mEventBus.post(unsolicitedMessage);
                }
            }
        });
    }

    private void installAcknowledgeTimeoutAction(byte[] data) {
        Log.v("installAcknowledgeTimeoutAction(): " + calculateAcknowledgeTimeout(data));
        mHandler.postDelayed(mAcknowledgeTimeoutAction, calculateAcknowledgeTimeout(data));
    }

    private void installAudioGarbageDelayAction(byte[] data) {
        Log.v("installAudioGarbageDelayAction():  " + Utils.getBrokenMessageTimeoutMS(data));
        mHandler.postDelayed(mAudioGarbageDelayAction, Utils.getBrokenMessageTimeoutMS(data));
    }

    /**
     * The checks run in order, so a PIN CSR reader gets 20000 ms even if isWubleReader is also
     * true. A plain AIR reader gets 20000 ms and any other reader 5000 ms.
     */
    private void installInitializationErrorAction() {
        long initTimeout;
        if (mReaderParameters.isPinCSR()) {
            initTimeout = INIT_TIMEOUT_PINCSR_MS;
        } else if (mReaderParameters.isWubleReader()) {
            initTimeout = INIT_TIMEOUT_WUBLE;
        } else {
            initTimeout = mReaderParameters.getReaderType() == ReaderType.GARNETEC_AIR ? INIT_TIMEOUT_AIR_BT_SMART : INIT_TIMEOUT_MS;
        }
        mHandler.postDelayed(mInitializationErrorAction,
                initTimeout
        );
    }

    private void installResponseTimeoutAction() {
        Log.v("installResponseTimeoutAction():  " + mResponseTimeoutMilliseconds);
        mHandler.postDelayed(mResponseTimeoutAction, mResponseTimeoutMilliseconds);
    }

    /**
     * Before the transport is ready, the error becomes InitializationErrorAction, posted to run
     * next instead of waiting for the init timeout; after stop it is ignored. Otherwise the
     * quality record is closed with the error code and sent, and then the pending callback, or
     * else the listener, is told.
     */
    private synchronized void onFatalError(GarneTecReaderError error) {
        if (mTransportState == TransportState.NOT_READY) {
            cancelInitializationErrorAction();
            mHandler.post(mInitializationErrorAction);
            return;
        }

        if (mTransportState == TransportState.STOPPED) {
            return;
        }

        Log.e("onFatalError() " + error);

        if (mReaderQualityIndicatorCollector.getCurrentEventBuilder() != null) {
            mReaderQualityIndicatorCollector.getCurrentEventBuilder().setErrorCode(error.getErrorCode());
            ReaderQualityIndicator readerQualityIndicator = mReaderQualityIndicatorCollector
                    .finishRecordingEvents(null);
            mReaderQualityIndicatorCollector.sendEvent(readerQualityIndicator, null);
        }

        if (mOnReaderResponse != null) {
            mOnReaderResponse.onError(error);
            setOnReaderResponse(null);
        } else if (mListener != null) {
            mListener.onTransportError(error);
        }
        // The listener is cleared, so later errors reach only a pending callback.
        mListener = null;
    }

    /**
     * Throws if an instance already exists, so stop must come first. init arms the init timeout
     * and creates the transport, which later calls onTransportReady.
     */
    public static void prepare(Context context, ReaderParameters readerParameters, TransportControllerListener listener) {
        if (sInstance != null) {
            throw new IllegalStateException("Can not prepare, transport already initialized");
        }
        sInstance = new TransportController(context, readerParameters, listener);
        TransportController.getInstance().init();
    }

    private void resetAcknowledgeTimeoutAction(byte[] data) {
        cancelAcknowledgeTimeoutActions();
        installAcknowledgeTimeoutAction(data);
    }

    private void resetResponseTimeoutAction() {
        cancelResponseTimeoutAction();
        installResponseTimeoutAction();
    }

    private void setOnReaderResponse(OnReaderResponse onReaderResponse) {
        Log.d("setOnReaderResponse():" + onReaderResponse);
        mOnReaderResponse = onReaderResponse;
    }

    /**
     * Opens the current latch; further calls on the same latch do nothing, since its count stays
     * at zero.
     */
    private void unblockBarrier() {
        mBarrier.countDown();
    }

    @Override
    public void cancelInitTimeout() {
        cancelInitializationErrorAction();
    }

    public void disconnect() {
        mGarneTecTransport.disconnect();
    }

    public ConnectionMode getConnectionMode() {
        return mReaderParameters.getConnectionMode();
    }

    protected ReaderQualityIndicatorCollector getReaderQualityIndicatorCollector() {
        return mReaderQualityIndicatorCollector;
    }

    @VisibleForTesting
    TransportState getTransportState() {
        return mTransportState;
    }

    /**
     * The latch starts closed, so sendData blocks until onTransportReady opens it.
     */
    protected void init() {
        installInitTimeout();
        mBarrier = new CountDownLatch(1);
        mGarneTecTransport = TransportFactory.getTransport(mContext, this, mReaderParameters);
    }

    @Override
    public void installInitTimeout() {
        installInitializationErrorAction();
    }

    public boolean isDeviceConnected() {
        return mGarneTecTransport.isConnected();
    }

    @Override
    public void onFatalTransportError() {
        onFatalError(GarneTecReaderError.TRANSPORT_ERROR);
    }

    @Override
    public void onMessageSent() {

    }

    /**
     * Runs on whatever thread the transport delivers from, and the lock keeps it apart from
     * sendData and the timeout actions. Bytes are dropped while input is muted after a broken
     * cable frame, and in IDLE, STOPPED or NOT_READY. As a result, late replies that arrive after
     * an exchange ends are not taken as new ones.
     */
    @Override
    public synchronized void onReceive(byte[] data) {
        if (mIgnoreAudioInput) {
            return;
        }

        if (mTransportState == TransportState.IDLE || mTransportState == TransportState.STOPPED ||
                mTransportState == TransportState.NOT_READY) {
            Log.e("Ignoring response received in " + mTransportState);
            return;
        }

        Log.v("Message received: " + HexUtils.bsToString(data, false));

        BaseMessage baseMessage;
        try {
            baseMessage = new BaseMessage(data, true);
        } catch (GarneTecParseErrorException e) {
            Log.e("Invalid message received: " + e.getMessage());
            handleBrokenMessage(data);
            return;
        }

        // On a sequence mismatch, a general error still ends the exchange. The protected-mode
        // variant fails the callback, and any other general error is passed to the callback as a
        // response. All other mismatches count as invalid replies.
        if (!checkSequenceNumber(baseMessage)) {
            Log.e("Wrong sequence number: Expected: " + mLastSequenceNumber + ", received: " + getSequenceNumber(data));
            if (baseMessage.isGeneralError()) {
                if (baseMessage.isInvalidSequenceNumberInProtectedMode()) {
                    handleInvalidSequenceNumberInProtectedMode();
                    return;
                }

                handleResponse(data);
                return;
            }

            handleInvalidMessage();

            return;
        }

        // Unsolicited messages are tested first, so notifications never touch the exchange.
        // Recoverable errors count against the state like broken frames, while not-allowed errors
        // end the exchange.
        if (baseMessage.isUnsolicitedMessage()) {
            handleUnsolicitedMessage(baseMessage);
        } else if (baseMessage.isAck()) {
            handleAck(baseMessage);
        } else if (baseMessage.isNack()) {
            handleNack();
        } else if (baseMessage.isRecoverableError()) {
            handleInvalidMessage();
        } else if (baseMessage.isNotAllowedError()) {
            handleNotAllowedError();
        } else {
            handleResponse(data);
        }
    }

    @Override
    public void onTransportDisconnected() {
        onFatalError(GarneTecReaderError.TRANSPORT_DISCONNECTED);
    }

    @Override
    public void onTransportError() {
        // A transport-level error counts as one invalid reply, not as a fatal failure.
        handleInvalidMessage();
    }

    /**
     * Opens the latch for the first sendData; mListener must still be set at this point.
     */
    @Override
    public void onTransportReady() {
        cancelInitializationErrorAction();
        setTransportState(mTransportState.transportReady());
        mListener.onTransportReady();
        unblockBarrier();
    }

    /**
     * Restarts the ack timeout for the stored frame and re-enables input, then posts the send to
     * the Handler's looper. mLastMessage must have been set by an earlier sendData.
     */
    protected void resendCommand() {
        resetAcknowledgeTimeoutAction(mLastMessage);
        acceptAllAudioInput();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.v("ResendCommand: " + HexUtils.bsToString(mLastMessage, false));
                mGarneTecTransport.sendData(mLastMessage);

                if (mReaderQualityIndicatorCollector.getCurrentEventBuilder() != null) {
                    mReaderQualityIndicatorCollector.getCurrentEventBuilder().increaseResends();
                }
            }
        });
    }

    /**
     * Blocks the caller until the previous exchange ends. The timeouts that can end an exchange
     * run on the Handler's looper, so waiting on that thread stops them from running.
     */
    public void sendData(byte[] data, OnReaderResponse onReaderResponse, int timeoutMilliseconds) {
        Log.d("sendData() " + onReaderResponse);
        try {
            Log.d("mBarrier.await(): SQN: " + getSequenceNumber(data));
            synchronized (mSendLock) {
                mBarrier.await();
                Log.d("mBarrier.await() done. SQN: " + getSequenceNumber(data));
                mBarrier = new CountDownLatch(1);
            }
        } catch (InterruptedException e) {
            // On interrupt, the interrupt flag is restored and the callback gets TRANSPORT_ERROR.
            // The state is unchanged and the frame is not sent.
            Log.e("InterruptedException: " + e);
            Thread.currentThread().interrupt();
            if (onReaderResponse != null) {
                onReaderResponse.onError(GarneTecReaderError.TRANSPORT_ERROR);
            }
            return;
        }
        // Everything the receive path reads is set before the frame goes out, so even a fast reply
        // sees this exchange's sequence number and callback.
        synchronized (TransportController.this) {
            mLastMessage = data;
            setTransportState(mTransportState.send());
            setOnReaderResponse(onReaderResponse);
            mLastSequenceNumber = getSequenceNumber(mLastMessage);
            mResponseTimeoutMilliseconds = timeoutMilliseconds;
            BaseMessage baseMessage = new BaseMessage(data, true);
            mReaderQualityIndicatorCollector.startRecordingEvent(baseMessage);

            installAcknowledgeTimeoutAction(data);
            acceptAllAudioInput();
            Log.v("lib.sendData(): " + HexUtils.bsToString(data, false) + " timeout: " + timeoutMilliseconds);
            mGarneTecTransport.sendData(data);
        }
    }

    protected void sendNack() {
        // Frames a fixed command with the last sent sequence number. Instead of arming an ack
        // wait, it starts the response wait at once and posts the send to the Handler's looper.
        final byte[] message = Utils.getFramedCommand(HexUtils.stringToBytes("0004FF8001FFF8"), mLastSequenceNumber);

        cancelAcknowledgeTimeoutActions();
        resetResponseTimeoutAction();
        acceptAllAudioInput();

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mGarneTecTransport.sendData(message);

                if (mReaderQualityIndicatorCollector.getCurrentEventBuilder() != null) {
                    mReaderQualityIndicatorCollector.getCurrentEventBuilder().increaseNackSent();
                }
            }
        });
    }

    public void setNewEOMSupported() {
        // Only the GMX Bluetooth Smart transport supports this; for any other transport the call
        // does nothing.
        if (mGarneTecTransport instanceof BtSmartGmxTransport) {
            ((BtSmartGmxTransport) mGarneTecTransport).setNewEOMSupported();
        }
    }

    /**
     * Assigns without any check; callers pass the result of a TransportState transition or a fixed
     * state.
     */
    public void setTransportState(TransportState transportState) {
        Log.d(mTransportState.name() + " -> " + transportState);
        mTransportState = transportState;
    }

    /**
     * Swaps in a transport supplied by the caller, together with a closed latch, so the next
     * sendData waits for onTransportReady or another release.
     */
    public void setYouTransactorService(GarneTecTransport garneTecTransport) {
        mBarrier = new CountDownLatch(1);
        mGarneTecTransport = garneTecTransport;
    }

    /**
     * Removes every pending timeout and posted send, and moves to STOPPED so later bytes and fatal
     * errors are ignored. It also clears the singleton so prepare can run again.
     */
    public void stop() {
        setOnReaderResponse(null);
        synchronized (TransportController.this) {
            mHandler.removeCallbacksAndMessages(null);
            setTransportState(TransportState.STOPPED);
            sInstance = null;
            mGarneTecTransport.cleanup();
        }
    }

    /**
     * Fires when no ack arrives within calculateAcknowledgeTimeout; the state decides what
     * follows, and a CommunicationFailedException ends the exchange.
     */
    private class AcknowledgeTimeoutAction implements Runnable {
        @Override
        public void run() {
            synchronized (TransportController.this) {
                try {
                    setTransportState(mTransportState.acknowledgeTimeout());
                } catch (CommunicationFailedException e) {
                    handleCommunicationFailedException(e);
                }
            }
            if (mReaderQualityIndicatorCollector.getCurrentEventBuilder() != null) {
                mReaderQualityIndicatorCollector.getCurrentEventBuilder().increaseAckTimeouts();
            }
        }
    }

    /**
     * Fires after the garbage delay of a broken cable frame and counts that frame as one invalid
     * reply.
     */
    private class AudioGarbageTimeoutAction implements Runnable {
        @Override
        public void run() {
            synchronized (TransportController.this) {
                handleInvalidMessage();
            }
        }
    }

    /**
     * Fires on the init timeout, or at once for a fatal error before readiness; it reports through
     * the listener, which must still be set.
     */
    private class InitializationErrorAction implements Runnable {
        @Override
        public void run() {
            setTransportState(mTransportState.initializationError());
            mListener.onTransportError(GarneTecReaderError.TRANSPORT_ERROR);
        }
    }

    /**
     * Fires when no response follows an ack, or a sent nack, within mResponseTimeoutMilliseconds.
     */
    private class ResponseTimeoutAction implements Runnable {
        @Override
        public void run() {
            synchronized (TransportController.this) {
                try {
                    setTransportState(mTransportState.responseTimeout());
                } catch (CommunicationFailedException e) {
                    handleCommunicationFailedException(e);
                }
            }

            if (mReaderQualityIndicatorCollector.getCurrentEventBuilder() != null) {
                mReaderQualityIndicatorCollector.getCurrentEventBuilder().increaseResponseTimeouts();
            }
        }
    }
}

/*
 * Drives a step-by-step search for the fastest Manchester audio link speed with a card reader. It
 * is a state machine that moves forward only through onResponse and onError, which the caller must
 * feed with the outcome of each command sent through the device. A run starts in
 * newNegotiatedGarneTecReaderDevice, resets communication parameters and reads device info. It
 * then lowers the reader-side (RX) divider until a bound or a failure and stress-tests that speed
 * with echo payloads. The same is done for the phone-side (TX) divider, and the run ends with a
 * final device-info read. Every command pushes a parameter snapshot onto a queue that bus
 * quality-indicator events drain in order, and every callback is posted to the main thread with a
 * snapshot taken before posting.
 */
package com.fenvevo.readerlib.garnetec.manchester.negotiation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.Devices.GarneTecReaderDevice;
import com.fenvevo.readerlib.model.CommandWithTimeout;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.garnetec.GarneTecAdapter;
import com.fenvevo.readerlib.garnetec.ReaderQualityIndicatorEvent;
import com.fenvevo.readerlib.garnetec.manchester.negotiation.model.NegotiationParameters;
import com.fenvevo.readerlib.garnetec.manchester.negotiation.model.SpeedNegotiationInfo;
import com.fenvevo.readerlib.garnetec.model.GarneTecDeviceInfo;
import com.fenvevo.readerlib.garnetec.model.GarneTecParseErrorException;
import com.fenvevo.readerlib.utils.HexUtils;

import de.lanrivel.sumup.garnetec.manchesterlib.NativeManchesterWrapper;

import java.io.IOException;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SpeedNegotiation {

    /**
     * Every command gets this same timeout, from the small probes to the 1024-byte echoes and the
     * device-info reads.
     */
    private static final int TIMEOUT_MS = 30 * 1000;

    /**
     * A successful run passes through these states in declared order and returns to IDLE; a
     * validation failure, a fatal error or abort jumps straight to IDLE.
     */
    public enum State {IDLE, RESET_COMM_PARAMS, FETCH_DEVICE_INFO_INITIAL, RX, RX_TEST, TX, TX_TEST, FETCH_DEVICE_INFO_FINAL}

    /**
     * The TOO_LOW and TOO_LARGE values mean a divider left the range checked by the validate
     * methods; FETCH_DEVICE_INFO covers a failed or unparsable device-info read.
     */
    public enum Error {RX_TOO_LOW, RX_TOO_LARGE, TX_TOO_LOW, TX_TOO_LARGE, FETCH_DEVICE_INFO}

    /**
     * In TX_TEST the length doubles before each echo, so the first pass after the 8-byte probe
     * sends 32 to 1024 bytes, and each of up to TX_TEST_MAX_REPEATS extra passes restarts at 16
     * and sends 16, 32, ..., 1024.
     */
    private final static int TX_TEST_PAYLOAD_LENGTH_MIN = 16;
    private final static int TX_TEST_PAYLOAD_LENGTH_MAX = 1024;
    private final static int TX_TEST_MAX_REPEATS = 2;

    /**
     * RX_TEST uses the same doubling, with the first pass starting after the set-parameters reply
     * rather than an echo.
     */
    private final static int RX_TEST_PAYLOAD_LENGTH_MIN = 16;
    private final static int RX_TEST_PAYLOAD_LENGTH_MAX = 1024;
    private final static int RX_TEST_MAX_REPEATS = 2;

    /**
     * Every Callback method goes through this handler, so listeners run on the UI thread whatever
     * thread delivered the reader response.
     */
    private final static Handler MAIN_THREAD = new Handler(Looper.getMainLooper());

    private final EventBus mBus;
    private final Context mContext;
    private Callback mCallback;
    /**
     * mDevice and the other volatile fields are read inside posted runnables, that is, when the
     * runnable runs and not when it is posted.
     */
    private volatile GarneTecReaderDevice mDevice;
    private volatile State mState;
    /**
     * Null until the initial info response parses, and replaced by the final read; it is included
     * in every snapshot.
     */
    private volatile GarneTecDeviceInfo deviceInfo;
    private volatile ReaderParameters mParameters;
    /**
     * Supplies the start and stop dividers for both directions; the stop value is the smallest
     * divider, and so the highest frequency, that the validators accept.
     */
    private NegotiationParameters mNegotiationParameters;

    /**
     * Queried once in the constructor; it is the numerator of every frequency this class computes.
     */
    private volatile int mSampleRate;

    /**
     * Counts the extra TX_TEST passes done so far; it is reset to 0 by startTxTest and
     * resetCommParams.
     */
    private int mTxTestRepeats;
    /**
     * Set once TX has stepped its divider down at least once; startTx clears it.
     */
    private boolean mTxDividerWasDecreased;

    /**
     * Native encoder for the phone's output: tx changes its divider directly, whereas the RX
     * divider only reaches the reader inside a set-parameters command.
     */
    private NativeManchesterWrapper mManchesterWrapper;

    /**
     * A lower divider means a higher frequency, since frequency equals the sample rate divided by
     * the divider: at a 48000 Hz rate, divider 20 gives 2400 Hz and divider 4 gives 12000 Hz.
     */
    private volatile int mRxDivider;
    private volatile int mTxDivider;

    /**
     * Current echo length for RX_TEST, reset to RX_TEST_PAYLOAD_LENGTH_MIN whenever a test round
     * starts.
     */
    private int mRxPayloadLength;
    private int mRxTestRepeats;

    private int mTxPayloadLength;


    /**
     * FIFO holding one snapshot per command sent, so each quality event is paired with the
     * parameters in force when its command went out. It is filled wherever the send methods run
     * and drained on the main thread, hence the concurrent queue.
     */
    private final Queue<SpeedNegotiationInfo> mInfoQueue = new ConcurrentLinkedQueue<>();

    /**
     * Registering with the bus is what routes ReaderQualityIndicatorEvent to this instance; a new
     * instance starts in IDLE.
     */
    public SpeedNegotiation(Context context, EventBus bus) {
        mContext = context;
        mState = State.IDLE;
        mSampleRate = ManchesterUtil.getDeviceSampleRate();
        mBus = bus;
        mBus.register(this);
    }

    private static byte[] createDeviceInfoCommand() {
        return GarneTecAdapter.getCommandGetDeviceInfo();
    }

    @NonNull
    private static byte[] createEchoCommandWithPayloadLength(final int payloadLength) {
        // Each call fills the payload with fresh random bytes from a new Random and converts the
        // adapter's hex-string command back to bytes.
        final byte[] payload = new byte[payloadLength];
        final Random rand = new Random();
        rand.nextBytes(payload);
        return HexUtils.stringToBytes(GarneTecAdapter.createEchoCommand(payload, payload.length));
    }

    /**
     * Snapshot of the precarrier, both dividers, their frequencies in Hz, the reader parameters
     * and the device info; a divider of 0 yields frequency 0 instead of a division error.
     */
    private SpeedNegotiationInfo getCurrentSpeedNegotationInfo() {
        return new SpeedNegotiationInfo(ManchesterUtil.PRECARRIER_MS, mRxDivider, mTxDivider,
                ManchesterUtil.calcFrequencyHz(mSampleRate, mRxDivider),
                ManchesterUtil.calcFrequencyHz(mSampleRate, mTxDivider), mParameters, deviceInfo);
    }

    /**
     * Restarts both dividers at their configured start values and resets every counter, clearing
     * snapshots left from an earlier run, then sends the first set-parameters command with the RX
     * start divider.
     */
    private void resetCommParams() {
        this.mInfoQueue.clear();
        mState = State.RESET_COMM_PARAMS;
        mRxDivider = mNegotiationParameters.getReaderDividerStart();
        mRxPayloadLength = RX_TEST_PAYLOAD_LENGTH_MIN;
        mRxTestRepeats = 0;
        mTxDivider = mNegotiationParameters.getPhoneDividerStart();
        mTxPayloadLength = TX_TEST_PAYLOAD_LENGTH_MIN;
        mTxTestRepeats = 0;
        // setSampleRateDivider is otherwise called only from tx, so the encoder keeps this start
        // divider throughout the setup and RX phases.
        mManchesterWrapper.setSampleRateDivider(mTxDivider);
        final SpeedNegotiationInfo info = getCurrentSpeedNegotationInfo();
        Log.i(String.format("RESET_COMM_PARAMS:SEND with params %s", info));
        MAIN_THREAD.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onStateChange(mDevice, info, State.RESET_COMM_PARAMS);
            }
        });
        rx(mRxDivider);
    }

    /**
     * Sends the set-communication-parameters command that moves the reader to a new speed. For
     * example, at a 48000 Hz rate and divider 20: 48000 / 20 = 2400 Hz, times 1000 gives 2 400 000
     * milliHz, truncated to int.
     */
    private void rx(int divider) {
        if (mState == State.RX) {
            Log.i(String.format("%s:SEND divider %d", mState, divider));
        } else if (mState == State.RX_TEST) {
            Log.i(String.format("%s:SEND round: %d payloadLength %d divider %d ", mState, mRxTestRepeats, mRxPayloadLength, divider));
        }
        final double baudrate = ManchesterUtil.calcFrequencyHz(mSampleRate, divider) * 1000.0;
        // The snapshot is queued before sending so the quality event for this command finds its
        // own entry at the head of the queue.
        mInfoQueue.add(getCurrentSpeedNegotationInfo());
        mDevice.processMessage(new CommandWithTimeout(ManchesterUtil.createSetComParametersCommand(ManchesterUtil.PRECARRIER_MS, (int) baudrate), TIMEOUT_MS));
    }

    /**
     * Unlike rx, this keeps the speed unchanged and only sends an echo of the given length at the
     * divider the last rx applied.
     */
    private void rxTest(int payloadLength) {
        Log.i(String.format("RX_TEST:SEND round: %d payloadLength %d divider %d ", mRxTestRepeats, payloadLength, mRxDivider));
        mInfoQueue.add(getCurrentSpeedNegotationInfo());
        mDevice.processMessage(new CommandWithTimeout(createEchoCommandWithPayloadLength(payloadLength), TIMEOUT_MS));
    }

    /**
     * Only reports the error; every caller has already set mState to IDLE.
     */
    private void sendError(final Error error) {
        final SpeedNegotiationInfo info = getCurrentSpeedNegotationInfo();
        Log.i(String.format("Negotiation failed for device %s with info %s and Error %s", mDevice, info, error));
        MAIN_THREAD.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onError(mDevice, info, error);
            }
        });
    }

    /**
     * Serves both the initial and final info reads; the state passed in decides which branch of
     * onResponse or onError handles the reply.
     */
    private void startDeviceInfo(final State state) {
        mState = state;
        final SpeedNegotiationInfo info = getCurrentSpeedNegotationInfo();
        MAIN_THREAD.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onStateChange(mDevice, info, state);
            }
        });
        Log.i(String.format("%s:SEND INFO: %s", state, info));
        mInfoQueue.add(info);
        mDevice.processMessage(new CommandWithTimeout(createDeviceInfoCommand(), TIMEOUT_MS));
    }

    /**
     * Checks the divider before touching state, so an out-of-range start value ends the run with
     * an error instead of entering RX.
     */
    private void startRx(int divider) {
        if (!validateRxWithCallback(divider)) {
            return;
        }
        mState = State.RX;
        mRxDivider = divider;
        final SpeedNegotiationInfo info = getCurrentSpeedNegotationInfo();
        MAIN_THREAD.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onStateChange(mDevice, info, State.RX);
            }
        });
        rx(mRxDivider);
    }

    /**
     * Re-entered after each RX_TEST failure with a larger divider. Payload length and repeat count
     * restart every time, so the whole test reruns at the slower speed, but the state-change
     * callback fires only on the first entry.
     */
    private void startRxTest(int divider) {
        if (!validateRxWithCallback(divider)) {
            return;
        }
        mRxPayloadLength = RX_TEST_PAYLOAD_LENGTH_MIN;
        mRxTestRepeats = 0;
        if (mState != State.RX_TEST) {
            final SpeedNegotiationInfo info = getCurrentSpeedNegotationInfo();
            MAIN_THREAD.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onStateChange(mDevice, info, State.RX_TEST);
                }
            });
        }
        mState = State.RX_TEST;
        // The test begins by re-sending the set-parameters command at this divider, and its reply
        // triggers the first echo.
        rx(divider);
    }

    private void startTx(int divider) {
        if (!validateTxWithCallback(divider)) {
            return;
        }
        // Cleared so the TX completion check in onResponse starts fresh for this descent.
        mTxDividerWasDecreased = false;
        mState = State.TX;
        mTxDivider = divider;
        final SpeedNegotiationInfo info = getCurrentSpeedNegotationInfo();
        MAIN_THREAD.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onStateChange(mDevice, info, State.TX);
            }
        });
        tx(mTxDivider);
    }

    /**
     * Mirrors startRxTest for the phone direction, with the same restart of length and repeats
     * after each failure.
     */
    private void startTxTest(int divider) {
        if (!validateTxWithCallback(divider)) {
            return;
        }
        mTxPayloadLength = TX_TEST_PAYLOAD_LENGTH_MIN;
        mTxTestRepeats = 0;

        if (mState != State.TX_TEST) {
            final SpeedNegotiationInfo info = getCurrentSpeedNegotationInfo();
            MAIN_THREAD.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onStateChange(mDevice, info, State.TX_TEST);
                }
            });
        }
        mState = State.TX_TEST;
        tx(divider);
    }

    /**
     * Changes the phone's own output divider, then probes the new speed with an 8-byte echo.
     */
    private void tx(int divider) {
        if (mState == State.TX) {
            Log.i(String.format("%s:SEND divider %d", mState, divider));
        } else if (mState == State.TX_TEST) {
            Log.i(String.format("%s:SEND round: %d payloadLength %d divider %d ", mState, mTxTestRepeats, mTxPayloadLength, divider));
        }
        mManchesterWrapper.setSampleRateDivider(divider);
        mInfoQueue.add(getCurrentSpeedNegotationInfo());
        mDevice.processMessage(new CommandWithTimeout(createEchoCommandWithPayloadLength(8), TIMEOUT_MS));
    }

    /**
     * Keeps the divider set by the last tx and only varies the echo length.
     */
    private void txTest(int payloadLength) {
        Log.i(String.format("TX_TEST:SEND round: %d payloadLength %d divider %d ", mTxTestRepeats, payloadLength, mTxDivider));
        mInfoQueue.add(getCurrentSpeedNegotationInfo());
        mDevice.processMessage(new CommandWithTimeout(createEchoCommandWithPayloadLength(payloadLength), TIMEOUT_MS));
    }

    /**
     * Accepts dividers from readerDividerStop up to DEFAULT_RX_DIVIDER_MAX (40) inclusive. Outside
     * that range it moves to IDLE, posts onError and returns false, so the caller must stop.
     */
    private boolean validateRxWithCallback(int divider) {
        if (divider < mNegotiationParameters.getReaderDividerStop()) {
            Log.e("RX: Error. Divider too low");
            this.mState = State.IDLE;
            sendError(Error.RX_TOO_LOW);
            return false;
        }
        if (divider > ManchesterUtil.DEFAULT_RX_DIVIDER_MAX) {
            Log.e("RX: Error. Divider too large");
            this.mState = State.IDLE;
            sendError(Error.RX_TOO_LARGE);
            return false;
        }
        return true;
    }

    /**
     * Same rule as for RX, but with phoneDividerStop and DEFAULT_TX_DIVIDER_MAX (20) as bounds.
     */
    private boolean validateTxWithCallback(int divider) {
        if (divider < mNegotiationParameters.getPhoneDividerStop()) {
            Log.e("TX: Error. Divider too low");
            this.mState = State.IDLE;
            sendError(Error.TX_TOO_LOW);
            return false;
        }
        if (divider > ManchesterUtil.DEFAULT_TX_DIVIDER_MAX) {
            Log.e("TX: Error. Divider too large");
            this.mState = State.IDLE;
            sendError(Error.TX_TOO_LARGE);
            return false;
        }
        return true;
    }


    /**
     * Returns false when no run is active; otherwise it only moves to IDLE and posts onAborted. A
     * reply to a command already in flight then reaches the default branch of onResponse or
     * onError and is only logged.
     */
    public boolean abort() {
        if (mState == State.IDLE) {
            return false;
        }
        final SpeedNegotiationInfo info = getCurrentSpeedNegotationInfo();
        Log.e(String.format("Aborting SpeedNegotiation. Current State: %s Params: %s", mState, info));
        this.mState = State.IDLE;
        MAIN_THREAD.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onAborted(mDevice, info);
            }
        });
        return true;
    }

    public void newNegotiatedGarneTecReaderDevice(@NonNull GarneTecReaderDevice device, @NonNull ReaderParameters params,
                                                 @NonNull NegotiationParameters negotiationParameters, @NonNull Callback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Callback is null");
        }
        if (device == null) {
            throw new IllegalArgumentException("CardReaderDevice is null");
        }
        if (params == null) {
            throw new IllegalArgumentException("ReaderParameters is null");
        }
        if (negotiationParameters == null) {
            throw new IllegalArgumentException("NegotiationParameters is null");
        }
        if (mState != State.IDLE) {
            throw new IllegalStateException("Should be in state IDLE");
        }
        mDevice = device;
        mCallback = callback;
        deviceInfo = null;
        mParameters = params;
        mNegotiationParameters = negotiationParameters;
        try {
            mManchesterWrapper = NativeManchesterWrapper.getInstance();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot access NativeManchesterWrapper");
        }
        resetCommParams();
    }

    /**
     * Failures in the setup states are tolerated and the run moves on. In RX and TX a failure
     * means the speed is too high, so the divider goes back up and the stress test starts there.
     */
    public void onError(List<ReaderResponse> readerResponses) {
        switch (mState) {
            case RESET_COMM_PARAMS:
                Log.e(String.format("%s:ERROR", mState));
                startDeviceInfo(State.FETCH_DEVICE_INFO_INITIAL);
                return;
            case FETCH_DEVICE_INFO_INITIAL:
                Log.e(String.format("%s:ERROR", mState));
                startRx(mNegotiationParameters.getReaderDividerStart());
                return;
            case RX:
                Log.i(String.format("RX:ERROR divider %d", mRxDivider));
                // A failed RX step backs off two steps, clamped to 40; for example, a failure at 7
                // continues in RX_TEST at 9.
                mRxDivider += 2;
                if (mRxDivider > ManchesterUtil.DEFAULT_RX_DIVIDER_MAX) {
                    mRxDivider = ManchesterUtil.DEFAULT_RX_DIVIDER_MAX;
                }
                startRxTest(mRxDivider);
                return;
            case RX_TEST:
                Log.i(String.format("RX_TEST:ERROR divider %d", mRxDivider));
                // Each further failure slows by one step; going past 40 makes the validator end
                // the run with RX_TOO_LARGE.
                mRxDivider += 1;
                startRxTest(mRxDivider);
                return;
            case TX:
                Log.i(String.format("TX:ERROR divider %d", mTxDivider));
                // TX backs off only one step; going past 20 ends the run with TX_TOO_LARGE.
                mTxDivider += 1;
                startTxTest(mTxDivider);
                return;
            case TX_TEST:
                Log.i(String.format("TX_TEST:ERROR divider %d", mTxDivider));
                mTxDivider += 1;
                startTxTest(mTxDivider);
                return;
            case FETCH_DEVICE_INFO_FINAL:
                Log.e(String.format("%s:ERROR INFO: %s", mState, getCurrentSpeedNegotationInfo()));
                mState = State.IDLE;
                sendError(Error.FETCH_DEVICE_INFO);
                return;
            default:
                Log.e(String.format("State: %s", mState), new IllegalStateException("Should not be in this state"));
                return;
        }
    }

    /**
     * Polls exactly one snapshot per event, in send order; an event arriving with nothing queued
     * is logged and dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReaderQualityIndicatorEvent(final ReaderQualityIndicatorEvent event) {
        final SpeedNegotiationInfo info = mInfoQueue.poll();
        if (info == null) {
            Log.e(String.format("onReaderQualityIndicatorEvent called but info queue is already empty. Event %s", event));
            return;
        }
        Log.i(String.format("onReaderQualityIndicatorEvent remainingQueueSize: %d INFO: %s EVENT: %s", mInfoQueue.size(), info, event));
        MAIN_THREAD.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onProcessedMessage(mDevice, info, event);
            }
        });
    }

    /**
     * Advances on success: RX and TX lower their divider by one per reply until a bound and then
     * run their test, tests grow payloads and repeat, and a finished TX_TEST leads to the final
     * info read.
     */
    public void onResponse(List<ReaderResponse> readerResponses) {
        switch (mState) {
            case RESET_COMM_PARAMS:
                Log.i(String.format("RESET_COMM_PARAMS:RECV with params %s", getCurrentSpeedNegotationInfo()));
                startDeviceInfo(State.FETCH_DEVICE_INFO_INITIAL);
                return;
            case FETCH_DEVICE_INFO_INITIAL:
                Log.i(String.format("%s:RECV INFO: %s", mState, getCurrentSpeedNegotationInfo()));
                try {
                    // Only the first response is parsed, so at least one response is expected
                    // here.
                    deviceInfo = new GarneTecDeviceInfo(readerResponses.get(0));
                } catch (GarneTecParseErrorException e) {
                    Log.e("Error parsing PIN+ device info: " + e.getMessage());
                    mState = State.IDLE;
                    sendError(Error.FETCH_DEVICE_INFO);
                    return;
                }
                startRx(mNegotiationParameters.getReaderDividerStart());
                return;
            case RX:
                Log.i(String.format("RX:RECV divider %d", mRxDivider));
                // For example, with start 20 and stop 10, replies at 20 down to 11 each send one
                // step lower, and the reply at 10 starts RX_TEST at 10; 40 is only reached when
                // the start divider is 40.
                if (mRxDivider == mNegotiationParameters.getReaderDividerStop() ||
                        mRxDivider == ManchesterUtil.DEFAULT_RX_DIVIDER_MAX) {
                    startRxTest(mRxDivider);
                } else {
                    rx(--mRxDivider);
                }
                return;
            case RX_TEST:
                Log.i(String.format("RX_TEST:RECV divider %d", mRxDivider));
                // After the set-parameters reply the length goes from 16 to 32, so the first pass
                // echoes 32 through 1024 (six echoes). Each of the two repeats then echoes 16
                // through 1024 (seven echoes), and after the last one TX starts at the phone start
                // divider.
                if (mRxPayloadLength < RX_TEST_PAYLOAD_LENGTH_MAX) {
                    mRxPayloadLength *= 2;
                    rxTest(mRxPayloadLength);
                } else if (mRxTestRepeats < RX_TEST_MAX_REPEATS) {
                    mRxPayloadLength = RX_TEST_PAYLOAD_LENGTH_MIN;
                    mRxTestRepeats++;
                    rxTest(mRxPayloadLength);
                } else {
                    startTx(mNegotiationParameters.getPhoneDividerStart());
                }
                return;
            case TX:
                Log.i(String.format("TX:RECV divider %d", mTxDivider));
                // Moves to TX_TEST when the divider equals phoneDividerStop, or equals 20 after a
                // decrease; otherwise it records the decrease and probes one step lower.
                if ((mTxDividerWasDecreased && mTxDivider == ManchesterUtil.DEFAULT_TX_DIVIDER_MAX) ||
                        mTxDivider == mNegotiationParameters.getPhoneDividerStop()) {
                    startTxTest(mTxDivider);
                } else {
                    mTxDividerWasDecreased = true;
                    tx(--mTxDivider);
                }
                return;
            case TX_TEST:
                Log.i(String.format("TX_TEST:RECV divider %d", mTxDivider));
                if (mTxPayloadLength < TX_TEST_PAYLOAD_LENGTH_MAX) {
                    mTxPayloadLength *= 2;
                    txTest(mTxPayloadLength);
                } else if (mTxTestRepeats < TX_TEST_MAX_REPEATS) {
                    mTxPayloadLength = TX_TEST_PAYLOAD_LENGTH_MIN;
                    mTxTestRepeats++;
                    txTest(mTxPayloadLength);
                } else {
                    startDeviceInfo(State.FETCH_DEVICE_INFO_FINAL);
                }
                return;
            case FETCH_DEVICE_INFO_FINAL:
                Log.i(String.format("%s:RECV INFO: %s", mState, getCurrentSpeedNegotationInfo()));
                // IDLE is set before parsing, so a parse failure also leaves the run finished.
                mState = State.IDLE;
                try {
                    deviceInfo = new GarneTecDeviceInfo(readerResponses.get(0));
                    final SpeedNegotiationInfo info = getCurrentSpeedNegotationInfo();
                    Log.i(String.format("Negotiation finished successfully for device %s with info %s", mDevice, info));
                    // Leftover snapshots are only logged; events that arrive later still poll
                    // them.
                    if(mInfoQueue.size() > 0) {
                        Log.e(String.format("Finished before receiving QualityIndicatorEvent."));
                    }
                    MAIN_THREAD.post(new Runnable() {
                        @Override
                        public void run() {
                            // mState is read when the runnable runs rather than captured, and is
                            // normally IDLE here, so success is reported as a change to IDLE.
                            mCallback.onStateChange(mDevice, info, mState);
                        }
                    });
                } catch (GarneTecParseErrorException e) {
                    Log.e("Error parsing PIN+ device info: " + e.getMessage());
                    sendError(Error.FETCH_DEVICE_INFO);
                }
                return;
            default:
                Log.e(String.format("State: %s", mState), new IllegalStateException("Should not be in this state"));
                return;
        }

    }


    /**
     * All methods are invoked on the main thread through MAIN_THREAD, and every info argument is a
     * snapshot taken before posting.
     */
    public interface Callback {

        /**
         * Note: The state change is not immediately after receiving the RSSI values of the
         * {@link ReaderQualityIndicatorEvent}. However this is the central point to guarantee the
         * order of sending a command and reporting it back. This callback will be called after the
         * actual action but before the next one is sent.
         *
         * @param speedNegotiationInfo -
         * @param state                -
         */
        void onStateChange(final GarneTecReaderDevice device, final SpeedNegotiationInfo speedNegotiationInfo, final State state);

        /**
         * Note: The {@link SpeedNegotiationInfo} in this method is the parameters stored together
         * with the order of command being sent.
         *
         * @param speedNegotiationInfo -
         * @param event                -
         */
        void onProcessedMessage(GarneTecReaderDevice device, SpeedNegotiationInfo speedNegotiationInfo, ReaderQualityIndicatorEvent event);

        /**
         * Receives the parameters that were in force at the moment abort was called.
         */
        void onAborted(final GarneTecReaderDevice device, SpeedNegotiationInfo info);

        /**
         * Every caller sets IDLE before posting this, so a new negotiation may be started from
         * inside this callback.
         */
        void onError(final GarneTecReaderDevice device, final SpeedNegotiationInfo info, Error error);
    }

}

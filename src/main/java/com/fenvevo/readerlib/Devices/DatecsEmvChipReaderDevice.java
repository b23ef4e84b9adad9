/*
 * Drives a Datecs EMV chip reader over the TRRS headset connection by queuing commands to one
 * background thread, which runs them one at a time. The public request methods wrap each request
 * in a ReaderCommand and put it on a LinkedBlockingQueue shared with that thread.
 * startReaderThread creates both the queue and the thread, so it must run before any command is
 * sent. The thread polls until the reader answers or its deadline passes, then reports onReady and
 * takes commands until StopReader arrives, sending results to the listener. The thread's sendError
 * override clears the queue and asks the device to stop before passing the error on.
 */
package com.fenvevo.readerlib.Devices;

import android.content.Context;
import android.os.SystemClock;

import b.b.a.b_2;
import b.b.a.c_2;
import b.b.a.d_2;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.model.ChipSigReaderError;
import com.fenvevo.readerlib.model.ReaderCommandType;
import com.fenvevo.readerlib.model.ReaderError;
import com.fenvevo.readerlib.model.ReaderResponse;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class DatecsEmvChipReaderDevice extends AbstractDatecsReaderDevice {

    /**
     * Null until startReaderThread runs. stopReaderThread sets it back to null at once, even while
     * the old thread may still be finishing its last command.
     */
    private TRRSReaderThread mReaderThread = null;
    /**
     * Replaced by a new queue on each successful start; a thread that is still running keeps its
     * reference to the queue it was given.
     */
    private LinkedBlockingQueue<TRRSReaderThread.ReaderCommand> mMessageQueue = null;

    public DatecsEmvChipReaderDevice(final CardReaderManager manager) {
        super(manager, DeviceId.ID_DATECS_EMV);
    }

    /**
     * Queues the command only when isReady() holds; otherwise it reports ChipSigReaderError 1
     * through onCardReaderError and still returns true. True therefore means the command was
     * either queued or rejected with an error, and false only means put() was interrupted.
     */
    private boolean sendReaderCommand(final TRRSReaderThread.ReaderCommand command) {
        try {
            if (isReady()) {
                mMessageQueue.put(command);
            } else {
                onCardReaderError(new ChipSigReaderError(1));
            }
        } catch (final InterruptedException e) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isReady() {
        // Both conditions must hold: the plug must be connected and the inherited mReaderState
        // must be STATE_STARTED.
        return mAudioPlugStateManager.isTrrsConnected()
                && (mReaderState == ReaderState.STATE_STARTED);
    }

    /**
     * The return value follows sendReaderCommand; the entered-mode response arrives later through
     * onEnteredProtectedMode.
     */
    public boolean enterProtectedMode() {
        return sendReaderCommand(new TRRSReaderThread.ReaderCommand(ReaderCommandType.EnterProtectedMode));
    }

    public boolean processMessage(final List<String> message) {
        return sendReaderCommand(new TRRSReaderThread.ReaderCommand(ReaderCommandType.ProcessMessage, message));
    }

    /**
     * The result of sendReaderCommand is dropped, so callers learn of a rejected request only
     * through the error callback.
     */
    public void waitForCard() {
        sendReaderCommand(new TRRSReaderThread.ReaderCommand(ReaderCommandType.WaitForCard));
    }

    @Override
    protected boolean startReaderThread() {
        // prevent from creating multiple reader threads
        if ((mReaderThread != null) && (mReaderThread.isAlive())) {
            // A finished thread does not block this check, so a restart after the old thread ended
            // creates a fresh one.
            return false;
        }

        // check if sleeve is connected, this should actually not be called if the sleeve is not
        // connected but let's check it anyway
        if (!mAudioPlugStateManager.isTrrsConnected()) {
            return false;
        }

        // create a queue for communicating with the thread
        mMessageQueue = new LinkedBlockingQueue<>();
        // create the reader thread and let it run
        mReaderThread = new TRRSReaderThread(getContext(), mMessageQueue, this, mListener);
        mReaderThread.start();
        return true;
    }

    @Override
    protected boolean stopReaderThread() {
        if (mReaderThread != null) {
            // offer on an unbounded LinkedBlockingQueue does not block. The thread takes commands
            // in FIFO order, so it sees StopReader only after every earlier queued command has
            // run.
            mMessageQueue.offer(new TRRSReaderThread.ReaderCommand(ReaderCommandType.StopReader));
            // Clearing the field here lets startReaderThread create a new thread while the old one
            // is still draining its queue.
            mReaderThread = null;
            return true;
        }
        return false;
    }

    @Override
    public void disconnect() {
        // nothing to do in here
    }

    public static class TRRSReaderThread extends BaseReaderThread {
        /**
         * The deadline is measured before the first probe and checked only before each sleep. As a
         * result, the last probe can begin up to one poll interval after the deadline.
         */
        private static final int TIMEOUT_DEVICE_READY_MS = 2500;
        private static final int POLL_INTERVAL_DEVICE_READY_MS = 250;

        private Context mContext;
        private LinkedBlockingQueue<ReaderCommand> mMessageQueue;
        private DatecsEmvChipReaderDevice mDevice;

        public TRRSReaderThread(
                final Context context,
                final LinkedBlockingQueue<ReaderCommand> messageQueue,
                final DatecsEmvChipReaderDevice device,
                final OnCardReaderListener cardReaderListener) {
            super(cardReaderListener);
            mContext = context;
            mMessageQueue = messageQueue;
            mDevice = device;
        }

        /**
         * Probes for a reader by getting an object from d_2.a with the context and calling l() on
         * it; any exception counts as not connected. The finally block calls k() and b() on any
         * object obtained, then sleeps one poll interval. So every probe that obtained an object
         * takes at least 250 ms, even when it succeeds.
         */
        private boolean isAudioReaderDeviceConnected() {
            b_2 audioReaderWrapper = null;
            try {
                audioReaderWrapper = d_2.a(mContext);
                audioReaderWrapper.l();
                return true;
            } catch (final Exception e) {
                // in case there is an exception, the device is not connected
                Log.e("Exception during powerOn()", e);
                return false;
            } finally {
                if (audioReaderWrapper != null) {
                    try {
                        audioReaderWrapper.k();
                    } catch (final Exception e) {
                        Log.e("Exception during powerOff()", e);
                    }
                    audioReaderWrapper.b();
                    SystemClock.sleep(POLL_INTERVAL_DEVICE_READY_MS);
                }
            }
        }

        /**
         * Returns true as soon as one probe succeeds, and false once the deadline passes without a
         * success.
         */
        private boolean waitForDeviceReady() {
            // init device ready flag
            boolean deviceIsReady = false;

            // set the maximum period to be waited for the device
            final long timeoutTime = System.currentTimeMillis() + TIMEOUT_DEVICE_READY_MS;

            // check if audio reader device is connected
            deviceIsReady = isAudioReaderDeviceConnected();

            // poll until the device is ready or the timeout has passed
            while (!deviceIsReady && timeoutTime > System.currentTimeMillis()) {
                SystemClock.sleep(POLL_INTERVAL_DEVICE_READY_MS);
                // check again if audio reader device is connected
                deviceIsReady = isAudioReaderDeviceConnected();
            }

            // return device ready flag
            return deviceIsReady;

        }

        /**
         * Calls powerOn() only if isPoweredOn() is false, then enterProtectedMode() only if
         * isProtectedMode() is false. The listener gets onEnteredProtectedMode with the response
         * bytes only in that last case, so repeating the command is logged but produces no
         * callback.
         */
        private void sendEnterProtectedMode() {
            try {
                if (!mDevice.getAudioReaderWrapper().isPoweredOn()) {
                    mDevice.getAudioReaderWrapper().powerOn();
                } else {
                    Log.w("audioReader is already in powered on");
                }
                if (!mDevice.getAudioReaderWrapper().isProtectedMode()) {

                    final byte[] response = mDevice.getAudioReaderWrapper().enterProtectedMode();

                    if (mCardReaderListener != null) {
                        mCardReaderListener.onEnteredProtectedMode(mDevice, new ReaderResponse(response));
                    }
                } else {
                    Log.w("AudioReader is already in protected mode");
                }
            } catch (final c_2 readerException) {
                sendError(mDevice, new ChipSigReaderError(readerException.a()));
            } catch (final IOException ioException) {
                sendError(mDevice, new ChipSigReaderError(1));
            }
        }

        /**
         * There is no try here, so any exception from processMessages propagates to the catch in
         * run(), which reports code 1. The payload is the list given to processMessage, passed
         * through unchanged.
         */
        private void sendProcessMessages(final ReaderCommand command) {
            final List<ReaderResponse> result = mDevice.getAudioReaderWrapper().processMessages(command.getPayLoad());
            if (mCardReaderListener != null) {
                mCardReaderListener.onProcessedMessage(mDevice, result);
            }
        }

        private void sendWaitForCard(final ReaderCommand command) {
            try {
                // This call blocks the thread until it returns, so later queued commands,
                // StopReader included, wait until the card wait ends.
                final b_2.b_3 response = mDevice.getAudioReaderWrapper().waitForCardAndEMVReset(100);

                if (mCardReaderListener != null) {
                    mCardReaderListener.onWaitingForCardResultDatecs(mDevice, response.a);
                }
            } catch (final c_2 readerException) {
                Log.e("AudioReaderException: ", readerException);
                sendError(mDevice, new ChipSigReaderError(readerException.a()));
            } catch (final IOException io) {
                Log.e("IOException: ", io);
                sendError(mDevice, new ChipSigReaderError(1));
            }
        }

        /**
         * When a listener is set, onStarted fires first and onStopped last, whether or not the
         * reader became ready.
         */
        @Override
        public void run() {
            if (mCardReaderListener != null) {
                mCardReaderListener.onStarted(mDevice);
            }

            // Blocks for up to about the 2500 ms deadline before any queued command is handled.
            // Commands put on the queue meanwhile wait there.
            final boolean readerIsReady = waitForDeviceReady();

            if (readerIsReady) {
                if (mCardReaderListener != null) {
                    mCardReaderListener.onReady(mDevice);
                }
                // handle reader
                boolean keepRunning = true;
                while (keepRunning) {
                    try {
                        // take() blocks until a command arrives. An InterruptedException is caught
                        // below like any other failure, reported as code 1, and the loop
                        // continues.
                        final ReaderCommand command = mMessageQueue.take();
                        switch (command.getType()) {
                            case EnterProtectedMode:
                                sendEnterProtectedMode();
                                break;
                            case ProcessMessage:
                                sendProcessMessages(command);
                                break;
                            case WaitForCard:
                                sendWaitForCard(command);
                                break;
                            // StopReader is the only command that ends the loop. powerOff() and
                            // close() run before the loop exits; if either throws, keepRunning is
                            // already false, so the loop still exits after the error is reported.
                            case StopReader:
                                keepRunning = false;

                                mDevice.getAudioReaderWrapper().powerOff();
                                mDevice.getAudioReaderWrapper().close();
                                break;
                        }
                    } catch (final Exception e) {
                        sendError(mDevice, new ChipSigReaderError(1));
                    }
                }

            } else {
                // send the error back to the delegate
                sendError(mDevice, new ChipSigReaderError(1));
            }

            if (mCardReaderListener != null) {
                mCardReaderListener.onStopped(mDevice);
            }
        }

        /**
         * Drops every queued command and asks the device to stop before passing the error on. When
         * the device still holds this thread, stopReaderThread queues StopReader onto the
         * now-empty queue. The loop then ends at its next take() instead of running stale
         * commands.
         */
        @Override
        protected void sendError(
                final CardReaderDevice device,
                final ReaderError error,
                final List<ReaderResponse> readerResponseList) {
            mMessageQueue.clear();
            mDevice.stopReaderThread();
            super.sendError(device, error, readerResponseList);
        }

        /**
         * Immutable command. The payload is set only by the two-argument constructor and is null
         * otherwise.
         */
        static class ReaderCommand {
            private final ReaderCommandType mType;
            private final List<String> mPayLoad;

            ReaderCommand(final ReaderCommandType type) {
                mType = type;
                mPayLoad = null;
            }

            ReaderCommand(final ReaderCommandType type, final List<String> payLoad) {
                mType = type;
                mPayLoad = payLoad;
            }

            @SuppressWarnings("WeakerAccess")
            List<String> getPayLoad() {
                return mPayLoad;
            }

            @SuppressWarnings("WeakerAccess")
            ReaderCommandType getType() {
                return mType;
            }

            @Override
            public String toString() {
                return "ReaderCommand{" +
                        "mPayLoad=" + mPayLoad +
                        ", mType=" + mType +
                        '}';
            }
        }
    }
}

/*
 * Drives a Datecs chip reader over the TRRS headset connection for card reads and firmware
 * updates, with one background thread running queued commands in order. The device wraps each
 * request in a ReaderCommand on a LinkedBlockingQueue shared with the thread. startReaderThread
 * creates that queue, so it must run before readCard or updateFirmware. The thread polls for a
 * reader for up to 2500 ms, then takes commands until StopReader. mIsReaderStopping lets a card
 * read that finishes during a stop report code 2 instead of a result, and a volatile flag lets
 * stopFirmwareUpdate cancel an update from another thread.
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
import com.fenvevo.readerlib.model.UpdateDatecsFirmwareInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;

public class DatecsTRRSChipReaderDevice extends AbstractDatecsReaderDevice {

    private TRRSReaderThread mReaderThread = null;
    /**
     * Set to true by stopReaderThread and to false by startReaderThread. sendGetCardInfo on the
     * worker thread reads it to turn a late card read into error code 2.
     */
    private boolean mIsReaderStopping;
    /**
     * Replaced on each successful start; a running thread keeps the queue it was constructed with.
     */
    private LinkedBlockingQueue<ReaderCommand> mMessageQueue = null;

    public DatecsTRRSChipReaderDevice(final CardReaderManager manager) {
        super(manager, DeviceId.ID_DATECS_CHIP);
    }

    /**
     * Queues only when isReady() holds, otherwise reports ChipSigReaderError 1. It returns false
     * only when put() is interrupted, so true does not mean the command was queued.
     */
    private boolean sendReaderCommand(final ReaderCommand command) {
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
        return mAudioPlugStateManager.isTrrsConnected()
                && (mReaderState == ReaderState.STATE_STARTED);
    }

    /**
     * The card data arrives later through onReadComplete or an error callback, never through the
     * return value.
     */
    public boolean readCard() {
        return sendReaderCommand(new ReaderCommand(ReaderCommandType.GetCardInfo));
    }

    /**
     * Progress arrives through onUpdateFirmwareInfo. The return value only says whether queuing
     * was interrupted.
     */
    public boolean updateFirmware(final b_2.e_2 info) {
        return sendReaderCommand(new ReaderCommand(ReaderCommandType.UpdateFirmware, info));
    }

    /**
     * Only sets the running thread's flag, which takes effect at the update's next progress
     * callback. With no thread, including after stopReaderThread, nothing happens.
     */
    public void stopFirmwareUpdate() {
        if (mReaderThread != null) {
            mReaderThread.stopFirmwareUpdate();
        }
    }

    /**
     * Parses the firmware information from the given stream, to be passed to updateFirmware.
     *
     * @return parsed firmware information
     */
    @SuppressWarnings("unused")
    public b_2.e_2 getFirmwareFileInformation(final InputStream stream) throws IOException {
        return b_2.a(stream);
    }

    @Override
    protected boolean startReaderThread() {
        // prevent from creating multiple reader threads
        if ((mReaderThread != null) && (mReaderThread.isAlive())) {
            return false;
        }

        // check if sleeve is connected, this should actually not be called if the sleeve is not
        // connected but let's check it anyway
        if (!mAudioPlugStateManager.isTrrsConnected()) {
            return false;
        }

        // Reset before the new thread starts, so its card reads do not see the flag left behind by
        // the previous stopReaderThread.
        mIsReaderStopping = false;
        // create a queue for communicating with the thread
        mMessageQueue = new LinkedBlockingQueue<>();
        // create the reader thread and let it run
        mReaderThread = new TRRSReaderThread(getContext(), mMessageQueue, this, mListener);
        mReaderThread.start();
        return true;
    }

    @Override
    protected boolean stopReaderThread() {
        // Set even when no thread exists, and it stays true until the next successful start.
        mIsReaderStopping = true;
        if (mReaderThread != null) {
            // StopReader is queued behind earlier commands. A pending card read therefore runs
            // first and, seeing mIsReaderStopping, reports code 2.
            mMessageQueue.offer(new ReaderCommand(ReaderCommandType.StopReader));
            mReaderThread = null;
            return true;
        }
        return false;
    }

    @Override
    public void disconnect() {
        // nothing to do in here
    }

    /**
     * Exposes the card data object returned by the reader; each getter returns one of its fields
     * directly, and isEncrypted always answers true.
     */
    public static class DatecsTRRSChipReaderCardInfo implements CardInfo {
        /**
         * A card number of exactly 19 characters counts as ELV; a 16-digit number, for example,
         * gives false.
         */
        private static final int ELV_CARD_NUMBER_LENGTH = 19;
        private b_2.d_2 mCardInfo;

        protected DatecsTRRSChipReaderCardInfo(final b_2.d_2 cardInfo) {
            mCardInfo = cardInfo;
        }

        @Override
        public String getCard() {
            return mCardInfo.b;
        }

        @Override
        public byte[] getData() {
            return mCardInfo.f;
        }

        @Override
        public String getHolder() {
            return mCardInfo.a;
        }

        @Override
        public int getMonth() {
            return mCardInfo.c;
        }

        @Override
        public int getYear() {
            return mCardInfo.d;
        }

        @Override
        public boolean isEncrypted() {
            return true;
        }

        @Override
        public boolean isELV() {
            // getCard() must not return null here, since its length is taken.
            final int cardNumberLength = getCard().length();
            return cardNumberLength == ELV_CARD_NUMBER_LENGTH;
        }
    }

    /**
     * Not static, so it reads the enclosing device's mIsReaderStopping directly. mDevice refers to
     * that same device.
     */
    private class TRRSReaderThread extends BaseReaderThread {

        private static final int TIMEOUT_DEVICE_READY_MS = 2500;
        private static final int POLL_INTERVAL_DEVICE_READY_MS = 250;

        /**
         * Written by stopFirmwareUpdate on the caller's thread and read inside the progress
         * callback, hence volatile. It is cleared only when an update returns normally after being
         * cancelled, so a flag set while no update runs cancels the next update at its first
         * callback.
         */
        private volatile boolean mStopFirmwareUpdate;
        private Context mContext;
        private LinkedBlockingQueue<ReaderCommand> mMessageQueue;
        private DatecsTRRSChipReaderDevice mDevice;

        public TRRSReaderThread(final Context context,
                                final LinkedBlockingQueue<ReaderCommand> messageQueue,
                                final DatecsTRRSChipReaderDevice device,
                                final OnCardReaderListener cardReaderListener) {
            super(cardReaderListener);
            mContext = context;
            mMessageQueue = messageQueue;
            mDevice = device;
        }

        /**
         * Gets an object from d_2.a, calls l(), and treats any exception as not connected; k() and
         * b() run in finally on any object obtained. This probe does not sleep, so the 250 ms
         * spacing between attempts comes only from waitForDeviceReady.
         */
        private boolean isAudioReaderDeviceConnected() {
            b_2 audioReaderWrapper = null;
            try {
                audioReaderWrapper = d_2.a(mContext);
                audioReaderWrapper.l();
                return true;
            } catch (final Exception e) {
                // in case there is an exception, the device is not connected
                Log.e("Exception during getting the reader or powerOn(): ", e);
                return false;
            } finally {
                if (audioReaderWrapper != null) {
                    try {
                        audioReaderWrapper.k();
                    } catch (final Exception e) {
                        Log.e("Exception during powerOff(): ", e);
                    }
                    audioReaderWrapper.b();
                }
            }
        }

        /**
         * Returns true at the first successful probe, or false once the 2500 ms deadline has
         * passed.
         */
        private boolean waitForDeviceReady() {
            // init device ready flag
            boolean deviceIsReady;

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
         * Each update uses its own object from d_2.a: it calls l(), then a(info, callback), and,
         * on normal return, k(). b() runs in finally whenever an object was obtained. The callback
         * forwards every progress step and returns true once the stop flag is set.
         */
        private void sendUpdateFirmware(final b_2.e_2 info) {
            b_2 audioReaderWrapper = null;
            try {
                audioReaderWrapper = d_2.a(mContext);
                audioReaderWrapper.l();
                audioReaderWrapper.a(info, new b_2.j_2() {
                    // returning true cancels the running update
                    @Override
                    public boolean onDataSend(final int bytesSent, final int totalBytes) {
                        if (mCardReaderListener != null) {
                            mCardReaderListener.onUpdateFirmwareInfo(mDevice, new UpdateDatecsFirmwareInfo(bytesSent, totalBytes));
                        }
                        if (mStopFirmwareUpdate) {
                            return true;
                        }
                        return false;
                    }
                });
                // After a cancelled run, the flag is cleared and progress 0 of 0 is reported.
                // Otherwise a final report of the full length marks completion; a 4096-byte
                // info.f, for example, gives 4096 of 4096 even if the last callback reported less.
                if (mStopFirmwareUpdate) {
                    mStopFirmwareUpdate = false;
                    if (mCardReaderListener != null) {
                        mCardReaderListener.onUpdateFirmwareInfo(mDevice, new UpdateDatecsFirmwareInfo(0, 0));
                    }
                } else {
                    if (mCardReaderListener != null) {
                        final int dataLength = info.f.length;
                        mCardReaderListener.onUpdateFirmwareInfo(mDevice, new UpdateDatecsFirmwareInfo(dataLength, dataLength));
                    }
                }
                audioReaderWrapper.k();

            } catch (final c_2 readerException) {
                Log.e("AudioReaderException thrown during update: ", readerException);
                sendError(mDevice, new ChipSigReaderError(readerException.a()));
            } catch (final Exception e) {
                sendError(mDevice, new ChipSigReaderError(1));
                Log.e("Exception thrown during update: ", e);
            } finally {
                if (audioReaderWrapper != null) {
                    audioReaderWrapper.b();
                }
            }
        }

        /**
         * Reads with its own object from d_2.a and wraps the result of e() in
         * DatecsTRRSChipReaderCardInfo. A result that arrives after stopReaderThread, or when no
         * listener is set, becomes error code 2 instead of onReadComplete.
         */
        private void sendGetCardInfo() {
            b_2 audioReaderWrapper = null;
            try {
                audioReaderWrapper = d_2.a(mContext);
                audioReaderWrapper.l();
                final DatecsTRRSChipReaderCardInfo cardInfo = new DatecsTRRSChipReaderCardInfo(audioReaderWrapper.e());
                if ((mCardReaderListener != null) &&
                        (!mIsReaderStopping)) {
                    mCardReaderListener.onReadComplete(mDevice, cardInfo);
                } else {
                    Log.w("Card info got back when already stopping");
                    sendError(mDevice, new ChipSigReaderError(2));
                }
                // Runs after the callback or error report, and is skipped if e() or either of
                // those calls throws.
                audioReaderWrapper.k();
            } catch (final c_2 readerException) {
                Log.e("AudioReaderException " + readerException);
                sendError(mDevice, new ChipSigReaderError(readerException.a()));
            } catch (final Exception e) {
                Log.e("Exception " + e);
                // While stopping, generic failures map to code 2 instead of 1, so a read cut short
                // by a stop can be told apart from a reader fault.
                if (mIsReaderStopping) {
                    Log.w("Reader already stopping");
                    sendError(mDevice, new ChipSigReaderError(2));
                } else {
                    sendError(mDevice, new ChipSigReaderError(1));
                }
            } finally {
                if (audioReaderWrapper != null) {
                    audioReaderWrapper.b();
                }
            }
        }

        /**
         * Stays true from a stopFirmwareUpdate call until a cancelled update clears it.
         */
        public boolean isStopFirmwareUpdate() {
            return mStopFirmwareUpdate;
        }

        /**
         * When a listener is set, onStarted fires first and onStopped last. StopReader only ends
         * the loop here, because each command closes its own reader object in finally.
         */
        @Override
        public void run() {
            if (mCardReaderListener != null) {
                mCardReaderListener.onStarted(mDevice);
            }

            final boolean readerIsReady = waitForDeviceReady();

            if (readerIsReady) {
                if (mCardReaderListener != null) {
                    mCardReaderListener.onReady(mDevice);
                }
                // handle reader
                boolean keepRunning = true;
                while (keepRunning) {
                    try {
                        // take() blocks until a command arrives. Any exception, interruption
                        // included, is reported as code 1, and the loop keeps going until
                        // StopReader.
                        final ReaderCommand command = mMessageQueue.take();
                        switch (command.getType()) {
                            case GetCardInfo:
                                sendGetCardInfo();
                                break;
                            case UpdateFirmware:
                                sendUpdateFirmware(command.getFirmwareInformation());
                                break;
                            case StopReader:
                                keepRunning = false;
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
         * Called through the device's stopFirmwareUpdate on the caller's thread; the update sees
         * the flag at its next progress callback.
         */
        public void stopFirmwareUpdate() {
            mStopFirmwareUpdate = true;
        }

    }

    /**
     * Immutable command. Firmware information is set only by the two-argument constructor that
     * updateFirmware uses, and is null otherwise.
     */
    private static class ReaderCommand {
        private final b_2.e_2 mFirmwareInformation;
        private final ReaderCommandType mType;

        ReaderCommand(final ReaderCommandType type) {
            mType = type;
            mFirmwareInformation = null;
        }

        ReaderCommand(final ReaderCommandType type, final b_2.e_2 information) {
            mType = type;
            mFirmwareInformation = information;
        }

        public b_2.e_2 getFirmwareInformation() {
            return mFirmwareInformation;
        }

        public ReaderCommandType getType() {
            return mType;
        }

        @Override
        public String toString() {
            return "ReaderCommand{" +
                    "mType=" + mType +
                    ", mFirmwareInformation=" + mFirmwareInformation +
                    '}';
        }
    }
}

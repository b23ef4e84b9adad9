/*
 * Runs a consumer loop that takes reader commands from a blocking queue one at a time, dispatches
 * each by its type to the matching adapter call, and then blocks on a one-shot latch until next()
 * is called, so only one command is in flight at a time. Producers call queue(), and whoever
 * handles the adapter's response must call next() to release the loop. The listener gets
 * onStarted, then onReady if the device is connected, and onStopped once the loop ends. A device
 * that is not connected gets a transport error instead of any command processing.
 */
package com.fenvevo.readerlib.Devices;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.model.CommandWithTimeout;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.GarneTecReaderError;
import com.fenvevo.readerlib.garnetec.OnReaderResponse;
import com.fenvevo.readerlib.garnetec.GarneTecAdapter;
import com.fenvevo.readerlib.garnetec.model.GarneTecParseErrorException;
import com.fenvevo.readerlib.garnetec.model.readercommands.BaseReaderCommand;
import com.fenvevo.readerlib.garnetec.model.readercommands.EchoCommand;
import com.fenvevo.readerlib.garnetec.model.readercommands.LoadFileCommand;
import com.fenvevo.readerlib.garnetec.model.readercommands.PayloadCommand;
import com.fenvevo.readerlib.garnetec.model.readercommands.ProcessMessageCommand;
import com.fenvevo.readerlib.garnetec.model.readercommands.SetComParamsCommand;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Logic thread which executes GarneTec commands.
 * It is implemented as a {@link Thread} using a classical producer/consumer design.
 * Enqueue requests in the {@link #mMessageQueue} to request the sending of a new command.
 */
public class GarneTecReaderThread extends BaseReaderThread {

    private final GarneTecAdapter mGarneTecAdapter;
    private final GarneTecReaderDevice mDevice;
    /**
     * Set by finish() and read at the top of each loop pass and in sendError(). Once it is set,
     * errors are no longer reported.
     */
    private boolean mIsFinished;
    /**
     * One-shot latch with a count of 1. run() waits on it after dispatching a command and then
     * replaces it, while next() counts it down. A countDown made after the replacement releases
     * the wait for the following command instead.
     */
    private CountDownLatch mBarrier;
    /**
     * Unbounded, so put() in queue() never waits for capacity.
     */
    private LinkedBlockingQueue<BaseReaderCommand> mMessageQueue = new LinkedBlockingQueue<>();

    public GarneTecReaderThread(final GarneTecReaderDevice garneTecReaderDevice,
            final GarneTecAdapter adapter, final CardReaderDevice.OnCardReaderListener callback) {
        super(callback);
        mDevice = garneTecReaderDevice;
        mGarneTecAdapter = adapter;
        // Created here rather than in run(), so a next() that arrives before the first wait still
        // releases it.
        mBarrier = new CountDownLatch(1);
    }

    /**
     * Logs a warning on every check made after finish(), including each suppressed error.
     */
    private boolean hasFinished() {
        if (mIsFinished) {
            Log.w("this reader thread has finished");
        }
        return mIsFinished;
    }

    public void sendDeviceInfoError(final GarneTecParseErrorException garneTecParseErrorException,
            final ConnectionMode connectionMode) {
        mCardReaderListener.onDeviceInfoError(garneTecParseErrorException, connectionMode);
    }

    /**
     * Errors are dropped once finish() has been called. Otherwise this delegates to the
     * three-argument overload with a null third argument.
     */
    public void sendError(final CardReaderDevice readerDevice,
            final GarneTecReaderError error) {
        if (hasFinished()) {
            return;
        }
        sendError(readerDevice, error, null);
    }

    private void sendCardStatus(final OnReaderResponse onReaderResponse) {
        mGarneTecAdapter.cardStatus(onReaderResponse);
    }

    /**
     * Unpacks the raw bytes and the per-command timeout from the wrapper object for the adapter
     * call.
     */
    private void sendData(final CommandWithTimeout commandWithTimeout,
            final OnReaderResponse onReaderResponse) {
        mGarneTecAdapter.sendData(commandWithTimeout.getCommandBytes(), onReaderResponse,
                commandWithTimeout.getTimeout());
    }

    private void sendDeviceInfo(final OnReaderResponse onReaderResponse) {
        mGarneTecAdapter.getDeviceInfo(onReaderResponse);
    }

    private void sendDisplayTextPleaseWait(final OnReaderResponse onReaderResponse) {
        mGarneTecAdapter.displayTextPleaseWait(onReaderResponse);
    }

    private void sendEcho(final byte[] message, final int responseLength,
            final OnReaderResponse onReaderResponse) {
        mGarneTecAdapter.echoCommand(message, responseLength, onReaderResponse);
    }

    private void sendEnterProtectedMode(final OnReaderResponse onReaderResponse) {
        mGarneTecAdapter.enterProtectedMode(onReaderResponse);
    }

    private void sendInitTransaction(final OnReaderResponse onReaderResponse) {
        mGarneTecAdapter.initTransaction(onReaderResponse);
    }

    private void sendLeaveProtectedModeUnencrypted(final OnReaderResponse onReaderResponse) {
        mGarneTecAdapter.leaveProtectedModeUnencrypted(onReaderResponse);
    }

    private void sendLoadFile(final byte[] message, final boolean lastBlock,
            final OnReaderResponse onReaderResponse) {
        mGarneTecAdapter.loadFile(message, lastBlock, onReaderResponse);
    }

    private void sendPrepareFileLoad(final byte[] message,
            final OnReaderResponse onReaderResponse) {
        mGarneTecAdapter.prepareFileLoad(message, onReaderResponse);
    }

    private void sendSetComParams(final OnReaderResponse onReaderResponse,
            final int preCarrierMs, final int rxDivider) {
        mGarneTecAdapter.setComParameters(onReaderResponse, preCarrierMs, rxDivider);
    }

    private void sendWaitForCard(final OnReaderResponse onReaderResponse) {
        mGarneTecAdapter.waitForCard(onReaderResponse);
    }

    /**
     * Only takes effect at the next loop check. A thread blocked in take() still needs one more
     * queued command, and a thread waiting on the latch still needs next(), before it can see the
     * flag and exit.
     */
    public void finish() {
        mIsFinished = true;
    }

    /**
     * Drops all pending commands and releases the current wait. The loop then returns to take()
     * and blocks until a new command is queued.
     */
    public void clearQueue() {
        mMessageQueue.clear();
        next();
    }

    @Override
    public void run() {
        if (mCardReaderListener != null) {
            mCardReaderListener.onStarted(mDevice);
        }

        // When the device is not connected, no command is ever taken. The thread reports
        // TRANSPORT_ERROR and goes straight to onStopped.
        if (mDevice.isConnected()) {
            if (mCardReaderListener != null) {
                mCardReaderListener.onReady(mDevice);
            }

            while (!hasFinished()) {
                try {
                    // Blocks until a producer queues a command.
                    final BaseReaderCommand command = mMessageQueue.take();
                    new StringBuilder("Sending command of type ").append(command.getType().toString());
                    // Cases that need parameters cast to the matching command subtype. If a
                    // command's type does not match its class, the cast fails with
                    // ClassCastException, which is handled by the catch below.
                    switch (command.getType()) {
                        case DeviceInfo:
                            sendDeviceInfo(command.getCallback());
                            break;
                        case SetComParams:
                            final SetComParamsCommand setComParamsCommand
                                    = (SetComParamsCommand) command;
                            sendSetComParams(command.getCallback(),
                                    setComParamsCommand
                                            .getPreCarrierMs(),
                                    setComParamsCommand.getRxDivider());
                            break;
                        case EnterProtectedMode:
                            sendEnterProtectedMode(command.getCallback());
                            break;
                        case ProcessMessage:
                            final ProcessMessageCommand processMessageCommand =
                                    (ProcessMessageCommand) command;
                            sendData(processMessageCommand.getCommandWithTimeout(),
                                    processMessageCommand.getCallback());
                            break;
                        case WaitForCard:
                            sendWaitForCard(command.getCallback());
                            break;
                        case CardStatus:
                            sendCardStatus(command.getCallback());
                            break;
                        case InitTransaction:
                            sendInitTransaction(command.getCallback());
                            break;
                        case DisplayTextPleaseWait:
                            sendDisplayTextPleaseWait(command.getCallback());
                            break;
                        case Echo:
                            final EchoCommand echoCommand =
                                    (EchoCommand) command;
                            sendEcho(echoCommand.getMessage(),
                                    echoCommand.getResponseLength(), echoCommand.getCallback());
                            break;
                        case PrepareFileLoad:
                            final PayloadCommand payloadCommand
                                    = (PayloadCommand) command;
                            sendPrepareFileLoad(payloadCommand.getMessage(),
                                    payloadCommand.getCallback());
                            break;
                        case LoadFile:
                            final LoadFileCommand loadFileCommand
                                    = (LoadFileCommand) command;
                            sendLoadFile(loadFileCommand.getMessage(),
                                    loadFileCommand.isLastBlock(), loadFileCommand.getCallback());
                            break;
                        case LeaveProtectedModeUnencrypted:
                            sendLeaveProtectedModeUnencrypted(command.getCallback());
                            break;
                        // An unhandled type throws. This is caught below and reported as
                        // GENERAL_ERROR, and the loop moves on without waiting on the latch.
                        default:
                            final String error = "Unknown reader command received ";
                            Log.e(error);
                            throw new RuntimeException(error + command.getType());
                    }
                    // Waits until the response handler calls next(), then installs a fresh latch.
                    // Without the fresh latch, the spent one would stay at zero and every later
                    // await would return at once, letting commands overlap.
                    mBarrier.await();
                    mBarrier = new CountDownLatch(1);
                } catch (Exception e) {
                    sendError(mDevice, GarneTecReaderError.GENERAL_ERROR);
                }
            }
        } else {
            // reader is not connected
            sendError(mDevice, GarneTecReaderError.TRANSPORT_ERROR);

        }

        // Reached on both the connected path, after the loop exits, and the unconnected path.
        if (mCardReaderListener != null) {
            mCardReaderListener.onStopped(mDevice);
        }
    }

    /**
     * Releases the wait for the command currently in flight. This must be called once per
     * dispatched command.
     */
    public void next() {
        mBarrier.countDown();
    }

    public void queue(final BaseReaderCommand command) throws InterruptedException {
        mMessageQueue.put(command);
    }

}

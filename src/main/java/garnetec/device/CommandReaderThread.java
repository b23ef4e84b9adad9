/*
 * Serializes device commands on one background loop. Callers enqueue Command objects, and the loop
 * takes each in turn, dispatches it by its code to the matching PinPlusAdapter request, then
 * blocks on a one-shot latch until a response handler calls release(). Only then does the next
 * command go out, so at most one request is outstanding at a time. cancel() drops pending work and
 * unblocks the wait, finish() stops the loop at its next check, and failures are reported through
 * notifyError unless the thread has already finished.
 */
package garnetec.device;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import logging.Log;
import model.ErrorCode;
import model.Message;
import model.TransportType;
import connection.PinPlusAdapter;
import connection.ResponseHandler;
import info.DeviceInfoParseException;
import command.Command;
import command.EchoCommand;
import command.LoadFileCommand;
import command.PrepareFileLoadCommand;
import command.ProcessMessageCommand;

public class CommandReaderThread extends ReaderThread {

	/**
	 * Unbounded queue, so enqueue blocks only if interrupted; the device fills it from other
	 * threads and run() drains it.
	 */
	private LinkedBlockingQueue<Command> commands;
	
	/**
	 * One-shot latch for the command in flight; run() replaces it after each wait, which is why it
	 * is not final.
	 */
	private CountDownLatch responseLatch;
	private final PinPlusAdapter adapter;
	private final GarneTecDevice device;
	/**
	 * Set by finish() and read at the top of each loop pass and in fail(), so errors raised after
	 * shutdown are dropped.
	 */
	private boolean finished;

	public CommandReaderThread(GarneTecDevice device, PinPlusAdapter adapter, Device.Listener listener) {
		super(listener);
		this.commands = new LinkedBlockingQueue<Command>();
		this.device = device;
		this.adapter = adapter;
		this.responseLatch = new CountDownLatch(1);
	}

	
	private boolean isFinished() {
		if (finished) {
			Log.info("this reader thread has finished");
		}
		
		return finished;
	}
	
	
	private void requestCardStatus(ResponseHandler handler) {
		adapter.cardStatus(handler);
	}

	
	private void processMessage(Message message, ResponseHandler handler) {
		adapter.processMessage(message.getData(), handler, message.getTimeout());
	}
	

	private void requestDeviceInfo(ResponseHandler handler) {
		adapter.deviceInfo(handler);
	}
	

	public void reportDeviceInfoError(DeviceInfoParseException e, TransportType transport) {
		listener.onDeviceInfoError(e, transport);
	}
	

	private void requestDisplayTextPleaseWait(ResponseHandler handler) {
		adapter.displayTextPleaseWait(handler);
	}
	
	
	private void echo(byte[] data, int length, ResponseHandler handler) {
		adapter.echo(data, length, handler);
	}
	

	private void requestEnterProtectedMode(ResponseHandler handler) {
		adapter.enterProtectedMode(handler);
	}
	
	
	private void requestInitTransaction(ResponseHandler handler) {
		adapter.initTransaction(handler);
	}
	
	
	private void requestLeaveProtectedMode(ResponseHandler handler) {
		adapter.leaveProtectedMode(handler);
	}
	
	
	private void requestLoadFile(byte[] data, boolean lastPacket, ResponseHandler handler) {
		adapter.loadFile(data, lastPacket, handler);		
	}
	
	
	private void requestPrepareFileLoad(byte[] data, ResponseHandler handler) {
		adapter.prepareFileLoad(data, handler);		
	}
	
	
	private void requestWaitForCard(ResponseHandler handler) {
		adapter.waitForCard(handler);
	}


	/**
	 * Drop pending commands and release a waiting command
	 */
	public void cancel() {
		// Clearing before releasing means the freed loop finds no stale command and blocks in
		// take() until new work arrives.
		commands.clear();
		release();		
	}


	public void finish() {
		this.finished = true;
	}
	
	
	/**
	 * Counting down before run() reaches await is harmless: the count is already zero, so the
	 * await returns at once and the signal is not lost.
	 */
	public void release() {
		responseLatch.countDown();
	}


	/**
	 * Queue command for the reader thread to process
	 * @param command The command to process
	 */
	public void enqueue(Command command) throws InterruptedException {
		commands.put(command);
	}


	/**
	 * After finish(), an interrupted take() or await lands here, and the finished check keeps that
	 * shutdown from being reported as an error.
	 */
	public void fail(Device device, ErrorCode error) {
		if (isFinished())
			return;
		
		notifyError(device, error, null);
	}
	
	
	/** 
	 * Processes queued commands one at a time, waiting for each response
	 */
	@Override
	public void run() {
		if (listener != null) {
			listener.onStarted(device);
		}
		
		// Without a ready adapter no command loop runs; the error is reported and the thread goes
		// straight to onStopped.
		if (!device.isReady()) {
			fail(device, ErrorCode.TRANSPORT_ERROR);
		} 
		else {
			if (listener != null) {
				listener.onReady(device);
			}

			while (!isFinished()) {
				try {					
					Command command = commands.take();
					command.getCode().toString();
					
					// Commands that carry data are cast to their concrete class; a mismatched
					// class throws ClassCastException, which the catch below turns into
					// GENERAL_ERROR.
					switch(command.getCode()) {
					case DisplayTextPleaseWait:
						requestDisplayTextPleaseWait(command.getHandler());
						break;
					case WaitForCard:
						requestWaitForCard(command.getHandler());
						break;					
					case PrepareFileLoad:
						PrepareFileLoadCommand pfl = (PrepareFileLoadCommand)command;
						requestPrepareFileLoad(pfl.getData(), pfl.getHandler());
						break;
					case LoadFile:
						LoadFileCommand lf = (LoadFileCommand)command;
						requestLoadFile(lf.getData(), lf.isLast(), lf.getHandler());
						break;
					case ProcessMessage:
						ProcessMessageCommand pm = (ProcessMessageCommand)command;
						processMessage(pm.getMessage(), pm.getHandler());
						break;
					case CardStatus:
						requestCardStatus(command.getHandler());
						break;
					case Echo:
						EchoCommand cmd = (EchoCommand)command;
						echo(cmd.getData(), cmd.getLength(), cmd.getHandler());
						break;
					case DeviceInfo:
						requestDeviceInfo(command.getHandler());
						break;
					case InitTransaction:
						requestInitTransaction(command.getHandler());
						break;
					case EnterProtectedMode:
						requestEnterProtectedMode(command.getHandler());
						break;
					case LeaveProtectedModeUnencrypted:
						requestLeaveProtectedMode(command.getHandler());
						break;
					// The exception goes to the catch below, so an unknown code fails that one
					// command without ending the loop.
					default:
						Log.log("Unknown reader command received ");
						throw new RuntimeException("Unknown reader command received " + command.getCode());
					}

					// Wait until the response handler releases the latch
					responseLatch.await();
					// A CountDownLatch cannot be reset, so reusing the spent one would let every
					// later await return immediately.
					responseLatch = new CountDownLatch(1);
					
				}
				catch (Exception e) {
					// Also catches the interrupt from stopReader(); the loop then re-checks
					// finished and exits. Any other failure leaves the loop running for the next
					// queued command.
					fail(device, ErrorCode.GENERAL_ERROR);
				} 
			}
		}

		if (listener != null) {
			listener.onStopped(device);
		}
	}
}

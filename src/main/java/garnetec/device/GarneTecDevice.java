/*
 * Exposes the reader's operations as methods that each wrap a request in a Command with its own
 * ResponseHandler and queue it on a CommandReaderThread. Every successful handler must call
 * readerThread.release() so the reader sends the next queued command, while failures route through
 * onTransportError to handleTransportError, which cancels the queue and reports the error. The
 * adapter is built by createAdapter(), must be ready before startReader() launches the thread, and
 * is disconnected and dropped by stopReader(). Parsed device info is cached and drives getConfig()
 * and getMaxLength(), and several results chain a fresh device info request.
 */
package garnetec.device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import logging.Log;
import core.DeviceModels;
import core.Environment;
import model.CommandCode;
import model.DeviceConfig;
import model.ErrorCode;
import model.Message;
import model.Response;
import model.Transport;
import model.TransportType;
import connection.Connection;
import connection.PinPlusAdapter;
import connection.ResponseHandler;
import info.DeviceInfoParseException;
import info.DisplayItem;
import info.GarneTecDeviceInfo;
import command.Command;
import command.LoadFileCommand;
import command.PrepareFileLoadCommand;
import command.ProcessMessageCommand;
import protocol.ResponseStatus;
import util.ByteUtils;

public class GarneTecDevice extends Device implements Connection.Listener {

	/**
	 * Null until startReader() and again after stopReader(); response handlers dereference it when
	 * results arrive.
	 */
	private CommandReaderThread readerThread;
	protected Transport transport;

	/**
	 * Stays null until the first device info response parses; a later parse failure keeps the
	 * previous value.
	 */
	private GarneTecDeviceInfo deviceInfo;
	private PinPlusAdapter adapter;
	private boolean enabled;

	/**
	 * The reader thread is not created here; startReader() creates it once an adapter exists and
	 * is ready.
	 */
	public GarneTecDevice(Environment environment, Settings settings, Transport transport) {
		super(environment, settings);
		this.readerThread = null;
		this.transport = transport;
	}


	private void handleTransportError(ErrorCode error, List<Response> responses) {

		Log.log("onTransportError() " + error);

		// If we have not been already connected then bubble up the
		// transport error so we can fail detection early on.
		if (!isConnected()) {
			Log.warn("Device not ready, failing detection");
			// Closing and reporting a null device lets detection fail here instead of waiting on
			// commands that could never be queued.
			close();
			getManager().onDeviceChanged(null);
			return;
		}

		CommandReaderThread thread = readerThread;
		if (thread == null) {
			Log.info("reader thread is already dead, ignoring");
			return;
		}

		// cancel() drops queued commands and releases the latch so the reader stops waiting for a
		// response that will not come; the partial responses, possibly null, go out with the
		// error.
		thread.cancel();
		thread.notifyError(this, error, responses);
	}


	/**
	 * Send a command to the reader
	 * @param command Command object
	 * @return False if interrupted while queueing the command, true otherwise
	 */
	private boolean sendCommand(Command command) {
		try {
			// Queue the command to the reader if connected
			if (!isConnected()) {
				// A disconnected device reports GENERAL_ERROR but still returns true, since false
				// is kept for an interrupted enqueue.
				reportError(ErrorCode.GENERAL_ERROR);
				return true;
			}
			
			Objects.toString(command);
			readerThread.enqueue(command);

		} catch (InterruptedException e) {
			return false;
		}

		return true;
	}


	private void resetAdapter() {
		if (adapter != null) {
			adapter.reset();
		}
		else {
			throw new IllegalStateException("PinPlusAdapter is null");
		}
	}


	/**
	 * ENTER PROTECTED MODE AS PIN+
	 */

	/**
	 * Notify device to enter protected mode
	 */
	public boolean enterProtectedMode() {

		Command command = new Command(CommandCode.EnterProtectedMode, new ResponseHandler() {

			@Override 
			public void onError(ErrorCode error) {
				GarneTecDevice.this.onTransportError(error);

			}

			@Override 
			public void onResult(byte[] data) {			
				ByteUtils.describe(data, false);
				// Released before the listener runs, so the reader can send the next command even
				// if the listener is slow or throws.
				readerThread.release();
				listener.onEnteredProtectedMode(GarneTecDevice.this, new Response(data));		
			}

		});

		return sendCommand(command);
	}


	/**
	 * GET DEVICE INFO
	 **/

	/**
	 * Last received device information
	 */
	public GarneTecDeviceInfo getDeviceInfo() {
		return deviceInfo;
	}


	public boolean isEnabled() {
		return enabled;
	}


	/**
	 * NOTIFY START TRANSACTION
	 */

	/**
	 * Notify reader start of payment transaction processing.
	 */
	public boolean initTransaction() {

		Command command = new Command(CommandCode.InitTransaction, new ResponseHandler() {

			@Override 
			public void onError(ErrorCode error) {
				GarneTecDevice.this.onTransportError(error);
			}

			@Override 
			public void onResult(byte[] data) {
				readerThread.release();
				if (listener != null) {
					listener.onProcessedMessage(GarneTecDevice.this, Collections.singletonList(new Response(data)));
				}
			}

		});

		return sendCommand(command);
	}


	/**
	 * PROCESS PIN+ MESSAGES
	 */

	public boolean processMessage(String message) {
		return sendCommand(new ProcessMessageCommand(new ResponseHandler() {

			@Override 
			public void onError(ErrorCode error) {
				GarneTecDevice.this.onTransportError(error);
			}


			@Override 
			public void onResult(byte[] data) {
				ByteUtils.describe(data, false);
				// Once the reader is released, the device info request is queued behind any
				// commands already waiting.
				readerThread.release();

				// after successfully processing PIN+ messages 
				requestDeviceInfo();
			}

		}, new Message(message, 5000)));
	}


	/**
	 * LEAVE PROTECTED MODE UNENCRYPTED
	 */

	/**
	 * Notify device to leave protected mode in unencrypted mode
	 */
	public boolean leaveProtectedModeUnencrypted() {

		Command command = new Command(CommandCode.LeaveProtectedModeUnencrypted, 
				new ResponseHandler() {

			@Override 
			public void onError(ErrorCode error) {
				GarneTecDevice.this.onTransportError(error);
			}


			@Override 
			public void onResult(byte[] data) {
				ByteUtils.describe(data, false);

				readerThread.release();

				// After leaving protected mode we should request new device information
				requestDeviceInfo();
			}

		});

		return sendCommand(command);
	}



	/**
	 * LOAD FILE
	 */

	/**
	 * Notify device to load file
	 * 
	 * @param data
	 *            The file to load
	 */
	public boolean loadFile(byte[] data, boolean lastPacket) {
		return sendCommand(new LoadFileCommand(data, lastPacket, new ResponseHandler() {

			@Override 
			public void onError(ErrorCode error) {
				Log.log("Exception: " + error);
				GarneTecDevice.this.onTransportError(error);
			}


			@Override 
			public void onResult(byte[] data) {
				ByteUtils.describe(data, false);

				readerThread.release();

				// A non-success status fails the reader with GENERAL_ERROR instead of handing the
				// response to the listener, unlike prepareFileLoad.
				if (ResponseStatus.isSuccess(data)) {
					if (listener != null) {
						listener.onLoadFileResult(GarneTecDevice.this);
					}
				} 
				else {
					Log.log("Load file failed: " + ByteUtils.describe(data, false));
					readerThread.fail(GarneTecDevice.this, ErrorCode.GENERAL_ERROR);
				}

			}

		}));
	}


	public boolean prepareFileLoad(byte[] data) {
		return sendCommand(new PrepareFileLoadCommand(CommandCode.PrepareFileLoad, data, new ResponseHandler() {

			@Override 
			public void onError(ErrorCode error) {
				Log.log("Error: " + error);
				GarneTecDevice.this.onTransportError(error);
			}


			@Override 
			public void onResult(byte[] data) {
				ByteUtils.describe(data, false);
				readerThread.release();

				if (ResponseStatus.isSuccess(data)) {
					// Device event (file load was received properly)
					if (listener != null) {
						listener.onPrepareFileLoadResult(GarneTecDevice.this);					 
					}
				} 
				else {
					// Here the raw response reaches the listener along with GENERAL_ERROR, and the
					// reader is not failed.
					Log.log("Prepare file load failed: " + ByteUtils.describe(data, false));
					if (listener != null) {
						listener.onError(GarneTecDevice.this, Collections.singletonList(new Response(data)), ErrorCode.GENERAL_ERROR);
					}
				}

			}

		}));
	}


	/**
	 * List Processing 
	 */
	public boolean processMessages(final List<Message> messages) {

		// One handler is shared by every message in the batch so it can gather all responses, in
		// arrival order, into one list.
		ResponseHandler handler = new ResponseHandler() {

			final List<Response> responses = new ArrayList<Response>();

			@Override 
			public void onError(ErrorCode error) {
				// Hands over the responses gathered so far; if the second of three messages fails,
				// for example, the error carries a one-element list.
				GarneTecDevice.this.handleTransportError(error, responses);
			}


			@Override 
			public void onResult(byte[] data) {
				ByteUtils.describe(data, false);
				readerThread.release();

				Response response = new Response(data);
				responses.add(response);

				// Notify the listener once every queued message has a response
				if (responses.size() == messages.size()) {
					responses.size();
					if (listener != null) {
						listener.onProcessedMessage(GarneTecDevice.this, responses);
					}
				}
			}
		};

		// An empty list queues nothing, returns true and never calls the listener. If an enqueue
		// is interrupted, the messages already queued stay queued, so their responses can still
		// arrive but never reach the batch total.
		for (Message message : messages) {
			if (!sendCommand(new ProcessMessageCommand(handler, message))) {
				Log.log("Error queueing commands");
				return false;
			}
		}

		return true;
	}


	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}


	/**
	 * DISPLAY LIST
	 */
	public void displayItems(List<DisplayItem> display) {
		// Goes straight to the adapter, bypassing the command queue and the response latch.
		if (adapter != null) {
			adapter.displayItems(display);
		} 
		else {
			throw new IllegalStateException("PinPlusAdapter is null");
		}

	}

	/**
	 * WAIT FOR CARD
	 */
	public boolean waitForCard() {
		return sendCommand(new Command(CommandCode.WaitForCard, 
				new ResponseHandler() {

			@Override 
			public void onError(ErrorCode error) {
				GarneTecDevice.this.onTransportError(error);
			}


			@Override 
			public void onResult(byte[] data) {
				ByteUtils.describe(data, false);
				readerThread.release();				
				if (listener != null) {
					listener.onWaitingForCardResultGarneTec(GarneTecDevice.this, new Response(data));
				}
			}

		}));
	}


	@Override
	public void connect() {
		// Only hands this device to the manager; the adapter and reader come from createAdapter()
		// and startReader().
		getManager().onDeviceChanged(this);
	}


	@Override
	public void onTransportError(ErrorCode error) {
		handleTransportError(error, null);
	}


	@Override
	public void release() {
		adapter.shutdown();
	}


	/**
	 * Device Information and states
	 */

	@Override
	public int getMaxLength() {
		// Falls back to the base class limit until device info has been parsed.
		if (getDeviceInfo() != null) {
			return getDeviceInfo().getMaxLength();
		}
		else {
			return super.getMaxLength();
		}
	}


	@Override
	public DeviceConfig getConfig() {
		if (deviceInfo == null) {
			return null;
		}

		return deviceInfo.getConfig(transport);
	}


	@Override
	public boolean isReady() {
		return adapter != null && adapter.isReady();
	}


	@Override
	public boolean isConnected() {
		// Needs both an adapter and the started state; handleTransportError uses this to tell a
		// failed detection from a live session.
		return adapter != null && state == State.STATE_STARTED;
	}


	/**
	 * Background threads
	 */
	@Override
	protected boolean startReader() {		
		// A reader that is still running is kept, and false tells the caller that no new thread
		// was started.
		if (readerThread != null && readerThread.isAlive()) {
			return false;
		}

		// Start a reader only if adapter is ready... 
		if (!isReady()) {
			return false;
		}

		readerThread = new CommandReaderThread(this, adapter, listener);
		readerThread.start();

		return true;
	}


	/**
	 * Background Threads / cleanup
	 */
	@Override
	protected boolean stopReader() {
		// True only when a reader existed; the adapter is disconnected either way.
		boolean retval = false;

		if (readerThread != null) {
			// finish() comes before interrupt() so the interrupt the reader then hits is swallowed
			// by fail() instead of being reported.
			readerThread.finish();
			readerThread.interrupt();
			readerThread = null;	
			retval = true;
		}

		if (adapter != null) {
			adapter.disconnect();
			adapter = null;	
		}

		return retval;
	}


	public void createAdapter() {
		// Must run before startReader(), which refuses to start while isReady() is false for lack
		// of an adapter.
		adapter = new PinPlusAdapter(getContext(), transport, this);
	}


	/**
	 * Send Card Status
	 */
	public boolean getCardStatus() {
		return sendCommand(new Command(CommandCode.CardStatus, new ResponseHandler() {

			@Override 
			public void onError(ErrorCode error) {
				GarneTecDevice.this.onTransportError(error);
			}

			@Override 
			public void onResult(byte[] data) {
				readerThread.release();
				if (listener != null) {
					listener.onCardStatusResult(GarneTecDevice.this, new Response(data));
				}
			}

		}));
	}


	/**
	 * Send Request Device Information
	 * @return False if interrupted while queueing the command, true otherwise
	 */
	public boolean requestDeviceInfo() {

		ResponseHandler callback = new ResponseHandler() {

			@Override 
			public void onError(ErrorCode error) {
				GarneTecDevice.this.onTransportError(error);
			}


			@Override 
			public void onResult(byte[] data) {
				ByteUtils.describe(data, false);
				readerThread.release();

				try {
					// If the constructor throws, the assignment is skipped and any earlier device
					// info stays cached.
					deviceInfo = new GarneTecDeviceInfo(new Response(data)); 	
				}
				catch (DeviceInfoParseException e) {
					Log.log("Error parsing PIN+ device info");
					if (Environment.getInstance().isDebuggable()) {
						// Debuggable builds rethrow so parse errors surface at once; otherwise the
						// error is reported and the reader is failed.
						throw e;
					}

					readerThread.reportDeviceInfoError(e, transport.getType());
					readerThread.fail(GarneTecDevice.this, ErrorCode.GENERAL_ERROR);
					return;
				}

				Objects.toString(deviceInfo);

				// Reset the adapter for supported Bluetooth Smart models with recent enough firmware
				if (DeviceModels.isSupported(transport.getAddress())
						&& transport.getType() == TransportType.BLUETOOTH_SMART
						&& getConfig().getVersion() >= 0x1002408) {
					resetAdapter();
				}

				// Notify device info received
				if (listener != null) {
					listener.onDeviceInfoReceived(GarneTecDevice.this);					
				}
			}

		};

		return sendCommand(new Command(CommandCode.DeviceInfo, callback));
	}


	/**
	 * DISPLAY TEXT PLEASE WAIT
	 */


	public void setCallback(ResponseHandler callback) {
		// Passes the callback straight to the adapter, so createAdapter() must have run first.
		adapter.setCallback(callback);
	}

	/**
	 * Sends Display Text Please Wait
	 * @return False if interrupted while queueing the command, true otherwise
	 */
	public boolean displayTextPleaseWait() {
		return sendCommand(new Command(CommandCode.DisplayTextPleaseWait, new ResponseHandler() {

			@Override 
			public void onError(ErrorCode error) {
				GarneTecDevice.this.onTransportError(error);
			}

			@Override 
			public void onResult(byte[] data) {
				ByteUtils.describe(data, false);
				readerThread.release();	

				if (listener != null) {
					listener.onDisplayTextPleaseWait(GarneTecDevice.this);
				}

			}

		}));
	}

}

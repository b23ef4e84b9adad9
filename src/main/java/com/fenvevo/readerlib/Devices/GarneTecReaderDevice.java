/*
 * Drives a card reader by wrapping each operation in a command object that carries its own
 * response callback and queuing it on a dedicated reader thread, which talks to the device through
 * the adapter. Every result callback first calls next() on that thread, then wraps the raw bytes
 * in a ReaderResponse and, where a listener is set, reports to it. The lifecycle runs in order:
 * attachDevice builds the adapter, the adapter reports back through onTransportReady or
 * onTransportError, startReaderThread needs a connected adapter, and stopReaderThread tears down
 * both the thread and the adapter. Device info parsed from the deviceInfo response is cached and
 * feeds getDeviceInfo and getBatteryLevel.
 */
package com.fenvevo.readerlib.Devices;

import android.util.Base64;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.CommandWithTimeout;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.GarneTecReaderError;
import com.fenvevo.readerlib.model.ReaderCommandType;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.garnetec.OnReaderResponse;
import com.fenvevo.readerlib.garnetec.GarneTecAdapter;
import com.fenvevo.readerlib.garnetec.TransportController;
import com.fenvevo.readerlib.garnetec.model.GarneTecDeviceInfo;
import com.fenvevo.readerlib.garnetec.model.GarneTecParseErrorException;
import com.fenvevo.readerlib.garnetec.model.UnprotectedCommand;
import com.fenvevo.readerlib.garnetec.model.readercommands.BaseReaderCommand;
import com.fenvevo.readerlib.garnetec.model.readercommands.EchoCommand;
import com.fenvevo.readerlib.garnetec.model.readercommands.LoadFileCommand;
import com.fenvevo.readerlib.garnetec.model.readercommands.PayloadCommand;
import com.fenvevo.readerlib.garnetec.model.readercommands.ProcessMessageCommand;
import com.fenvevo.readerlib.garnetec.model.readercommands.SetComParamsCommand;
import com.fenvevo.readerlib.garnetec.util.Utils;
import com.fenvevo.readerlib.utils.HexUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * PIN+ family device.
 */
public class GarneTecReaderDevice extends CardReaderDevice implements TransportController.TransportControllerListener {
	/**
	 * Only stored and returned here; callers set it through setHasTriedToLeaveProtected.
	 */
	private boolean mHasTriedToLeaveProtected;

	/**
	 * Created in startReaderThread and nulled in stopReaderThread; result callbacks dereference
	 * it.
	 */
	private GarneTecReaderThread mReaderThread = null;
	
	protected ReaderParameters mReaderParameters;
	/**
	 * Set by attachDevice and nulled by stopReaderThread; while it is null, isReady and
	 * isConnected are both false.
	 */
	private GarneTecAdapter mGarneTecAdapter;
	
	/**
	 * Stays null until a deviceInfo response parses; until then getDeviceInfo returns null and
	 * getBatteryLevel falls back to the superclass.
	 */
	private GarneTecDeviceInfo mGarneTecDeviceInfo;

    /**
     * Compared with getFirmwareVersionInt() using >=, so firmware exactly at this value already
     * qualifies for the new EOM handling.
     */
    public static final int FIRST_FIRMWARE_WITH_NEW_EOM_SUPPORT = 0x01002408;


	/**
	 * Does not create the adapter; attachDevice must run before anything that needs it.
	 */
	public GarneTecReaderDevice(CardReaderManager manager, DeviceId deviceId, ReaderParameters readerParameters) {
		super(manager, deviceId);
		mReaderParameters = readerParameters;
	}

	/**
	 * Queues only when isReady holds, meaning an adapter exists and the state is STARTED;
	 * otherwise it reports GENERAL_ERROR through onCardReaderError and returns false, so callers
	 * learn of the failure both ways.
	 */
	private boolean queueReaderCommand(BaseReaderCommand command) {
		boolean queued = false;
		try {
			if (isReady()) {
				new StringBuilder("Queuing ").append(command);
				mReaderThread.queue(command);
				queued = true;
			} else {
				onCardReaderError(GarneTecReaderError.GENERAL_ERROR);
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag so code further up the stack can still see the
			// interrupt; the method then returns false.
			Thread.currentThread().interrupt();
			Log.e("Interrupted while queuing " + command);
		}
		return queued;
	}

    /**
     * Precondition: attachDevice has run and stopReaderThread has not cleared the adapter.
     */
    private void setNewEOMSupported() {
        if (mGarneTecAdapter == null)
            throw new IllegalStateException("GarneTecAdapter is null");
        mGarneTecAdapter.setNewEOMSupported();
    }

	/**
	 * Passes this as the transport listener, which is how onTransportReady and onTransportError
	 * get called.
	 */
	public void attachDevice() {
		mGarneTecAdapter = new GarneTecAdapter(getContext(), mReaderParameters, this);
	}

	public boolean cardStatus() {
		return queueReaderCommand(new BaseReaderCommand(ReaderCommandType.CardStatus, new OnReaderResponse() {
			
			@Override
			public void onResult(byte[] result) {
				// next() is called before the listener is notified, the same order used in every
				// result callback in this class.
				mReaderThread.next();
				if (mListener != null) {
					mListener.onCardStatusResult(GarneTecReaderDevice.this, new ReaderResponse(result));
				}
			}

            @Override
            public void onError(GarneTecReaderError e) {
                onTransportError(e);
            }
        }));
	}

	/**
	 * Parses the response into mGarneTecDeviceInfo; the listener is told only when parsing
	 * succeeds.
	 */
	public boolean deviceInfo() {
    	return queueReaderCommand(new BaseReaderCommand(ReaderCommandType.DeviceInfo, new OnReaderResponse() {
    		
    		@Override
    		public void onResult(byte[] result) {    
    			new StringBuilder("result: ").append(HexUtils.bsToString(result, false));
    			mReaderThread.next();

    			try {
    				mGarneTecDeviceInfo = new GarneTecDeviceInfo( new ReaderResponse(result));          
    			} catch (GarneTecParseErrorException e) {
    				Log.e("Error parsing PIN+ device info");
    				// On internal builds the parse error is rethrown from the callback; on other
    				// builds it is reported twice, as a device-info error carrying the connection
    				// mode and as a GENERAL_ERROR, and the callback returns before any listener
    				// call.
    				if (CardReaderManager.getInstance().isInternalBuild())
    					throw e;
    				mReaderThread.sendDeviceInfoError(e, mReaderParameters.getConnectionMode());
    				mReaderThread.sendError(GarneTecReaderDevice.this, GarneTecReaderError.GENERAL_ERROR);
    				return;
    			}

    			new StringBuilder("Device info received ").append(mGarneTecDeviceInfo);
                // All three must hold: a GMX reader, a Bluetooth Smart connection, and firmware at
                // or above the threshold. getDeviceInfo cannot be null here because
                // mGarneTecDeviceInfo was just assigned.
                if (mReaderParameters.getReaderType() == ReaderType.GARNETEC_GMX &&
                        mReaderParameters.getConnectionMode() == ConnectionMode.BLUETOOTH_SMART &&
                        getDeviceInfo().getFirmwareVersionInt() >= FIRST_FIRMWARE_WITH_NEW_EOM_SUPPORT) {
                    setNewEOMSupported();
                }
    			if (mListener != null) {
    				mListener.onDeviceInfoReceived(GarneTecReaderDevice.this);
    			}
    		}

            @Override
            public void onError(GarneTecReaderError e) {
                onTransportError(e);
            }
        }));
    }

	@Override
	public void disconnect() {
		// Has no null check, so it must only be called while the adapter exists, after
		// attachDevice and before stopReaderThread.
		mGarneTecAdapter.disconnect();
	}
	
	/**
	 * Goes straight to the adapter rather than through queueReaderCommand, so isReady is not
	 * checked and the caller's listener receives the response.
	 */
	public void displayTextInsertCard(OnReaderResponse listener) {
		mGarneTecAdapter.displayTextInsertCard(listener);
	}

    public boolean displayTextPleaseWait() {
    return queueReaderCommand(new BaseReaderCommand(ReaderCommandType.DisplayTextPleaseWait, new OnReaderResponse() {

        @Override
        public void onResult(byte[] result) {
            new StringBuilder("onCommand_displayTextPleaseWait.result: ").append(HexUtils.bsToString(result, false));
            mReaderThread.next();
            if (mListener != null) {
                mListener.onDisplayTextPleaseWait(GarneTecReaderDevice.this);
            }
        }

        @Override
        public void onError(GarneTecReaderError e) {
            onTransportError(e);
        }
    }));
}
	
	/**
	 * A transport error goes to onTransportError, but a device reply that fails
	 * Utils.responseSuccessful goes only to the listener's onError, wrapped in a one-element list;
	 * that path leaves the queue intact.
	 */
	public boolean echo(byte[] data, int length) {
		OnReaderResponse listener = new OnReaderResponse() {

			@Override
			public void onResult(byte[] result) {
				new StringBuilder("\"onCommand_Echo.result:  ").append(HexUtils.bsToString(result, false));
				mReaderThread.next();
				if (Utils.responseSuccessful(result)) {
					if (mListener != null) {
						mListener.onEchoResult(GarneTecReaderDevice.this, new ReaderResponse(result));
					}
				} else {
					Log.e("Echo Command failed: " + HexUtils.bsToString(result, false));
					if (mListener != null) {
						mListener.onError(GarneTecReaderDevice.this, Collections.singletonList(new ReaderResponse(result)),
								GarneTecReaderError.GENERAL_ERROR);
					}
				}
				
				new StringBuilder("onCommand_Echo.result: ").append(HexUtils.bsToString(result, false));
			}

            @Override
            public void onError(GarneTecReaderError e) {
                onTransportError(e);
            }
        };
		return queueReaderCommand(new EchoCommand(data, length, listener));
	}
	
	public boolean enterProtectedMode() {
		return queueReaderCommand(new BaseReaderCommand(ReaderCommandType.EnterProtectedMode, new OnReaderResponse() {
			
			@Override
			public void onResult(byte[] result) {
				// According to the log text, the result bytes are the KSN; they are passed on
				// unparsed inside a ReaderResponse.
				new StringBuilder("result (KSN): ").append(HexUtils.bsToString(result, false));
				mReaderThread.next();
				mListener.onEnteredProtectedMode(GarneTecReaderDevice.this, new ReaderResponse(result));
			}

            @Override
            public void onError(GarneTecReaderError e) {
                onTransportError(e);
            }
        }));
	}
	
	@Override
	public int getBatteryLevel() {
		// The percent comes from the cached device info once deviceInfo has succeeded; before that
		// the superclass value is returned.
		if (getGarneTecDeviceInfo() != null) {
			return getGarneTecDeviceInfo().getBatteryStatePercent();
		} else {
			return super.getBatteryLevel();
		}
	}

	public ConnectionMode getConnectionMode() {
		if (mGarneTecAdapter == null)
			throw new IllegalStateException("GarneTecAdapter is null");
		return mGarneTecAdapter.getConnectionMode();
	}

	@Override
	public CardReaderDeviceInfo getDeviceInfo() {
		if (mGarneTecDeviceInfo == null) {
			return null;
		} else {
			// Builds a fresh CardReaderDeviceInfo from the cached data and the reader parameters
			// on each call.
			return mGarneTecDeviceInfo.getCardReaderDeviceInfo(mReaderParameters);
		}
	}

	
	public GarneTecDeviceInfo getGarneTecDeviceInfo() {
		return mGarneTecDeviceInfo;
	}
	
	public boolean hasTriedToLeaveProtectedMode() {
		return mHasTriedToLeaveProtected;
	}

	/**
	 * Reports through onProcessedMessage as a one-element list, the same callback processMessages
	 * uses.
	 */
	public boolean initTransaction() {
		return queueReaderCommand(new BaseReaderCommand(ReaderCommandType.InitTransaction, new OnReaderResponse() {

			@Override
			public void onResult(byte[] result) {
				mReaderThread.next();
				if (mListener != null) {
					mListener.onProcessedMessage(GarneTecReaderDevice.this, Collections.singletonList(new ReaderResponse(result)));
				}
			}

            @Override
            public void onError(GarneTecReaderError e) {
                onTransportError(e);
            }
        }));
	}
	
	@Override
	public boolean isConnected() {
		return mGarneTecAdapter != null && mGarneTecAdapter.isTransportConnected();
	}
	
	@Override
	public boolean isReady() {
		return mGarneTecAdapter != null && mReaderState == ReaderState.STATE_STARTED;
	}

	/**
	 * Sends macKSN as a process-message command with a timeout value of 5000. The result bytes are
	 * not inspected: any result chains into deviceInfo() so the cached device info is refreshed.
	 */
	public boolean leaveProtectedMode(String macKSN) {
		return queueReaderCommand(new ProcessMessageCommand(new OnReaderResponse() {
			
			@Override
			public void onResult(byte[] result) {
				new StringBuilder("leaveProtectedMode.result: ").append(HexUtils.bsToString(result, false));
				mReaderThread.next();
				deviceInfo();
			}

            @Override
            public void onError(GarneTecReaderError e) {
                onTransportError(e);
            }
        }, new CommandWithTimeout(macKSN, 5000)));
	}
	
	/**
	 * Same chain as leaveProtectedMode: any result triggers a new deviceInfo() request.
	 */
	public boolean leaveProtectedModeUnencrypted() {
		return queueReaderCommand(new BaseReaderCommand(ReaderCommandType.LeaveProtectedModeUnencrypted, new OnReaderResponse() {
			
			@Override
			public void onResult(byte[] result) {
				new StringBuilder("leaveProtectedModeUnencrypted.result: ").append(HexUtils.bsToString(result, false));
				mReaderThread.next();
				deviceInfo();
			}

            @Override
            public void onError(GarneTecReaderError e) {
                onTransportError(e);
            }
        }));
	}

	/**
	 * An unsuccessful reply goes through the reader thread's sendError rather than straight to the
	 * listener's onError as in prepareFileLoad. A transport failure goes through onTransportError
	 * and clears the queue.
	 */
	public boolean loadFile(byte[] file, boolean finished) {
		return queueReaderCommand(new LoadFileCommand(file, finished, new OnReaderResponse() {

			@Override
			public void onResult(byte[] result) {
				new StringBuilder("onCommand_loadFile.result: ").append(HexUtils.bsToString(result, false));
				mReaderThread.next();
				if (Utils.responseSuccessful(result)) {
					if (mListener != null) {
						mListener.onLoadFileResult(GarneTecReaderDevice.this);
					}
				} else {
					Log.e("Load file failed: " + HexUtils.bsToString(result, false));
					mReaderThread.sendError(GarneTecReaderDevice.this, GarneTecReaderError.GENERAL_ERROR);
				}
			}

			@Override
			public void onError(GarneTecReaderError cardReaderError) {
				Log.e("Exception: " + cardReaderError);
				onTransportError(cardReaderError);
			}
		}));
	}

	@Override
	public void onTransportError(GarneTecReaderError cardReaderError) {
		onTransportError(cardReaderError, null);
	}
	
	/**
	 * substandResults carries whatever responses arrived before the failure; it is null for single
	 * commands.
	 */
	private void onTransportError(GarneTecReaderError cardReaderError, List<ReaderResponse> substandResults) {
		Log.e("onTransportError() " + cardReaderError);
		// Not ready means the adapter is missing or the state is not STARTED, so the failure is
		// treated as failed detection: the device stops and the manager receives a null
		// attachment.
		if (!isReady()) {
			Log.i("Device not ready, failing detection");
			stop();
			getManager().deviceAttached(null);
			return;
		}

		if (mReaderThread == null) {
			Log.w("reader thread is already dead, ignoring");
			return;
		}
		// Queued commands are dropped before the error is forwarded, so nothing queued earlier is
		// sent after a failure.
		mReaderThread.clearQueue();
		mReaderThread.sendError(GarneTecReaderDevice.this, cardReaderError, substandResults);
	}

	@Override
	public void onTransportReady() {
		// Tells the manager this device is attached once the transport is up.
		getManager().deviceAttached(this);
	}

	/** Sends the prepare-file-load command with the given data to the reader. */
	public boolean prepareFileLoad(byte[] data) {
		return queueReaderCommand(new PayloadCommand(ReaderCommandType.PrepareFileLoad, data, new OnReaderResponse() {

			@Override
			public void onResult(byte[] result) {
				new StringBuilder("onCommand_prepareFileLoad.result: ").append(HexUtils.bsToString(result, false));
				mReaderThread.next();
				// A failed reply is reported straight to the listener's onError as a one-element
				// list; the queue is not cleared.
				if (Utils.responseSuccessful(result)) {
					if (mListener != null) {
						mListener.onPrepareFileLoadResult(GarneTecReaderDevice.this);
					}
				} else {
					Log.e("Prepare file load failed: " + HexUtils.bsToString(result, false));
					if (mListener != null) {
						mListener.onError(GarneTecReaderDevice.this, Collections.singletonList(new ReaderResponse(result)),
								GarneTecReaderError.GENERAL_ERROR);
					}
				}
			}

			@Override
			public void onError(GarneTecReaderError cardReaderError) {
				Log.e("Error: " + cardReaderError);
				onTransportError(cardReaderError);
			}
		}));
	}

	public boolean processMessage(CommandWithTimeout command) {
		return processMessages(Collections.singletonList(command));
	}

	/**
	 * All commands share one listener, whose list collects responses in the order they arrive.
	 * With three commands, nothing is posted until the third result comes in, and then the
	 * listener gets all three at once.
	 */
	public boolean processMessages(List<CommandWithTimeout> commandsWithTimeout) {
		OnReaderResponse listener = new OnReaderResponse() {
			final List<ReaderResponse> mReaderResponseWithStatuses = new ArrayList<ReaderResponse>();

			@Override
			public void onResult(byte[] result) {
				new StringBuilder("onCommand_ProcessMessage(): result: ").append(HexUtils.bsToString(result, false));
				mReaderThread.next();
				final ReaderResponse readerResponse = new ReaderResponse(result);
				mReaderResponseWithStatuses.add(readerResponse);

				// If the list is empty the loop below never runs, true is returned, and this check
				// never fires.
				if (mReaderResponseWithStatuses.size() == commandsWithTimeout.size()) {
					new StringBuilder("Posting result: ").append(mReaderResponseWithStatuses.size());
					if (mListener != null) {
						mListener.onProcessedMessage(GarneTecReaderDevice.this, mReaderResponseWithStatuses);
					}
				}
			}

			@Override
			public void onError(GarneTecReaderError cardReaderError) {
				// An error mid-batch forwards the responses collected so far, for example one of
				// three.
				onTransportError(cardReaderError, mReaderResponseWithStatuses);
			}
		};

		// If queuing fails partway, commands already queued stay queued, and false is returned.
		for (CommandWithTimeout commandTimeout : commandsWithTimeout) {
			if (!queueReaderCommand(new ProcessMessageCommand(listener, commandTimeout))) {
				Log.e("Error queueing commands");
				return false;
			}
		}
		return true;
	}

	/**
	 * timeoutSeconds and lineHeight are handed to SetComParamsCommand; the result only triggers
	 * onSetComParams, with no success check.
	 */
	public boolean setComParameters(int timeoutSeconds, int lineHeight) {
		return queueReaderCommand(new SetComParamsCommand(ReaderCommandType.SetComParams, new OnReaderResponse() {

			@Override
			public void onResult(byte[] result) {
				new StringBuilder("result: ").append(HexUtils.bsToString(result, false));
				Base64.encodeToString(result, Base64.NO_WRAP);
				mReaderThread.next();
				if (mListener != null) {
					mListener.onSetComParams(GarneTecReaderDevice.this);
				}
			}

            @Override
            public void onError(GarneTecReaderError e) {
                onTransportError(e);
            }
        }, timeoutSeconds, lineHeight));
	}
	
	public void setHasTriedToLeaveProtected(boolean hasTriedToLeaveProtected) {
		mHasTriedToLeaveProtected = hasTriedToLeaveProtected;
	}

	public void setUnprotectedCommands(List<UnprotectedCommand> supportedCommands) {
		// Same precondition as setNewEOMSupported: the adapter must exist.
		if (mGarneTecAdapter == null)
			throw new IllegalStateException("GarneTecAdapter is null");
		mGarneTecAdapter.setUnprotectedCommands(supportedCommands);
	}

	@Override
	protected boolean startReaderThread() {
		// Refuses to start a second live thread and refuses to start without a connected
		// transport. The new thread captures the current mListener and the adapter.
		if ((mReaderThread != null) && (mReaderThread.isAlive())) {
			return false;
		} else if (!isConnected()) {
			return false;
		} else {
			mReaderThread = new GarneTecReaderThread(this, mGarneTecAdapter, mListener);
			mReaderThread.start();
			return true;
		}
	}

	@Override
	protected boolean stopReaderThread() {
		boolean stopped = false;
		if (mReaderThread != null) {
			// finish() is called before interrupt(), and then the reference is cleared, so later
			// callbacks must not rely on mReaderThread.
			mReaderThread.finish();
			mReaderThread.interrupt();
			mReaderThread = null;
			stopped = true;
		}
		
		// Stopping also drops the adapter, so isReady and isConnected become false and
		// attachDevice must run again before the device is reused.
		if (mGarneTecAdapter != null) {
			mGarneTecAdapter.stop();
			mGarneTecAdapter = null;
		}
		
		// true only when a reader thread existed to stop, regardless of the adapter.
		return stopped;
	}

	public boolean waitForCard() {
		return queueReaderCommand(new BaseReaderCommand(ReaderCommandType.WaitForCard, new OnReaderResponse() {

			@Override
			public void onResult(byte[] result) {
				new StringBuilder("onCommand_waitForCard.response.result: ").append(HexUtils.bsToString(result, false));
				mReaderThread.next();
				if (mListener != null) {
					// Passes the raw wait-for-card result to the listener without a success check.
					mListener.onWaitingForCardResultGarneTec(GarneTecReaderDevice.this, new ReaderResponse(result));
				}
			}

            @Override
            public void onError(GarneTecReaderError e) {
                onTransportError(e);
            }
        }));
	}

}

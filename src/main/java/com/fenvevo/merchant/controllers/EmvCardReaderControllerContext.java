/*
 * Drives a card-reader transaction as a table of states. Each public event method on the context
 * records the event name and passes the call to the current state object. That state either moves
 * the context to another state or falls through to Default, which throws TransitionException. The
 * nine states are static singletons in TransactionFSM, shared by every context, and each overrides
 * only the events it accepts; an accepted event runs exit on the old state, then setState, then
 * entry on the new one. Every state accepts UnPlug and moves to ReaderUnplugged, and callers must
 * send only events the current state accepts or catch the exception.
 */
package com.fenvevo.merchant.controllers;

import i.NullStateException;
import i.State;
import i.StateContext;
import i.TransitionException;

/**
 * The current state and the name of the event being dispatched live in the _state and _transition
 * fields inherited from StateContext.
 */
public class EmvCardReaderControllerContext
		extends StateContext {
	private static final long serialVersionUID = 1L;
	/**
	 * Transient, so a deserialized context has a null owner until setOwner is called; the shared
	 * state objects hold no reference to it.
	 */
	private transient EmvCardReaderController mOwner;

	/**
	 * Begins in ReaderPluggedIn, not ReaderUnplugged; enterStartState is the shown way to run that
	 * state's entry hook.
	 */
	public EmvCardReaderControllerContext(EmvCardReaderController owner) {
		this(owner, TransactionFSM.READER_PLUGGED_IN);
	}

	/**
	 * Every event method has this shape: set _transition so Default can name the event in its
	 * error, dispatch to the current state, then clear it; if the state throws, the clear is
	 * skipped and _transition keeps the name. Cancel from ReaderPluggedIn goes to
	 * PrepareServerRequest, a second Cancel goes to ExitEmv, and a third throws because ExitEmv
	 * does not accept Cancel.
	 */
	public void Cancel() {
		_transition = "Cancel";
		(getState()).Cancel(this);
		_transition = "";

		return;
	}

	/**
	 * Only WaitForUserInput accepts Done, moving to ExitEmv; in every other state it throws
	 * TransitionException.
	 */
	public void Done() {
		_transition = "Done";
		(getState()).Done(this);
		_transition = "";

		return;
	}

	/**
	 * Accepted only in ReaderPluggedIn and WaitForReaderResponse, both moving to InProtectedMode.
	 */
	public void EnterProtectedMode() {
		_transition = "EnterProtectedMode";
		(getState()).EnterProtectedMode(this);
		_transition = "";

		return;
	}

	/**
	 * Moves to ExitEmv from ReaderPluggedIn, InProtectedMode or WaitForServerResponse; other
	 * states throw.
	 */
	public void HandleError() {
		_transition = "HandleError";
		(getState()).HandleError(this);
		_transition = "";

		return;
	}

	/**
	 * Moves to ExitEmv from InProtectedMode and from the three waiting states for server, card and
	 * reader; in ExitEmv and ReaderUnplugged it re-enters the same state, rerunning exit and
	 * entry; ReaderPluggedIn, PrepareServerRequest and WaitForUserInput throw.
	 */
	public void HandleStop() {
		_transition = "HandleStop";
		(getState()).HandleStop(this);
		_transition = "";

		return;
	}

	/**
	 * Moves ReaderUnplugged to ReaderPluggedIn; in ReaderPluggedIn it is ignored without exit or
	 * entry; any other state throws.
	 */
	public void PlugIn() {
		_transition = "PlugIn";
		(getState()).PlugIn(this);
		_transition = "";

		return;
	}

	/**
	 * Only PrepareServerRequest accepts this, moving to WaitForServerResponse.
	 */
	public void SendRequestToServer() {
		_transition = "SendRequestToServer";
		(getState()).SendRequestToServer(this);
		_transition = "";

		return;
	}

	/**
	 * Moves to WaitForReaderResponse from ReaderPluggedIn, InProtectedMode, WaitForServerResponse
	 * or WaitForUserInput.
	 */
	public void SendResponseToReader() {
		_transition = "SendResponseToReader";
		(getState()).SendResponseToReader(this);
		_transition = "";

		return;
	}

	/**
	 * Returns to PrepareServerRequest from WaitForUserInput, WaitForCardInsertion or
	 * WaitForReaderResponse.
	 */
	public void SendResponseToServer() {
		_transition = "SendResponseToServer";
		(getState()).SendResponseToServer(this);
		_transition = "";

		return;
	}

	/**
	 * Moves to WaitForUserInput from InProtectedMode or WaitForServerResponse.
	 */
	public void ShowCheckoutScreen() {
		_transition = "ShowCheckoutScreen";
		(getState()).ShowCheckoutScreen(this);
		_transition = "";

		return;
	}

	/**
	 * Only WaitForServerResponse accepts this; it reaches the same WaitForReaderResponse state
	 * that SendResponseToReader reaches from there.
	 */
	public void ShowStaticScreenAndSendResponseToReader() {
		_transition = "ShowStaticScreenAndSendResponseToReader";
		(getState()).ShowStaticScreenAndSendResponseToReader(this);
		_transition = "";

		return;
	}

	/**
	 * Only InProtectedMode accepts this, moving to PrepareServerRequest.
	 */
	public void StartEmvFlow() {
		_transition = "StartEmvFlow";
		(getState()).StartEmvFlow(this);
		_transition = "";

		return;
	}

	/**
	 * WaitForServerResponse moves to WaitForCardInsertion; in WaitForCardInsertion it re-enters
	 * that state, rerunning exit and entry.
	 */
	public void StartPollingCard() {
		_transition = "StartPollingCard";
		(getState()).StartPollingCard(this);
		_transition = "";

		return;
	}

	/**
	 * Accepted by all nine states, ReaderUnplugged included, where it re-enters itself.
	 */
	public void UnPlug() {
		_transition = "UnPlug";
		(getState()).UnPlug(this);
		_transition = "";

		return;
	}

	/**
	 * Runs entry on the current state without exit, without setState and without setting
	 * _transition; the base entry is empty and no state in this file overrides it.
	 */
	@Override
	public void enterStartState() {
		(getState()).entry(this);

		return;
	}

	/**
	 * Can be null after deserialization, or when a constructor was given null, since only setOwner
	 * checks for null.
	 */
	protected EmvCardReaderController getOwner() {
		return (mOwner);
	}

	/**
	 * The cast holds because this file stores only EmvCardReaderControllerState instances, through
	 * the constructor and setState.
	 */
	public EmvCardReaderControllerState getState()
			throws NullStateException {
		if (_state == null) {
			throw (new NullStateException());
		}

		return ((EmvCardReaderControllerState) _state);
	}

	/**
	 * Unlike the constructors, this rejects null; use it to restore the owner after
	 * deserialization.
	 */
	public void setOwner(EmvCardReaderController owner) {
		if (owner == null) {
			throw (new NullPointerException("null owner"));
		}

		mOwner = owner;

		return;
	}

	/**
	 * Lets callers choose the start state, for example any TransactionFSM constant; the owner is
	 * stored without a null check.
	 */
	public EmvCardReaderControllerContext(EmvCardReaderController owner, EmvCardReaderControllerState initState) {
		super(initState);

		mOwner = owner;
	}

	/**
	 * Accepts only HandleStop, which re-enters ExitEmv, and UnPlug; every other event throws.
	 */
	private static final class TransactionFSM_ExitEmv
		extends TransactionFSM_Default {
		private static final long serialVersionUID = 1L;

		/**
		 * Each transition calls exit before setState and entry after it, so exit runs on the state
		 * being left and entry on the new one; swapping the order would run both hooks on the same
		 * state.
		 */
		protected final void HandleStop(EmvCardReaderControllerContext context) {
			(context.getState()).exit(context);
			context.setState(TransactionFSM.EXIT_EMV);
			(context.getState()).entry(context);

			return;
		}

		protected final void UnPlug(EmvCardReaderControllerContext context) {
			(context.getState()).exit(context);
			context.setState(TransactionFSM.READER_UNPLUGGED);
			(context.getState()).entry(context);

			return;
		}

		private TransactionFSM_ExitEmv(String name, int id) {
			super(name, id);
		}
	}

	/**
	 * While waiting on the card reader, Cancel and SendResponseToServer both go back to
	 * PrepareServerRequest, and EnterProtectedMode moves to InProtectedMode.
	 */
	private static final class TransactionFSM_WaitForReaderResponse
		extends TransactionFSM_Default {
		private static final long serialVersionUID = 1L;

		protected final void Cancel(EmvCardReaderControllerContext context) {
			(context.getState()).exit(context);
			context.setState(TransactionFSM.PREPARE_SERVER_REQUEST);
			(context.getState()).entry(context);

			return;
		}

		protected final void EnterProtectedMode(EmvCardReaderControllerContext context) {
			(context.getState()).exit(context);
			context.setState(TransactionFSM.IN_PROTECTED_MODE);
			(context.getState()).entry(context);

			return;
		}

		protected final void HandleStop(EmvCardReaderControllerContext context) {
			(context.getState()).exit(context);
			context.setState(TransactionFSM.EXIT_EMV);
			(context.getState()).entry(context);

			return;
		}

		protected final void SendResponseToServer(EmvCardReaderControllerContext context) {
			(context.getState()).exit(context);
			context.setState(TransactionFSM.PREPARE_SERVER_REQUEST);
			(context.getState()).entry(context);

			return;
		}

		protected final void UnPlug(EmvCardReaderControllerContext context) {
			(context.getState()).exit(context);
			context.setState(TransactionFSM.READER_UNPLUGGED);
			(context.getState()).entry(context);

			return;
		}

		private TransactionFSM_WaitForReaderResponse(String name, int id) {
			super(name, id);
		}
	}

	/**
	 * Accepts StartPollingCard as a self-transition, so polling can restart with exit and entry
	 * rerun; Cancel and SendResponseToServer return to PrepareServerRequest.
	 */
	private static final class TransactionFSM_WaitForCardInsertion
		extends TransactionFSM_Default {
		private static final long serialVersionUID = 1L;

		protected final void Cancel(EmvCardReaderControllerContext context) {
			(context.getState()).exit(context);
			context.setState(TransactionFSM.PREPARE_SERVER_REQUEST);
			(context.getState()).entry(context);

			return;
		}

		protected final void HandleStop(EmvCardReaderControllerContext context) {
			(context.getState()).exit(context);
			context.setState(TransactionFSM.EXIT_EMV);
			(context.getState()).entry(context);

			return;
		}

		protected final void SendResponseToServer(EmvCardReaderControllerContext context) {
			(context.getState()).exit(context);
			context.setState(TransactionFSM.PREPARE_SERVER_REQUEST);
			(context.getState()).entry(context);

			return;
		}

		protected final void StartPollingCard(EmvCardReaderControllerContext context) {
			(context.getState()).exit(context);
			context.setState(TransactionFSM.WAIT_FOR_CARD_INSERTION);
			(context.getState()).entry(context);

			return;
		}

		protected final void UnPlug(EmvCardReaderControllerContext context) {
			(context.getState()).exit(context);
			context.setState(TransactionFSM.READER_UNPLUGGED);
			(context.getState()).entry(context);

			return;
		}

		private TransactionFSM_WaitForCardInsertion(String name, int id) {
			super(name, id);
		}
	}

	/**
	 * The only state that accepts Done; it also accepts Cancel, SendResponseToReader,
	 * SendResponseToServer and UnPlug, but not HandleStop or HandleError.
	 */
	private static final class TransactionFSM_WaitForUserInput
		extends TransactionFSM_Default {
		private static final long serialVersionUID = 1L;

		protected final void Cancel(EmvCardReaderControllerContext context) {
			(context.getState()).exit(context);
			context.setState(TransactionFSM.PREPARE_SERVER_REQUEST);
			(context.getState()).entry(context);

			return;
		}

		protected final void Done(EmvCardReaderControllerContext context) {
			(context.getState()).exit(context);
			context.setState(TransactionFSM.EXIT_EMV);
			(context.getState()).entry(context);

			return;
		}

		protected final void SendResponseToReader(EmvCardReaderControllerContext context) {
			(context.getState()).exit(context);
			context.setState(TransactionFSM.WAIT_FOR_READER_RESPONSE);
			(context.getState()).entry(context);

			return;
		}

		protected final void SendResponseToServer(EmvCardReaderControllerContext context) {
			(context.getState()).exit(context);
			context.setState(TransactionFSM.PREPARE_SERVER_REQUEST);
			(context.getState()).entry(context);

			return;
		}

		protected final void UnPlug(EmvCardReaderControllerContext context) {
			(context.getState()).exit(context);
			context.setState(TransactionFSM.READER_UNPLUGGED);
			(context.getState()).entry(context);

			return;
		}

		private TransactionFSM_WaitForUserInput(String name, int id) {
			super(name, id);
		}
	}

	/**
	 * Accepts seven events, more than any other state, but not Cancel, which throws here.
	 */
	private static final class TransactionFSM_WaitForServerResponse
		extends TransactionFSM_Default {
		private static final long serialVersionUID = 1L;

		protected final void HandleError(EmvCardReaderControllerContext context) {
			(context.getState()).exit(context);
			context.setState(TransactionFSM.EXIT_EMV);
			(context.getState()).entry(context);

			return;
		}

		protected final void HandleStop(EmvCardReaderControllerContext context) {
			(context.getState()).exit(context);
			context.setState(TransactionFSM.EXIT_EMV);
			(context.getState()).entry(context);

			return;
		}

		protected final void SendResponseToReader(EmvCardReaderControllerContext context) {
			(context.getState()).exit(context);
			context.setState(TransactionFSM.WAIT_FOR_READER_RESPONSE);
			(context.getState()).entry(context);

			return;
		}

		protected final void ShowCheckoutScreen(EmvCardReaderControllerContext context) {
			(context.getState()).exit(context);
			context.setState(TransactionFSM.WAIT_FOR_USER_INPUT);
			(context.getState()).entry(context);

			return;
		}

		protected final void ShowStaticScreenAndSendResponseToReader(EmvCardReaderControllerContext context) {
			(context.getState()).exit(context);
			context.setState(TransactionFSM.WAIT_FOR_READER_RESPONSE);
			(context.getState()).entry(context);

			return;
		}

		protected final void StartPollingCard(EmvCardReaderControllerContext context) {
			(context.getState()).exit(context);
			context.setState(TransactionFSM.WAIT_FOR_CARD_INSERTION);
			(context.getState()).entry(context);

			return;
		}

		protected final void UnPlug(EmvCardReaderControllerContext context) {
			(context.getState()).exit(context);
			context.setState(TransactionFSM.READER_UNPLUGGED);
			(context.getState()).entry(context);

			return;
		}

		private TransactionFSM_WaitForServerResponse(String name, int id) {
			super(name, id);
		}
	}

	/**
	 * Cancel here leads to ExitEmv, whereas the other states that accept Cancel send it to this
	 * state.
	 */
	private static final class TransactionFSM_PrepareServerRequest
		extends TransactionFSM_Default {
		private static final long serialVersionUID = 1L;

		protected final void Cancel(EmvCardReaderControllerContext context) {
			(context.getState()).exit(context);
			context.setState(TransactionFSM.EXIT_EMV);
			(context.getState()).entry(context);

			return;
		}

		protected final void SendRequestToServer(EmvCardReaderControllerContext context) {
			(context.getState()).exit(context);
			context.setState(TransactionFSM.WAIT_FOR_SERVER_RESPONSE);
			(context.getState()).entry(context);

			return;
		}

		protected final void UnPlug(EmvCardReaderControllerContext context) {
			(context.getState()).exit(context);
			context.setState(TransactionFSM.READER_UNPLUGGED);
			(context.getState()).entry(context);

			return;
		}

		private TransactionFSM_PrepareServerRequest(String name, int id) {
			super(name, id);
		}
	}

	/**
	 * The only state that accepts StartEmvFlow; it does not accept Cancel.
	 */
	private static final class TransactionFSM_InProtectedMode
		extends TransactionFSM_Default {
		private static final long serialVersionUID = 1L;

		protected final void HandleError(EmvCardReaderControllerContext context) {
			(context.getState()).exit(context);
			context.setState(TransactionFSM.EXIT_EMV);
			(context.getState()).entry(context);

			return;
		}

		protected final void HandleStop(EmvCardReaderControllerContext context) {
			(context.getState()).exit(context);
			context.setState(TransactionFSM.EXIT_EMV);
			(context.getState()).entry(context);

			return;
		}

		protected final void SendResponseToReader(EmvCardReaderControllerContext context) {
			(context.getState()).exit(context);
			context.setState(TransactionFSM.WAIT_FOR_READER_RESPONSE);
			(context.getState()).entry(context);

			return;
		}

		protected final void ShowCheckoutScreen(EmvCardReaderControllerContext context) {
			(context.getState()).exit(context);
			context.setState(TransactionFSM.WAIT_FOR_USER_INPUT);
			(context.getState()).entry(context);

			return;
		}

		protected final void StartEmvFlow(EmvCardReaderControllerContext context) {
			(context.getState()).exit(context);
			context.setState(TransactionFSM.PREPARE_SERVER_REQUEST);
			(context.getState()).entry(context);

			return;
		}

		protected final void UnPlug(EmvCardReaderControllerContext context) {
			(context.getState()).exit(context);
			context.setState(TransactionFSM.READER_UNPLUGGED);
			(context.getState()).entry(context);

			return;
		}

		private TransactionFSM_InProtectedMode(String name, int id) {
			super(name, id);
		}
	}

	/**
	 * Initial state for the one-argument constructor; it has no HandleStop, so stopping here
	 * throws.
	 */
	private static final class TransactionFSM_ReaderPluggedIn
		extends TransactionFSM_Default {
		private static final long serialVersionUID = 1L;

		protected final void Cancel(EmvCardReaderControllerContext context) {
			(context.getState()).exit(context);
			context.setState(TransactionFSM.PREPARE_SERVER_REQUEST);
			(context.getState()).entry(context);

			return;
		}

		protected final void EnterProtectedMode(EmvCardReaderControllerContext context) {
			(context.getState()).exit(context);
			context.setState(TransactionFSM.IN_PROTECTED_MODE);
			(context.getState()).entry(context);

			return;
		}

		protected final void HandleError(EmvCardReaderControllerContext context) {
			(context.getState()).exit(context);
			context.setState(TransactionFSM.EXIT_EMV);
			(context.getState()).entry(context);

			return;
		}

		protected final void SendResponseToReader(EmvCardReaderControllerContext context) {
			(context.getState()).exit(context);
			context.setState(TransactionFSM.WAIT_FOR_READER_RESPONSE);
			(context.getState()).entry(context);

			return;
		}

		protected final void UnPlug(EmvCardReaderControllerContext context) {
			(context.getState()).exit(context);
			context.setState(TransactionFSM.READER_UNPLUGGED);
			(context.getState()).entry(context);

			return;
		}

		private TransactionFSM_ReaderPluggedIn(String name, int id) {
			super(name, id);
		}

		/**
		 * Empty: a repeated PlugIn here neither throws nor runs exit or entry, unlike the
		 * self-transitions in other states.
		 */
		protected final void PlugIn(EmvCardReaderControllerContext context) {
		}
	}

	/**
	 * Cancel leaves the unplugged state for PrepareServerRequest; HandleStop and UnPlug re-enter
	 * this state.
	 */
	private static final class TransactionFSM_ReaderUnplugged
		extends TransactionFSM_Default {
		private static final long serialVersionUID = 1L;

		protected final void Cancel(EmvCardReaderControllerContext context) {
			(context.getState()).exit(context);
			context.setState(TransactionFSM.PREPARE_SERVER_REQUEST);
			(context.getState()).entry(context);

			return;
		}

		protected final void HandleStop(EmvCardReaderControllerContext context) {
			(context.getState()).exit(context);
			context.setState(TransactionFSM.READER_UNPLUGGED);
			(context.getState()).entry(context);

			return;
		}

		protected final void PlugIn(EmvCardReaderControllerContext context) {
			(context.getState()).exit(context);
			context.setState(TransactionFSM.READER_PLUGGED_IN);
			(context.getState()).entry(context);

			return;
		}

		protected final void UnPlug(EmvCardReaderControllerContext context) {
			(context.getState()).exit(context);
			context.setState(TransactionFSM.READER_UNPLUGGED);
			(context.getState()).entry(context);

			return;
		}

		private TransactionFSM_ReaderUnplugged(String name, int id) {
			super(name, id);
		}
	}

	/**
	 * Adds no overrides, so each event a concrete state leaves out reaches the base method and
	 * then Default.
	 */
	protected static class TransactionFSM_Default
		extends EmvCardReaderControllerState {
		private static final long serialVersionUID = 1L;

		protected TransactionFSM_Default(String name, int id) {
			super(name, id);
		}
	}

	/**
	 * Holds the singleton states, with ids 0 to 8, created on first use of the class, for example
	 * by the one-argument constructor. Sharing them works because the state classes keep no
	 * per-context fields.
	 */
	static abstract class TransactionFSM {
		public static final TransactionFSM_ReaderUnplugged READER_UNPLUGGED = new TransactionFSM_ReaderUnplugged(
				"TransactionFSM.ReaderUnplugged", 0);
		public static final TransactionFSM_ReaderPluggedIn READER_PLUGGED_IN = new TransactionFSM_ReaderPluggedIn(
				"TransactionFSM.ReaderPluggedIn", 1);
		public static final TransactionFSM_InProtectedMode IN_PROTECTED_MODE = new TransactionFSM_InProtectedMode(
				"TransactionFSM.InProtectedMode", 2);
		public static final TransactionFSM_PrepareServerRequest PREPARE_SERVER_REQUEST = new TransactionFSM_PrepareServerRequest(
				"TransactionFSM.PrepareServerRequest", 3);
		public static final TransactionFSM_WaitForServerResponse WAIT_FOR_SERVER_RESPONSE = new TransactionFSM_WaitForServerResponse(
				"TransactionFSM.WaitForServerResponse", 4);
		public static final TransactionFSM_WaitForUserInput WAIT_FOR_USER_INPUT = new TransactionFSM_WaitForUserInput(
				"TransactionFSM.WaitForUserInput", 5);
		public static final TransactionFSM_WaitForCardInsertion WAIT_FOR_CARD_INSERTION = new TransactionFSM_WaitForCardInsertion(
				"TransactionFSM.WaitForCardInsertion", 6);
		public static final TransactionFSM_WaitForReaderResponse WAIT_FOR_READER_RESPONSE = new TransactionFSM_WaitForReaderResponse(
				"TransactionFSM.WaitForReaderResponse", 7);
		public static final TransactionFSM_ExitEmv EXIT_EMV = new TransactionFSM_ExitEmv("TransactionFSM.ExitEmv", 8);
	}

	/**
	 * Base of every state: entry and exit are empty hooks, and each event method forwards to
	 * Default.
	 */
	public static abstract class EmvCardReaderControllerState
			extends State {
		protected void entry(EmvCardReaderControllerContext context) {
		}

		protected void exit(EmvCardReaderControllerContext context) {
		}

		protected void Cancel(EmvCardReaderControllerContext context) {
			Default(context);
		}

		/**
		 * Example: Done while in ReaderPluggedIn reaches this method because that state does not
		 * override Done, and it throws with the state's name and the transition name the context
		 * recorded.
		 */
		protected void Default(EmvCardReaderControllerContext context) {
			throw (new TransitionException("State: " + (context.getState()).getName() + ", Transition: "
					+ context.getTransition()));
		}

		protected void Done(EmvCardReaderControllerContext context) {
			Default(context);
		}

		protected void EnterProtectedMode(EmvCardReaderControllerContext context) {
			Default(context);
		}

		protected void HandleError(EmvCardReaderControllerContext context) {
			Default(context);
		}

		protected void HandleStop(EmvCardReaderControllerContext context) {
			Default(context);
		}

		protected void PlugIn(EmvCardReaderControllerContext context) {
			Default(context);
		}

		protected void SendRequestToServer(EmvCardReaderControllerContext context) {
			Default(context);
		}

		protected void SendResponseToReader(EmvCardReaderControllerContext context) {
			Default(context);
		}

		protected void SendResponseToServer(EmvCardReaderControllerContext context) {
			Default(context);
		}

		protected void ShowCheckoutScreen(EmvCardReaderControllerContext context) {
			Default(context);
		}

		protected void ShowStaticScreenAndSendResponseToReader(EmvCardReaderControllerContext context) {
			Default(context);
		}

		protected void StartEmvFlow(EmvCardReaderControllerContext context) {
			Default(context);
		}

		protected void StartPollingCard(EmvCardReaderControllerContext context) {
			Default(context);
		}

		protected void UnPlug(EmvCardReaderControllerContext context) {
			Default(context);
		}

		protected EmvCardReaderControllerState(String name, int id) {
			super(name, id);
		}
	}
}

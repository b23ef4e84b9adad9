/*
 * Runs one card-reader payment between the reader library and the payment server, using bus events
 * in both directions. startNewTransaction posts a checkout request. Its handler then sends device
 * info for a GarneTecReaderDevice or enters protected mode for other readers. After that, reader
 * results are wrapped in server requests, and server responses are turned back into reader
 * commands, checkout screens or a CompleteTransactionEvent. Progress is tracked in mFsm, an
 * EmvCardReaderControllerContext, whose current state name is tested by substring. Pause, resume
 * and cancel share mEventToResume as a one-slot queue: an outgoing request stored there is posted
 * once the state machine allows it.
 */
package com.fenvevo.merchant.controllers;

import android.app.Dialog;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Network.rpcEvents.emv.rpcEventEmvServerResponse;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCheckout;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.cardreader.UnsupportedReaderOperationException;
import com.fenvevo.merchant.cardreader.events.CardReaderErrorEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderHotPluggedEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderResponseEvent;
import com.fenvevo.merchant.cardreader.events.CardStatusResultEvent;
import com.fenvevo.merchant.cardreader.events.DisplayedTextPleaseWaitResultEvent;
import com.fenvevo.merchant.cardreader.events.ProtectedModeEnteredEvent;
import com.fenvevo.merchant.cardreader.events.WaitForCardResultEvent;
import com.fenvevo.merchant.events.CheckoutScreensReceivedEvent;
import com.fenvevo.merchant.events.CompleteTransactionEvent;
import com.fenvevo.merchant.events.DeviceInfoEvent;
import com.fenvevo.merchant.events.EmvUserActionEvent;
import com.fenvevo.merchant.events.PaymentEvent;
import com.fenvevo.merchant.events.ScreenErrorEvent;
import com.fenvevo.merchant.events.SendAppSelectionEvent;
import com.fenvevo.merchant.events.SendCancelPaymentEvent;
import com.fenvevo.merchant.events.SendCheckoutRequestEvent;
import com.fenvevo.merchant.events.SendReaderResponseEvent;
import com.fenvevo.merchant.events.SendSignatureEvent;
import com.fenvevo.merchant.events.SendStartEmvFlowEvent;
import com.fenvevo.merchant.events.UnsolicitedMessageScreenEvent;
import com.fenvevo.merchant.events.UpdateReadCardUiEvent;
import com.fenvevo.merchant.helpers.EmvCancelReason;
import com.fenvevo.merchant.helpers.ReaderQualityIndicatorEventHandler;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.helpers.TransactionHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.util.LogUtils;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.Devices.GarneTecReaderDevice;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.GarneTecReaderError;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.garnetec.OnReaderResponse;
import com.fenvevo.readerlib.garnetec.model.GarneTecUnsolicitedMessage;
import com.fenvevo.readerlib.garnetec.model.UnprotectedCommand;
import com.fenvevo.readerlib.garnetec.util.Utils;

import i.d_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;

public class EmvCardReaderController {
  /**
   * These are fragments of state names, not full names. They are matched with contains() against
   * mFsm's current state name, so renaming states in the state machine silently changes every
   * isInXxx/isWaitingXxx check.
   */
  private static final String STATE_WAIT_FOR_READER_RESPONSE = "WaitForReaderResponse";
  private static final String STATE_WAIT_FOR_SERVER_RESPONSE = "WaitForServerResponse";
  private static final String STATE_IN_PROTECTED_MODE = "InProtectedMode";
  private static final String STATE_EXIT = "Exit";
  private static final String STATE_READER_PLUGGED_IN = "ReaderPluggedIn";
  /**
   * For example, while the non-GarneTec reader keeps reporting 9, each identical result increments
   * the counter and polls again. The counter must exceed 15, so the 17th identical result is the
   * one forwarded to the server.
   */
  private static final int TRIES_TO_READ_CARD_BEFORE_SENDING_REQ = 15;
  /**
   * These reader codes are only compared against the polled result. 9 is also the starting value
   * of mLastCardResult, so a first "missing" result counts as a repeat rather than a change.
   */
  private static final int READER_RESULT_CARD_MISSING = 9;
  private static final int READER_RESULT_CARD_INSERTED = 0;
  private static final String ACTION_STOP_ACTION = "stop";
  private static final String TIMING_EVENT_INIT_TRANSACTION = "init";
  private static final String TIMING_EVENT_GET_CARD_STATUS = "get_card_status";
  private static final String TIMING_EVENT_ENTER_PROTECTED_MODE = "enter_protected_mode";
  private static final String TIMING_EVENT_PROCESS_MESSAGE = "process_message";
  private static final String TIMING_EVENT_DISPLAY_TEXT_PLEASE_WAIT = "display_text_please_wait";
  private static final String TIMING_EVENT_DISPLAY_TEXT_INSERT_CARD = "display_text_insert_card";
  private static final String TIMING_EVENT_WAIT_FOR_CARD = "wait_for_card";
  private static final String TIMING_EVENT_POWER_OFF = "power_off";

  private static final String ACTION_INSERT_CARD = "insert_card";
  private static final String MESSAGE_KEY_INSERT_CARD = "no_card_inserted";
  private boolean mRegisteredWithBus = false;
  /**
   * Holds the next outgoing server request. It is filled while paused, by cancellation, or while a
   * request cannot yet be sent. requestToServer posts it in place of its own argument and then
   * clears it.
   */
  private PaymentEvent mEventToResume;
  EmvCardReaderControllerContext mFsm;
  CheckoutResponseData mCheckoutResponseData;
  /**
   * Card status and wait-for-card responses are kept because they are sent to the server together
   * with the protected-mode result. They are also read when the wait result arrives.
   */
  private ReaderResponse mCardStatusResponse;
  private ReaderResponse mWaitForCardResponse;
  /**
   * Set right after initTransaction or cardStatus is sent to the reader, and cleared by the next
   * generic reader response.
   */
  private boolean mIsGarneTecWaitingForCard;

  @Inject
  EventTracker mTracker;

  @Inject
  ReaderQualityIndicatorEventHandler mReaderQualityIndicatorEventHandler;

  private boolean mTransactionRunning;
  private boolean mTransactionPaused;

  /**
   * Last non-GarneTec card poll result. A change from this value forces the result to be sent to
   * the server immediately.
   */
  private int mLastCardResult;
  private int mNumberOfReadCardTries;
  /**
   * Key into mTransactionMessageMap for the text the read-card UI shows. It is only changed
   * through sendUpdateUiEvent.
   */
  private String mCurrentMessageId;
  private CardReaderDevice mDevice;
  private ReaderLibManager mReaderLibManager;
  /**
   * Tested in ServerResponseHandler.success. While this is false, reader commands from the server
   * are still forwarded even if the transaction is no longer running.
   */
  private boolean mReaderWasUnplugged;

  private Map<String, String> mTransactionMessageMap;
  /**
   * Screens whose ref, parsed as an integer, is compared with the notification id of unsolicited
   * reader messages. It is set from server responses and is not cleared by resetState.
   */
  private List<Screen> mUnsolicitedMessageScreens;

  // This variable is used together with explicit transaction cancellation. Depending on the current state it can be used to
  // inform TXGW about the reason for the transaction cancellation e.g. FAILED, CANCELLED_IN_APP
  private TransactionStatus mTransactionCancellationStatus;
  // This is only used for pin plus in case the reader is already disconnected and the flow need to quit
  private rpcEvent mDeviceInfoErrorEvent;
  /**
   * Set when the server completes a GarneTec transaction. The next reader response or reader error
   * then ends the flow instead of being sent to the server.
   */
  private boolean mIgnoreNextResponseFromReader;

  @Inject
  public EmvCardReaderController() {
    // Injection fills mTracker and mReaderQualityIndicatorEventHandler. Every bus handler below
    // dereferences them.
    CoreState.Instance().inject(this);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onWaitForCardResult(WaitForCardResultEvent event) {
    // Timing is ended before handling because the handler may start the next reader timing right
    // away.
    mTracker.endReaderTiming(mDevice);
    handleWaitForCardResult(event);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onCardStatusResult(CardStatusResultEvent event) {
    mTracker.endReaderTiming(mDevice);
    handleCardStatusResult(event.getReaderResponse());
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onDisplayedTextPleaseWaitResult(DisplayedTextPleaseWaitResultEvent event) {
    mTracker.endReaderTiming(mDevice);
    handleDisplayedTextPleaseWait();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onProtectedModeEntered(ProtectedModeEnteredEvent event) {
    mTracker.endReaderTiming(mDevice);
    handleEnterProtectedModeReaderResult(event);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onCardReaderError(CardReaderErrorEvent event) {
    handleCardReaderError(event);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onCardReaderHotPlugged(CardReaderHotPluggedEvent event) {
    onDevicePlugStateChanged(event);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onCardReaderResponse(CardReaderResponseEvent event) {
    mTracker.endReaderTiming(mDevice);
    onReaderResponse(event);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEmvUserActionEvent(EmvUserActionEvent event) {
    // The handler carries the event's progress dialog, if any, so that it is tied to this server
    // round trip.
    ServerResponseHandler handler = new ServerResponseHandler(event.getProgressDialog());
    PaymentEvent outEvent;
    switch (event.getUserAction()) {
      case SIGNATURE:
        outEvent = new SendSignatureEvent(event.getParams(), handler);
        break;
      case SELECTION:
        outEvent = new SendAppSelectionEvent(event.getDirective(), handler);
        break;
      case CANCEL:
        outEvent = new SendCancelPaymentEvent(EmvCancelReason.CANCELLATION_BY_USER, handler);
        break;
      default:
        // An unsupported action throws on the main thread, because outEvent would otherwise be
        // unassigned.
        throw new IllegalStateException("Unknown emv action event " + event.getUserAction());
    }
    sendRequestToServer(outEvent);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onScreenErrorEvent(ScreenErrorEvent event) {
    Log.e("Screen error event received");
    // A screen error ends the transaction locally. This resets state, forgets the device and
    // unregisters from the bus without telling the server.
    resetControllerStateAndStopReader();
  }

  /**
   * Any pending request is replaced by a cancel. Whether that cancel is sent now or later depends
   * on the reason, the connection mode and the state machine.
   */
  public void cancelTransactionByUser(EmvCancelReason reason) {
    LogUtils.d("cancelTransactionByUser(): Reason: " + reason);
    // This is read before the overwrite below. It shows whether a request was already queued, in
    // which case resuming is allowed even while waiting for the reader.
    boolean eventToResumeSet = mEventToResume != null;
    mEventToResume = new SendCancelPaymentEvent(reason, new ServerResponseHandler());
    mTransactionPaused = false;
    if (reason == EmvCancelReason.CANCELLATION_APP_IN_BACKGROUND) {
      // Backgrounding completes the transaction locally as CANCELLED_IN_APP at once. The server
      // cancel still follows.
      CompleteTransactionEvent completeTransactionEvent = new CompleteTransactionEvent(null, TransactionStatus.CANCELLED_IN_APP);
      CoreState.getBus().post(completeTransactionEvent);
      // Bluetooth Smart readers keep the cancellation pending until the transaction is resumed
      if (CoreState.getConnectionMode() == ConnectionMode.BLUETOOTH_SMART) {
        mTransactionPaused = true;
        return;
      }
    }

    // Edge case when we want to cancel the transaction while we also wait for a reader response
    // We cannot resume the transaction and send the request to server in this case
    if (reason == EmvCancelReason.CANCELLATION_APP_IN_BACKGROUND || eventToResumeSet || !isWaitingForReaderResponse()) {
      resumeTransaction();
    }
  }

  public void forceCancelTransaction(EmvCancelReason reason) {
    forceCancelTransaction(reason, null);
  }

  public void unregister() {
    if (mRegisteredWithBus) {
      CoreState.getBus().unregister(this);
      mRegisteredWithBus = false;
    }
  }

  public void register() {
    // A second registration throws EventBusException and is only logged. The flag is set in both
    // cases, so unregister will still remove the subscriber.
    try {
      CoreState.getBus().register(this);
    } catch (EventBusException e) {
      Log.w("Controller already registered on bus");
    }
    mRegisteredWithBus = true;
  }

  /**
   * The order matters. Device and manager are needed by the state machine and the checkout
   * request. resetState clears mTransactionRunning before initStateMachine sets it again.
   * Registering happens before the checkout is posted so that reader and screen events reach this
   * object.
   */
  public void startNewTransaction(CardReaderDevice device, ReaderLibManager readerLibManager, Map<String, String> messages) {
    mDevice = device;
    mReaderLibManager = readerLibManager;
    mReaderWasUnplugged = false;
    mTransactionMessageMap = messages;
    // The payment controller is switched to the TXGW API before any request of this transaction is
    // posted.
    CoreState.Instance().getPaymentController().setApi(Directive.Api.TXGW);
    resetState();
    mEventToResume = null;
    initStateMachine();
    register();
    doTxCheckout();
  }

  private void doTxCheckout() {
    // The checkout reply is handled by TxCheckoutResponseHandler, which continues with device info
    // or protected mode.
    SendCheckoutRequestEvent outEvent = new SendCheckoutRequestEvent(Directive.SEND_TXGW_CHECKOUT, mDevice.getDeviceInfo(),
        new TxCheckoutResponseHandler());
    CoreState.getBus().post(outEvent);
  }

  public boolean hasEmvMessage() {
    // A message is offered only while a transaction runs and a key has been set. resetState clears
    // both of these.
    return mTransactionMessageMap != null && mTransactionRunning && mCurrentMessageId != null;
  }

  public String getEmvMessage() {
    if (mTransactionMessageMap == null) {
      return null;
    }
    return mTransactionMessageMap.get(mCurrentMessageId);

  }

  public boolean isTransactionRunning() {
    return mTransactionRunning;
  }

  void setTransactionRunning(boolean transactionRunning) {
    mTransactionRunning = transactionRunning;
  }

  PaymentEvent getEventToResume() {
    return mEventToResume;
  }

  /**
   * The queued request is posted only if the state is not waiting on the server, in protected
   * mode, exiting or just plugged in. In those states it stays queued for requestToServer to pick
   * up from a later callback.
   */
  public void resumeTransaction() {
    mTransactionPaused = false;
    // If we're waiting for server response, let it flow through callback and send it then.
    if (isWaitingToSendRequestToServer()) {
      if (mEventToResume != null) {
        sendRequestToServer(mEventToResume);
        mEventToResume = null;
      }
    }
  }

  public void pauseTransaction() {
    mTransactionPaused = true;
  }

  public void forceCancelTransaction(EmvCancelReason reason, @Nullable List<ReaderResponse> readerResponses) {
    // Listeners are cleared first so that an in-flight server response does not drive the flow
    // after the cancel has been queued. The optional reader responses travel with the cancel
    // request.
    LogUtils.d("forceCancelTransaction(): Reason: " + reason);
    // Response from server should be ignored
    rpcManager.Instance().clearResponseListeners();
    mEventToResume = new SendCancelPaymentEvent(reason, new ServerResponseHandler(), readerResponses);
    resumeTransaction();
  }

  public boolean isWaitingForCard() {
    return mIsGarneTecWaitingForCard;
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void handleUnsolicitedMessage(GarneTecUnsolicitedMessage message) {
    LogUtils.d("handleUnsolicitedMessage()" + message);
    if (mUnsolicitedMessageScreens == null) {
      Log.e("Mapping for unsolicited messages is missing");
      return;
    }
    for (Screen screen : mUnsolicitedMessageScreens) {
      String screenKey = screen.getRef();
      if (Integer.parseInt(screenKey) == message.getNotificationId()) {
        LogUtils.d("Matching screen found for unsolicited message" + screen);
        CoreState.getBus().post(new UnsolicitedMessageScreenEvent(screen));
        return;
      }
    }
    LogUtils.d("No screen found to handle unsolicited message " + message);

  }

  private void initStateMachine() {
    // A new context is built for each transaction. PlugIn moves it out of its initial state before
    // anything else is sent.
    mFsm = new EmvCardReaderControllerContext(this);
    mFsm.PlugIn();
    mTransactionRunning = true;
  }

  /**
   * All server requests go through here. When paused, the event is only stored. A previously
   * queued event wins over eventToSend, which is dropped. A cancel sets the completion status from
   * its reason, moves the FSM to Cancel and forgets the device. Any other event moves it through
   * SendResponseToServer first.
   */
  private void requestToServer(PaymentEvent eventToSend) {
    LogUtils.d("requestToServer(" + eventToSend + ")");
    if (isPausedTransaction(eventToSend)) {
      return;
    }

    if (mEventToResume == null) {
      mEventToResume = eventToSend;
    }

    if (mEventToResume instanceof SendCancelPaymentEvent) {
      final EmvCancelReason reason = ((SendCancelPaymentEvent) mEventToResume).getReason();
      // Only these three reasons count as an in-app cancellation. Every other reason, such as
      // READER_NOT_RESPOND or READER_UNPLUGGED, completes as READER_ERROR when the stop action
      // arrives.
      if (reason == EmvCancelReason.CANCELLATION_BY_USER || reason == EmvCancelReason.CANCELLATION_APP_IN_BACKGROUND || reason == EmvCancelReason.CANCELLATION_BACK_BUTTON_PRESSED) {
        // Safe to say that user cancelled the transaction
        mTransactionCancellationStatus = TransactionStatus.CANCELLED_IN_APP;
      } else {
        mTransactionCancellationStatus = TransactionStatus.READER_ERROR;
      }
      mFsm.Cancel();
      mReaderLibManager.forgetDevice();
      mTracker.endCheckoutReaderTiming();
    } else {
      mFsm.SendResponseToServer();
    }
    CoreState.getBus().post(mEventToResume);
    mEventToResume = null;
    // Both branches end in SendRequestToServer after the post, so state checks made by later
    // callbacks see a pending server request.
    mFsm.SendRequestToServer();
  }

  private void resetState() {
    resetState(true);
  }

  /**
   * The flag is kept only when called from sendCompleteTransactionEvent with pending reader work,
   * so the reader's final response can still be discarded.
   */
  private void resetState(boolean resetIgnoreNextResponse) {
    // In general there are cases when this flag does not need to be reset in the mid of a transaction
    if (resetIgnoreNextResponse) {
      mIgnoreNextResponseFromReader = false;
    }
    mLastCardResult = READER_RESULT_CARD_MISSING;
    mNumberOfReadCardTries = 0;
    mCurrentMessageId = null;
    mTransactionRunning = false;
    mTransactionPaused = false;
    mDeviceInfoErrorEvent = null;
    mIsGarneTecWaitingForCard = false;
  }

  private boolean isPausedTransaction(PaymentEvent eventToSend) {
    if (mTransactionPaused) {
      // The newest event replaces any queued one while paused.
      mEventToResume = eventToSend;
      return true;
    }
    return false;
  }

  // Device is Datecs XR6
  private void sendWaitForCardCommandToReader() {
    // The FSM transition and timing start come before the reader call. If the reader does not
    // support the call, the transaction is force cancelled as READER_NOT_RESPOND.
    try {
      mFsm.StartPollingCard();
      startReaderTiming(TIMING_EVENT_WAIT_FOR_CARD);
      mReaderLibManager.waitForCard();
    }
    catch (UnsupportedReaderOperationException e) {
      Log.e("Error: invalid reader for wait for card call", e);
      forceCancelTransaction(EmvCancelReason.READER_NOT_RESPOND);
    }
  }

  private void sendCommandsToReader(List<String> commands, List<Integer> timeouts) {
    try {
      // The FSM moves to its reader-response state before the commands go out, so
      // isWaitingForReaderResponse holds while they run.
      mFsm.SendResponseToReader();
      startReaderTiming(TIMING_EVENT_PROCESS_MESSAGE);
      mReaderLibManager.processMessages(commands, timeouts);
    }
    catch (UnsupportedReaderOperationException e) {
      Log.e("Error: invalid reader for process messages call", e);
      forceCancelTransaction(EmvCancelReason.READER_NOT_RESPOND);
    }
  }

  private void sendRequestToServer(PaymentEvent outEvent) {
    try {
      requestToServer(outEvent);
    }
    catch (d_2 e) {
      LogUtils.sendLogToBackend("sendRequestToServer crashed: " + e.getMessage());
      throw e;
    }
  }

  /**
   * A paused transaction is cancelled as backgrounded. An exiting machine only forgets the device.
   * In protected mode the transaction completes locally as READER_ERROR. In any other state the
   * FSM is unplugged and the transaction is cancelled with the reader's responses attached.
   */
  private void handleCardReaderError(CardReaderErrorEvent event) {
    Log.e("Reader error received: " + event.getReaderError());
    // Reader quality data is flushed under a key built from the client unique transaction id,
    // before any branch returns.
    mReaderQualityIndicatorEventHandler.finishAndSend("garnetec#checkout#" + OrderModel.Instance().getClientUniqueTransactionId());
    if (mTransactionPaused) {
      // No need to disconnect reader only unplug state
      mFsm.UnPlug();
      // If transaction and client (TXGW or SMP) is paused, we need to force cancel the transaction. This is to keep the state of
      // reader and transaction in sync.
      forceCancelTransaction(EmvCancelReason.CANCELLATION_APP_IN_BACKGROUND, event.getReaderResponses());
      return;
    }
    // When we know the user cancelled the transaction and the reader returns an error, end the flow
    // Do not send response either
    if (mIgnoreNextResponseFromReader) {
      // If the stop transition leaves the machine in an Exit state, the check below only forgets
      // the device.
      mFsm.HandleStop();
    }
    if (isInExitEmvState()) {
      // Make sure that the device is disconnected
      mReaderLibManager.forgetDevice();
      return;
    }
    if (isInProtectedModeState()) {
      // Handle exception by completing transaction as error
      mFsm.HandleError();
      sendCompleteTransactionEvent(TransactionStatus.READER_ERROR);
    } else {
      mFsm.UnPlug();
      forceCancelTransaction(EmvCancelReason.READER_NOT_RESPOND, event.getReaderResponses());
    }
  }

  private boolean isInExitEmvState() {
    return mFsm.getState().getName().contains(STATE_EXIT);
  }

  private boolean isInProtectedModeState() {
    return mFsm.getState().getName().contains(STATE_IN_PROTECTED_MODE);
  }

  private void proceedToProtectedMode() {
    enterProtectedMode();
  }

  /**
   * This is the non-GarneTec continuation after checkout, and the GarneTec continuation after a
   * card is seen. Its result arrives as ProtectedModeEnteredEvent. If the reader cannot do it, the
   * error transition runs and the transaction completes as READER_ERROR.
   */
  public void enterProtectedMode() {
    mFsm.EnterProtectedMode();
    try {
      startReaderTiming(TIMING_EVENT_ENTER_PROTECTED_MODE);
      mReaderLibManager.enterProtectedMode();
    }
    catch (UnsupportedReaderOperationException e) {
      Log.e("Error: invalid reader enter protected mode command", e);
      mFsm.HandleError();
      sendCompleteTransactionEvent(TransactionStatus.READER_ERROR);
    }
  }

  private void handleWaitForCardResult(WaitForCardResultEvent event) {
    LogUtils.d("Read card result from reader: " + event);

    // On the GarneTec path, an OK wait result goes to protected mode directly only if the earlier
    // card status had already seen a card. Otherwise, or on any non-timeout failure, "please wait"
    // is shown, and that result in turn leads to protected mode. A timeout cancels the transaction
    // and sends this response.
    if (isGarneTecDeviceDetected()) {
      // If the card status already reported a card, proceed to protected mode directly
      mWaitForCardResponse = event.getGarneTecReaderResponse();
      byte[] data = mWaitForCardResponse.getBytes();
      GarneTecReaderDevice device = (GarneTecReaderDevice) mDevice;
      if (Utils.cardStatusOk(data, false)) {
        // mCardStatusResponse comes from handleCardStatusResult, which always runs before
        // waitForCard is sent on this path.
        if (Utils.cardDetected(mCardStatusResponse.getBytes(), false)) {
          proceedToProtectedMode();
        } else {
          startReaderTiming(TIMING_EVENT_DISPLAY_TEXT_PLEASE_WAIT);
          device.displayTextPleaseWait();
        }
      } else if (Utils.isCommandStatusTimeout(data, false)) {
        // Reader could not find the card in time. Most likely the user wants to cancel the transaction
        forceCancelTransaction(EmvCancelReason.READER_NOT_RESPOND, Collections.singletonList(mWaitForCardResponse));
        mTracker.checkoutEvent("read_card_error", "pin+");
      } else {
        startReaderTiming(TIMING_EVENT_DISPLAY_TEXT_PLEASE_WAIT);
        device.displayTextPleaseWait();
      }
      return;
    }

    // The non-GarneTec path polls the reader repeatedly and reports to the server only on
    // insertion, on a change, or after too many identical results.
    Integer datecsReadCardResult = event.getDatecsProcessingResult();
    // The result can be null if we have not actually started listening on the reader response.
    if (datecsReadCardResult != null) {
      // For example, results 9, 9, 0 poll twice and then send 0 at once. Results 9, 4 poll once
      // and then send 4, because it differs from the stored value.
      if ((datecsReadCardResult == READER_RESULT_CARD_INSERTED || mLastCardResult != datecsReadCardResult)
          || (mNumberOfReadCardTries > TRIES_TO_READ_CARD_BEFORE_SENDING_REQ)) {
        mNumberOfReadCardTries = 0;
        mLastCardResult = datecsReadCardResult;
        sendRequestToServer(new SendReaderResponseEvent(datecsReadCardResult, new ServerResponseHandler()));
      } else {
        try {
          startReaderTiming(TIMING_EVENT_WAIT_FOR_CARD);
          mReaderLibManager.waitForCard();
        }
        catch (UnsupportedReaderOperationException e) {
          Log.e("Problem during waitForCard: ", e);
        }
        mNumberOfReadCardTries++;
        // The insert-card prompt is requested only on the first repeated "missing" result, and
        // sendUpdateUiEvent also skips an unchanged key.
        if (mNumberOfReadCardTries == 1 && datecsReadCardResult == READER_RESULT_CARD_MISSING) {
          sendUpdateUiEvent(MESSAGE_KEY_INSERT_CARD);
        }

      }
    }
  }

  /**
   * Cleanup is refused while the reader is still busy, or when the server response still carries
   * reader requests or unprotected commands. Other event types allow cleanup.
   */
  private boolean canCleanUpOnCompletionEvent(rpcEvent serverResponse) {
    // We should not clean up in certain cases. E.g. when we are sending the app selection back to the reader.
    // We still expect further user input/reader responses.
    if (isWaitingForReaderResponse()) {
      return false;
    }
    if (serverResponse instanceof rpcEventEmvServerResponse) {
      rpcEventEmvServerResponse fullServerResponse = (rpcEventEmvServerResponse) serverResponse;
      return fullServerResponse.getReaderRequests().isEmpty() && fullServerResponse.getReaderUnprotectedCommands().isEmpty();
    }
    return true;
  }

  /**
   * The status is stored for the later wait result. The insert-card text is shown only when no
   * card was detected; its callback just ends that timing.
   */
  private void handleCardStatusResult(ReaderResponse readerResponse) {
    LogUtils.d("onCardStatusResult(): " + readerResponse.getBase64String());
    mCardStatusResponse = readerResponse;
    GarneTecReaderDevice device = (GarneTecReaderDevice) mDevice;

    // First we tell user to insert card
    // Then we wait for card indefinetly until it is detected
    boolean cardInsterted = Utils.cardDetected(readerResponse.getBytes(), false);
    if (!cardInsterted) {
      startReaderTiming(TIMING_EVENT_DISPLAY_TEXT_INSERT_CARD);
      device.displayTextInsertCard(new OnReaderResponse() {
        @Override
        public void onResult(byte[] data) {
          mTracker.endReaderTiming(mDevice);
        }

        @Override
        public void onError(GarneTecReaderError error) {
          mTracker.endReaderTiming(mDevice);
        }
      });
    }

    // The wait command is sent whether or not a card was detected. Its result decides between
    // protected mode and "please wait".
    startReaderTiming(TIMING_EVENT_WAIT_FOR_CARD);
    device.waitForCard();
  }

  private void handleDisplayedTextPleaseWait() {
    proceedToProtectedMode();
  }

  private void handleEnterProtectedModeReaderResult(ProtectedModeEnteredEvent event) {
    LogUtils.d("handleEnterProtectedModeReaderResult: event: " + event);
    ReaderResponse result = event.getReaderResponse();

    if (isGarneTecDeviceDetected()) {
      LogUtils.d(" mCardStatusResponse: " + mCardStatusResponse.getBase64String());
      LogUtils.d("mWaitForCardResponse: " + mWaitForCardResponse.getBase64String());
      LogUtils.d(" protectedModeResult: " + result.getBase64String());
      List<ReaderResponse> results = new ArrayList<>();

      // The server receives the three GarneTec responses in the order card status, wait for card,
      // protected mode.
      results.add(mCardStatusResponse);
      results.add(mWaitForCardResponse);
      results.add(result);
      sendReaderResponsesToServer(results);

    } else {
      // Other readers start the EMV flow with the protected-mode response alone.
      startEmvFlow(result);
    }
  }

  private void onReaderResponse(CardReaderResponseEvent event) {
    if (mIsGarneTecWaitingForCard) {
      mIsGarneTecWaitingForCard = false;
    }
    // The checks run in order. An exiting machine ignores the response. A deferred device-info
    // error is handled in place of the response. A pending ignore flag ends the flow. Only then
    // are the responses forwarded.
    if (isInExitEmvState()) {
      return;
    }
    if (mDeviceInfoErrorEvent != null) {
      handleErrorResponse(mDeviceInfoErrorEvent);
      mDeviceInfoErrorEvent = null;
      return;
    }
    if (mIgnoreNextResponseFromReader) {
      mIgnoreNextResponseFromReader = false;
      if (isTransactionRunning()) {
        mFsm.HandleStop();
      }
      resetControllerStateAndStopReader();
      return;
    }
    LogUtils.d("onReaderResponse() event: " + event);
    List<ReaderResponse> readerResponses = event.getReaderResponses();
    ServerResponseHandler responseHandler = new ServerResponseHandler();
    // An empty or missing response list is treated as a non-responding reader.
    if (readerResponses == null || readerResponses.size() <= 0) {
      Log.e("Reader did not respond, canceling transaction");
      forceCancelTransaction(EmvCancelReason.READER_NOT_RESPOND);
    } else {
      sendRequestToServer(new SendReaderResponseEvent(readerResponses, responseHandler));
    }
  }

  private void onDevicePlugStateChanged(CardReaderHotPluggedEvent event) {
    LogUtils.d("onDevicePlugStateChanged() event: " + event);
    // Any hot-plug event unplugs the FSM. Being plugged in is only logged as unexpected.
    mReaderWasUnplugged = !event.getPluggedIn();
    if (event.getPluggedIn()) {
      Log.e("Invalid transition: Reader detected as plugged in!");
    }
    mFsm.UnPlug();
    // A running transaction is cancelled with the server. An idle GarneTec controller is only
    // reset locally.
    if (isTransactionRunning()) {
      forceCancelTransaction(EmvCancelReason.READER_UNPLUGGED);
    } else if (isGarneTecDeviceDetected()) {
      resetControllerStateAndStopReader();
    }
  }

  /**
   * Success handling is inherited from ServerResponseHandler. On error the reader is powered off,
   * and the error is stored for onReaderResponse to handle when the reader's next response
   * arrives.
   */
  class DeviceInfoResponseHandler extends ServerResponseHandler {

    @Override
    public void onError(rpcEvent serverResponse) {
      // Server failed in charge request after handling reader info. Since we already read the deviceinfo from the reader we should
      // power it off.
      turnOffGarneTecReader();
      // Defer error handling to receving the reader result event
      mDeviceInfoErrorEvent = serverResponse;
    }

  }

  /**
   * Other readers are left powered.
   */
  private void turnOffGarneTecReader() {
    if (isGarneTecDeviceDetected()) {
      startReaderTiming(TIMING_EVENT_POWER_OFF);
      mReaderLibManager.powerOffGarneTecDevice();
    }
  }

  /**
   * This needs mCheckoutResponseData from the checkout reply and a GarneTecReaderDevice; the cast
   * fails for other devices.
   */
  public void sendDeviceInfo() {
    LogUtils.d("              mDevice: " + mDevice);
    LogUtils.d("         ReaderResult: " + mDevice.getDeviceInfo());
    LogUtils.d("mCheckoutResponseData: " + mCheckoutResponseData);
    DeviceInfoEvent outEvent = new DeviceInfoEvent(mCheckoutResponseData, ((GarneTecReaderDevice) mDevice).getGarneTecDeviceInfo().getReaderResponse(), new DeviceInfoResponseHandler());
    CoreState.getBus().post(outEvent);
  }

  /**
   * The request is posted directly, not through requestToServer, so pause state and mEventToResume
   * are not consulted here.
   */
  private void startEmvFlow(ReaderResponse readerResponse) {
    mFsm.StartEmvFlow();
    SendStartEmvFlowEvent sendEmvFlow = new SendStartEmvFlowEvent(mCheckoutResponseData, readerResponse, mDevice.getDeviceInfo(), new ServerResponseHandler());
    CoreState.getBus().post(sendEmvFlow);
    mFsm.SendRequestToServer();
  }

  /**
   * A null or unchanged key posts nothing. The event carries no text; listeners read it through
   * getEmvMessage.
   */
  private void sendUpdateUiEvent(String translationKey) {
    if (translationKey != null && !translationKey.equals(mCurrentMessageId)) {
      mCurrentMessageId = translationKey;
      CoreState.getBus().post(new UpdateReadCardUiEvent());
    }
  }

  private void sendUpdateUiEventWithScreen(String messageToShow) {
    // Unlike sendUpdateUiEvent, this passes the server's result string and does not touch
    // mCurrentMessageId.
    CoreState.getBus().post(new UpdateReadCardUiEvent(messageToShow));
  }

  private void setCommands(GarneTecReaderDevice device, List<UnprotectedCommand> unprotectedCommands) {
    device.setUnprotectedCommands(unprotectedCommands);
  }

  private void setUnsolictedMessages(List<Screen> unsolictedMessages) {
    mUnsolicitedMessageScreens = unsolictedMessages;
  }

  // Starts the transaction on the reader if requested, otherwise checks the card status
  private void handleTaggedGarneTecCommands(rpcEventEmvServerResponse serverResponse) {
    GarneTecReaderDevice device = (GarneTecReaderDevice) mDevice;
    List<UnprotectedCommand> unprotectedCommands = serverResponse.getReaderUnprotectedCommands();
    // All commands are handed to the device before deciding. An InitTransaction entry anywhere in
    // the list wins over card detection.
    setCommands(device, unprotectedCommands);
    for (UnprotectedCommand command : unprotectedCommands) {
      if (command.getType().equals(UnprotectedCommand.Type.InitTransaction)) {
        initTransaction(device);
        return;
      }
    }
    cardDetection(device);
  }

  private void initTransaction(GarneTecReaderDevice device) {
    startReaderTiming(TIMING_EVENT_INIT_TRANSACTION);
    mFsm.SendResponseToReader();
    device.initTransaction();
    // Both starters set the waiting flag after the reader call.
    mIsGarneTecWaitingForCard = true;
  }

  private void cardDetection(GarneTecReaderDevice device) {
    startReaderTiming(TIMING_EVENT_GET_CARD_STATUS);
    mFsm.SendResponseToReader();
    device.cardStatus();
    mIsGarneTecWaitingForCard = true;
  }

  private boolean isWaitingForReaderResponse() {
    return mFsm.getState().getName().contains(STATE_WAIT_FOR_READER_RESPONSE);
  }

  private boolean isWaitingForServerResponse() {
    return mFsm.getState().getName().contains(STATE_WAIT_FOR_SERVER_RESPONSE);
  }

  private boolean isWaitingToSendRequestToServer() {
    String stateName = mFsm.getState().getName();
    // For example, the state names "WaitForReaderResponse" or "PollingCard" allow sending, while
    // any name containing "WaitForServerResponse" blocks it.
    return !(stateName.contains(STATE_WAIT_FOR_SERVER_RESPONSE) ||
            stateName.contains(STATE_IN_PROTECTED_MODE) ||
            stateName.contains(STATE_EXIT) ||
            stateName.contains(STATE_READER_PLUGGED_IN));
  }

  // Datecs reader
  private void handleAction(rpcEventEmvServerResponse event) {
    // Only "insert_card" and "stop" are handled. Anything else completes the transaction as
    // SERVER_CONNECTION_LOST.
    String action = event.getResultAction();
    if (ACTION_INSERT_CARD.equals(action)) {
      sendWaitForCardCommandToReader();
    } else if (ACTION_STOP_ACTION.equals(action)) {
      mFsm.HandleStop();
      // A stop reports the status recorded by a cancel, or UNKNOWN when no cancel happened.
      TransactionStatus status = TransactionStatus.UNKNOWN;
      if (mTransactionCancellationStatus != null) {
        status = mTransactionCancellationStatus;
      }
      sendCompleteTransactionEvent(event, status);
    } else {
      Log.e("Error, received unknown action in server response: " + action);
      sendCompleteTransactionEvent(event, TransactionStatus.SERVER_CONNECTION_LOST);
      mFsm.HandleError();
    }
  }

  private void sendReaderResponsesToServer(List<ReaderResponse> responses) {
    // This posts directly, bypassing the pause check and FSM transitions in requestToServer.
    SendReaderResponseEvent sendReaderResponseEvent = new SendReaderResponseEvent(responses, new ServerResponseHandler());
    CoreState.getBus().post(sendReaderResponseEvent);
  }

  /**
   * When a GarneTec transaction still has reader work pending, only state is reset, keeping the
   * ignore flag, bus registration and device. Otherwise the reader is forgotten and the bus is
   * unregistered.
   */
  private void sendCompleteTransactionEvent(rpcEvent event, TransactionStatus status) {
    String clientSideTransactionId = event.getTransactionId();
    String message = event.getResultString();
    String errorMessage = event.getPrintableErrorMessage();
    int errorCode = event.getErrorCode();
    CoreState.getBus().post(new CompleteTransactionEvent(clientSideTransactionId, status, message, errorMessage, errorCode));
    // Pin plus readers are disconnected when payment is complete
    if (isGarneTecDeviceDetected() && !canCleanUpOnCompletionEvent(event)) {
      resetState(false);
    } else {
      resetControllerStateAndStopReader();
    }
    mTracker.endCheckoutReaderTiming();
  }

  private void sendCompleteTransactionEvent(TransactionStatus status) {
    LogUtils.d("sendCompleteTransactionEvent() status: " + status);
    // This overload has no server event, so the id comes from the order model.
    String clientSideTransactionId = OrderModel.Instance().getTxGatewayTransactionId();
    CoreState.getBus().post(new CompleteTransactionEvent(clientSideTransactionId, status));
    resetControllerStateAndStopReader();
  }

  private void resetControllerStateAndStopReader() {
    resetState();
    // The same quality-indicator key as in handleCardReaderError is flushed on every full reset.
    mReaderQualityIndicatorEventHandler.finishAndSend("garnetec#checkout#" + OrderModel.Instance().getClientUniqueTransactionId());
    stopReaderAndUnregisterListeners();
  }

  private void stopReaderAndUnregisterListeners() {
    // Device will be forgotten by the lib if unplugged
    mReaderLibManager.forgetDevice();
    unregister();
  }

  private boolean isGarneTecDeviceDetected() {
    return mReaderLibManager.getDevice() instanceof GarneTecReaderDevice;
  }

  /**
   * The first error moves the machine to exit, so repeated errors return early. IO errors map to
   * SERVER_CONNECTION_LOST, codes 1006 and 1002 to FAILED, and all others to UNEXPECTED_RESPONSE.
   */
  private void handleErrorResponse(rpcEvent event) {
    Log.e("Error for in emv response: " + event.getPrintableErrorMessage());
    // If this is already set, handleErrorResponse has been or will be called. We should not continue.
    if (isInExitEmvState()) {
      return;
    }
    mFsm.HandleError();
    if (event.isIOError()) {
      // TXGW is not available
      sendCompleteTransactionEvent(event, TransactionStatus.SERVER_CONNECTION_LOST);
    } else if (event.getErrorCode() == 1006 || event.getErrorCode() == 1002) {
      sendCompleteTransactionEvent(event, TransactionStatus.FAILED);
    } else {
      sendCompleteTransactionEvent(event, TransactionStatus.UNEXPECTED_RESPONSE);
    }
  }

  private void startReaderTiming(String timingEvent) {
    // Timings are grouped as "pin+" for GarneTec readers and "emv" otherwise.
    String group = isGarneTecDeviceDetected() ? "pin+" : "emv";
    mTracker.startReaderTiming(group, timingEvent);
  }

  private class TxCheckoutResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventCheckout> {

    @Override
    public void onSuccess(rpcEventCheckout serverResponse) {
      // Checkout data is kept for sendDeviceInfo and startEmvFlow, and its id becomes the gateway
      // transaction id used in local completion events.
      mCheckoutResponseData = serverResponse.getCheckoutResponseData();
      OrderModel.Instance().setTxGatewayTransactionId(mCheckoutResponseData.getId());
      if (isGarneTecDeviceDetected()) {
        sendDeviceInfo();
      } else {
        enterProtectedMode();
      }
    }

    @Override
    public void onError(rpcEvent serverResponse) {
      handleErrorResponse(serverResponse);
    }
  }

  // For talking to the backend
  class ServerResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventEmvServerResponse> {

    public ServerResponseHandler() {
    }

    public ServerResponseHandler(Dialog progress) {
      super(progress);
    }

    @Override
    public void showErrorMessage(rpcEvent event) {
      //Not needed here
    }

    @Override
    public void onError(rpcEvent serverResponse) {
      handleErrorResponse(serverResponse);
    }

    @Override
    public void onSuccess(rpcEventEmvServerResponse serverResponse) {
      // Runtime failures of type d_2 are reported with their message and rethrown.
      try {
        success(serverResponse);
      }
      catch (d_2 e) {
        LogUtils.sendLogToBackend("ServerResponseHandler.onSuccess crashed: " + e.getMessage());
        throw e;
      }
    }

    public void success(rpcEventEmvServerResponse serverResponse) {
      LogUtils.d("ServerResponseHandler.onSuccess(): event: " + serverResponse);
      // Responses that arrive after the machine exited are dropped before any state is updated.
      if (isInExitEmvState()) {
        return;
      }
      if (!TextUtils.isEmpty(serverResponse.getTxId())) {
        LogUtils.d("Event has tx_id: " + serverResponse.getTxId());
        OrderModel.Instance().setTransactionId(serverResponse.getTxId());
      }

      // Transaction info is stored for every response, before the reader- or screen-specific
      // handling below.
      TransactionHelper.storeTransactionInfo(serverResponse);

      sendUpdateUiEvent(serverResponse.getTransactionMessageKey());
      List<String> commands = serverResponse.getReaderRequests();
      List<Integer> timeouts = serverResponse.getReaderTimeouts();
      // The GarneTec branch always returns at its end. Screens, completion and reader commands can
      // all be acted on from one response, unlike the single else-if chain below.
      if (CoreState.isGarneTecSelected()) {
        final boolean hasTransactionProgressScreen = serverResponse.hasTransactionProgressScreen();
        final boolean completeMessage = ACTION_STOP_ACTION.equals(serverResponse.getResultAction());
        // Checkout screens are posted only when they are not a progress screen and the response is
        // not the final stop.
        if (serverResponse.hasScreens() && !hasTransactionProgressScreen && !completeMessage) {
          CoreState.getBus().post(new CheckoutScreensReceivedEvent(serverResponse.getResultString()));
          mFsm.ShowCheckoutScreen();
        }
        // Transaction is completed, no more response should be expected after this.
        if (completeMessage) {
          // Completion is reported before any command forwarding below. The flag makes the
          // reader's final response end the flow.
          mIgnoreNextResponseFromReader = true;
          TransactionStatus status = TransactionStatus.UNKNOWN;
          if (mTransactionCancellationStatus != null) {
            status = mTransactionCancellationStatus;
          }
          sendCompleteTransactionEvent(serverResponse, status);
        }

        // For example, a transaction that is running with a plain ServerResponseHandler forwards
        // commands. So does any handler while the reader was never unplugged. Only a response
        // after unplugging that is stopped or device-info-driven is ignored.
        if ((isTransactionRunning() && !(this instanceof DeviceInfoResponseHandler)) || !mReaderWasUnplugged) {
          List<Screen> unsolicitedMessages = serverResponse.getUnsolicitedMessageScreens();
          if (unsolicitedMessages != null) {
            setUnsolictedMessages(unsolicitedMessages);
          }
          if (!commands.isEmpty()) {
            sendCommandsToReader(commands, timeouts);
            if (hasTransactionProgressScreen) {
              sendUpdateUiEventWithScreen(serverResponse.getResultString());
            }
            // The leave-protected-mode command is saved in user preferences only when reader
            // requests were sent.
            String protectedModeCommand = serverResponse.getLeaveProtectedModeCommand();
            if (protectedModeCommand != null) {
              CoreState.Instance().getUserPreferences().setLeaveProtectedModeCommand(protectedModeCommand);
            }
            return;
          } else if (!serverResponse.getReaderUnprotectedCommands().isEmpty()) {
            handleTaggedGarneTecCommands(serverResponse);
            if (hasTransactionProgressScreen) {
              sendUpdateUiEventWithScreen(serverResponse.getResultString());
            }
            return;
          }
        }
        return;
      }

      // Original flow
      if (!commands.isEmpty()) {
        sendCommandsToReader(commands, timeouts);
      } else if (!TextUtils.isEmpty(serverResponse.getResultAction())) {
        handleAction(serverResponse);
      } else if (serverResponse.hasScreens()) {
        // We are done with sending messages to the reader
        mFsm.ShowCheckoutScreen();
        CoreState.getBus().post(new CheckoutScreensReceivedEvent(serverResponse.getResultString()));
      } else {
        Log.e("Error: Cannot handle server response");
        sendCompleteTransactionEvent(serverResponse, TransactionStatus.SERVER_CONNECTION_LOST);
        mFsm.HandleError();
      }
    }
  }

}

/*
 * Turns payment events from the bus into RPC actions and posts them to the backend. Each
 * subscribed handler runs on the main thread and pulls the needed fields from its event. It builds
 * the matching action and hands it to sendPaymentAction. That method chooses the endpoint API from
 * the reader currently selected in CoreState and posts the action with the event's progress
 * handler. The constructor registers the instance on the bus, so handlers are active as soon as it
 * is built.
 */
package com.fenvevo.merchant.controllers;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.Network.rpcActions.emv.rpcActionAppSelection;
import com.fenvevo.merchant.Network.rpcActions.emv.rpcActionCancelPayment;
import com.fenvevo.merchant.Network.rpcActions.emv.rpcActionReaderResponses;
import com.fenvevo.merchant.Network.rpcActions.emv.rpcActionSendAdyenResponse;
import com.fenvevo.merchant.Network.rpcActions.emv.rpcActionSendSignature;
import com.fenvevo.merchant.Network.rpcActions.emv.rpcActionSendStoneResponse;
import com.fenvevo.merchant.Network.rpcActions.emv.rpcActionStartEmvFlow;
import com.fenvevo.merchant.Network.rpcActions.garnetec.rpcActionDeviceInfo;
import com.fenvevo.merchant.Network.rpcActions.rpcAction;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.events.DeviceInfoEvent;
import com.fenvevo.merchant.events.PaymentEvent;
import com.fenvevo.merchant.events.SendAdyenResponseEvent;
import com.fenvevo.merchant.events.SendAppSelectionEvent;
import com.fenvevo.merchant.events.SendCancelPaymentEvent;
import com.fenvevo.merchant.events.SendReaderResponseEvent;
import com.fenvevo.merchant.events.SendSignatureEvent;
import com.fenvevo.merchant.events.SendStartEmvFlowEvent;
import com.fenvevo.merchant.events.SendStoneResponseEvent;
import com.fenvevo.merchant.helpers.EmvCancelReason;
import com.fenvevo.merchant.helpers.EndpointResolver;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Params;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ReaderResponse;

import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class PaymentController {

	/**
	 * Fallback API, used only when none of the three reader selection checks in sendPaymentAction
	 * holds.
	 */
	private Directive.Api mApi = Directive.Api.TXGW;

	public PaymentController() {
		CoreState.getBus().register(this);
	}

	private void sendPaymentAction(rpcAction rpcAction, PaymentEvent event) {
		RpcEventProgressHelper.RpcEventHandler rpcEventHandler = event.getHandler();
		// Checks run in this order, so if more than one selection flag were true, the first match
		// decides the endpoint.
		if (CoreState.isGarneTecSelected())
			EndpointResolver.setActionUrlForApi(rpcAction, Directive.Api.TXGW_GARNETEC_READER);
		else if (CoreState.isMiuraReaderSelected())
			EndpointResolver.setActionUrlForApi(rpcAction, Directive.Api.TXGW_ADYEN_PAYMENT);
		else if (CoreState.isStoneReaderSelected()) {
			EndpointResolver.setActionUrlForApi(rpcAction, Directive.Api.TXGW_STONE_PAYMENT);
		} else
			EndpointResolver.setActionUrlForApi(rpcAction, mApi);
		// The event's own progress handler is passed along with the action.
		rpcManager.Instance().postAction(rpcAction, true, null, rpcEventHandler);
	}

	public Directive.Api getApi() {
		return mApi;
	}

	public void setApi(Directive.Api api) {
		// Has no effect on routing while any of the three specially routed readers is selected.
		mApi = api;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void sendAdyenResponse(SendAdyenResponseEvent event) {
		rpcActionSendAdyenResponse adyenAction = new rpcActionSendAdyenResponse(event);
		sendPaymentAction(adyenAction, event);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void sendAppSelection(SendAppSelectionEvent event) {
		String transactionId = event.getTransactionId();
		Map<String, Object> bundle = event.getReaderParams();
		rpcAction appSelectionAction = new rpcActionAppSelection(transactionId, bundle);
		sendPaymentAction(appSelectionAction, event);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void sendCancel(SendCancelPaymentEvent event) {
		String transactionId = event.getTransactionId();
		EmvCancelReason reason = event.getReason();
		List<ReaderResponse> responses = event.getReaderResponses();

		rpcAction cancelAction = new rpcActionCancelPayment(transactionId, reason, responses);
		sendPaymentAction(cancelAction, event);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void sendDeviceInfo(DeviceInfoEvent event) {
		ReaderResponse readerResponse = event.getReaderResponse();
		CheckoutResponseData checkoutResponse = event.getCheckoutData();

		rpcAction deviceInfoAction = new rpcActionDeviceInfo(checkoutResponse, readerResponse);
		sendPaymentAction(deviceInfoAction, event);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void sendReaderResponse(SendReaderResponseEvent event) {
		Log.d("sendReaderResponse: event: " + event);

		String transactionId = event.getTransactionId();
		List<ReaderResponse> responseList = event.getReaderResponses();
		Integer processingResult = event.getProcessingResult();

		rpcAction rpcAction;
		// A response list takes precedence; the processing result is used only when the list is
		// null.
		if (responseList != null) {
			rpcAction = new rpcActionReaderResponses(transactionId, responseList);
		} else if (processingResult != null) {
			rpcAction = new rpcActionReaderResponses(transactionId, processingResult);
		} else {
			// An event carrying neither value is rejected here, and no action is posted.
			throw new IllegalStateException("Invalid SendReaderResponse event: responses list or processing result required!");
		}
		sendPaymentAction(rpcAction, event);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void sendSignature(SendSignatureEvent event) {
		String transactionId = event.getTransactionId();
		// The value under the signature key must be a JSONObject, or this cast throws
		// ClassCastException.
		JSONObject signatureData = (JSONObject) event.getParams().get(Params.Key.SIGNATURE);
		rpcAction signatureAction = new rpcActionSendSignature(transactionId, signatureData);
		sendPaymentAction(signatureAction, event);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void sendStartEmvFlow(SendStartEmvFlowEvent event) {
		ReaderResponse readerResponse = event.getReaderResponse();
		CheckoutResponseData checkoutResponse = event.getCheckoutData();
		// The device info travels with the reader response and checkout data in the start action.
		CardReaderDeviceInfo deviceInfo = event.getDeviceInfo();

		rpcAction startEmvFlowAction = new rpcActionStartEmvFlow(checkoutResponse, readerResponse, deviceInfo);
		sendPaymentAction(startEmvFlowAction, event);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void sendStoneResponse(SendStoneResponseEvent event) {
		rpcActionSendStoneResponse stoneAction = new rpcActionSendStoneResponse(event);
		sendPaymentAction(stoneAction, event);
	}

}

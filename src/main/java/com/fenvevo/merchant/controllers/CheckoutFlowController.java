/*
 * Turns checkout bus events into RPC calls: the controller registers on the shared event bus when
 * constructed, and each @Subscribe handler runs on the main thread, builds an rpcAction from the
 * event's data and posts it through rpcManager. Most handlers share sendRpcRequest, which points
 * the action at the endpoint resolved from the event's Directive when one is present and passes
 * the event's handler along for the response. The checkout-screens request first checks location
 * services and, when they are off, shows a dialog or message instead. setApi picks the API for a
 * checkout's default directive, so it should be called before a SendCheckoutRequestEvent without a
 * directive arrives.
 */
package com.fenvevo.merchant.controllers;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcActions.rpcAction;
import com.fenvevo.merchant.Network.rpcActions.rpcActionCancelCheckout;
import com.fenvevo.merchant.Network.rpcActions.rpcActionCheckout;
import com.fenvevo.merchant.Network.rpcActions.rpcActionCheckoutFlow;
import com.fenvevo.merchant.Network.rpcActions.rpcActionConfirmCheckout;
import com.fenvevo.merchant.Network.rpcActions.rpcActionGetTransactionStatus;
import com.fenvevo.merchant.Network.rpcActions.rpcActionManualEntryCheckout;
import com.fenvevo.merchant.Network.rpcActions.rpcActionRequestReceipt;
import com.fenvevo.merchant.Network.rpcActions.rpcActionTxGwCancelStoneCheckoutRequest;
import com.fenvevo.merchant.Network.rpcActions.rpcActionTxGwStartAdyenCheckout;
import com.fenvevo.merchant.Network.rpcActions.rpcActionTxGwStartEcomCheckout;
import com.fenvevo.merchant.Network.rpcActions.rpcActionTxGwStartStoneCheckout;
import com.fenvevo.merchant.Network.rpcActions.rpcActionUpdateMerchantTutorial;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.api.LoadSumUpPaymentsActivity;
import com.fenvevo.merchant.events.ConfirmCheckoutRequestEvent;
import com.fenvevo.merchant.events.DynamicCheckoutEvent;
import com.fenvevo.merchant.events.SendCancelCheckoutRequest;
import com.fenvevo.merchant.events.SendCheckoutFlowRequestEvent;
import com.fenvevo.merchant.events.SendCheckoutRequestEvent;
import com.fenvevo.merchant.events.SendEcomTxGwStartRequestEvent;
import com.fenvevo.merchant.events.SendGetTransactionStatusRequest;
import com.fenvevo.merchant.events.SendManualEntryRequestEvent;
import com.fenvevo.merchant.events.SendMerchantTutorialUpdateEvent;
import com.fenvevo.merchant.events.SendRequestReceiptEvent;
import com.fenvevo.merchant.events.SendTxGwAdyenStartRequestEvent;
import com.fenvevo.merchant.events.SendTxGwStoneCancelCheckoutRequestEvent;
import com.fenvevo.merchant.events.SendTxGwStoneStartRequestEvent;
import com.fenvevo.merchant.helpers.EndpointResolver;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.location.LocationManager;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Params;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.util.Utils;

import javax.inject.Inject;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class CheckoutFlowController {

	@Inject LocationManager mLocationManager;
	@Inject EventTracker mTracker;
	@Inject UserModel mUserModel;

	/**
	 * API used to build the default CHECKOUT directive; null until setApi runs, after which it is
	 * only TRIANGLE or TXGW.
	 */
	private Directive.Api mApi;

	public CheckoutFlowController() {
		CoreState.getBus().register(this);
		CoreState.Instance().inject(this);
	}

	/**
	 * Starts the full checkout timer, then asks LocationManager for the location status through a
	 * callback that forwards the same event to handleLocationStatus.
	 */
	@Subscribe (threadMode = ThreadMode.MAIN)
	public void getCheckoutScreens(final SendCheckoutFlowRequestEvent event) {
		mTracker.startFullCheckoutTiming();
		mLocationManager.areLocationServicesEnabled(new LocationManager.LocationStatusListener() {
			@Override public void onStatus(boolean enabled, boolean showError) {
				handleLocationStatus(event, enabled, showError);
			}
		}, event.getActivity());
	}

	@Subscribe (threadMode = ThreadMode.MAIN)
	public void getTransactionStatus(final SendGetTransactionStatusRequest event) {
		final String clientTransactionId = OrderModel.Instance().getClientUniqueTransactionId();

		// Without a server directive, a TRIANGLE GET_TRANSACTION_STATUS directive is made so
		// sendRpcRequest can still resolve an endpoint URL.
		if (event.getDirective() == null) {
			Directive directive = Directive.createForApiCall(Directive.Api.TRIANGLE, Directive.Method.GET_TRANSACTION_STATUS);
			event.setDirective(directive);
		}

		final rpcAction rpc = new rpcActionGetTransactionStatus(clientTransactionId);
		sendRpcRequest(rpc, event);
	}

	/**
	 * With location on, requests the checkout flow screens; with it off, records a tracking event,
	 * dismisses the progress dialog and reports the error to the user.
	 */
	public void handleLocationStatus(SendCheckoutFlowRequestEvent event, boolean enabled, boolean showError) {
		if (enabled) {
			// Card and customer data from an earlier checkout is cleared before the new flow
			// starts.
			OrderModel.Instance().clearCardAndCustomerData();

			final RpcEventProgressHelper.ResponseProgressHandler handler = event.getHandler();
			rpcAction action = new rpcActionCheckoutFlow();
			// Posted directly rather than through sendRpcRequest, so no directive URL is applied
			// and the flag is false where sendRpcRequest passes true.
			rpcManager.Instance().postAction(action, false, null, handler);
		} else {

			mTracker.checkoutEvent("positioning_unavailable", "location_error");

			event.cancelProgressDialog();
			// When API information is populated, a dialog offers cancel or retry; otherwise a
			// plain message appears only if showError is set, and nothing is shown when it is not.
			if (mUserModel.APIInformation().isApiInformationPopulated()) {
				new AlertDialog.Builder(event.getActivity()).setTitle(event.getActivity()
					.getString(R.string.sumup_geolocation_unavailable_title))
					.setMessage(event.getActivity().getString(R.string.Err_NoRecentGeoLocationReceived))
					.setNegativeButton(R.string.sumup_btn_cancel, new DialogInterface.OnClickListener() {

						@Override public void onClick(DialogInterface dialog, int which) {
							// Cancel sends result code 3 with the dialog title text to the
							// affiliate caller, then closes the activity.
							LoadSumUpPaymentsActivity.sendAffiliateResponse(event.getActivity(), 3,
								CoreState.Instance().getContext().getString(R.string.sumup_geolocation_unavailable_title), false);
							event.getActivity().finish();
						}
					})
					.setPositiveButton(R.string.sumup_button_retry, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Retry reruns the whole location check from getCheckoutScreens, which
							// also restarts the checkout timer.
							getCheckoutScreens(event);
						}
					})
					.show();
			} else if (showError) {
				Utils.showMessage(event.getActivity(), event.getActivity()
					.getString(R.string.Err_NoRecentGeoLocationReceived), event.getActivity()
					.getString(R.string.sumup_geolocation_unavailable_title));
			}
		}
	}

	@Subscribe (threadMode = ThreadMode.MAIN)
	public void sendAdyenStartRequest(SendTxGwAdyenStartRequestEvent event) {
		final rpcAction rpc = new rpcActionTxGwStartAdyenCheckout(event.getCheckoutResponseData());
		sendRpcRequest(rpc, event);
	}

	@Subscribe (threadMode = ThreadMode.MAIN)
	public void sendCancelCheckout(SendCancelCheckoutRequest event) {
		int transactionId = Integer.valueOf(OrderModel.Instance().getTransactionId());
		rpcAction action = new rpcActionCancelCheckout(transactionId);
		sendRpcRequest(action, event);
	}

	@Subscribe (threadMode = ThreadMode.MAIN)
	public void sendCheckoutRequest(SendCheckoutRequestEvent event) {
		OrderModel orderModel = OrderModel.Instance();

		Params params = event.getParams();
		// preparePhoneNumber tolerates null params, so this runs before the null check below.
		String phoneNumber = preparePhoneNumber(params);

		if (params != null) {
			if (params.hasKey(Params.Key.PAYMENT_TYPE)) {
				// Numeric params arrive as Double, so the payment type is cast and truncated, 1.0
				// becoming 1; a value of any other type throws ClassCastException.
				orderModel.setPaymentType(((Double) params.get(Params.Key.PAYMENT_TYPE)).intValue());
			}
			if (params.hasKey(Params.Key.SIGNATURE)) {
				orderModel.setSignature((JSONObject) params.get(Params.Key.SIGNATURE));
			}
		}

		final rpcAction rpc;

		// Without a server directive, a CHECKOUT directive is built on mApi as set by setApi.
		if (event.getDirective() == null) {
			event.setDirective(Directive.createForApiCall(mApi, Directive.Method.CHECKOUT));
		}

		// When the event has device info, the action is built from it and the phone number is not
		// passed.
		if(event.hasDeviceInfo()) {
			rpc = new rpcActionCheckout(event.getDeviceInfo(), params, orderModel);
		} else {
			rpc = new rpcActionCheckout(params, orderModel, phoneNumber);
		}

		sendRpcRequest(rpc, event);
	}

	/**
	 * Confirm Checkout
	 */
	@Subscribe (threadMode = ThreadMode.MAIN)
	public void sendConfirmCheckout(ConfirmCheckoutRequestEvent event) {
		final rpcAction rpc = new rpcActionConfirmCheckout(event.getTransactionId(), event.getStatus());
		sendRpcRequest(rpc, event);
	}

	@Subscribe (threadMode = ThreadMode.MAIN)
	public void sendEcomChipStartRequest(SendEcomTxGwStartRequestEvent event) {
		final rpcAction rpc = new rpcActionTxGwStartEcomCheckout(event.getCheckoutResponseData(), event.getReaderType(), event.getCardData());
		sendRpcRequest(rpc, event);
	}

	@Subscribe (threadMode = ThreadMode.MAIN)
	public void sendManualEntryRequest(SendManualEntryRequestEvent event) {
		final rpcAction rpc = new rpcActionManualEntryCheckout(event.getEncryptedPan(), event.getCheckoutResponseData());
		sendRpcRequest(rpc, event);
	}

	@Subscribe (threadMode = ThreadMode.MAIN)
	public void sendMerchantTutorialUpdate(SendMerchantTutorialUpdateEvent event) {

		final Params params = event.getParams();

		final rpcAction rpc = new rpcActionUpdateMerchantTutorial(params);

		sendRpcRequest(rpc, event);
	}

	@Subscribe (threadMode = ThreadMode.MAIN)
	public void sendReceiptRequest(SendRequestReceiptEvent event) {
		final Params params = event.getParams();
		final String msisdn = preparePhoneNumber(params);
		final String emailAddress = prepareEmailAddress(params);
		final Directive directive = event.getDirective();

		// Unlike the prepare helpers, this reads the params and the directive without null checks,
		// so the event must carry both.
		final String transactionCode = (String) event.getParams().get(Params.Key.TRANSACTION_CODE);

		final rpcAction rpc = new rpcActionRequestReceipt(directive.getParams(), transactionCode, emailAddress, msisdn);

		sendRpcRequest(rpc, event);
	}

	@Subscribe (threadMode = ThreadMode.MAIN)
	public void sendStoneCancelRequest(final SendTxGwStoneCancelCheckoutRequestEvent requestEvent) {
		final rpcAction rpc = new rpcActionTxGwCancelStoneCheckoutRequest();

		sendRpcRequest(rpc, requestEvent);
	}

	@Subscribe (threadMode = ThreadMode.MAIN)
	public void sendStoneStartRequest(SendTxGwStoneStartRequestEvent event) {
		final rpcAction rpc = new rpcActionTxGwStartStoneCheckout(event.getCheckoutResponseData());

		sendRpcRequest(rpc, event);
	}

	/**
	 * Returns the customer email, or null when params are null or lack the key.
	 */
	private String prepareEmailAddress(Params params) {
		String emailAddress = null;

		if (params != null && params.hasKey(Params.Key.CUSTOMER_EMAIL_ADDRESS)) {
			emailAddress = (String) params.get(Params.Key.CUSTOMER_EMAIL_ADDRESS);
		}
		return emailAddress;
	}

	/**
	 * Returns the customer mobile number, or null when params are null or lack the key.
	 */
	private String preparePhoneNumber(Params params) {
		String phoneNumber = null;
		if (params != null && params.hasKey(Params.Key.CUSTOMER_MOBILE_PHONE)) {
			phoneNumber = (String) params.get(Params.Key.CUSTOMER_MOBILE_PHONE);
		}
		return phoneNumber;
	}

	/**
	 * Shared posting path for the bus handlers: when the event carries a directive, its endpoint
	 * URL is set on the action, otherwise the action is posted as built; the event's handler
	 * receives the response.
	 */
	private void sendRpcRequest(rpcAction action, DynamicCheckoutEvent event) {
		final Directive directive = event.getDirective();
		final RpcEventProgressHelper.RpcEventHandler handler = event.getHandler();

		if (directive != null) {
			EndpointResolver.setActionUrlForDirective(action, directive);
		}

		rpcManager.Instance().postAction(action, true, null, handler);
	}

	/**
	 * Any value other than TRIANGLE, null included, is stored as TXGW, so mApi ends up TRIANGLE or
	 * TXGW.
	 */
	public void setApi(Directive.Api api) {
		if (api != Directive.Api.TRIANGLE) {
			api = Directive.Api.TXGW;
		}
		mApi = api;
	}
}

/*
 * Describes what a server-defined action does: its kind, the API and method to call, an optional
 * endpoint, parameters, pass-through parameters and the ref of a screen to open. Static factories
 * build API_CALL directives, and four shared API_CALL constants are built once in the static
 * block. getParamsAsBundle copies the parameters into an Android Bundle for handing to UI
 * components.
 */
package com.fenvevo.merchant.serverdriven.model;

import android.os.Bundle;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.Map;

public class Directive implements Serializable {

    public enum Api {
        TRIANGLE,
        TXGW,
        TXGW_ECOM_READER,
        TXGW_ADYEN_PAYMENT,
        TXGW_STONE_PAYMENT,
        TXGW_GARNETEC_READER,
        TXGW_MANUAL_ENTRY,
        TXGW_READER_FW
    }

    public enum Action {
        API_CALL,
        OPEN_SCREEN,
        OPEN_STATIC_SCREEN,
        DISMISS,
        EMV_USER_INPUT
    }
    public enum Method {
        MERCHANT_TUTORIAL_UPDATE,
        GET_TRANSACTION_STATUS,
        CHECKOUT,
        CANCEL_CHECKOUT,
        REQUEST_RECEIPT,
        SELECT_APP,
        MANUAL_ENTRY
    }

    /**
     * Shared single instances; every caller of a constant gets the same object.
     */
    public static final Directive SEND_TXGW_CHECKOUT;
    public static final Directive SEND_TXGW_P11_PAYMENT;
    public static final Directive SEND_TXGW_STONE_PAYMENT;
    public static final Directive SEND_ECOM_TXGW_REQUEST;

    private String mScreenRef;
    private Action mAction;
    private Api mApi;
    private Method mMethod;
    private Map<String, Object> mParams;
    private String mEndpoint;
    private Map<String, Object> mPassThroughParams;

    static {
        SEND_TXGW_CHECKOUT = createTxGwCheckoutDirective();
        SEND_TXGW_P11_PAYMENT = createAdyenTxGwDirective();
        SEND_TXGW_STONE_PAYMENT = createStoneTxGwDirective();
        SEND_ECOM_TXGW_REQUEST = createEcomTxGwDirective();
    }

    /**
     * Same as the three-argument form with a null endpoint.
     */
    public static Directive createForApiCall(final Api api, final Method method) {
        return createForApiCall(api, method, null);
    }

    public static Directive createForApiCall(final Api api, final Method method, final @Nullable String endpoint) {
        final Directive d = new Directive();
        d.setAction(Action.API_CALL);
        d.setEndpoint(endpoint);
        d.setMethod(method);
        d.setApi(api);
        return d;
    }

    private static Directive createTxGwCheckoutDirective() {
        Directive d = new Directive();
        d.setAction(Action.API_CALL);
        d.setApi(Api.TXGW);
        d.setMethod(Method.CHECKOUT);
        d.setEndpoint("/api/checkout/v0");
        return d;
    }

    /**
     * Sets no Method, so getMethod returns null for this directive; the endpoint alone selects the
     * call.
     */
    private static Directive createAdyenTxGwDirective() {
        Directive d = new Directive();
        d.setAction(Action.API_CALL);
        d.setApi(Api.TXGW);
        d.setEndpoint("/api/payment/miura-adyen/v0");
        return d;
    }

    /**
     * Like the Adyen directive, this has no Method and differs only in its endpoint.
     */
    private static Directive createStoneTxGwDirective() {
        Directive d = new Directive();
        d.setAction(Action.API_CALL);
        d.setApi(Api.TXGW);
        d.setEndpoint("/api/payment/pax-stone/v0");
        return d;
    }

    /**
     * Sets only the action and the TXGW_ECOM_READER API; endpoint and method stay null.
     */
    private static Directive createEcomTxGwDirective() {
        Directive d = new Directive();
        d.setAction(Action.API_CALL);
        d.setApi(Api.TXGW_ECOM_READER);
        return d;
    }

    public Action getAction() {
        return mAction;
    }

    public Api getApi() {
        return mApi;
    }

    public String getEndpoint() {
        return mEndpoint;
    }

    public Method getMethod() {
        return mMethod;
    }

    public Map<String, Object> getParams() {
        return mParams;
    }

    /**
     * Returns null when there are no params. Every value is cast to Serializable, so a
     * non-serializable value throws ClassCastException; a key repeated in the map cannot occur, so
     * each entry becomes one Bundle key.
     */
    public Bundle getParamsAsBundle() {
        if (mParams == null) {
            return null;
        }
        Bundle b = new Bundle();
        for (Map.Entry<String, Object> currEntry : mParams.entrySet()) {
            b.putSerializable(currEntry.getKey(), (Serializable) currEntry.getValue());
        }
        return b;
    }

    public Map<String, Object> getPassThroughParams() {
        return mPassThroughParams;
    }

    public String getScreenRef() {
        return mScreenRef;
    }

    protected void setAction(final Action action) {
        mAction = action;
    }

    protected void setApi(final Api api) {
        mApi = api;
    }

    protected void setEndpoint(final String endpoint) {
        mEndpoint = endpoint;
    }

    protected void setMethod(final Method method) {
        mMethod = method;
    }

    protected void setParams(final Map<String, Object> params) {
        mParams = params;
    }

    protected void setScreenRef(final String screenRef) {
        mScreenRef = screenRef;
    }

    /**
     * Prints only the action and screen ref.
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("Directive{");
        sb.append("action='").append(mAction).append('\'');
        sb.append(", screenRef='").append(mScreenRef).append('\'');
        sb.append('}');
        return sb.toString();
    }
}

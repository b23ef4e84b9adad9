/*
 * Points an rpcAction at a server URL chosen from a Directive's API kind. Each case sets the base
 * URL from CoreState and, in most cases, a target path. Both public entry points funnel into one
 * private switch: the directive form passes the directive's own endpoint, while the bare-API form
 * passes null so the built-in default path is used. An Api value without a case raises a
 * RuntimeException, so every supported value needs a case in the switch.
 */
package com.fenvevo.merchant.helpers;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.rpcActions.rpcAction;
import com.fenvevo.merchant.serverdriven.model.Directive;

public class EndpointResolver {

    /**
     * Default relative paths used by the gateway cases when no endpoint override is supplied; the
     * last two paths are used by their cases whatever override is given.
     */
    private static final String TX_MANUAL_ENTRY_ENDPOINT = "api/payment/manual_entry/v0";
    private static final String TX_GARNETEC_PAYMENT_ENDPOINT = "api/payment/garnetec/v0";
    private static final String TX_READER_FW_ENDPOINT = "api/reader/get_fw_update/v1";
    private static final String TX_CHIPSIG_ENDPOINT = "api/payment/chipnsign_pos/v0";
    private static final String TX_ECOM_CHIP_ENDPOINT = "api/payment/ecom/v0";
    private static final String TX_STONE_ENDPOINT = "api/payment/pax-stone/v0";
    private static final String TX_ADYEN_ENDPOINT = "api/payment/miura-adyen/v0";

    public static void setActionUrlForDirective(rpcAction action, Directive directive) {
        // The directive's endpoint is passed through as an override; a null endpoint falls back to
        // the default path for its API.
        setActionUrlForApi(action, directive.getApi(), directive.getEndpoint());
    }

    public static void setActionUrlForApi(rpcAction action, Directive.Api api) {
        // A null endpoint selects each API's default path; for TRIANGLE it means only the base URL
        // is set.
        setActionUrlForApi(action, api, null);
    }

    private static void setActionUrlForApi(rpcAction action, Directive.Api api,
            String endpoint) {
        switch (api) {
            case TXGW:
                action.setBaseUrl(CoreState.getApiTransactionGatewayUrl());
                // Example: TXGW with a null endpoint targets the chip-and-signature path; a
                // non-null endpoint replaces it unchanged.
                action.setTargetApi(endpoint == null ? TX_CHIPSIG_ENDPOINT : endpoint);
                break;
            case TXGW_ECOM_READER:
                action.setBaseUrl(CoreState.getApiTransactionGatewayUrl());
                action.setTargetApi(endpoint == null ? TX_ECOM_CHIP_ENDPOINT : endpoint);
                break;
            case TXGW_GARNETEC_READER:
                action.setBaseUrl(CoreState.getApiTransactionGatewayUrl());
                action.setTargetApi(endpoint == null ? TX_GARNETEC_PAYMENT_ENDPOINT : endpoint);
                break;
            case TXGW_MANUAL_ENTRY:
                action.setBaseUrl(CoreState.getApiTransactionGatewayUrl());
                action.setTargetApi(endpoint == null ? TX_MANUAL_ENTRY_ENDPOINT : endpoint);
                break;
            case TRIANGLE:
                // TRIANGLE has no default path. Without an override only the base URL switches to
                // the general API host and the action keeps whatever target it already had. With
                // an override both the triangle host and the given path are set.
                if (endpoint == null) {
                    action.setBaseUrl(CoreState.getApiBaseUrl());
                } else {
                    action.setBaseUrl(CoreState.getApiTriangleUrl());
                    action.setTargetApi(endpoint);
                }
                break;
            case TXGW_READER_FW:
                action.setBaseUrl(CoreState.getApiTransactionGatewayUrl());
                action.setTargetApi(endpoint == null ? TX_READER_FW_ENDPOINT : endpoint);
                break;
            case TXGW_STONE_PAYMENT:
                action.setBaseUrl(CoreState.getApiTransactionGatewayUrl());
                // The endpoint override is ignored here and in the next case; the fixed path is
                // always used.
                action.setTargetApi(TX_STONE_ENDPOINT);
                break;
            case TXGW_ADYEN_PAYMENT:
                action.setBaseUrl(CoreState.getApiTransactionGatewayUrl());
                action.setTargetApi(TX_ADYEN_ENDPOINT);
                break;
            default:
                // Reached by any Api value that has no case above.
                throw new RuntimeException(String.format("Unknown API endpoint: %s", api));
        }
    }
}

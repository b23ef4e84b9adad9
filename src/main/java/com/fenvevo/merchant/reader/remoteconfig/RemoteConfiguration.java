/*
 * Contract for a key-value remote configuration source: fetch takes a cache expiration, and typed
 * lookups return values by string identifier.
 */
package com.fenvevo.merchant.reader.remoteconfig;

public interface RemoteConfiguration {
    /**
     * Identifier strings meant to be passed to the lookup methods below.
     */
    public static final String REMOTE_CONFIG_KEY_ACTIVATION_CODE_COUNTRIES = "merchant_activation_code_countries";
    public static final String REMOTE_CONFIG_KEY_PIN_LITE_V2_LOGS_ENABLED_2 = "pin_lite_v2_logs_enabled_2";

    boolean boolForIdentifier(String identifier);

    Double doubleForIdentifier(String identifier);

    void fetch(long cacheExpiration);

    Long longForIdentifier(String identifier);

    String stringForIdentifier(String identifier);
}

/*
 * Wraps one private SharedPreferences store with typed getters and setters for login details,
 * card-reader pairing and audio settings, referral flags and terminal migration data. Keys are
 * string constants. Some values are stored per merchant by suffixing the key with the current
 * user's merchant code, which convertToPerMerchantKey takes from the UserModel held by CoreState.
 * The setKV overloads write through commit and block until the write finishes, while the
 * hand-built editors use apply and return before the data reaches disk. Every getter reads
 * straight from the store, so preference values are not cached in this class.
 */
package com.fenvevo.merchant.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.ManchesterPreferences;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.util.Utils;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;

import java.util.UUID;

public class PreferencesManager {

    private static final String PREFERENCE_USER_NAME = "user.name";
    private static final String PREFERENCE_PASSWORD = "user.password";
    public static final String KEY_ENVIRONMENT_NAME = "environment_name";
    private static final String PREFERENCE_PIN_LITE = "pp.is_pinlite";
    private static final String PREFERENCE_PIN_CSR = "pp.is_pincsr";
    private static final String PREFERENCE_PIN_PLUS_WUBLE = "pp.is_wuble";
    private static final String PREFERENCE_PIN_PLUS_CONNECTION_MODE = "pp.connection_mode";
    private static final String PREFERENCE_PIN_PLUS_GMX_BT_SMART_ADDRESS = "pp.bt_address";
    private static final String PREFERENCE_PIN_PLUS_GMX_BT_SMART_NAME = "pp.bt_name";
    private static final String PREFERENCE_PIN_PLUS_AIR_BT_SMART_ADDRESS = "pp.air_smart_address";
    private static final String PREFERENCE_PIN_PLUS_AIR_BT_SMART_NAME = "pp.air_smart_name";
    private static final String PREFERENCE_PIN_PLUS_AIR_HAS_PIN_PAD= "pp.air_has_pinpad";
    private static final String PREFERENCE_PIN_PLUS_AUDIO_MANCHESTER = "pp.audio_manchester";
    private static final String PREFERENCE_PIN_PLUS_BATTERY_LEVEL_LOW_COUNTER = "battery_low_counter";
    private static final String PREFERENCE_LEAVE_PROTECTED_MODE_COMMAND = "pp.protected_cmd";
    private static final String PREFERENCE_MANCHESTER_RX = "manchester.rx";
    private static final String PREFERENCE_MANCHESTER_TX = "manchester.tx";
    private static final String PREFERENCE_MANCHESTER_VOICE_REC = "manchester.voice_rec";
    private static final String PREFERENCE_ADYEN_MERCHANT = "user.adyen_merchant";
    public static final String KEY_ADYEN_ENVIRONMENT = "adyen_environment_name";
    public static final String KEY_STONE_ENVIRONMENT = "stone_environment_name";
    private static final String PREFERENCE_MIGRATED_STONE_MERCHANT_FIRST_SESSION = "migrated_stone_merchant.first_session";
    private static final String PREFERENCE_PAX_STONE_SERIAL = "pax_stone.serial";
    private static final String PREFERENCE_PAX_STONE_MAC_ADDRESS = "pax_stone.mac_address";
    private static final String PREFERENCE_PAX_STONE_NAME = "pax_stone.name";

    private static final String PREFERENCE_REFERRAL_BUTTON_TAPPED = "referral.button_tapped";
    private static final String PREFERENCE_REFERRAL_BANNER_TAPPED = "referral.banner_tapped";
    private static final String PREFERENCE_REFERRAL_BANNER_DISMISSED = "referral.banner_dismissed";
    private static final String PREFERENCE_REFERRAL_BANNER_SEEN = "referral.banner_seen";

    /**
     * Reads CoreState's context when the instance is created, so CoreState must already hold one
     * at that point.
     */
    private final SharedPreferences mPreferences =
            CoreState.Instance().getContext().getSharedPreferences("kaching_user_preferences", Context.MODE_PRIVATE);

    protected final Utils.DeviceUuidFactory mDeviceUUID = new Utils.DeviceUuidFactory();

    @NonNull
    private String convertToPerMerchantKey(@NonNull String preferenceKey) {
        UserModel userModel = CoreState.Instance().get(UserModel.class);
        if (userModel == null) {
            return preferenceKey;
        }
        return String.format("%s#%s", preferenceKey, userModel.getMerchantCode());
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    public UUID getDeviceUUID() {
        return mDeviceUUID.getDeviceUuid();
    }

    /**
     * Returns whatever setUserName stored under the same key, or null when nothing was saved.
     */
    public String getEmailAddress() {
        return mPreferences.getString(PREFERENCE_USER_NAME, null);
    }

    public boolean getFeatureFlag(final String featureFlag) {
        return mPreferences.getBoolean(featureFlag, false);
    }

    public String getHashedPassword() {
        return mPreferences.getString(PREFERENCE_PASSWORD, null);
    }

    public int getInt(String key, int defaultValue) {
        return mPreferences.getInt(key, defaultValue);
    }

    public String getLeaveProtectedModeCommand() {
        return mPreferences.getString(PREFERENCE_LEAVE_PROTECTED_MODE_COMMAND, null);
    }

    /**
     * Defaults of 20 for both dividers and true for voice recognition apply when nothing is
     * stored.
     */
    public ManchesterPreferences getManchesterPreferences() {
        final int rx = mPreferences.getInt(PREFERENCE_MANCHESTER_RX, 20);
        final int tx = mPreferences.getInt(PREFERENCE_MANCHESTER_TX, 20);
        final boolean useVoiceRecognition = mPreferences.getBoolean(PREFERENCE_MANCHESTER_VOICE_REC, true);
        return new ManchesterPreferences(rx, tx, useVoiceRecognition);
    }

    /**
     * Per merchant: the read uses the key of whichever merchant is current at call time, so
     * switching users hides the previous merchant's value without deleting it.
     */
    public String getMigratedPaxStoneName() {
        return mPreferences.getString(convertToPerMerchantKey(PREFERENCE_PAX_STONE_NAME), null);
    }

    public String getMigratedPaxStoneSerial() {
        return mPreferences.getString(convertToPerMerchantKey(PREFERENCE_PAX_STONE_SERIAL), null);
    }

    public String getPaxStoneDefaultMacAddress() {
        return mPreferences.getString(convertToPerMerchantKey(PREFERENCE_PAX_STONE_MAC_ADDRESS), null);
    }

    public String getGarneTecAirBtSmartAddress() {
        return mPreferences.getString(PREFERENCE_PIN_PLUS_AIR_BT_SMART_ADDRESS, null);
    }

    /**
     * A fixed value; no stored preference is read for this reader.
     */
    public ConnectionMode getGarneTecAirConnectionMode() {
        return ConnectionMode.BLUETOOTH_SMART;
    }

    public boolean getGarneTecAirHasPinPad() {
        return mPreferences.getBoolean(PREFERENCE_PIN_PLUS_AIR_HAS_PIN_PAD, false);
    }

    public int getGarneTecBatteryLevelLowCounter() {
        return this.getInt(PREFERENCE_PIN_PLUS_BATTERY_LEVEL_LOW_COUNTER, 0);
    }

    /**
     * Only GARNETEC_GMX and GARNETEC_AIR have a name key, so any other reader type throws
     * IllegalStateException in both the getter and the setter.
     */
    private static String getKeyForGarneTecBluetoothDeviceName(final ReaderType readerType) {
        switch (readerType) {
            case GARNETEC_GMX:
                return PREFERENCE_PIN_PLUS_GMX_BT_SMART_NAME;
            case GARNETEC_AIR:
                return PREFERENCE_PIN_PLUS_AIR_BT_SMART_NAME;
            default:
                throw new IllegalStateException("Not such key for reader type: " + readerType);
        }
    }

    public String getGarneTecBluetoothDeviceName(ReaderType readerType) {
        return mPreferences.getString(getKeyForGarneTecBluetoothDeviceName(readerType), null);
    }

    public String getGarneTecGmxBtSmartAddress() {
        return mPreferences.getString(PREFERENCE_PIN_PLUS_GMX_BT_SMART_ADDRESS, null);
    }

    public ConnectionMode getGarneTecGmxConnectionMode() {
        // The mode is stored as the enum ordinal, so reordering ConnectionMode would change the
        // meaning of saved values; an ordinal at or past the end of values() falls back to
        // NOT_SET.
        int connectionMode = mPreferences.getInt(PREFERENCE_PIN_PLUS_CONNECTION_MODE, ConnectionMode.NOT_SET.ordinal());
        if (connectionMode >= ConnectionMode.values().length) {
            connectionMode = ConnectionMode.NOT_SET.ordinal();
        }
        return ConnectionMode.values()[connectionMode];
    }

    public boolean getGarneTecIsPinCSRReader() {
        return mPreferences.getBoolean(PREFERENCE_PIN_CSR, false);
    }

    public boolean getGarneTecIsPinLiteReader() {
        return mPreferences.getBoolean(PREFERENCE_PIN_LITE, false);
    }

    public boolean getGarneTecIsWubleReader() {
        return mPreferences.getBoolean(PREFERENCE_PIN_PLUS_WUBLE, false);
    }

    /**
     * Defaults to true when unset, unlike the other reader flags, which default to false.
     */
    public boolean getGarneTecUsesManchesterLib() {
        return mPreferences.getBoolean(PREFERENCE_PIN_PLUS_AUDIO_MANCHESTER, true);
    }

    public String getString(String key, String defaultValue) {
        return mPreferences.getString(key , defaultValue);
    }

    /**
     * True when the current merchant has a migrated serial or a default MAC address; a stored name
     * alone does not count.
     */
    public boolean hasTerminalMigrationData() {
        return getMigratedPaxStoneSerial() != null || getPaxStoneDefaultMacAddress() != null;
    }

    public boolean isAdyenMerchant() {
        return mPreferences.getBoolean(PREFERENCE_ADYEN_MERCHANT, false);
    }

    public boolean isMigratedStoneMerchantFirstSession() {
        return mPreferences.getBoolean(PREFERENCE_MIGRATED_STONE_MERCHANT_FIRST_SESSION, false);
    }

    /**
     * The RX and TX entries go through the String overload of setKV with null, which removes them,
     * so getManchesterPreferences falls back to its defaults of 20.
     */
    public void resetManchesterPreferences() {
        setKV(PREFERENCE_MANCHESTER_RX, null);
        setKV(PREFERENCE_MANCHESTER_TX, null);
        setKV(PREFERENCE_MANCHESTER_VOICE_REC, true);
    }

    public void setAdyenMerchant(boolean isAdyenMerchant) {
        setKV(PREFERENCE_ADYEN_MERCHANT, isAdyenMerchant);
    }

    /**
     * Feature flags use the flag name itself as the key, and getFeatureFlag reads a missing flag
     * as false.
     */
    public void setFeatureFlag(final String featuring, boolean isFeatureFlagOn) {
        mPreferences.edit()
                .putBoolean(featuring, isFeatureFlagOn)
                .apply();
    }

    public void setHashedPassword(String password) {
        setKV(PREFERENCE_PASSWORD, password);
    }

    public void setIsMigratedStoneMerchantFirstSession(boolean isFirstSession) {
        mPreferences.edit()
                .putBoolean(PREFERENCE_MIGRATED_STONE_MERCHANT_FIRST_SESSION, isFirstSession)
                .apply();
    }

    /**
     * commit writes synchronously on the calling thread. A null value removes the key, which is
     * how setPassword and resetManchesterPreferences clear entries.
     */
    public void setKV(String key, String value) {
        mPreferences.edit()
                .putString(key, value)
                .commit();
    }

    public void setLeaveProtectedModeCommand(String command) {
        mPreferences.edit().putString(PREFERENCE_LEAVE_PROTECTED_MODE_COMMAND, command).apply();
    }

    /**
     * Writes three entries with three separate commits, so they are not saved as one atomic
     * change.
     */
    public void setManchesterPreferences(ManchesterPreferences manchesterPreferences) {
        setKV(PREFERENCE_MANCHESTER_RX, manchesterPreferences.getRxDivider());
        setKV(PREFERENCE_MANCHESTER_TX, manchesterPreferences.getTxDivider());
        setKV(PREFERENCE_MANCHESTER_VOICE_REC, manchesterPreferences.isUseVoiceRec());
    }

    public void setMigratedPaxStoneName(String paxStoneName) {
        mPreferences.edit()
                .putString(convertToPerMerchantKey(PREFERENCE_PAX_STONE_NAME), paxStoneName)
                .apply();
    }

    public void setMigratedPaxStoneSerial(String paxStoneSerial) {
        mPreferences.edit().putString(convertToPerMerchantKey(PREFERENCE_PAX_STONE_SERIAL), paxStoneSerial)
                .apply();
    }

    public void setPassword(String password) {
        // A non-empty password is stored only as the result of jsonUtil.sha256, and a null or
        // empty one clears the entry; setHashedPassword, by contrast, stores its argument
        // unchanged under the same key.
        setKV(PREFERENCE_PASSWORD, !TextUtils.isEmpty(password) ? jsonUtil.sha256(password) : null);
    }

    public void setPaxStoneDefaultMacAddress(String macAddress) {
        mPreferences.edit()
                .putString(convertToPerMerchantKey(PREFERENCE_PAX_STONE_MAC_ADDRESS), macAddress)
                .apply();
    }

    public void setGarneTecAirBtSmartAddress(final String btSmartAddress) {
        setKV(PREFERENCE_PIN_PLUS_AIR_BT_SMART_ADDRESS, btSmartAddress);
    }

    public void setGarneTecAirHasPinPad(final boolean hasPinPad) {
        setKV(PREFERENCE_PIN_PLUS_AIR_HAS_PIN_PAD, hasPinPad);
    }

    public void setGarneTecBatteryLevelLowCounter(final int counter) {
        this.setKV(PREFERENCE_PIN_PLUS_BATTERY_LEVEL_LOW_COUNTER, counter);
    }

    public void setGarneTecBluetoothDeviceName(ReaderType readerType, String bluetoothName) {
        setKV(getKeyForGarneTecBluetoothDeviceName(readerType), bluetoothName);
    }

    public void setGarneTecGmxBtSmartAddress(final String btSmartAddress) {
        setKV(PREFERENCE_PIN_PLUS_GMX_BT_SMART_ADDRESS, btSmartAddress);
    }

    public void setGarneTecGmxConnectionMode(ConnectionMode connectionMode) {
        // Persists the ordinal that getGarneTecGmxConnectionMode reads back and range-checks.
        setKV(PREFERENCE_PIN_PLUS_CONNECTION_MODE, connectionMode.ordinal());
    }

    public void setGarneTecIsPinCSRReader(final boolean isPinCSRReader) {
        setKV(PREFERENCE_PIN_CSR, isPinCSRReader);
    }

    public void setGarneTecIsPinLiteReader(final boolean isPinLiteReader) {
        setKV(PREFERENCE_PIN_LITE, isPinLiteReader);
    }

    public void setGarneTecIsWubleReader(final boolean isWubleReader) {
        setKV(PREFERENCE_PIN_PLUS_WUBLE, isWubleReader);
    }

    public void setGarneTecUsesManchesterLib(final boolean usesManchesterLib) {
        setKV(PREFERENCE_PIN_PLUS_AUDIO_MANCHESTER, usesManchesterLib);
    }

    public void setUserName(String userName) {
        setKV(PREFERENCE_USER_NAME, userName);
    }

    /**
     * Referral flags are per merchant, so each merchant code keeps its own seen, tapped and
     * dismissed state, and each reads as false until it is set.
     */
    public void setWasReferralBannerDismissed(boolean dismissed) {
        mPreferences.edit()
                .putBoolean(convertToPerMerchantKey(PREFERENCE_REFERRAL_BANNER_DISMISSED), dismissed)
                .apply();
    }

    public void setWasReferralBannerSeen(boolean seen) {
        mPreferences.edit()
                .putBoolean(convertToPerMerchantKey(PREFERENCE_REFERRAL_BANNER_SEEN), seen)
                .apply();
    }

    public void setWasReferralButtonTapped(boolean tapped) {
        mPreferences.edit()
                .putBoolean(convertToPerMerchantKey(PREFERENCE_REFERRAL_BUTTON_TAPPED), tapped)
                .apply();
    }

    public boolean wasReferralBannerDismissed() {
        return mPreferences.getBoolean(convertToPerMerchantKey(PREFERENCE_REFERRAL_BANNER_DISMISSED), false);
    }

    public boolean wasReferralBannerSeen() {
        return mPreferences.getBoolean(convertToPerMerchantKey(PREFERENCE_REFERRAL_BANNER_SEEN), false);
    }

    public boolean wasReferralButtonTapped() {
        return mPreferences.getBoolean(convertToPerMerchantKey(PREFERENCE_REFERRAL_BUTTON_TAPPED), false);
    }

    /**
     * Same synchronous commit as the String overload; used for all reader flags and for the voice
     * recognition setting.
     */
    public void setKV(String key, boolean value) {
        mPreferences.edit()
                .putBoolean(key, value)
                .commit();
    }

    /**
     * Backs the battery counter, the Manchester dividers and the connection-mode ordinal, all read
     * back through getInt.
     */
    public void setKV(String key, int value) {
        mPreferences.edit()
                .putInt(key, value)
                .commit();
    }

    /**
     * Removes every key in the store, including the entries of every merchant, and commits
     * synchronously.
     */
    public void clear() {
        mPreferences.edit().clear().commit();
    }
}

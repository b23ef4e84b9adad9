/*
 * Holds the logged-in merchant session: the access token, the user details parsed from login or
 * details responses, a product shelves model, and lazily created information handed over by a
 * calling app. Login and settings requests go out through the injected rpcManager, and their
 * responses come back through processLoginEvent and onUserDetailsUpdateResponse, which replace
 * mUserDetails as a whole. Details and shelf changes are announced on the CoreState bus as
 * DetailsUpdatedEvent and ShelvesLoadedEvent. Many getters dereference mUserDetails without a null
 * check, so they need a successful login or details update first.
 */
package com.fenvevo.merchant.Models;

import android.content.Intent;
import android.support.annotation.Nullable;

import com.fenvevo.adyen.AdyenCredentials;
import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.Network.rpcActions.rpcActionGetShelfDetails;
import com.fenvevo.merchant.Network.rpcActions.rpcActionLoginWithAccessToken;
import com.fenvevo.merchant.Network.rpcActions.rpcActionLoginWithPassword;
import com.fenvevo.merchant.Network.rpcActions.rpcActionUpdateSettings;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetDetails;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetShelfDetails;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetVats;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventLogin;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.events.DetailsUpdatedEvent;
import com.fenvevo.merchant.events.ShelvesLoadedEvent;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.push.PushHelper;
import com.fenvevo.merchant.serverdriven.model.Field;
import com.fenvevo.merchant.util.LogUtils;
import com.fenvevo.merchant.util.OSUtils;
import com.fenvevo.readerlib.model.ReaderType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

/**
 * One instance is built by injection with the rpcManager that carries every request it sends; the
 * session it holds lives as long as that instance.
 */
public class UserModel {

    /**
     * The access token that can be used for requests
     * on behalf of the logged in user.
     */
    protected String mAccessToken;

    /**
     * The affiliate key received from a calling affiliate application.
     */
    private String mAffiliateKey = "";

    /**
     * Null until the first processLoginEvent or onUserDetailsUpdateResponse; after that it is
     * replaced wholesale by each parsed response and never reset to null here.
     */
    private UserDetails mUserDetails;
    private rpcManager mRpcManager;
    /**
     * Created on demand by APIInformation() and dropped by clearAPIInformation and reset, after
     * which the next access yields a fresh object with default values.
     */
    private APIInformation mApiInformation;

    /**
     * Created by initialize, which the constructor calls; reset sets it to null, so initialize
     * must run again before shelves are fetched or read.
     */
    protected ProductShelvesModel mShelvesModel;

    /**
     * Returns true as soon as any preference includes one of the four reader kinds checked below;
     * an empty list gives false.
     */
    private boolean containsReaderWithSetup(List<CheckoutPreference> prefs) {
        for (CheckoutPreference pref: prefs) {
            if (pref.includesGarneTecGmx() || pref.includesGarneTecAir() || pref.includesMiuraAdyenReader() || pref.includesPaxStoneReader()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calling initialize here guarantees a shelves model exists before fetchUserShelves can first
     * be called.
     */
    @Inject
    public UserModel(rpcManager rpcManager) {
        this.mRpcManager = rpcManager;
        initialize();
    }

    /**
     * A parse failure becomes an unchecked IllegalStateException, so the assignment is skipped,
     * the old details stay in place, and the caller's flow stops before any event is posted.
     */
    private void updateUserDetails(rpcEventGetDetails resp) {
        try {
            mUserDetails = resp.getUserDetails();
        } catch (JsonParsingException e) {
            throw new IllegalStateException("Fatal error parsing user details");
        }
    }

    /**
     * Returns the same instance on every call until it is cleared; a fresh instance has its
     * populated flag false, so isAffiliateTransaction reads false.
     */
    public APIInformation APIInformation() {
        if (mApiInformation == null) {
            mApiInformation = new APIInformation();
        }
        return mApiInformation;
    }

    public void clearAPIInformation() {
        mApiInformation = null;
    }

    /**
     * Only the token is dropped; user details stay loaded, but isLoggedIn turns false and
     * sendUserSettingsUpdate stops sending.
     */
    public void clearAccessToken() {
        setAccessToken(null);
    }

    /**
     * Needs mShelvesModel to be non-null, so after reset this call is only valid once initialize
     * has run again.
     */
    public void fetchUserShelves() {
        mRpcManager.postAction(new rpcActionGetShelfDetails(),
                new RpcEventProgressHelper.ResponseProgressHandler<rpcEventGetShelfDetails>() {
                    @Override
                    public void onSuccess(rpcEventGetShelfDetails event) {
                        // Shelves are replaced and sorted before the event is posted, so
                        // subscribers always read the sorted list.
                        mShelvesModel.setShelves(event.getShelves());
                        mShelvesModel.sortShelves();
                        CoreState.getBus().post(new ShelvesLoadedEvent(event));
                    }

                    @Override
                    public void onError(rpcEvent event) {
                        // The error path posts the same event type carrying the failed event, so
                        // listeners get one notification per fetch whether it worked or not.
                        CoreState.getBus().post(new ShelvesLoadedEvent(event));
                    }
                });
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    /**
     * This and the other unguarded getters throw a NullPointerException if no details have been
     * loaded yet.
     */
    public FeatureSetting getAdvancedModeFeatureSetting() {
        return mUserDetails.getSettings().getAdvancedMode();
    }

    public AdyenCredentials getAdyenCredentials() {
        return mUserDetails.getUser().getAdyenCredentials();
    }

    public String getAffiliateKey() {
        return mAffiliateKey;
    }

    public FeatureSetting getBarcodeScannerFeatureSetting() {
        return mUserDetails.getSettings().getBarcodeScanner();
    }

    public List<BrandingLogo> getBrandingLogos() {
        return mUserDetails.getData().getBrandingLogos();
    }

    public UserDetails.Business getBusiness() {
        return mUserDetails.getBusiness();
    }

    /** Returns the business country ISO code */
    public String getBusinessCountryCode() {
        return getBusiness().getCountry().getIsoCode();
    }

    public String getBusinessName() {
        return getBusiness().getBusinessName();
    }

    /**
     * Unlike most getters, this one tolerates missing details or data and returns null instead of
     * throwing.
     */
    public Campaign getCampaign(){
        if (getUserDetails() != null && getUserDetails().getData() != null) {
            return getUserDetails().getData().getCampaign();
        }
        return null;
    }

    public FeatureSetting getCashPaymentFeatureSetting() {
        return mUserDetails.getSettings().getCashPayment();
    }

    /**
     * Gives an empty list before details load, so the loops in getSelectedCheckoutPreference and
     * containsReaderWithSetup find nothing rather than failing.
     */
    public List<CheckoutPreference> getCheckoutPreferences() {
        if (mUserDetails != null) {
            return mUserDetails.getCheckoutPreferences();
        } else {
            return Collections.emptyList();
        }
    }

    @Nullable
    public String getCompleteSignupLabel() {
        // Assumes details are loaded; a null signup block means there is no label to show.
        if (mUserDetails.getData().getSignup() == null) {
            return null;
        } else {
            return mUserDetails.getData().getSignup().getLabel();
        }
    }

    @Nullable
    public String getDashboardSignupUrl() {
        // Unlike getCompleteSignupLabel, missing details are reported to the backend and treated
        // as no URL, which also makes isDashboardSignupComplete return true.
        if (mUserDetails == null) {
            LogUtils.sendLogToBackend("UserDetails is null");
            return null;
        }

        if (mUserDetails.getData().getSignup() == null) {
            return null;
        } else {
            return mUserDetails.getData().getSignup().getUrl();
        }
    }

    @Nullable
    public VatRate getDefaultVatRate() {
        // The first rate in server order is taken as the default; an empty list gives null rather
        // than an index error.
        if (getVatRates().isEmpty()) {
            return null;
        }

        return getVatRates().get(0);
    }

    public String getLocalisedBusinessCountryName() {
        String countryCode = getBusinessCountryCode();
        // The country name comes from the platform Locale table for the business ISO code,
        // rendered in the device's display language.
        String countryName = new Locale("en", countryCode).getDisplayCountry();

        // An unknown code such as "XX" comes back unchanged as "XX", so that case and an empty
        // result fall back to the server's English name, with validate turning null into "".
        if (countryName == null || countryName.isEmpty() || countryName.equalsIgnoreCase(countryCode)) {
            countryName = validate(getBusiness().getCountry().getEnName());
        }

        return countryName;
    }

    public String getMerchantCode() {
        return getBusiness().getMerchantCode();
    }

    public FeatureSetting getMobilePaymentFeatureSetting() {
        return mUserDetails.getSettings().getMobilePayment();
    }

    public FeatureSetting getReaderPaymentFeatureSetting() {
        return mUserDetails.getSettings().getReaderPayment();
    }

    public FeatureSetting getReferralFeatureSetting() {
        return mUserDetails.getSettings().getReferral();
    }

    @Nullable
    public CheckoutPreference getSelectedCheckoutPreference() {
        // Is -1 when no details are loaded; the checkout preference list is then empty, so the
        // loop ends and null is returned.
        int checkoutPreferenceId = getSelectedCheckoutPreferenceId();

        for (CheckoutPreference element : getCheckoutPreferences()) {
            if (checkoutPreferenceId == element.getId()) {
                return element;
            }
        }
        return null;
    }

    public int getSelectedCheckoutPreferenceId() {

        if (mUserDetails != null) {
            return mUserDetails.getSettings().getCheckoutPreferenceId();
        }

        return -1;
    }

    public ReaderType getSelectedReaderType() {
        // Each call to getSelectedCheckoutPreference scans the preference list again, so the
        // lookup here runs twice when a preference is found.
        if (getSelectedCheckoutPreference() == null) {
            return null;
        }

        return getSelectedCheckoutPreference().getReaderType();
    }

    public String getServerCurrencyCode() {
        return getBusiness().getCountry().getCurrency().getCode();
    }

    public boolean getServerSetting_IncludingVat() {
        return mUserDetails.getSettings().isIncludeVat();
    }

    public ProductShelvesModel getShelvesModel() {
        return mShelvesModel;
    }

    public String getStoneCredentials() {
        return mUserDetails.getUser().getStoneCredentials();
    }

    public String getSupportPhoneNumber() {
        return mUserDetails.getData().getSupportPhone().getUnformatted();
    }

    public List<Field> getTerminalDescriptionFields() {
        return mUserDetails.getDescription();
    }

    public List<BigDecimal> getTipRates() {
        return mUserDetails.getSettings().getTipRates();
    }

    public FeatureSetting getTippingFeatureSetting() {
        return mUserDetails.getSettings().getTipping();
    }

    public UserDetails getUserDetails() {
        return mUserDetails;
    }

    public String getUserVisibleSupportPhoneNumber() {
        return mUserDetails.getData().getSupportPhone().getFormatted();
    }

    @Nullable
    public VatRate getVatRate(int vatRateId) {
        for (VatRate vatRate : getVatRates()) {
            if (vatRate.getId() == vatRateId) {
                return vatRate;
            }
        }

        return null;
    }

    /**
     * Reads through getUserDetails without a null check, so it, getDefaultVatRate and getVatRate
     * all throw if details are not loaded.
     */
    public ArrayList<VatRate> getVatRates() {
        return getUserDetails().getData().getVatRates();
    }

    public FeatureSetting getVirtualTerminalPaymentFeatureSetting() {
        return mUserDetails.getSettings().getVirtualTerminalPayment();
    }

    /**
     * Swaps in an empty shelves model, discarding any loaded shelves; it is also the way to
     * restore the model after reset.
     */
    public void initialize() {
        mShelvesModel = new ProductShelvesModel();
    }

    public boolean isAdvancedModeOn() {
        return getAdvancedModeFeatureSetting().isEnabled();
    }

    /**
     * Calling APIInformation() creates the object if it is absent, and the result is true only
     * after setApiInformationPopulated(true).
     */
    public boolean isAffiliateTransaction() {
        return APIInformation().isApiInformationPopulated();
    }

    /**
     * Also true when details are missing, because getDashboardSignupUrl returns null in that case
     * too.
     */
    public boolean isDashboardSignupComplete() {
        return getDashboardSignupUrl() == null;
    }

    public boolean isEmployeesEnabled() {
        return mUserDetails.getSettings().isEmployeesEnabled();
    }

    /**
     * Checks if the user is logged in or not.
     * @return
     *  true if the user is logged in, false otherwise
     */
    public boolean isLoggedIn() {
        // Only checks that a session token is set; it says nothing about whether user details have
        // been loaded.
        return getAccessToken() != null;
    }

    public boolean isMasterAccount() {
        return !mUserDetails.getUser().isSubAccount();
    }

    public boolean isMigratedPaylevenBr() {
        return mUserDetails.getUser().isMigratedPaylevenBr();
    }

    /**
     * && binds tighter than ||, so a changeable reader payment counts only with more than one
     * preference. Example: mobile not changeable, no setup readers, reader changeable, one
     * preference gives false.
     */
    public boolean isPaymentSettingAllowed() {
        return (getMobilePaymentFeatureSetting().isChangeAllowed()
                || containsReaderWithSetup(getCheckoutPreferences())
                || getReaderPaymentFeatureSetting().isChangeAllowed() && getCheckoutPreferences().size() > 1);
    }

    public boolean isPrintingUnavailable() {
        return mUserDetails.getSettings().isPrintersUnavailable();
    }

    public boolean isSignupEnforced() {
        return mUserDetails.getData().getSignup() != null &&
                mUserDetails.getData().getSignup().isEnforced();
    }

    /**
     * Reads the merchant code from the current details, so it must run after they have been
     * stored.
     */
    protected void linkToPushProvider() {
        PushHelper.bindMerchant(getBusiness().getMerchantCode());
    }

    /**
     * Sends the token held in APIInformation, not mAccessToken, so APIInformation.init or
     * setAccessToken must have supplied it first.
     */
    public void logInWithAccessToken(RpcEventProgressHelper.RpcEventHandler handler) {
        mRpcManager.postAction(new rpcActionLoginWithAccessToken(APIInformation().getAccessToken()),
                true,
                null,
                handler);
    }

    public void logInWithPassword(String username, String password, boolean remember, RpcEventProgressHelper.RpcEventHandler handler) {
        mRpcManager.postAction(new rpcActionLoginWithPassword(username, password, remember), true, null, handler);
    }

    /**
     * Details are replaced before the event is posted; if parsing throws, no DetailsUpdatedEvent
     * goes out.
     */
    public void onUserDetailsUpdateResponse(rpcEventGetDetails rpcEventGetDetails) {
        updateUserDetails(rpcEventGetDetails);

        CoreState.getBus().post(new DetailsUpdatedEvent());
    }

    /**
     * Replaces only the VAT list inside the existing details, so details must already be loaded; a
     * parse error is logged and then rethrown as unchecked.
     */
    public void onVatUpdateResponse(rpcEventGetVats rpcEventGetVats) {
        try {
            mUserDetails.getData().setVatRates(rpcEventGetVats.getVatRates());
        } catch (JsonParsingException e) {
            Log.e(e.toString());
            throw new IllegalStateException("Error parsing VAT rates");
        }

        CoreState.getBus().post(new DetailsUpdatedEvent());
    }

    /** Updates the data using the event that was received after a login */
    public void processLoginEvent(rpcEventLogin login) {
        // Order matters: the details must be stored before linkToPushProvider, which reads the
        // merchant code from them.
        setAccessToken(login.getAccessToken());
        updateUserDetails(login);
        linkToPushProvider();
    }

    /**
     * Leaves the access token and user details in place, so isLoggedIn can still be true
     * afterwards; the affiliate key becomes null rather than its initial "".
     */
    public void reset() {
        mShelvesModel = null;
        mAffiliateKey = null;
        mApiInformation = null;
    }

    public void sendUserSettingsUpdate(rpcActionUpdateSettings settings, RpcEventProgressHelper.RpcEventHandler handler) {
        // When no token is set, nothing is sent and the caller's handler is not used here; the
        // failure is only logged.
        if (isLoggedIn()) {
            // Wraps the caller's handler: a success stores the new details and posts
            // DetailsUpdatedEvent, while an error leaves the model unchanged.
            RpcEventProgressHelper.ResponseProgressHandler<rpcEventGetDetails> handler2 = new RpcEventProgressHelper.ResponseProgressHandler<rpcEventGetDetails>(handler) {
                @Override
                public void onSuccess(rpcEventGetDetails resp) {
                    onUserDetailsUpdateResponse(resp);
                }

                @Override
                public void onError(rpcEvent resp) {
                    // Nothing to do in case of failure
                }
            };
            mRpcManager.postAction(settings, true, null, handler2);
        } else {
            Log.e("changeSetting - User is not logged in");
        }
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public void setAffiliateKey(String mOldPosAccessToken) {
        this.mAffiliateKey = mOldPosAccessToken;
    }

    /**
     * Inner class for saving the API Information of another Application that was
     * provided when starting the MPOS Application.
     */
    public class APIInformation {

        // supported callback types
        public static final String TYPE_CALLBACK_URL = "callback_url";
        /**
         * Values that setCallbackType may receive to mark how results are returned to the calling
         * app.
         */
        public static final String TYPE_CALLBACK_ACTIVITY = "callback_activity";
        public static final String TYPE_ACTIVITY_FOR_RESULT = "activity_for_result";

        private String mAppId = "";
        private String mReceiptPhoneNumber = "";
        private String mReceiptEmailAddress = "";
        private String mCurrencyCode = "";
        /**
         * Filled by addAdditionalInfo; starts empty, not null, so callers can iterate it safely
         * before anything is added.
         */
        private Map<String, String> mAdditionalInfo = new HashMap<>();
        private int mFailedResultCode;
        /**
         * Set only through setApiInformationPopulated; nothing else in this code changes it, and
         * isAffiliateTransaction reads it.
         */
        private boolean mApiInformationPopulated;
        private String mCallbackActivity;
        private String mCallbackUrlSuccess;
        private String mCallbackUrlFailure;
        private String mCallbackUrl;
        private String mCallbackType;
        /**
         * Separate from the outer session token: it holds the token passed in by a calling app and
         * is what logInWithAccessToken sends.
         */
        private String mAccessToken;
        private String mForeignTransactionId;
        private boolean mIsStartedFromOldApi; // started by the "old" API

        /**
         * As a non-static inner class, each instance is tied to the UserModel that created it,
         * which is how init reaches the outer affiliate key.
         */
        private APIInformation() {
            // Only created through UserModel.APIInformation()
        }

        /**
         * putAll merges the entries, with later values replacing earlier ones for duplicate keys;
         * a null map throws a NullPointerException.
         */
        public void addAdditionalInfo(Map<String, String> info) {
            mAdditionalInfo.putAll(info);
        }

        public String getAccessToken() {
            return mAccessToken;
        }

        /**
         * Returns the live map, so changes made by callers alter the stored information.
         */
        public Map<String, String> getAdditionalInfo() { return mAdditionalInfo; }
        public String getAppId() {
            return mAppId;
        }

        public String getCallbackActivity() {
            return mCallbackActivity;
        }

        public String getCallbackType() {
            return mCallbackType;
        }

        public String getCallbackUrl() {
            return mCallbackUrl;
        }

        public String getCallbackUrlForFailure() {
            return mCallbackUrlFailure;
        }

        public String getCallbackUrlForSuccess() {
            return mCallbackUrlSuccess;
        }

        public String getCurrency() {
            return mCurrencyCode;
        }

        public int getFailedResultCode() {
            return mFailedResultCode;
        }

        public String getForeignTransactionId() {
            return mForeignTransactionId;
        }

        public String getReceiptEmailAddress() {
            return mReceiptEmailAddress;
        }

        public String getReceiptPhoneNumber() {
            return mReceiptPhoneNumber;
        }

        /**
         * Reads the "affiliate-key" and "access-token" extras; a missing extra yields null for
         * either value. It does not set the populated flag.
         */
        public void init(Intent activityIntent) {
            new StringBuilder("initializing APIInformation with: ").append(
                    OSUtils.convertBundleToMap(activityIntent.getExtras()));

            // The affiliate key is stored on the enclosing UserModel, not in this object.
            UserModel.this.setAffiliateKey(activityIntent.getStringExtra("affiliate-key"));

            // Get the access token passed by the calling application
            String oauthToken = activityIntent.getStringExtra("access-token");
            // Resolves to APIInformation's own setAccessToken, so the session token in UserModel
            // is not touched until a login succeeds.
            setAccessToken(oauthToken);
        }

        public boolean isApiInformationPopulated() {
            return mApiInformationPopulated;
        }

        public boolean isStartedFromOldApi() {
            return mIsStartedFromOldApi;
        }

        public void setAccessToken(String accessToken) {
            mAccessToken = accessToken;
        }

        public void setApiInformationPopulated(boolean apiInformationPopulated) {
            this.mApiInformationPopulated = apiInformationPopulated;
        }

        public void setAppId(String appId) {
            this.mAppId = appId;
        }

        public void setCallbackActivity(String callbackActivity) {
            mCallbackActivity = callbackActivity;
        }

        public void setCallbackType(String mCallbackType) {
            this.mCallbackType = mCallbackType;
        }

        public void setCallbackUrl(String callbackUrl) {
            this.mCallbackUrl = callbackUrl;
        }

        public void setCallbackUrls(String callbackSuccess, String callbackFail) {
            this.mCallbackUrlSuccess = callbackSuccess;
            this.mCallbackUrlFailure = callbackFail;
        }

        public void setCurrency(String currencyCode) {
            mCurrencyCode = currencyCode;
        }

        public void setFailedResultCode(int failedResultCode) {
            mFailedResultCode = failedResultCode;
        }

        public void setForeignTransactionId(String foreignTransactionId) {
            mForeignTransactionId = foreignTransactionId;
        }

        public void setIsStartedFromOldApi(boolean isStartedFromOldApi) {
            this.mIsStartedFromOldApi = isStartedFromOldApi;
        }

        public void setReceiptEmailAddress(String mReceiptEmailAddress) {
            this.mReceiptEmailAddress = mReceiptEmailAddress;
        }

        public void setReceiptPhoneNumber(String mReceiptPhoneNumber) {
            this.mReceiptPhoneNumber = mReceiptPhoneNumber;
        }

        @Override
        public String toString() {
            // The text leaves out the access token, callback type and URL, foreign transaction id
            // and old-API flag; only the fields listed here appear.
            return "APIInformation{" +
                    "mAppId='" + mAppId + '\'' +
                    ", mReceiptPhoneNumber='" + mReceiptPhoneNumber + '\'' +
                    ", mReceiptEmailAddress='" + mReceiptEmailAddress + '\'' +
                    ", mCurrencyCode='" + mCurrencyCode + '\'' +
                    ", mAdditionalInfo=" + mAdditionalInfo +
                    ", mFailedResultCode=" + mFailedResultCode +
                    ", mApiInformationPopulated=" + mApiInformationPopulated +
                    ", mCallbackActivity='" + mCallbackActivity + '\'' +
                    ", mCallbackUrlSuccess='" + mCallbackUrlSuccess + '\'' +
                    ", mCallbackUrlFailure='" + mCallbackUrlFailure + '\'' +
                    '}';
        }
    }

    /**
     * Maps null to "" and returns any other string unchanged, so callers such as
     * getLocalisedBusinessCountryName never return null.
     */
    protected static String validate(String source) {
        if(source != null) {
            return source;
        } else {
            return "";
        }
    }
}

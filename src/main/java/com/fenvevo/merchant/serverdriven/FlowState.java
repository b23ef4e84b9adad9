/*
 * Holds the state of a server-driven checkout flow, built from JSON RPC results: screen models
 * keyed by ref, a formatted order total, readers, an unmatched-reader notification, a message map
 * and the last transaction. createScreens replaces all of this state from one result, while
 * addScreens only merges further screens into the existing map. Both return the name of the screen
 * to show next, and getScreen turns a stored screen into a fragment through
 * CheckoutFragmentFactory, passing this state along. A static table separately maps refs of
 * locally built screens to their entries.
 */
package com.fenvevo.merchant.serverdriven;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Network.json.JsonHelper;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.serverdriven.model.LastTransaction;
import com.fenvevo.merchant.serverdriven.model.Notification;
import com.fenvevo.merchant.serverdriven.model.Reader;
import com.fenvevo.merchant.serverdriven.model.RpcResult;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.serverdriven.model.StaticScreenEntry;
import com.fenvevo.merchant.ui.Activities.DashboardActivity;
import com.fenvevo.merchant.ui.Activities.PaymentSettingsActivity;
import com.fenvevo.merchant.ui.Fragments.CheckoutFragmentFactory;
import com.fenvevo.merchant.ui.Fragments.SignatureFragment;
import com.fenvevo.merchant.ui.Fragments.TerminalFragment;
import com.fenvevo.merchant.util.BackendMoneyFormatUtils;
import com.fenvevo.merchant.util.LocalMoneyFormatUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FlowState implements Serializable {

    /**
     * Screens built locally instead of from server JSON; toString gives the lower-case name, e.g.
     * DASHBOARD becomes "dashboard", which getStaticScreenForRef upper-cases back for lookup.
     */
    public enum StaticScreen {
        CASH_PAYMENT_SCREEN,
        ACTIVATION_SCREEN,
        SIGNATURE_SCREEN,
        CHECKOUT_PREFERENCE_SCREEN,
        DASHBOARD;

        @Override
        public final String toString() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Filled once in the static block below; ACTIVATION_SCREEN has no entry, so looking it up
     * yields null without a warning. The two fragment entries pass an extra true flag, the
     * activity entries use the one-argument constructor.
     */
    private static final Map<StaticScreen, StaticScreenEntry> sStaticScreens = new HashMap<>();

    static {
        sStaticScreens.put(StaticScreen.CASH_PAYMENT_SCREEN, new StaticScreenEntry(TerminalFragment.class, true));
        sStaticScreens.put(StaticScreen.SIGNATURE_SCREEN, new StaticScreenEntry(SignatureFragment.class, true));
        sStaticScreens.put(StaticScreen.CHECKOUT_PREFERENCE_SCREEN, new StaticScreenEntry(PaymentSettingsActivity.class));
        sStaticScreens.put(StaticScreen.DASHBOARD, new StaticScreenEntry(DashboardActivity.class));
    }

    /**
     * Stays null until createScreens or addScreens stores screens; getScreen and getScreenData
     * dereference it, so one of those must run first.
     */
    private Map<String, Screen> mScreens;
    private String mOrderTotal;
    private List<Reader> mReaders;
    private Notification mUnmatchedReaderNotification;
    private Map<String, String> mTransactionMessages;
    private LastTransaction mLastTransaction;
    /**
     * Not serialized; the constructor and readObject each create a fresh parser.
     */
    private transient JsonHelper mJsonHelper;

    /**
     * Converts the backend integer with BackendMoneyFormatUtils, then formats the double in the
     * currency of the current OrderModel instance.
     */
    private String formatTotalAmount(Integer total) {
        double valueInMajorUnits = BackendMoneyFormatUtils.toDouble(total).doubleValue();
        return LocalMoneyFormatUtils.formatAmount(valueInMajorUnits, OrderModel.Instance().getCurrency());
    }

    /**
     * An explicit showScreen wins; otherwise the first listed screen is used, e.g. showScreen null
     * with screens [a, b] gives "a". Null when neither is present.
     */
    private String getShowScreenName(final RpcResult result){
        String showScreen = result.getShowScreen();
        if (showScreen == null && result.getScreens() != null && !result.getScreens().isEmpty()) {
            showScreen = result.getScreens().get(0).getRef();
        }
        return showScreen;
    }

    /**
     * Matching ignores case, so "dashboard" and "Dashboard" both find DASHBOARD. An unknown ref is
     * logged and gives null, as does a null ref.
     */
    public static StaticScreenEntry getStaticScreenForRef(final String ref){
        if (ref != null) {
            try {
                StaticScreen screenType = StaticScreen.valueOf(ref.toUpperCase(Locale.ROOT));
                return sStaticScreens.get(screenType);
            } catch (IllegalArgumentException e) {
                Log.w(String.format("Unknown static screen type: %s", ref));
            }
        }
        return null;
    }

    /**
     * defaultReadObject leaves the transient parser null, so it is recreated here; without it
     * addScreens and createScreens would fail on a restored object.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        mJsonHelper = JsonHelperFactory.getParser();
    }

    public FlowState() {
        mJsonHelper = JsonHelperFactory.getParser();
    }

    /**
     * On a parse failure this logs, returns null and leaves all state unchanged. A screen whose
     * ref already exists replaces the stored one; total, readers and the other fields are not
     * touched.
     */
    public String addScreens(final String screensJsonObject){
        RpcResult flowStateFragmentData;
        try {
            flowStateFragmentData = mJsonHelper.parseResult(screensJsonObject);
        } catch (JsonParsingException e) {
            Log.e("Unable to parse a screen sorry! :( ", e);
            return null;
        }

        List<Screen> newFragments = flowStateFragmentData.getScreens();
        if (newFragments != null) {
            if (mScreens == null) {
                mScreens = new HashMap<>();
            }
            for(Screen newFragment : newFragments) {
                mScreens.put(newFragment.getRef(), newFragment);
            }
        }

        return getShowScreenName(flowStateFragmentData);
    }

    /**
     * Null or empty input is rejected before parsing. Every field is overwritten from the parsed
     * result, including the screen map, so earlier screens added by addScreens are dropped.
     */
    public String createScreens(final String newData) throws JsonParsingException {
        if (TextUtils.isEmpty(newData)) {
            Log.w("Not creating screens from empty/null JSON.");
            // TODO: should we have a separate exception? InvalidArgumentException or something like that
            throw new JsonParsingException("Cannot create screens from empty json", null);
        }
        final RpcResult rpcResult = mJsonHelper.parseResult(newData);
        mScreens = rpcResult.getScreenMap();
        mOrderTotal = formatTotalAmount(rpcResult.getTotal());
        mReaders = rpcResult.getReaders();
        mUnmatchedReaderNotification = rpcResult.getNotificationUnmatchedReader();
        mTransactionMessages = rpcResult.getEmvErrors();
        mLastTransaction = rpcResult.getLastTransaction();
        return getShowScreenName(rpcResult);
    }

    public LastTransaction getLastTransaction() {
        return mLastTransaction;
    }

    public String getOrderTotal() {
        return mOrderTotal;
    }

    public List<Reader> getReaders() {
        return mReaders;
    }

    /**
     * Creates a new fragment on each call; an unknown or null name gives null.
     */
    public Fragment getScreen(final String screenName){
        //non null string needed
        if (screenName != null && mScreens.containsKey(screenName)) {
            return CheckoutFragmentFactory.createScreenFragment(mScreens.get(screenName), this);
        }
        return null;
    }

    public Screen getScreenData(final String screenName){
        return mScreens.get(screenName);
    }

    public Map<String, String> getTransactionMessages() {
        return mTransactionMessages;
    }

    public Notification getUnmatchedReaderNotification() {
        return mUnmatchedReaderNotification;
    }
}

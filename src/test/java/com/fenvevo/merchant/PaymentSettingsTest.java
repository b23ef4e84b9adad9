package com.fenvevo.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.fenvevo.merchant.Checkouts.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.CompoundButton;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;

import com.fenvevo.merchant.Models.FeatureSetting;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.api.LoadSumUpPaymentSettingsActivity;
import com.fenvevo.merchant.reader.api.SumUpState;
import com.fenvevo.merchant.ui.Activities.GarneTecSetupActivity;
import com.fenvevo.merchant.ui.Activities.LoginActivity;
import com.fenvevo.merchant.ui.Activities.MiuraSetupActivity;
import com.fenvevo.merchant.ui.Activities.PaymentSettingsActivity;

import backend.MerchantSettings;
import backend.PaymentBackend;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Payment settings through LoadSumUpPaymentSettingsActivity, against the backend stand-in's merchant settings. */
@RunWith(RobolectricTestRunner.class)
public class PaymentSettingsTest {

    private PaymentBackend backend;
    private MerchantSettings settings;

    @Before
    public void setUp() throws Exception {
        Checkouts.newProcess();
        SumUpState.init(RuntimeEnvironment.getApplication());
        backend = Checkouts.merchantBackend();
        settings = MerchantSettings.of(backend);
        settings.feature("M1", "cash_payment", "on");
        settings.feature("M1", "mobile_payment", "off");
        settings.feature("M1", "reader_payment", "on");
        settings.checkoutPreference("M1", 1, "Chip & Signature", "chip");
    }

    @After
    public void tearDown() {
        CoreState.logout();
        backend.stop();
    }

    public static void logIn(String email, String password) {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        waitFor(login::isFinishing);
    }

    /** Opens the payment settings as an outside caller does; the settings screen it hands on to. */
    private static PaymentSettingsActivity open() {
        Activity load = Robolectric.buildActivity(LoadSumUpPaymentSettingsActivity.class).setup().get();
        assertTrue(load.isFinishing());
        Intent next = shadowOf(load).getNextStartedActivity();
        assertEquals(PaymentSettingsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        return Robolectric.buildActivity(PaymentSettingsActivity.class, next).setup().get();
    }

    private static CompoundButton toggle(Activity screen, int id) {
        return (CompoundButton) screen.findViewById(id);
    }

    private static void click(ListView list, int position) {
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
    }

    private static boolean progressGone() {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest == null || !latest.isShowing();
    }

    private static ShadowActivity.IntentForResult setupStarted(Activity screen, Class<?> setup, int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(setup.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode & 0xffff);
        return started;
    }

    @Test
    public void togglesAndReaderChangeTheMerchantsSettingsOnTheBackend() {
        settings.checkoutPreference("M1", 2, "PIN+", "pin+");

        // not logged in: the caller gets result 8
        Activity refused = Robolectric.buildActivity(LoadSumUpPaymentSettingsActivity.class).setup().get();
        assertTrue(refused.isFinishing());
        assertEquals(8, shadowOf(refused).getResultCode());
        assertEquals(8, shadowOf(refused).getResultIntent().getIntExtra("smp-result-code", 0));

        logIn("kava@obchod.cz", "tajne");
        PaymentSettingsActivity screen = open();
        CompoundButton cash = toggle(screen, R.id.cash_payment_toggle);
        CompoundButton mobile = toggle(screen, R.id.mobile_payment_toggle);
        CompoundButton reader = toggle(screen, R.id.reader_payment_toggle);
        assertTrue(cash.isChecked());
        assertFalse(mobile.isChecked());
        assertTrue(reader.isChecked());
        UserModel user = CoreState.Instance().get(UserModel.class);

        mobile.setChecked(true);
        waitFor(() -> user.getMobilePaymentFeatureSetting() == FeatureSetting.ON);
        assertEquals("on", settings.setting("M1", "mobile_payment"));
        cash.setChecked(false);
        waitFor(() -> user.getCashPaymentFeatureSetting() == FeatureSetting.OFF);
        mobile.setChecked(false);
        waitFor(() -> user.getMobilePaymentFeatureSetting() == FeatureSetting.OFF);
        assertEquals("off", settings.setting("M1", "cash_payment"));
        assertEquals("off", settings.setting("M1", "mobile_payment"));
        waitFor(PaymentSettingsTest::progressGone);

        // the last payment method on can't be switched off: a dialog, and nothing goes to the backend
        int sent = backend.requests.size();
        reader.setChecked(false);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog required = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(required.isShowing());
        required.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reader.isChecked());
        assertEquals(sent, backend.requests.size());
        assertEquals("on", settings.setting("M1", "reader_payment"));

        // another reader: the checkout preference changes, and the PIN+ reader's setup starts (1001)
        ListView readers = (ListView) screen.findViewById(R.id.list_payment_types);
        assertEquals(2, readers.getAdapter().getCount());
        assertEquals(0, readers.getCheckedItemPosition());
        click(readers, 1);
        waitFor(() -> user.getSelectedCheckoutPreferenceId() == 2);
        assertEquals("2", settings.setting("M1", "checkout_preference_id"));
        assertEquals(1, readers.getCheckedItemPosition());
        View chosen = readers.getAdapter().getView(1, null, readers);
        assertEquals("PIN+", ((TextView) chosen.findViewById(R.id.payment_type_name)).getText().toString());
        assertEquals(View.VISIBLE, chosen.findViewById(R.id.selected_reader_overlay).getVisibility());
        assertEquals(View.VISIBLE, chosen.findViewById(R.id.selected_reader_configurable).getVisibility());
        View other = readers.getAdapter().getView(0, null, readers);
        assertEquals(View.INVISIBLE, other.findViewById(R.id.selected_reader_overlay).getVisibility());
        setupStarted(screen, GarneTecSetupActivity.class, 1001);

        // the chosen reader again: its setup starts without a change on the backend
        sent = backend.requests.size();
        click(readers, 1);
        ShadowActivity.IntentForResult setup = setupStarted(screen, GarneTecSetupActivity.class, 1001);
        assertEquals(sent, backend.requests.size());

        // a setup that ends well closes the settings
        shadowOf(screen).receiveResult(setup.intent, Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void vendorReadersLogInToTheVendorFirstAndRefusalsKeepTheSettings() throws Exception {
        settings.checkoutPreference("M1", 3, "Miura", "miura-adyen");
        settings.checkoutPreference("M1", 4, "PAX", "pax-stone");
        settings.adyenAccount("M1", "pos-m1", "heslo");
        logIn("kava@obchod.cz", "tajne");
        PaymentSettingsActivity screen = open();
        UserModel user = CoreState.Instance().get(UserModel.class);
        ListView readers = (ListView) screen.findViewById(R.id.list_payment_types);

        // with its vendor account, the Miura reader is chosen and its setup starts (1002)
        click(readers, 1);
        waitFor(() -> user.getSelectedCheckoutPreferenceId() == 3);
        assertEquals("3", settings.setting("M1", "checkout_preference_id"));
        setupStarted(screen, MiuraSetupActivity.class, 1002);
        waitFor(PaymentSettingsTest::progressGone);

        // without a Stone account: the vendor login fails, nothing is changed
        int sent = backend.requests.size();
        shadowOf(screen).clearNextStartedActivities();
        click(readers, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(sent, backend.requests.size());
        assertEquals(3, user.getSelectedCheckoutPreferenceId());
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        ShadowDialog.getLatestDialog().dismiss();

        // the backend refuses (it restarted, the session is gone): the toggle shows the setting as it stays
        backend.stop();
        backend = new PaymentBackend(8089);
        CompoundButton mobile = toggle(screen, R.id.mobile_payment_toggle);
        mobile.setChecked(true);
        waitFor(() -> !mobile.isChecked());
        assertEquals(FeatureSetting.OFF, user.getMobilePaymentFeatureSetting());
    }
}

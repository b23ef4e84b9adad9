package com.fenvevo.merchant.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.fenvevo.merchant.Checkouts.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.fenvevo.merchant.Checkouts;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventLogin;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.events.CompleteTransactionEvent;
import com.fenvevo.merchant.reader.api.SumUpState;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.ui.Fragments.CheckoutFragmentFactory;
import com.fenvevo.merchant.ui.Fragments.ManualEntryFragment;

import backend.ManualEntry;
import backend.PaymentBackend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The checkout's manual-entry screen (a MANUAL_PAYMENT screen of the backend): the typed card is
 * checked, encrypted with the transaction gateway's key and sent, and the transaction completes.
 */
@RunWith(RobolectricTestRunner.class)
public class ManualEntryTest {

    private static final String FIELD = "{'title':'%s','masked':%s,'accessories':[],'validation':{'regex':'%s','type':%s,'optional':false,"
            + "'error_message':'wrong'}}";
    private static final String SCREEN = "{'type':'MANUAL_PAYMENT','title':'Card','sections':[{'fieldset':{'fields':{"
            + "'number':" + String.format(FIELD, "Card number", false, "[0-9]{12,19}", "'LUHN'") + ","
            + "'expiration_month':" + String.format(FIELD, "Expiry", false, "0[1-9]|1[0-2]", null) + ","
            + "'expiration_year':" + String.format(FIELD, "", false, "[0-9]{2}", null) + ","
            + "'cvv':" + String.format(FIELD, "Code", true, "[0-9]{3,4}", null) + "}}}],"
            + "'buttons':[{'ref':'pay_button','name':'Pay','directive':{'action':'API_CALL','api':'TXGW_MANUAL_ENTRY',"
            + "'method':'MANUAL_ENTRY'}}]}";

    private PaymentBackend backend;

    public static class Completed {
        final List<CompleteTransactionEvent> events = new ArrayList<>();

        @Subscribe
        public void onComplete(CompleteTransactionEvent event) {
            events.add(event);
        }
    }

    @After
    public void stopBackend() {
        if (backend != null) {
            backend.stop();
        }
    }

    @Test
    public void aTypedCardIsCheckedEncryptedSentAndTheTransactionCompleted() throws Exception {
        Checkouts.newProcess();
        SumUpState.init(RuntimeEnvironment.getApplication());
        backend = Checkouts.merchantBackend();
        backend.checkout.openShop("M1", "SK", "EUR", false, true);
        UserModel user = CoreState.Instance().get(UserModel.class);
        user.logInWithPassword("kava@obchod.cz", "tajne", false, event -> user.processLoginEvent((rpcEventLogin) event));
        waitFor(user::isLoggedIn);
        int sent = backend.requests.size();
        Completed completed = new Completed();
        CoreState.getBus().register(completed);

        Screen screen = JsonHelperFactory.getParser().parseModel(SCREEN.replace('\'', '"'), Screen.class);
        Fragment fragment = CheckoutFragmentFactory.createScreenFragment(screen, null);
        assertTrue(fragment instanceof ManualEntryFragment);
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class);
        host.get().setTheme(R.style.SumUpTheme);
        AppCompatActivity activity = host.setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        int year = Calendar.getInstance().get(Calendar.YEAR) % 100;
        // an expiry that has passed is refused on the screen: nothing is sent
        type(activity, "4111 1111 1111 1111", "01", String.format("%02d", year - 1), "123");
        assertNotNull(((EditText) activity.findViewById(R.id.expire_month_field)).getError());
        // a number that fails the Luhn check, too
        type(activity, "4111 1111 1111 1112", "12", String.format("%02d", year + 2), "123");
        assertNotNull(((EditText) activity.findViewById(R.id.card_number_field)).getError());
        idle();
        assertEquals(sent, backend.requests.size());

        type(activity, "4111 1111 1111 1111", "12", String.format("%02d", year + 2), "123");
        waitFor(() -> !completed.events.isEmpty());
        CoreState.getBus().unregister(completed);
        assertEquals(TransactionStatus.SUCCESSFUL, completed.events.get(0).getStatus());
        String transaction = completed.events.get(0).getTransactionId();
        assertEquals(Integer.valueOf(ManualEntry.STATUS_SUCCESSFUL), backend.manualEntry.transactions.get(transaction));
        JsonObject manualEntry = backend.requests.get(sent + 1);
        assertEquals("manual_entry", manualEntry.get("method").getAsString());
        assertFalse(manualEntry.toString().contains("4111"));
    }

    private static void type(AppCompatActivity activity, String number, String month, String year, String code) {
        ((EditText) activity.findViewById(R.id.card_number_field)).setText(number);
        ((EditText) activity.findViewById(R.id.expire_month_field)).setText(month);
        ((EditText) activity.findViewById(R.id.expire_year_field)).setText(year);
        ((EditText) activity.findViewById(R.id.card_cvv_field)).setText(code);
        activity.findViewById(R.id.pay_button).performClick();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.yield();
    }
}

package com.fenvevo.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.fenvevo.merchant.Checkouts.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.api.SumUpLogin;
import com.fenvevo.merchant.reader.api.SumUpAPI;
import com.fenvevo.merchant.reader.api.SumUpState;
import com.fenvevo.merchant.ui.Activities.LoginActivity;

import backend.PaymentBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The app opens the SDK's login screen through SumUpAPI.openLoginActivity; the backend stand-in answers. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private static Activity open(Intent intent) {
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private static void type(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void logsInWithEmailAndPasswordThroughTheBackend() throws Exception {
        SumUpState.init(RuntimeEnvironment.getApplication());
        PaymentBackend backend = new PaymentBackend(8089);
        try {
            backend.addAccount("kava@obchod.cz", "tajne", "M1", "Obchod s.r.o.");
            Activity pos = Robolectric.buildActivity(Activity.class).setup().get();
            SumUpAPI.openLoginActivity(pos, SumUpLogin.builder("affiliate").build(), 101);
            Intent started = shadowOf(pos).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());

            // an empty password is refused on the screen: nothing is sent
            Activity login = open(started);
            type(login, "kava@obchod.cz", "");
            assertNotNull(((EditText) login.findViewById(R.id.login_password)).getError());
            assertTrue(backend.requests.isEmpty());

            // a wrong password: the screen tells so and stays
            type(login, "kava@obchod.cz", "spatne");
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            Dialog failed = ShadowDialog.getLatestDialog();
            assertNotNull(failed);
            assertFalse(login.isFinishing());

            // a backend that can't be reached: result 6
            backend.stop();
            type(login, "kava@obchod.cz", "tajne");
            waitFor(login::isFinishing);
            assertEquals(6, shadowOf(login).getResultIntent().getIntExtra("smp-result-code", 0));

            // the right password: result 1
            backend = Checkouts.merchantBackend();
            login = open(started);
            type(login, "kava@obchod.cz", "tajne");
            waitFor(login::isFinishing);
            assertEquals(1, shadowOf(login).getResultIntent().getIntExtra("smp-result-code", 0));

            // once logged in, the screen answers 11 at once
            Activity again = open(started);
            assertTrue(again.isFinishing());
            assertEquals(11, shadowOf(again).getResultIntent().getIntExtra("smp-result-code", 0));

            // another merchant, after a log-out, is that merchant
            UserModel user = CoreState.Instance().get(UserModel.class);
            assertEquals("M1", user.getMerchantCode());
            CoreState.logout();
            backend.addAccount("pekar@obchod.cz", "chleba", "M2", "Pekárna");
            login = open(started);
            type(login, "pekar@obchod.cz", "chleba");
            waitFor(login::isFinishing);
            assertEquals(1, shadowOf(login).getResultIntent().getIntExtra("smp-result-code", 0));
            assertEquals("M2", user.getMerchantCode());
        } finally {
            backend.stop();
        }
    }
}

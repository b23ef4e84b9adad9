package com.fenvevo.merchant.ui.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.fenvevo.merchant.Checkouts;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.reader.api.SumUpState;
import com.fenvevo.merchant.ui.Fragments.GarneTecNoAudioCableFragment;
import com.fenvevo.merchant.ui.Fragments.GarneTecSetupStatusFragment;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;

import backend.MerchantSettings;
import backend.PaymentBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Setting up a PIN+ reader on the audio cable through GarneTecSetupActivity. */
@RunWith(RobolectricTestRunner.class)
public class CableReaderSetupTest {

    private PaymentBackend backend;

    @Before
    public void setUp() throws Exception {
        SumUpState.init(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        backend = Checkouts.merchantBackend();
        MerchantSettings.of(backend).checkoutPreference("M1", 2, "PIN+", "pin+");
    }

    @After
    public void tearDown() {
        ReaderLibManager.destroy();
        CoreState.logout();
        backend.stop();
    }

    /** The merchant logs in and starts the setup of the PIN+ reader on the cable, as the payment settings do. */
    private static GarneTecSetupActivity start() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Checkouts.logIn(caller, 1);
        GarneTecSetupActivity setup = Checkouts.start(GarneTecSetupActivity.class,
                GarneTecSetupActivity.getIntent(caller, ReaderType.GARNETEC_GMX, ConnectionMode.CABLE), caller);
        shadowOf(Looper.getMainLooper()).idle();
        return setup;
    }

    private static String status(Fragment screen) {
        return ((GarneTecSetupStatusFragment) screen).getStatusTextView().getText().toString();
    }

    @Test
    public void noReaderAtTheJackShowsTheNoAudioCableScreen() {
        GarneTecSetupActivity setup = start();

        Fragment screen = setup.getCurrentFragment();
        assertTrue(String.valueOf(screen), screen instanceof GarneTecNoAudioCableFragment);
        assertEquals(setup.getString(R.string.sumup_pp_setup_cable_disconnected), status(screen));
    }
}

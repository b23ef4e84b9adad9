package com.fenvevo.merchant.ui.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;

import com.fenvevo.merchant.Checkouts;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.ManchesterPreferences;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.reader.api.SumUpState;
import com.fenvevo.merchant.ui.Fragments.GarneTecConnectionSuccessFragment;
import com.fenvevo.merchant.ui.Fragments.GarneTecErrorFragment;
import com.fenvevo.merchant.ui.Fragments.GarneTecGenericConnectFragment;
import com.fenvevo.merchant.ui.Fragments.GarneTecModeFragment;
import com.fenvevo.merchant.ui.Fragments.GarneTecNoAudioCableFragment;
import com.fenvevo.merchant.ui.Fragments.GarneTecPowerOnFragment;
import com.fenvevo.merchant.ui.Fragments.GarneTecSetupStatusFragment;
import com.fenvevo.merchant.ui.Fragments.GarneTecSpeedNegotiationFragment;
import com.fenvevo.merchant.ui.Fragments.GarneTecVolumeFragment;
import com.fenvevo.readerlib.garnetec.manchester.negotiation.ManchesterUtil;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;

import backend.MerchantSettings;
import backend.PaymentBackend;
import backend.SpeedConfigurations;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import manchestercodec.NativeManchesterCodec;
import org.puredata.android.service.PdService;
import pinplusreader.PinPlusJack;

/** Setting up a PIN+ reader on the audio cable through GarneTecSetupActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CableReaderSetupTest.AudioOutput.class, NativeManchesterCodec.class}, instrumentedPackages = "de.lanrivel.sumup.garnetec.manchesterlib")
public class CableReaderSetupTest {

    private PaymentBackend backend;

    /** The PIN+ reader at the phone's audio jack. */
    private static volatile PinPlusJack jack;

    /** The sound samples that went between the phone and the reader so far. */
    private static volatile long sounds;

    /** The phone's audio output: plays at the jack's rate, its left channel goes to the reader at the jack. */
    @Implements(AudioTrack.class)
    public static class AudioOutput extends ShadowAudioTrack {
        @Implementation
        protected static int native_get_output_sample_rate(int streamType) {
            return PinPlusJack.SAMPLE_RATE;
        }

        @Implementation
        protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
            synchronized (AudioOutput.class) {
                for (int i = offsetInShorts; jack != null && i + 1 < offsetInShorts + sizeInShorts; i += 2) {
                    jack.hear(audioData[i]);
                    sounds += audioData[i] != 0 ? 1 : 0;
                }
            }
            return sizeInShorts;
        }
    }

    @Before
    public void setUp() throws Exception {
        Checkouts.newProcess();
        SumUpState.init(RuntimeEnvironment.getApplication());
        backend = Checkouts.merchantBackend();
        MerchantSettings.of(backend).checkoutPreference("M1", 2, "PIN+", "pin+");
    }

    @After
    public void tearDown() {
        Checkouts.closeAll();
        ShadowAudioRecord.clearSource();
        jack = null;
        ReaderLibManager.destroy();
        CoreState.logout();
        backend.stop();
    }

    /**
     * The merchant logs in, plugs a PIN+ reader with the given data (null: none) into the jack and starts the setup of
     * the reader on the cable, as the payment settings do.
     */
    private static GarneTecSetupActivity start(Map<Integer, byte[]> readerData) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Checkouts.logIn(caller, 1);
        ReaderLibManager.getInstance(caller).installHotPlugListener();
        if (readerData != null) {
            jack = PinPlusJack.plugIn(RuntimeEnvironment.getApplication(), readerData);
            ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                    synchronized (AudioOutput.class) {
                        int read = jack.record(audioData, offsetInShorts, sizeInShorts);
                        for (int i = offsetInShorts; i < offsetInShorts + read; i++) {
                            sounds += audioData[i] != 0 ? 1 : 0;
                        }
                        return read;
                    }
                }
            });
            shadowOf(Looper.getMainLooper()).idle();
        }
        // granted only now, so that plugging in starts no detection of its own besides the setup's
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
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
        GarneTecSetupActivity setup = start(null);

        Fragment screen = setup.getCurrentFragment();
        assertTrue(String.valueOf(screen), screen instanceof GarneTecNoAudioCableFragment);
        assertEquals(setup.getString(R.string.sumup_pp_setup_cable_disconnected), status(screen));
    }

    @Test
    public void readerThatDoesNotAnswerLeadsThroughTheCableScreensInTheirOrder() throws Exception {
        // a headset at the jack, but no reader answers; Android hands the Pure Data service to the other audio lib
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), PdService.class),
                Robolectric.setupService(PdService.class).onBind(null));
        backend.supportPhone("+420 800 100 200");
        GarneTecSetupActivity setup = start(null);

        List<Class<?>> shown = new ArrayList<>();
        while (!shown.contains(GarneTecErrorFragment.class)) {
            Checkouts.runClockUntil(() -> (setup.getCurrentFragment() instanceof GarneTecGenericConnectFragment
                    || setup.getCurrentFragment() instanceof GarneTecErrorFragment)
                    && !shown.contains(setup.getCurrentFragment().getClass()));
            Fragment screen = setup.getCurrentFragment();
            shown.add(screen.getClass());
            if (screen instanceof GarneTecGenericConnectFragment) {
                ((ViewGroup) screen.getView().findViewById(R.id.container_buttons)).getChildAt(0).performClick(); // connect
            }
        }
        assertEquals(Arrays.asList(GarneTecModeFragment.class, GarneTecPowerOnFragment.class,
                GarneTecVolumeFragment.class, GarneTecErrorFragment.class), shown);
        assertTrue(status(setup.getCurrentFragment()).contains("+420 800 100 200")); // call the support line
    }

    @Test
    public void readerAtTheJackIsConnectedTunedAndSetUp() {
        SpeedConfigurations.of(backend).configuration("default", 8, 6, 8, 6, false);
        GarneTecSetupActivity setup = start(Checkouts.pinPlusData());
        run(() -> setup.getCurrentFragment() instanceof GarneTecConnectionSuccessFragment);

        // the reader and the phone were tuned down to the configuration's targets, which the setup keeps
        ManchesterPreferences tuned = CoreState.Instance().getUserPreferences().getManchesterPreferences();
        assertEquals(6, tuned.getRxDivider());
        assertEquals(6, tuned.getTxDivider());
        assertTrue(backend.requests.stream().anyMatch(r -> "get_fw_update".equals(r.get("method").getAsString())));
    }

    @Test
    public void volumeTheUserHadAtItsMaximumStaysWhenTheReaderIsUnplugged() {
        // the user has the phone's volume at its maximum already
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
        SpeedConfigurations.of(backend).configuration("default", 8, 6, 8, 6, false);
        GarneTecSetupActivity setup = start(Checkouts.pinPlusData());
        run(() -> setup.getCurrentFragment() instanceof GarneTecConnectionSuccessFragment);

        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void backAnsweredNoDuringTheSpeedNegotiationAsksAgainOnTheNextBack() {
        SpeedConfigurations.of(backend).configuration("default", 8, 6, 8, 6, false);
        GarneTecSetupActivity setup = start(Checkouts.pinPlusData());
        run(() -> setup.getCurrentFragment() instanceof GarneTecSpeedNegotiationFragment);

        setup.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // no
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        setup.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void configurationThePhoneCannotTuneToEndsTheSetup() {
        // the reader's divider would start above the largest the negotiation allows
        SpeedConfigurations.of(backend).configuration("default", ManchesterUtil.DEFAULT_RX_DIVIDER_MAX + 1, 6, 8, 6, false);
        GarneTecSetupActivity setup = start(Checkouts.pinPlusData());
        run(setup::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        assertFalse(backend.requests.stream().anyMatch(r -> "get_fw_update".equals(r.get("method").getAsString())));
    }

    /**
     * Lets the clock run as time goes by, as on a phone, but it stands still while sound goes between the phone and
     * the reader (the stand-ins play and decode it much faster than the sound would take).
     */
    private static void run(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            long sound = sounds;
            long from = System.currentTimeMillis();
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(sounds == sound ? System.currentTimeMillis() - from : 0));
        }
        assertTrue("condition not reached", done.getAsBoolean());
    }
}

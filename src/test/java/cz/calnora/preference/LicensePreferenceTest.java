package cz.calnora.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import cz.calnora.elio.vrpdriver.ActivitySettings;
import cz.calnora.elio.vrpdriver.DeviceSettings;
import cz.calnora.elio.vrpdriver.R;

import licensing.LicenseServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicensePreferenceTest {

    private LicenseServer server;
    private ActivitySettings activity;

    @Before
    public void start() throws Exception {
        server = new LicenseServer();
        server.useAsProxy();
    }

    @After
    public void stop() {
        server.stop();
    }

    private void open() {
        activity = Robolectric.buildActivity(ActivitySettings.class).setup().get();
    }

    /** Taps "add licence", fills the dialog as a user does and confirms; returns the message that ends it. */
    private String submit(String company, String ico, String dkp, String code) {
        LicensePreference preference = (LicensePreference) activity.findPreference("license");
        View view = preference.getView(null, activity.getListView());
        view.findViewById(123456).performClick();
        FragmentManager manager = activity.getFragmentManager();
        manager.executePendingTransactions();

        Dialog dialog = ((DialogFragment) manager.findFragmentByTag("dialogEditLicense")).getDialog();
        ((EditText) dialog.findViewById(R.id.editText_company)).setText(company);
        ((EditText) dialog.findViewById(R.id.editText_ico)).setText(ico);
        ((EditText) dialog.findViewById(R.id.editText_dkp)).setText(dkp);
        ((EditText) dialog.findViewById(R.id.editText_code)).setText(code);
        dialog.findViewById(R.id.button_done).performClick();

        long end = System.currentTimeMillis() + 20000;
        while (manager.findFragmentByTag("dialogOk") == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            manager.executePendingTransactions();
            Thread.yield();
        }
        DialogFragment ok = (DialogFragment) manager.findFragmentByTag("dialogOk");
        return ok.getArguments().getString("title") + ": " + ok.getArguments().getString("message");
    }

    private String stored() {
        return PreferenceManager.getDefaultSharedPreferences(activity).getString("license", "");
    }

    @Test
    public void aLicenceTheServerRefusesIsStoredInvalid() throws Exception {
        open();
        assertEquals("Chyba: Licence není platná.", submit("Calnora s.r.o.", "12345678", "88812345678900001", "ABC-123"));

        JSONObject sent = new JSONObject(server.requests.get(0));
        assertEquals("Calnora s.r.o.", sent.getString("company"));
        assertEquals("88812345678900001", sent.getString("dkp"));
        JSONObject entry = new JSONObject(stored()).getJSONArray("licenses").getJSONObject(0);
        assertFalse(entry.getBoolean("isValid"));
        assertEquals("ABC-123", entry.getString("code"));
        assertEquals(0, DeviceSettings.getLicenseLevel(activity));
    }

    @Test
    public void anUnreachableServerLeavesTheLicenceUnverified() {
        server.stop();
        open();
        assertEquals("Chyba: Licenci se nepodařilo ověřit.", submit("Calnora s.r.o.", "12345678", "888", "ABC"));
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void submittingTheBlankEntryVerifiesEveryStoredLicenceAgain() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit().putString("license",
                "{\"licenses\":[{\"isValid\":false,\"company\":\"A\",\"ico\":\"1\",\"dkp\":\"D1\",\"code\":\"C1\",\"level\":2},"
                        + "{\"isValid\":false,\"company\":\"\",\"ico\":\"\",\"dkp\":\"\",\"code\":\"\",\"level\":0}]}").commit();
        open();
        assertEquals("Ověřeno: Licence byla ověřena.", submit("", "", "", ""));

        assertEquals(1, server.requests.size());
        assertEquals("D1", new JSONObject(server.requests.get(0)).getString("dkp"));
        JSONObject first = new JSONObject(stored()).getJSONArray("licenses").getJSONObject(0);
        assertFalse(first.getBoolean("isValid"));
        assertEquals(0, first.getInt("level"));
    }
}

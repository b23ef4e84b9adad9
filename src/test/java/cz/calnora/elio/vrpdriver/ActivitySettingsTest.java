package cz.calnora.elio.vrpdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ListAdapter;
import android.widget.ListView;

import cz.calnora.preference.TextPreference;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ActivitySettingsTest {

    static ActivitySettings open() {
        return Robolectric.buildActivity(ActivitySettings.class).setup().get();
    }

    /** Clicks the preference with the given key in the settings list, as a user taps it. */
    static void tap(ActivitySettings activity, String key) {
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    static Preference find(ActivitySettings activity, String key) {
        return activity.findPreference(key);
    }

    @Test
    public void launcherShowsEveryPreferenceWithTheDefaultsOfTheDevice() {
        ActivitySettings activity = open();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        assertEquals("ELIO Driver 1.0", activity.getTitle().toString());
        for (String key : new String[]{"isInnerPrinter", "bluetoothPrinter", "usbPrinter", "lineLength", "narrowFont",
                "removeDiacritics", "cutPaper", "openCash", "lineHeightNormal", "lineHeightNarrow", "cardTerminalType", "nexoAddress",
                "license"}) {
            assertNotNull(key, find(activity, key));
        }
        // a generic device: 32 columns, no diacritics, no inner printer to choose
        assertEquals("32", prefs.getString("lineLength", null));
        assertTrue(prefs.getBoolean("removeDiacritics", false));
        assertFalse(prefs.getBoolean("isInnerPrinter", true));
        assertFalse(find(activity, "isInnerPrinter").isEnabled());
        assertEquals("32 znaků", find(activity, "lineLength").getSummary().toString());
    }

    @Test
    public void defaultsFollowTheDetectedDevice() {
        ShadowBuild.setModel("WTA902");
        ActivitySettings activity = open();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        assertEquals(2, DeviceSettings.getDeviceType());
        assertEquals("48", prefs.getString("lineLength", null));
        assertTrue(prefs.getBoolean("isInnerPrinter", false));
        assertTrue(prefs.getBoolean("cutPaper", false));
        assertFalse(prefs.getBoolean("removeDiacritics", true));
        assertEquals("Wintec", find(activity, "isInnerPrinter").getSummary());
    }

    @Test
    public void choosingALineLengthStoresIt() {
        ActivitySettings activity = open();
        tap(activity, "lineLength");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // the entry closes the dialog on a device; under Robolectric the test closes it
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(42, DeviceSettings.getLineLength(activity));
    }

    @Test
    public void choosingAPairedBluetoothPrinterStoresNameAndAddressAndTheLastEntryClearsIt() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("RPP02");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        ActivitySettings activity = open();

        tap(activity, "bluetoothPrinter");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(0);
        assertEquals("RPP02\n00:11:22:33:44:55", DeviceSettings.getBtPrinter(activity));

        tap(activity, "bluetoothPrinter");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("", DeviceSettings.getBtPrinter(activity));
    }

    @Test
    public void theUsbListOffersOnlyNoPrinterWhenTheStoredPrinterIsUnplugged() {
        ActivitySettings activity = open();
        tap(activity, "usbPrinter");
        assertEquals("Nebylo nalezeno žádné připojené USB zařízení.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("usbPrinter", "Tiskárna\n0416:5011").commit();
        tap(activity, "usbPrinter");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(0);
        assertEquals("", DeviceSettings.getUsbPrinter(activity));
    }

    @Test
    public void aLineHeightThatIsNoNumberIsMarkedRed() {
        ActivitySettings activity = open();
        TextPreference height = (TextPreference) find(activity, "lineHeightNormal");

        height.setText("3x");
        height.getView(null, activity.getListView());
        Spanned summary = (Spanned) height.getSummary();
        ForegroundColorSpan[] red = summary.getSpans(0, summary.length(), ForegroundColorSpan.class);
        assertEquals(1, red.length);
        assertEquals(0xfff44326, red[0].getForegroundColor());
        assertEquals(2, summary.getSpanEnd(red[0]));

        height.setText("24");
        height.getView(null, activity.getListView());
        assertEquals("24", height.getSummary().toString());
        assertEquals(24, DeviceSettings.getLineHeightNormal(activity));
    }
}

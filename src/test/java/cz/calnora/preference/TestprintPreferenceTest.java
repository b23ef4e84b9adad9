package cz.calnora.preference;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.View;

import com.fenvevo.merchant.Checkouts;

import cz.calnora.elio.vrpdriver.ActivitySettings;
import cz.calnora.elio.vrpdriver.Printers;
import cz.calnora.elio.vrpdriver.UsbPrinterShadow;

import java.nio.charset.Charset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import woyou.WoyouPrinterService;

@RunWith(RobolectricTestRunner.class)
public class TestprintPreferenceTest {

    static TestprintPreference find(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (p instanceof TestprintPreference) {
                return (TestprintPreference) p;
            }
            if (p instanceof PreferenceGroup && find((PreferenceGroup) p) != null) {
                return find((PreferenceGroup) p);
            }
        }
        return null;
    }

    /** Clicks TEST and waits for the test print's end; a USB printer is allowed after the click, when Android asks. */
    public static void testPrint(ActivitySettings activity, boolean usb) throws InterruptedException {
        View button = find(activity.getPreferenceScreen()).getView(null, activity.getListView()).findViewById(123457);
        button.performClick();
        if (usb) {
            Checkouts.waitFor(() -> shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent("cz.calnora.elio.vrpdriver.USB_PERMISSION")));
            Thread.sleep(500);
            Printers.allowUsb(activity);
        }
        Checkouts.waitFor(button::isEnabled);
    }

    static int indexOf(byte[] haystack, byte[] needle) {
        outer:
        for (int i = 0; i <= haystack.length - needle.length; i++) {
            for (int k = 0; k < needle.length; k++) {
                if (haystack[i + k] != needle[k]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    @Test
    public void theTestPrintInTheSettingsReachesTheChosenPrinter() throws Exception {
        // a device with the printer built in (type 3), which is chosen by default
        ShadowBuild.setBrand("SUNMI");
        ShadowBuild.setModel("V1s");
        WoyouPrinterService printer = new WoyouPrinterService();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName("woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.IWoyouService"), printer);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("removeDiacritics", false).commit();
        ActivitySettings activity = Robolectric.buildActivity(ActivitySettings.class).setup().get();

        testPrint(activity, false);

        byte[] printed = printer.printed();
        Charset cp852 = Charset.forName("IBM852");
        assertTrue(indexOf(printed, new byte[]{0x1B, 0x40, 0x1B, 0x33, 32}) == 0);
        assertTrue(indexOf(printed, "TESTOVACIA , s.r.o.".getBytes(cp852)) > 0);
        assertTrue(indexOf(printed, "POKLADNIČNÝ DOKLAD Č. 0100".getBytes(cp852)) > 0);
        // the 99 px QR code, scaled three times and padded to 304 px: 38 bytes a row
        assertTrue(indexOf(printed, new byte[]{0x1D, 0x76, 0x30, 0, 38, 0, 24, 0}) > 0);
    }

    @Test
    @Config(shadows = UsbPrinterShadow.class)
    public void theTestPrintWaitsForTheUsbPrinterAllowedAfterTheClick() throws Exception {
        Printers.Paper paper = Printers.usb(RuntimeEnvironment.getApplication());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("removeDiacritics", false).commit();
        ActivitySettings activity = Robolectric.buildActivity(ActivitySettings.class).setup().get();

        testPrint(activity, true);

        assertTrue(indexOf(paper.printed(), "TESTOVACIA , s.r.o.".getBytes(Charset.forName("IBM852"))) > 0);
    }
}

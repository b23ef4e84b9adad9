package cz.calnora.elio.vrpdriver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterInfo;
import android.preference.PreferenceManager;

import app.pinpad.Terminal;

import com.pos.sdk.printer.PosPrinter;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** The print system binds ElioPrintService and queues a PDF receipt; the receipt reaches the chosen printer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbPrinterShadow.class)
public class ElioPrintServiceTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("removeDiacritics", false).commit();
    }

    /** The ESC/POS bytes of ReceiptPdf on a 32-column printer with the normal font and line height 32. */
    static byte[] expectedReceipt() throws Exception {
        byte[] start = {0x1B, 0x40, 0x1B, 0x33, 32};
        byte[] text = {0x1C, 0x2E, 0x1B, 0x74, 18, 0x1B, 0x21, 0, 0x1B, 0x4D, 0};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // the text up to each € goes in code page 852; the € itself is a hidden literal, so nothing is sent for it
        out.write(start);
        for (String part : new String[]{ReceiptPdf.row("Káva", "2,50", 31),
                "\n--------------------------------\n" + ReceiptPdf.row("Spolu", "2,50", 31), "\n"}) {
            out.write(text);
            out.write(ReceiptPdf.cp852(part));
        }
        // the 40 px logo, scaled three times to 120 x 120, as raster in bands of 24 rows
        for (int band = 0; band < 5; band++) {
            out.write(new byte[]{0x1D, 0x76, 0x30, 0, 15, 0, 24, 0});
            byte[] rows = new byte[15 * 24];
            Arrays.fill(rows, (byte) 0xFF);
            out.write(rows);
        }
        for (String part : new String[]{"\n", "\n\n\n"}) {
            out.write(start);
            out.write(text);
            out.write(ReceiptPdf.cp852(part));
        }
        out.write(new byte[]{0x1B, 0x40});
        return out.toByteArray();
    }

    @Test
    public void aPrintJobReachesTheUsbPrinter() throws Exception {
        Printers.Paper paper = Printers.usb(app);
        PrintSpooler spooler = new PrintSpooler();
        Printers.allowUsb(app);

        assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.print(ReceiptPdf.make(app)));
        assertArrayEquals(expectedReceipt(), paper.printed());
        assertEquals(Arrays.asList(PrintJobInfo.STATE_STARTED, PrintJobInfo.STATE_COMPLETED), spooler.states);
    }

    @Test
    public void aUsbPrinterThatStopsTakingTheReceiptFailsTheJob() throws Exception {
        Printers.Paper paper = Printers.usb(app);
        PrintSpooler spooler = new PrintSpooler();
        Printers.allowUsb(app);
        UsbPrinterShadow.room = 100;

        assertEquals(PrintJobInfo.STATE_FAILED, spooler.print(ReceiptPdf.make(app)));
        assertEquals(100, paper.printed().length);
        assertEquals("Chyba tisku: USB printer did not take all data", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPrintJobReachesTheBluetoothPrinter() throws Exception {
        Printers.Paper paper = Printers.bluetooth(app);
        PrintSpooler spooler = new PrintSpooler();

        assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.print(ReceiptPdf.make(app)));
        assertArrayEquals(expectedReceipt(), paper.printed());
    }

    @Test
    public void aPrintJobReachesThePrinterBuiltIntoTheDeviceOverAidl() throws Exception {
        Printers.Paper paper = Printers.builtIn(app);
        PrintSpooler spooler = new PrintSpooler();

        assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.print(ReceiptPdf.make(app)));
        assertArrayEquals(expectedReceipt(), paper.printed());
    }

    @Test
    public void aPrintJobReachesTheP2000PrinterThroughItsOwnCalls() throws Exception {
        ShadowBuild.setModel("P2000");
        prefs.edit().putBoolean("isInnerPrinter", true).commit();
        Terminal.start(app);
        PosPrinter.paper.clear();
        PrintSpooler spooler = new PrintSpooler();

        assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.print(ReceiptPdf.make(app)));
        StringBuilder text = new StringBuilder();
        int images = 0;
        for (PosPrinter.Entry entry : PosPrinter.paper) {
            if (entry.text != null) {
                text.append(entry.text);
            } else if (entry.bitmapPath != null) {
                images++;
            }
        }
        assertTrue(text.toString(), text.toString().contains(ReceiptPdf.row("Káva", "2,50", 31)));
        assertEquals(1, images);
    }

    @Test
    public void aPrintJobReachesTheIMachineSerialPrinter() throws Exception {
        Printers.Paper paper = Printers.iMachine();
        PrintSpooler spooler = new PrintSpooler();

        assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.print(ReceiptPdf.make(app)));
        assertArrayEquals(expectedReceipt(), paper.printed());
    }

    @Test
    public void discoveryReportsThePrinterWithItsCapabilities() throws Exception {
        PrintSpooler spooler = new PrintSpooler();
        spooler.discover();

        assertEquals(1, spooler.printers.size());
        PrinterInfo printer = spooler.printers.values().iterator().next();
        assertEquals("ELIO Driver", printer.getName());
        assertEquals(PrinterInfo.STATUS_IDLE, printer.getStatus());
        PrinterCapabilitiesInfo capabilities = printer.getCapabilities();
        assertEquals(PrintAttributes.MediaSize.ISO_A4, capabilities.getDefaults().getMediaSize());
        List<PrintAttributes.Resolution> resolutions = capabilities.getResolutions();
        assertEquals(1, resolutions.size());
        assertEquals(203, resolutions.get(0).getHorizontalDpi());
        assertEquals(203, resolutions.get(0).getVerticalDpi());
        assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, capabilities.getColorModes());
        assertEquals(PrintAttributes.Margins.NO_MARGINS, capabilities.getMinMargins());
    }

    @Test
    public void aJobWithNoPrinterChosenCompletesWithNothingSent() throws Exception {
        Printers.Paper usb = Printers.usb(app);
        prefs.edit().putString("usbPrinter", "").commit();
        PrintSpooler spooler = new PrintSpooler();

        assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.print(ReceiptPdf.make(app)));
        assertEquals(0, usb.printed().length);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aPdfThatCannotBeReadFailsTheJobWithAnErrorToast() throws Exception {
        Printers.Paper paper = Printers.builtIn(app);
        PrintSpooler spooler = new PrintSpooler();

        assertEquals(PrintJobInfo.STATE_FAILED, spooler.print("no PDF".getBytes()));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Chyba tisku: "));
        assertEquals(0, paper.printed().length);
    }
}

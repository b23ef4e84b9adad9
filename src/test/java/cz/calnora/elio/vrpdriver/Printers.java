package cz.calnora.elio.vrpdriver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.rt.printerlibrary.connect.SerialPortInterface;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

import org.robolectric.shadows.ShadowBuild;

import woyou.WoyouPrinterService;

/**
 * The printers a receipt can reach, set up under Robolectric as a user would (a paired Bluetooth printer, a USB
 * printer plugged in, a device with a printer built in), each with the bytes that reach it.
 */
public final class Printers {

    public interface Paper {
        byte[] printed() throws Exception;
    }

    static final String BT_ENTRY = "RPP02\n00:11:22:33:44:55";
    static final String USB_ENTRY = "Tiskárna\n0416:5011";
    private static UsbDevice usbDevice;

    /** A paired Bluetooth printer, chosen in the settings. */
    static Paper bluetooth(Context context) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("RPP02");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("bluetoothPrinter", BT_ENTRY).commit();
        Drain drain = new Drain(shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink());
        return drain::finish;
    }

    /** A USB printer plugged in (0416:5011, one interface with an OUT endpoint), chosen in the settings. */
    public static Paper usb(Context context) {
        UsbEndpoint out = new UsbEndpoint(0x01, 2, 64, 0);
        UsbInterface printerInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
        printerInterface.setEndpoints(new Parcelable[]{out});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        configuration.setInterfaces(new Parcelable[]{printerInterface});
        usbDevice = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0, "Winbond", "Printer",
                "1.0", new UsbConfiguration[]{configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usbDevice, true);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("usbPrinter", USB_ENTRY).commit();
        synchronized (UsbPrinterShadow.printed) {
            UsbPrinterShadow.printed.reset();
            UsbPrinterShadow.room = Integer.MAX_VALUE;
        }
        return () -> {
            synchronized (UsbPrinterShadow.printed) {
                return UsbPrinterShadow.printed.toByteArray();
            }
        };
    }

    /** The user allows the app to use the USB printer, as the system's permission dialog reports it. */
    public static void allowUsb(Context context) {
        context.sendBroadcast(new Intent("cz.calnora.elio.vrpdriver.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, usbDevice).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        PrintSpooler.idle();
    }

    /** A device with the printer service built in (device type 3), its stand-in bound for the app. */
    static Paper builtIn(Application app) {
        ShadowBuild.setBrand("SUNMI");
        ShadowBuild.setModel("V1s");
        WoyouPrinterService service = new WoyouPrinterService();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.IWoyouService"), service);
        return service::printed;
    }

    /** The iMachine terminal (device type 10) with its serial printer. */
    static Paper iMachine() {
        ShadowBuild.setModel("AX A5");
        int before = SerialPortInterface.printed().length;
        return () -> {
            byte[] all = SerialPortInterface.printed();
            return java.util.Arrays.copyOfRange(all, before, all.length);
        };
    }

    /** Reads a pipe on its own thread, so that the writer never waits on a full pipe. */
    static final class Drain extends Thread {
        private final InputStream in;
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private volatile boolean done;

        Drain(InputStream in) {
            this.in = in;
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            try {
                byte[] buf = new byte[4096];
                while (true) {
                    boolean last = done;
                    int n = in.available();
                    if (n > 0) {
                        out.write(buf, 0, in.read(buf, 0, Math.min(n, buf.length)));
                    } else if (last) {
                        return;
                    } else {
                        Thread.sleep(2);
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        byte[] finish() throws InterruptedException {
            done = true;
            join();
            return out.toByteArray();
        }
    }
}

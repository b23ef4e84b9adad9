package app.pinpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;

import callbacks.BarcodeCallback;
import callbacks.GpsCallback;
import app.model.LocationInfo;
import app.scan.ZxingScanActivity;

import com.basewin.zbar.a_2;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.odm.tty.TtyDevice;
import com.pos.sdk.accessory.PosAccessoryManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    private Application app;
    private ServiceManager sm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sm = Terminal.start(app);
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            actions.add(i.getAction());
        }
        return actions;
    }

    @Test
    public void beeperBeepsWithTheGivenToneAndLength() {
        PosAccessoryManager.getDefault().beeps.clear();
        sm.getBeeper().beep(200, 2700, 1);
        assertArrayEquals(new int[]{2700, 200}, PosAccessoryManager.getDefault().beeps.get(0));
    }

    @Test
    public void ledsSwitchAndFlashOnlyByTheirIndexes() {
        assertTrue(sm.getLed().enableLedIndex(32, true));
        assertEquals(Boolean.TRUE, PosAccessoryManager.getDefault().leds.get(32));
        assertTrue(sm.getLed().enableLedIndex(64, 300, 700));
        assertArrayEquals(new int[]{64, 300, 700},
                PosAccessoryManager.getDefault().flashes.get(PosAccessoryManager.getDefault().flashes.size() - 1));
        try {
            sm.getLed().enableLedIndex(3, true);
            fail("an LED that does not exist was switched");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void serialPortSendsAndReceives() throws Exception {
        SerialInterface port = sm.getSerialPort();
        assertTrue(port.open());
        assertTrue(port.init(115200, (byte) 8, (byte) 1, (byte) 0, false));
        TtyDevice line = TtyDevice.get("/dev/ttyGS0");
        assertEquals(115200, line.baudRate);

        assertTrue(port.sendData(new byte[]{0x02, 0x41, 0x03}));
        assertArrayEquals(new byte[]{0x02, 0x41, 0x03}, line.written.toByteArray());

        line.farEndSends(new byte[]{0x06});
        assertArrayEquals(new byte[]{0x06}, port.readData(1000));
        try {
            port.readData(50);
            fail("no timeout");
        } catch (Exception e) {
            assertEquals("A serial port timeout", e.getMessage());
        }
        assertTrue(port.close());
    }

    static class Scanned implements BarcodeCallback {
        final List<String> events = new ArrayList<>();

        public void onSuccess(String barcode) { events.add(barcode); }
        public void onCancel() { events.add("cancel"); }
    }

    /** A camera preview frame (NV21, 640x480 as the camera gives it) with the EAN-13 code drawn in its middle. */
    private static byte[] frame(String code) throws Exception {
        BitMatrix bars = new MultiFormatWriter().encode(code, BarcodeFormat.EAN_13, 400, 160);
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                boolean dark = x >= 120 && x < 520 && y >= 160 && y < 320 && bars.get(x - 120, y - 160);
                nv21[y * 640 + x] = (byte) (dark ? 0 : 255);
            }
        }
        return nv21;
    }

    /** The scan screen the bridge opened, checked to be the one expected, brought up. */
    private <T extends Activity> T opened(Class<T> screen) {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    @Test
    public void scanScreenReadsTheCodeOffTheCameraOrCancelsWhenLeftOrTimedOut() throws Exception {
        Scanned cb = new Scanned();
        sm.getScan().startScan(30, cb);
        ZxingScanActivity screen = opened(ZxingScanActivity.class);
        Camera camera = ReflectionHelpers.getField(screen, "camera");
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        shadowOf(camera).invokePreviewCallback(frame("8594001234561"));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("8594001234561"), cb.events);
        assertTrue(screen.isFinishing());

        sm.getScan().startScanZbar(30, cb);
        opened(a_2.class).onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("8594001234561", "cancel"), cb.events);

        sm.getScan().startScan(30, cb);
        opened(ZxingScanActivity.class);
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertEquals(2, cb.events.size());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("8594001234561", "cancel", "cancel"), cb.events);
    }

    @Test
    public void scanGoesToTheScanServiceWhereTheSystemHasOne() throws Exception {
        ShadowSystemProperties.override("ro.scan.ifscanservicesupport", "true");
        Scanned cb = new Scanned();
        sm.getScan().startScan(30, cb);
        assertTrue(broadcasts().contains("android.intent.action.ZXING_SCAN"));

        app.sendBroadcast(new Intent("BarcodeResultAction").putExtra("code", ""));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("cancel"), cb.events);
    }

    @Test
    public void gpsAsksTheLocationServiceAndPassesItsFixOn() throws Exception {
        final List<LocationInfo> fixes = new ArrayList<>();
        sm.getGPS().startGPS(new GpsCallback() {
            public void onData(LocationInfo locationInfo) { fixes.add(locationInfo); }
            public void onError(String message) { fail(message); }
        });
        assertTrue(broadcasts().contains("bd.start.location"));

        app.sendBroadcast(new Intent("bd.request.location").putExtra("latitude", "50.0755")
                .putExtra("lontitude", "14.4378").putExtra("time", "2026-12-18 11:50").putExtra("radius", "12")
                .putExtra("msg", "gps"));
        ShadowLooper.idleMainLooper();
        assertEquals("50.0755", fixes.get(0).getLatitude());
        assertEquals("14.4378", fixes.get(0).getLongitude());
        assertEquals("12", fixes.get(0).getRadius());

        sm.getGPS().closeGPS();
        assertTrue(broadcasts().contains("bd.stop.location"));
    }
}

package cz.calnora.p2000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import app.callback.PrintCallback;
import app.pinpad.ServiceManager;

import com.pos.sdk.printer.PosPrinter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class P2000PrinterTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        app.pinpad.Terminal.start(context);
        ServiceManager.getInstence().getPrinter().cleanCache();
        PosPrinter.paper.clear();
        PosPrinter.havePaper = true;
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void receiptIsPrintedWithItsParametersTextAndImages() {
        Bitmap logo = Bitmap.createBitmap(64, 20, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.BLACK);
        List<Object> receipt = new ArrayList<>(Arrays.asList("Obchod s.r.o.\n", logo, "Celkem      12,50\n"));

        new P2000Printer().printObjects(context, 48, receipt);

        assertNull(ShadowToast.getLatestToast());
        List<PosPrinter.Entry> paper = PosPrinter.paper;
        assertEquals(4, paper.size());
        assertEquals("Obchod s.r.o.\n", paper.get(0).text);
        assertEquals(15, paper.get(0).parameters.fontSize);
        assertEquals(0, paper.get(0).parameters.align);
        assertEquals("/system/fonts/DroidSansMono.ttf", paper.get(0).parameters.fontName);
        assertTrue(paper.get(1).bitmapPath.endsWith("/tmp_0.png"));
        assertEquals(64, paper.get(1).bitmapWidth);
        assertEquals(20, paper.get(1).bitmapHeight);
        assertEquals("Celkem      12,50\n", paper.get(2).text);
        assertEquals("\n\n\n\n\n\n\n\n", paper.get(3).text);
        assertTrue(logged("printerListener.onStart"));
        assertTrue(logged("printerListener.onFinish"));
    }

    @Test
    public void narrowPaperGetsTheLargerFont() {
        new P2000Printer().printObjects(context, 32, new ArrayList<Object>(Arrays.asList("x\n")));

        assertEquals(20, PosPrinter.paper.get(0).parameters.fontSize);
    }

    @Test
    public void printerOutOfPaperReportsTheErrorAndPrintsNothing() {
        PosPrinter.havePaper = false;
        final List<String> events = new ArrayList<>();
        ServiceManager.getInstence().getPrinter().addText("x\n");

        ServiceManager.getInstence().getPrinter().beginPrint(new PrintCallback() {
            public void onStart2() { events.add("start"); }
            public void onFinish() { events.add("finish"); }
            public void onError2(int code, String info) { events.add(code + " " + info); }
        });

        assertEquals(Arrays.asList("start", "-40002 Printer out of paper"), events);
        assertTrue(PosPrinter.paper.isEmpty());
    }

    @Test
    public void jsonReceiptPrintsTextBarcodesAndPictures() throws Exception {
        Bitmap photo = Bitmap.createBitmap(100, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLACK);
        String json = "{\"spos\":["
                + "{\"content-type\":\"txt\",\"content\":\"UCTENKA\",\"size\":2,\"position\":\"center\",\"bold\":1,\"italic\":0},"
                + "{\"content-type\":\"one-dimension\",\"content\":\"8594001234567\",\"size\":2,\"height\":1,\"position\":\"left\"},"
                + "{\"content-type\":\"two-dimension\",\"content\":\"https://example.org/r/1\",\"size\":2,\"position\":\"right\"},"
                + "{\"content-type\":\"jpg\",\"content\":\"logo\",\"position\":\"center\"}]}";
        final java.util.concurrent.LinkedBlockingQueue<String> events = new java.util.concurrent.LinkedBlockingQueue<>();

        ServiceManager.getInstence().getPrinter().print(json, new Bitmap[]{photo}, new PrintCallback() {
            public void onStart2() { events.add("start"); }
            public void onFinish() { events.add("finish"); }
            public void onError2(int code, String info) { events.add("error " + code); }
        });

        assertEquals("start", events.poll(10, java.util.concurrent.TimeUnit.SECONDS));
        assertEquals("finish", events.poll(10, java.util.concurrent.TimeUnit.SECONDS));
        List<PosPrinter.Entry> paper = PosPrinter.paper;
        assertEquals("UCTENKA", paper.get(0).text);
        assertEquals(24, paper.get(0).parameters.fontSize);
        assertEquals(1, paper.get(0).parameters.align);
        assertEquals(1, paper.get(0).parameters.fontEffect);
        assertTrue(paper.get(1).bitmapPath.endsWith("ywm.bmp"));
        assertTrue(paper.get(1).bitmapWidth > 0);
        assertTrue(paper.get(2).bitmapPath.endsWith("ewm.bmp"));
        assertEquals(2, paper.get(2).parameters.align);
        assertEquals(96, paper.get(3).bitmapWidth);
        assertEquals("\n\n\n", paper.get(4).text);
    }
}

package cz.calnora.elio.vrpdriver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cz.calnora.epson.Utils;

import pdftext.PdfTextExtractor;
import pdftext.TextGridLayout;

/** The rules the print jobs rest on: the grid's line length, diacritics, and the print options. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptRulesTest {

    private static final byte[] INIT = {0x1B, 0x40};

    private static byte[] bytes(byte[]... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part);
        }
        return out.toByteArray();
    }

    @Test
    public void theReceiptIsLaidOutAt32And42And48Columns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File pdf = File.createTempFile("receipt", ".pdf");
        Files.write(pdf.toPath(), ReceiptPdf.make(app));

        for (int columns : new int[]{32, 42, 48}) {
            PdfTextExtractor extractor = new PdfTextExtractor(app);
            try (FileInputStream in = new FileInputStream(pdf)) {
                extractor.processStream(in);
            }
            List<Object> grid = new TextGridLayout().layout(extractor.getItems(), columns);

            char[] dashes = new char[columns];
            Arrays.fill(dashes, '-');
            assertEquals(ReceiptPdf.row("Káva", "2,50€", columns) + "\n" + new String(dashes) + "\n"
                    + ReceiptPdf.row("Spolu", "2,50€", columns) + "\n", grid.get(0));
            assertEquals(120, ((Bitmap) grid.get(1)).getWidth());
            assertEquals("\n", grid.get(2));
        }
    }

    @Test
    public void diacriticsAreKeptInCodePage852OrTheTextGoesThroughTheHiddenEncoding() throws Exception {
        List<Object> receipt = Collections.singletonList("Káva 2,50€\n");
        byte[] start = {0x1B, 0x40, 0x1B, 0x33, 32};
        byte[] text = {0x1C, 0x2E, 0x1B, 0x74, 18, 0x1B, 0x21, 0, 0x1B, 0x4D, 0};

        // kept: code page 852 (á = 0xA0) up to the €, for which a hidden literal gives no bytes
        assertArrayEquals(bytes(start, text, ReceiptPdf.cp852("Káva 2,50"), text, ReceiptPdf.cp852("\n"),
                        start, text, ReceiptPdf.cp852("\n\n\n"), INIT),
                new EpsonDataCreator().createData(false, false, false, false, 32, 24, 0, receipt));
        // removed: the text is encoded with the blank (hidden) encoding name, which no charset has, so only the
        // commands reach the printer
        assertArrayEquals(bytes(start, start, INIT),
                new EpsonDataCreator().createData(false, true, false, false, 32, 24, 0, receipt));
    }

    @Test
    public void theNarrowFontUsesItsLineHeightAndCuttingFeedsThePaperFirst() throws Exception {
        List<Object> receipt = Collections.singletonList("Spolu\n");
        byte[] start = {0x1B, 0x40, 0x1B, 0x33, 24};
        byte[] narrow = {0x1C, 0x2E, 0x1B, 0x74, 18, 0x1B, 0x21, 4, 0x1B, 0x4D, 1};

        // the drawer kick and the cut are hidden literals (empty commands); cutting adds three line feeds
        assertArrayEquals(bytes(start, narrow, ReceiptPdf.cp852("Spolu\n"), start, narrow, ReceiptPdf.cp852("\n\n\n"),
                        start, narrow, ReceiptPdf.cp852("\n\n\n"), INIT),
                new EpsonDataCreator().createData(true, false, true, true, 32, 24, 0, receipt));
    }

    @Test
    public void aLogoWhoseWidthIsNotAMultipleOf8KeepsItsEdgeColumns() {
        Bitmap logo = Bitmap.createBitmap(15, 8, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.BLACK);

        Bitmap padded = Utils.normalizeImage(logo, 1);
        int black = 0;
        for (int x = 0; x < padded.getWidth(); x++) {
            if (padded.getPixel(x, 0) == Color.BLACK) {
                black++;
            }
        }
        assertEquals(16, padded.getWidth());
        assertEquals(15, black);
    }

    @Test
    public void aLeftAlignedTextLongerThanTwoRowsWrapsOntoAThirdRow() {
        PdfExtractor.ItemInfo note = new PdfExtractor(RuntimeEnvironment.getApplication()).new ItemInfo();
        note.x = 10;
        note.width = 200;
        note.text = "Dekujeme za nakup, tesime se na Vasi dalsi navstevu, pekny den preje tym";

        assertEquals(Collections.singletonList(
                "Dekujeme za nakup, tesime se na\nVasi dalsi navstevu, pekny den p\nreje tym\n"),
                new PdfConverter().createObjects(new ArrayList<>(Collections.singletonList(note)), 32));
    }

    @Test
    public void aDocumentWithNothingOnItGivesAnEmptyLayout() {
        assertEquals(Collections.emptyList(), new TextGridLayout().layout(new ArrayList<PdfTextExtractor.ItemInfo>(), 32));
    }
}

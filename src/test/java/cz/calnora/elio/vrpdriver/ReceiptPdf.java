package cz.calnora.elio.vrpdriver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * A receipt as the POS program prints it: two rows of text with the price at the right edge, a dividing line
 * between them and a 40 x 40 px black logo below.
 */
final class ReceiptPdf {

    static byte[] make(Context context) throws IOException {
        PDFBoxResourceLoader.init(context);
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(226, 320));
            document.addPage(page);
            Bitmap logo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
            logo.eraseColor(Color.BLACK);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                PDFont font = PDType1Font.HELVETICA;
                row(content, font, 290, "Káva", "2,50 €");
                content.moveTo(10, 280);
                content.lineTo(216, 280);
                content.stroke();
                row(content, font, 265, "Spolu", "2,50 €");
                content.drawImage(LosslessFactory.createFromImage(document, logo), 10, 200, 40, 40);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }

    private static void row(PDPageContentStream content, PDFont font, float y, String left, String right) throws IOException {
        text(content, font, 10, y, left);
        text(content, font, 216 - font.getStringWidth(right) / 1000 * 10, y, right);
    }

    private static void text(PDPageContentStream content, PDFont font, float x, float y, String text) throws IOException {
        content.beginText();
        content.setFont(font, 10);
        content.newLineAtOffset(x, y);
        content.showText(text);
        content.endText();
    }

    /** The row "left ... right" as the grid lays it out, N columns wide. */
    static String row(String left, String right, int columns) {
        StringBuilder row = new StringBuilder(left);
        while (row.length() < columns - right.length()) {
            row.append(' ');
        }
        return row.append(right).toString();
    }

    static byte[] cp852(String text) {
        return text.getBytes(Charset.forName("IBM852"));
    }

    /** Where needle starts in haystack, from the given index on, or -1. */
    static int find(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = from; i <= haystack.length - needle.length; i++) {
            for (int k = 0; k < needle.length; k++) {
                if (haystack[i + k] != needle[k]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}

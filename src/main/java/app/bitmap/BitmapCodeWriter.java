package app.bitmap;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import app.emv.BitmapSaver;

import java.io.IOException;

/** Draws a one-dimension (Code 128) or two-dimension (QR) code into a BMP file in TransConst.dirPath. */
public class BitmapCodeWriter {

    public static void writeOneDimension(String content, int width, int height, String file) throws IOException {
        try {
            save(new Code128Writer().encode(content, BarcodeFormat.CODE_128, width, height), file);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    public static void writeTwoDimension(String content, int size, String file) throws IOException {
        try {
            save(new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size), file);
        } catch (WriterException e) {
            throw new IOException(e);
        }
    }

    private static void save(BitMatrix m, String file) {
        Bitmap b = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        BitmapSaver.save(b, file);
    }
}

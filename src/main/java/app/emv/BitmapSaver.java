package app.emv;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.config.TransConst;
import app.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Writes a bitmap as a 24-bit BMP file into TransConst.basePath. */
public class BitmapSaver {

    public static void save(Bitmap bitmap, String name) {
        File file = new File(TransConst.basePath + name);
        file.getParentFile().mkdirs();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int rowSize = (w * 3 + 3) / 4 * 4;
        int imageSize = rowSize * h;
        byte[] out = new byte[54 + imageSize];
        out[0] = 'B';
        out[1] = 'M';
        le(out, 2, out.length);
        le(out, 10, 54);
        le(out, 14, 40);
        le(out, 18, w);
        le(out, 22, h);
        out[26] = 1;
        out[28] = 24;
        le(out, 34, imageSize);
        for (int y = 0; y < h; y++) {
            int row = 54 + (h - 1 - y) * rowSize;
            for (int x = 0; x < w; x++) {
                int c = bitmap.getPixel(x, y);
                out[row + x * 3] = (byte) Color.blue(c);
                out[row + x * 3 + 1] = (byte) Color.green(c);
                out[row + x * 3 + 2] = (byte) Color.red(c);
            }
        }
        try (FileOutputStream f = new FileOutputStream(file)) {
            f.write(out);
        } catch (IOException e) {
            Logger.logException(BitmapSaver.class, e);
        }
    }

    private static void le(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }
}

/*
 * Prepares Android bitmaps and strings for a receipt printer. scaleAndPad enlarges an image, pads
 * it with white to multiples of 8 and passes it to toGrayscale, which reduces it to pure black and
 * white; the other methods encode text as single-byte code page data or strip accents. Because
 * toGrayscale works in place, the caller's own bitmap is changed whenever scaleAndPad needs
 * neither scaling nor padding.
 */
package escpos;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.Normalizer;

public class PrintText {

    public static Bitmap scaleAndPad(Bitmap bitmap, int scale) {
        if (bitmap != null) {
            // Scales only if the enlarged width stays within 384 pixels; with width 100 and scale
            // 3, 384 / 3 is 128, so the image becomes 300 wide, while a width of 200 stays
            // unscaled.
            if (scale != 1 && bitmap.getWidth() <= 384 / scale) {
                bitmap = Bitmap.createScaledBitmap(bitmap, scale * bitmap.getWidth(), scale * bitmap.getHeight(), false);
            }
            // A padding of exactly 8 means that side is already a multiple of 8, so a new bitmap
            // is made only when at least one side is not.
            int paddingX = 8 - (bitmap.getWidth() % 8);
            int paddingY = 8 - (bitmap.getHeight() % 8);
            if (paddingX != 8 || paddingY != 8) {
                // Rounds up to the next multiple of 8, so width 300 becomes 304 with paddingX 4,
                // which puts left at 4 / 2 = 2.
                int width = (bitmap.getWidth() + 7) / 8 * 8;
                int height = (bitmap.getHeight() + 7) / 8 * 8;
                Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                newBitmap.eraseColor(Color.WHITE);
                Canvas canvas = new Canvas(newBitmap);
                // center the image inside the padded area
                int left = paddingX % 8 / 2;
                // The modulo turns an unneeded padding of 8 into 0, so an axis that is already
                // aligned keeps offset 0.
                int top = paddingY % 8 / 2;
                canvas.drawBitmap(bitmap, left, top, null);
                bitmap = newBitmap;
            }
            toGrayscale(bitmap);
        }
        return bitmap;
    }

    /**
     * Thresholds each pixel in place to opaque black or white rather than gray, so the bitmap must
     * be mutable.
     */
    public static void toGrayscale(Bitmap bitmap) {
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int threshold = 128;
            int threshold2 = threshold * 1000;
            int pixel = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int pixelColor = bitmap.getPixel(x, y);
                    // The weights sum to 1000, so nowGray is luminance times 1000 and is compared
                    // with 128 times 1000 without dividing; opaque pure red gives 76245, which is
                    // below 128000 and turns black.
                    int nowGray = 299 * Color.red(pixelColor) + 587 * Color.green(pixelColor) + 114 * Color.blue(pixelColor);
                    int compareAlpha = Color.alpha(pixelColor);
                    // A pixel becomes black only if it is both darker than the threshold and more
                    // than half opaque, so transparent areas print as white.
                    if (nowGray < threshold2 && compareAlpha > threshold) {
                        pixel = 0xFF000000;
                    } else {
                        pixel = 0xFFFFFFFF;
                    }
                    bitmap.setPixel(x, y, pixel);
                }
            }
        }
    }

    /**
     * Encodes with the IBM852 charset; if the runtime lacks it, builds one byte per char instead,
     * keeping chars below 0x80, mapping the accented letters listed in the switch and turning
     * every other char into a space.
     */
    public static byte[] toCp852Bytes(String text) {
        byte[] buf = null;
        try {
            buf = text.getBytes("IBM852");
        } catch (UnsupportedEncodingException e) {
            // manual code page 852 mapping when the charset is unavailable
            int length = text.length();
            buf = new byte[length];
            for(int i = 0; i < length; i++) {
                char c = text.charAt(i);
                if (0x80 <= c) {
                    c = ' ';
                    switch (text.charAt(i)) {
                        case 'Á' : c = (char) 0xb5; break;
                        case 'Ä' : c = (char) 0x8e; break;
                        case 'É' : c = (char) 0x90; break;
                        case 'Í' : c = (char) 0xd6; break;
                        case 'Ó' : c = (char) 0xe0; break;
                        case 'Ö' : c = (char) 0x99; break;
                        case 'Ú' : c = (char) 0xe9; break;
                        case 'Ü' : c = (char) 0x9a; break;
                        case 'Ý' : c = (char) 0xed; break;
                        case 'ß' : c = (char) 0xe1; break;
                        case 'á' : c = (char) 0xa0; break;
                        case 'ä' : c = (char) 0x84; break;
                        case 'é' : c = (char) 0x82; break;
                        case 'í' : c = (char) 0xa1; break;
                        case 'ó' : c = (char) 0xa2; break;
                        case 'ö' : c = (char) 0x94; break;
                        case 'ú' : c = (char) 0xa3; break;
                        case 'ü' : c = (char) 0x81; break;
                        case 'ý' : c = (char) 0xec; break;
                        case 'Č' : c = (char) 0xac; break;
                        case 'č' : c = (char) 0x9f; break;
                        case 'Ď' : c = (char) 0xd2; break;
                        case 'ď' : c = (char) 0xd4; break;
                        case 'Ě' : c = (char) 0xb7; break;
                        case 'ě' : c = (char) 0xd8; break;
                        case 'Ň' : c = (char) 0xd5; break;
                        case 'ň' : c = (char) 0xe5; break;
                        case 'Ř' : c = (char) 0xfc; break;
                        case 'ř' : c = (char) 0xfd; break;
                        case 'Š' : c = (char) 0xe6; break;
                        case 'š' : c = (char) 0xe7; break;
                        case 'Ť' : c = (char) 0x9b; break;
                        case 'ť' : c = (char) 0x9c; break;
                        case 'Ů' : c = (char) 0xde; break;
                        case 'ů' : c = (char) 0x85; break;
                        case 'Ž' : c = (char) 0xa6; break;
                        case 'ž' : c = (char) 0xa7; break;
                    }
                }
                buf[i] = (byte) c;
            }
        }
        return buf;
    }

    public static byte[] toCp858Bytes(String text) {
        byte[] buf = null;
        try {
            buf = text.getBytes("CP858");
        } catch (UnsupportedEncodingException e) {
            buf = stripAccents(text).getBytes(Charset.forName("US-ASCII"));
        }
        return buf;
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, which the regex then
     * removes, so "é" becomes "e"; the euro sign has no such decomposition, so it is replaced
     * separately.
     */
    public static String stripAccents(String input) {
        String nrml = Normalizer.normalize(input, Normalizer.Form.NFD);
        String stripped = nrml.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        stripped = stripped.replace('€', 'e');
        return stripped;
    }
}

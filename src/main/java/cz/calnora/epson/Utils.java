package cz.calnora.epson;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import java.io.UnsupportedEncodingException;
import java.text.Normalizer;

public class Utils {

    /**
     * Removes diacritics: decomposes the string (NFD), strips the combining marks
     * and replaces the euro sign by 'e'.
     *
     * @param string input string
     * @return the string without diacritics
     */

    public static String removeDiacritics(String string) {
        string = Normalizer.normalize(string, Normalizer.Form.NFD);
        string = string.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        string = string.replace('\u20ac', 'e');
        return string;

    }

    /**
     * Get byte array containing the text in code page IBM852 (central europe), Latin-2.
     * Unknown characters >= 0x80 are replaced by a space in the manual conversion.
     *
     * @param string input string
     * @return returns the encoded text
     */

    public static byte[] getBytesAsCP852(String string) {
        try {
            return string.getBytes("IBM852");
        } catch (UnsupportedEncodingException e) {
            // fall back to the manual conversion below
        }
        // if the encoding is not supported, convert manually
        byte b;
        int l = string.length();
        byte[] result = new byte[l];
        for(int i=0;i<l;i++) {
            char ch = string.charAt(i);

            if(ch >= 0x80) {
                switch(ch){
                    case 193:   b = (byte)181; break; // A with acute
                    case 196:   b = (byte)142; break; // A with diaeresis
                    case 201:   b = (byte)144; break; // E with acute
                    case 205:   b = (byte)214; break; // I with acute
                    case 211:   b = (byte)224; break; // O with acute
                    case 214:   b = (byte)153; break; // O with diaeresis
                    case 218:   b = (byte)233; break; // U with acute
                    case 220:   b = (byte)154; break; // U with diaeresis
                    case 221:   b = (byte)237; break; // Y with acute
                    case 223:   b = (byte)225; break; // Eszett
                    case 225:   b = (byte)160; break; // a with acute
                    case 228:   b = (byte)132; break; // a with diaeresis
                    case 233:   b = (byte)130; break; // e with acute
                    case 237:   b = (byte)161; break; // i with acute
                    case 243:   b = (byte)162; break; // o with acute
                    case 246:   b = (byte)148; break; // o with diaeresis
                    case 250:   b = (byte)163; break; // u with acute
                    case 252:   b = (byte)129; break; // u with diaeresis
                    case 253:   b = (byte)236; break; // y with acute
                    // Caron characters
                    case 268:   b = (byte)172; break; // C with hatschek
                    case 269:   b = (byte)159; break; // c with hatschek
                    case 270:   b = (byte)210; break; // D with hatschek
                    case 271:   b = (byte)212; break; // d with hatschek
                    case 282:   b = (byte)183; break; // E with hatschek
                    case 283:   b = (byte)216; break; // e with hatschek
                    case 327:   b = (byte)213; break; // N with hatschek
                    case 328:   b = (byte)229; break; // n with hatschek
                    case 344:   b = (byte)252; break; // R with hatschek
                    case 345:   b = (byte)253; break; // r with hatschek
                    case 352:   b = (byte)230; break; // S with hatschek
                    case 353:   b = (byte)231; break; // s with hatschek
                    case 356:   b = (byte)155; break; // T with hatschek
                    case 357:   b = (byte)156; break; // t with hatschek
                    case 366:   b = (byte)222; break; // U with ring above
                    case 367:   b = (byte)133; break; // u with ring above
                    case 381:   b = (byte)166; break; // Z with hatschek
                    case 382:   b = (byte)167; break; // z with hatschek
                    default: b = 0x20;
                }

            }
            else b = (byte)ch;
            result[i] = b;


        }

        return result;
    }

    public static byte[] getBytesAsCP858(String string) {
        byte[] b;

        try {
            b = string.getBytes("CP858");
        } catch (UnsupportedEncodingException e) {
            b = "e".getBytes();
        }

        return b;
    }

    /*
     *******************************************************************
     ************                  IMAGES                                                  ***************
     *******************************************************************
    */
    // Resize image to correct width, resample if necessary
    private static Bitmap resizeBitmap(Bitmap bitmap_old, int width) {
        // round width up to the closest multiple of 8
        width = 8 * ((width + 7) / 8);
        // scale to correct width and resample
        int height =  (bitmap_old.getHeight() * width / bitmap_old.getWidth());

        // round height to multiple of 8
        int width_new = 8 * ((width + 7) / 8);
        int height_new = 8 * ((height + 7) / 8);

        return (bitmap_old.getWidth() != width) ? Other.resizeImage(bitmap_old, width_new, height_new) : bitmap_old;
    }

    private static Bitmap creteMonochromeBitmap(Bitmap src){
        Bitmap dest = Bitmap.createBitmap(
                src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dest);
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        canvas.drawBitmap(src, 0, 0, paint);
        return dest;
    }

    // Quick and dirty converting to pure black and white!
    // dark and mostly opaque pixels become pure black, everything else pure white
    public static void monochromeToBW(Bitmap bitmap) {

        if(bitmap != null) {
            int R, G, B, alpha, pixelColor;
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int sum;
            int threshold = 128000;

            for (int rows = 0; rows < height; rows++) {
                for (int cols = 0; cols < width; cols++) {

                    // Get pixel color
                    pixelColor = bitmap.getPixel(cols, rows);

                    R = Color.red(pixelColor);

                    G = Color.green(pixelColor);

                    B = Color.blue(pixelColor);

                    alpha = Color.alpha(pixelColor);

                    // weighted luminance, scaled by 1000
                    sum = (299 * R + 587 * G + 114 * B);

                    if ((sum < threshold) && (alpha > 128))
                        bitmap.setPixel(cols, rows, Color.BLACK);
                    else
                        bitmap.setPixel(cols, rows, Color.WHITE);
                }
            }
        }
    }

    public static Bitmap normalizeImage(Bitmap bitmap, int scale) {

        Bitmap bitmapOut = null;
        Bitmap source = bitmap;
        if(bitmap != null) {
            // if displayed too small
            if (scale != 1 && bitmap.getWidth() <= (384 / scale)) {
                bitmap = Bitmap.createScaledBitmap(
                        bitmap,
                        bitmap.getWidth() * scale,
                        bitmap.getHeight() * scale,
                        false);
            }

            // centrovani pro opravu bitmapy po roztahnuti/scale
            int widthMod  = bitmap.getWidth() % 8;
            int heightMod = bitmap.getHeight() % 8;
            if(widthMod != 0 || heightMod != 0)
            {
                Bitmap bitmapNew = Bitmap.createBitmap(
                        8 * ((bitmap.getWidth() + 7) / 8),
                        8 * ((bitmap.getHeight() + 7) / 8),
                        Bitmap.Config.ARGB_8888);

                bitmapNew.eraseColor(Color.WHITE);
                Canvas canvas = new Canvas(bitmapNew);
                canvas.drawBitmap(bitmap, ((8 - widthMod) % 8) / 2, ((8 - heightMod) % 8) / 2, null);
                bitmap = bitmapNew;
            }
            if (bitmap == source) {
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            monochromeToBW(bitmap);
            bitmapOut = bitmap;
        }
        return bitmapOut;
    }

}

package cz.calnora.epson;

import android.graphics.Bitmap;

public class Other {

    public static Bitmap resizeImage(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}

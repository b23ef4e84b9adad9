/*
 * Takes a finished bitmap, as the image processors hand it on.
 */
package canvas;

import android.graphics.Bitmap;

public interface BitmapSink {
    void accept(Bitmap bitmap);
}

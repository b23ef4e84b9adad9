/*
 * Defines one operation that maps a source Bitmap to a resulting Bitmap.
 */
package image.transform;

import android.graphics.Bitmap;

public interface BitmapTransform {
    Bitmap transform(Bitmap source);
}

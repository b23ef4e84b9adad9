/*
 * A length that is worked out from a bounding box.
 */
package app.drawing;

import android.graphics.RectF;

public interface LengthSpec {
    float measure(RectF boundingBox);
}

package app.drawing;

import android.graphics.RectF;

/** A length measured against a rectangle. */
public interface LengthSpec {
    float measure(RectF bounds);
}

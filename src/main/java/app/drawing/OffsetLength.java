/*
 * A length spec that measures its inner spec, adds a fixed offset and never goes below zero.
 */
package app.drawing;

import android.graphics.RectF;

import java.util.Arrays;

public final class OffsetLength implements LengthSpec {
  private final LengthSpec inner;
  private final float offset;

  public OffsetLength(float offset, LengthSpec inner) {
    // Flatten nested offsets into a single one
    for (; inner instanceof OffsetLength; inner = ((OffsetLength) inner).inner) {
      offset += ((OffsetLength) inner).offset;
    }
    this.inner = inner;
    this.offset = offset;
  }

  @Override
  public float measure(RectF boundingBox) {
    // Clamped at zero: an inner value of 4 with offset -10 gives 0, not -6.
    return Math.max(0f, inner.measure(boundingBox) + offset);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof OffsetLength)) {
      return false;
    }
    OffsetLength that = (OffsetLength) o;
    return this.inner.equals(that.inner) && this.offset == that.offset;
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[] {inner, offset == 0f ? 0f : offset});
  }
}

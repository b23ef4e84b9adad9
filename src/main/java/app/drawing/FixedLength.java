/*
 * A length spec that measures to the same stored value whatever bounding box it gets; two
 * instances are equal when their values compare equal with ==.
 */
package app.drawing;

import android.graphics.RectF;

import java.util.Arrays;

public final class FixedLength implements LengthSpec {
  private final float value;

  public FixedLength(float value) {
    this.value = value;
  }

  @Override
  public float measure(RectF boundingBox) {
    return value;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof FixedLength)) {
      return false;
    }
    FixedLength that = (FixedLength) o;
    return this.value == that.value;
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[] {value == 0f ? 0f : value});
  }
}

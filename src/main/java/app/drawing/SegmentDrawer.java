/*
 * Resolves a length spec against a bounding box and hands the resulting number to drawSegment,
 * which subclasses override to draw on the path.
 */
package app.drawing;

import android.graphics.RectF;

public class SegmentDrawer {
  public void drawMeasured(
      PathBuilder path,
      float angle,
      float height,
      RectF boundingBox,
      LengthSpec lengthSpec) {
    drawSegment(
        path,
        angle,
        height,
        lengthSpec.measure(boundingBox));
  }

  public void drawSegment(PathBuilder path, float angle, float height, float length) {
    throw null;
  }
}

/*
 * Draws an arc scaled by length times height, then a line to the matching point.
 */
package app.drawing;

public class ArcDrawer extends SegmentDrawer {
  float arcAngle = -1;

  @Override
  public void drawSegment(PathBuilder p, float angle, float height, float length) {
    p.arcTo(0, length * height, 180, 180 - angle);
    // With r = length*height, x = sin(angle)*r and y = cos(angle)*r, so angle 90 with r 20 gives
    // (20, 0).
    double x = Math.sin(Math.toRadians(angle)) * length * height;
    double y = Math.sin(Math.toRadians(90 - angle)) * length * height;
    p.lineTo((float)x,(float)y);
  }

}

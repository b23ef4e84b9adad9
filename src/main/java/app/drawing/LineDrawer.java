/*
 * Draws a straight line to the point (height, 0) on the path.
 */
package app.drawing;

public class LineDrawer {

  public void drawLine(float height, float width, float angle, PathBuilder p) {
    p.lineTo(height,0);
  }

  boolean isCurved() {
    return false;
  }
}

/*
 * The path that the segment and line drawers add to.
 */
package app.drawing;

public interface PathBuilder {
    void arcTo(float x, float y, float startAngle, float endAngle);

    void lineTo(float x, float y);
}

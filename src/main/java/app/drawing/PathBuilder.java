package app.drawing;

/** Where the drawers draw: straight lines and arcs. */
public interface PathBuilder {
    void arcTo(float a, float b, float startAngle, float sweepAngle);

    void lineTo(float x, float y);
}

/*
 * Paints soft shadows with gradient shaders: a radial fade around an arc or wedge, and a vertical
 * linear fade across a rectangle. setColor derives three shades from one base color. Both draw
 * methods load those shades into static color arrays and then build a new shader. Each draw saves
 * the canvas, applies the given matrix, draws and restores, so the transform never carries over
 * into later drawing. Both draw methods change the RectF passed in.
 */
package drawing;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.support.v4.graphics.ColorUtils;

/**
 * 阴影绘制类
 */

public class ShadowPainter {

    private static final float[] linearStops = { 0, 0.5f, 1 };
    /**
     * Shared by every instance and rewritten on each draw, so the shader is created right after
     * they are filled.
     */
    private static final int[] linearColors = new int[3];

    /**
     * Stops 1 and 2 are recomputed from depth on each arc draw; stops 0 and 3 stay fixed.
     */
    private static final float[] radialStops = { 0, 0, 0.5f, 1 };
    private static final int[] radialColors = new int[4];

    private final Path arcPath = new Path();

    private final Paint arcPaint;
    private final Paint rectPaint;

    private int red;
    private int green;
    private int blue;

    /**
     * Color 0, fully transparent, used only on the wedge path.
     */
    private Paint clipPaint = new Paint();

    public ShadowPainter() {
        this(0xff000000);   // 黑色
    }
    public ShadowPainter(int color) {
        setColor(color);
        clipPaint.setColor(0);
        arcPaint = new Paint(Paint.DITHER_FLAG);
        arcPaint.setStyle(Paint.Style.FILL);
        rectPaint = new Paint(arcPaint);
    }

    /**
     * Set to the red shade by setColor and exposed only through getPaint; the draw methods use
     * arcPaint and rectPaint instead.
     */
    private final Paint paint = new Paint();

    public Paint getPaint() {
        return paint;
    }

    // 以不同透明度(68/20/0)生成三种阴影颜色
    public void setColor(int color) {
        red = ColorUtils.setAlphaComponent(color, 68);
        green = ColorUtils.setAlphaComponent(color, 20);
        blue = ColorUtils.setAlphaComponent(color, 0);
        paint.setColor(red);
    }

    public void drawArcShadow(Canvas canvas, Matrix transform, RectF rect, int depth,
                       float start, float sweep) {
        // A negative sweep fills the arc itself with a gradient that runs from clear at the center
        // to the red shade at the edge, and the rect is not enlarged.
        boolean fillInterior = sweep < 0;
        RectF drawRect = rect;
        Path draw = arcPath;

        if (fillInterior) {
            radialColors[0] = 0;
            radialColors[1] = blue;
            radialColors[2] = green;
            radialColors[3] = red;
        } else {
            float shift = depth;

            // The closed wedge is built from the center before the rect is enlarged, so the path
            // keeps the original outline while the gradient spreads depth pixels beyond it.
            // drawRect is the same object as rect, so the inset also grows drawRect and the
            // caller's rect.
            draw.rewind();
            draw.moveTo(drawRect.centerX(), drawRect.centerY());
            draw.arcTo(drawRect, start, sweep);
            draw.close();
            rect.inset(-shift, -shift);
            radialColors[0] = 0;
            radialColors[1] = red;
            radialColors[2] = green;
            radialColors[3] = blue;
        }

        float radius = drawRect.width() / 2;
        // A zero or negative width leaves the canvas untouched.
        if (radius <= 0) {
            return;
        }

        // Example: width 100 and depth 10 give a 120-wide rect after the inset, radius 60,
        // innerRadius 1 - 10/60 ≈ 0.833 and stop 2 ≈ 0.917, so the red-to-blue fade fills the
        // outer band of depth pixels.
        float innerRadius = 1 - depth / radius;
        radialStops[1] = innerRadius;
        radialStops[2] = innerRadius + ((1 - innerRadius) / 2);

        Shader.TileMode tileMode = Shader.TileMode.CLAMP;
        float originX = drawRect.centerX();
        float originY = drawRect.centerY();
        arcPaint.setShader(new RadialGradient(
                originX,
                originY,
                radius,
                radialColors,
                radialStops,
                tileMode
        ));

        canvas.save();
        canvas.concat(transform);

        if (!fillInterior) {
            // Excluding the wedge keeps the shadow off the shape itself, so only the ring outside
            // it is painted.
            canvas.clipPath(draw, Region.Op.DIFFERENCE);
            canvas.drawPath(draw, clipPaint);
        }
        canvas.drawArc(drawRect, start, sweep, true, arcPaint);
        canvas.restore();
    }

    /**
     * 绘制矩形阴影
     */
    public void drawRectShadow(Canvas canvas, Matrix transform, RectF rect, int offset) {
        // Moves the top up by offset and leaves the bottom where it was: top 0, bottom 50 and
        // offset 8 become top -8, bottom 50.
        rect.bottom += offset;
        rect.offset(0, -offset);
        linearColors[0] = blue;
        linearColors[1] = green;
        linearColors[2] = red;
        // The gradient runs from top to bottom, from the blue shade to the red one.
        Shader shader = new LinearGradient(
                rect.left,
                rect.top,
                rect.left,
                rect.bottom,
                linearColors,
                linearStops,
                Shader.TileMode.CLAMP
        );
        rectPaint.setShader(shader);

        canvas.save();
        canvas.concat(transform);
        canvas.drawRect(rect, rectPaint);
        canvas.restore();
    }

}

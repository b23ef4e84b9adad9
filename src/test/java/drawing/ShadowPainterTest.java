package drawing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShadowPainterTest {

    /** A canvas that writes down what is drawn on it, and with which shader. */
    private static class RecordingCanvas extends Canvas {
        RectF shape;
        Paint paint;
        float sweep;
        int paths;

        RecordingCanvas() {
            super(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawArc(RectF oval, float start, float sweep, boolean useCenter, Paint paint) {
            this.shape = new RectF(oval);
            this.sweep = sweep;
            this.paint = paint;
        }

        @Override
        public void drawRect(RectF rect, Paint paint) {
            this.shape = new RectF(rect);
            this.paint = paint;
        }

        @Override
        public void drawPath(Path path, Paint paint) {
            paths++;
        }
    }

    private final RecordingCanvas canvas = new RecordingCanvas();

    @Test
    public void arcShadowFadesOutsideTheWedge() {
        ShadowPainter painter = new ShadowPainter(0xff123456);

        painter.drawArcShadow(canvas, new Matrix(), new RectF(0, 0, 100, 100), 10, 0, 90);

        assertEquals(0x44123456, painter.getPaint().getColor());
        assertEquals(new RectF(-10, -10, 110, 110), canvas.shape);
        assertEquals(90f, canvas.sweep, 0f);
        assertTrue(canvas.paint.getShader() instanceof RadialGradient);
        assertEquals(1, canvas.paths);
    }

    @Test
    public void rectShadowGrowsUpwardByTheOffset() {
        ShadowPainter painter = new ShadowPainter();

        painter.drawRectShadow(canvas, new Matrix(), new RectF(0, 0, 100, 50), 8);

        assertEquals(new RectF(0, -8, 100, 50), canvas.shape);
        assertTrue(canvas.paint.getShader() instanceof LinearGradient);
    }
}

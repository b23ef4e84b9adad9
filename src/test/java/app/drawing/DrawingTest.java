package app.drawing;

import static org.junit.Assert.assertEquals;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawingTest {

    /** Writes down each call the drawers make on the path. */
    private static class RecordingPath implements PathBuilder {
        final List<String> calls = new ArrayList<>();

        @Override
        public void arcTo(float x, float y, float startAngle, float endAngle) {
            calls.add(String.format("arcTo %.1f %.1f %.1f %.1f", x, y, startAngle, endAngle));
        }

        @Override
        public void lineTo(float x, float y) {
            calls.add(String.format("lineTo %.1f %.1f", x, y));
        }
    }

    private final RectF box = new RectF(0, 0, 300, 200);

    @Test
    public void offsetsAddUpAndNeverGoBelowZero() {
        LengthSpec nested = new OffsetLength(-10, new OffsetLength(4, new FixedLength(20)));

        assertEquals(new OffsetLength(-6, new FixedLength(20)), nested);
        assertEquals(14f, nested.measure(box), 0f);
        assertEquals(0f, new OffsetLength(-30, new FixedLength(20)).measure(box), 0f);
    }

    @Test
    public void arcDrawerDrawsTheMeasuredArcThenTheLine() {
        RecordingPath path = new RecordingPath();

        new ArcDrawer().drawMeasured(path, 90, 0.5f, box, new OffsetLength(10, new FixedLength(30)));

        assertEquals(List.of("arcTo 0.0 20.0 180.0 90.0", "lineTo 20.0 0.0"), path.calls);
    }

    @Test
    public void lineDrawerDrawsAStraightEdge() {
        RecordingPath path = new RecordingPath();

        new LineDrawer().drawLine(12, 99, 45, path);

        assertEquals(List.of("lineTo 12.0 0.0"), path.calls);
    }
}

package imageproc;

import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import imaging.ProcessOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PassThroughProcessorTest {

    @Test
    public void handsTheBitmapOnUnchanged() {
        Bitmap bitmap = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        Bitmap[] received = new Bitmap[1];
        BitmapProcessor processor = new PassThroughProcessor();

        processor.process(bitmap, b -> received[0] = b, new ProcessOptions());

        assertSame(bitmap, received[0]);
    }
}

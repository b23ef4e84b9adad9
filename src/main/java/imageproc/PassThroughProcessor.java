/*
 * Hands every bitmap to the sink unchanged and ignores the processing options it is given.
 */
package imageproc;

import android.graphics.Bitmap;

import canvas.BitmapSink;
import imaging.ProcessOptions;

public final class PassThroughProcessor implements BitmapProcessor {

    @Override
    public void process(Bitmap bitmap, BitmapSink canvas, ProcessOptions effectiveOpt) {
        canvas.accept(bitmap);
    }

}

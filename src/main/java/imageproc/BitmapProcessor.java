/*
 * Contract for a step that takes a bitmap and options and delivers its output to a sink.
 */
package imageproc;

import android.graphics.Bitmap;

import canvas.BitmapSink;
import imaging.ProcessOptions;

public interface BitmapProcessor {
    void process(Bitmap bitmap, BitmapSink canvas, ProcessOptions effectiveOpt);
}

package app.scan;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

import app.emv.TerminalSettings;
import app.log.Logger;

/**
 * The scan screen where the terminal has no scan service: the camera's preview, each frame decoded with ZXing.
 * The code goes back as the broadcast BarcodeResultAction (extra code), "" when the user backs out or the time
 * (TerminalSettings.timeoutSeconds) runs out.
 * */
public class ZxingScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private final Handler handler = new Handler();
    private final MultiFormatReader reader = new MultiFormatReader();
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            answer("");
        }
    };
    private Camera camera;
    private Camera.Size size;
    private SurfaceHolder surface;
    private boolean answered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        setContentView(preview);
        handler.postDelayed(timeout, TerminalSettings.getInstance().timeoutSeconds * 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            camera = Camera.open(0);
        } catch (RuntimeException e) {
            Logger.logException(ZxingScanActivity.class, e);
            answer("");
            return;
        }
        size = camera.getParameters().getPreviewSize();
        camera.setOneShotPreviewCallback(this);
        startPreview();
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        answer("");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surface = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surface = null;
    }

    private void startPreview() {
        if (camera == null || surface == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(surface);
            camera.startPreview();
        } catch (IOException e) {
            Logger.logException(ZxingScanActivity.class, e);
            answer("");
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        try {
            answer(reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText());
        } catch (ReaderException e) {
            camera.setOneShotPreviewCallback(this);
        }
    }

    private void answer(String code) {
        if (answered) {
            return;
        }
        answered = true;
        handler.removeCallbacks(timeout);
        Logger.logInfo(ZxingScanActivity.class, "扫码结果" + code);
        sendBroadcast(new Intent("BarcodeResultAction").putExtra("code", code));
        finish();
    }
}

/*
 * Exposes LED control to JavaScript through PosAccessoryManager. One enableLedIndex overload
 * switches an LED on or off, and the other makes it flash with on and off times. Both reject an
 * index outside ledIndexes before touching the device, then return true.
 */
package app.pinpad;

import android.content.Context;
import android.webkit.JavascriptInterface;

import app.bridge.JsBridgeBase;
import app.log.Logger;

import com.pos.sdk.accessory.PosAccessoryManager;

public class Led extends JsBridgeBase {

    /**
     * Only these four values pass checkOneOf, and they are passed to the device unchanged.
     */
    private static final int[] ledIndexes = {16, 32, 128, 64};
    private PosAccessoryManager accessoryManager;

    public Led(Context paramContext) {
        context = paramContext;
        accessoryManager = PosAccessoryManager.getDefault();
    }

    @JavascriptInterface
    public boolean enableLedIndex(int paramInt, boolean paramBoolean) {
        Logger.logInfo(Led.class, "led");
        checkOneOf(paramInt, "idx", ledIndexes);
        accessoryManager.setLed(paramInt, paramBoolean);
        return true;
    }

    @JavascriptInterface
    public boolean enableLedIndex(int idx, int opentime, int closetime) {
        Logger.logInfo(Led.class, "led");
        checkOneOf(idx, "idx", ledIndexes);
        // opentime and closetime are forwarded without any range check here.
        accessoryManager.setLedFlash(idx, opentime, closetime);
        return true;
    }
}

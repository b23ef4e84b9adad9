/*
 * Exposes the terminal beeper to JavaScript through PosAccessoryManager. Construction also reads
 * the SP version into the shared TerminalSettings lastMessage field. beep checks its three
 * arguments before sounding the device.
 */
package app.pinpad;

import android.content.Context;
import android.webkit.JavascriptInterface;

import app.bridge.JsBridgeBase;
import app.emv.TerminalSettings;
import app.log.Logger;

import com.pos.sdk.accessory.PosAccessoryManager;

public class Beeper extends JsBridgeBase {
    private PosAccessoryManager accessoryManager;

    public Beeper(Context paramContext) {
        Logger.logInfo(Beeper.class, "获取BeeperBinder");
        context = paramContext;
        this.accessoryManager = PosAccessoryManager.getDefault();
        TerminalSettings.getInstance().lastMessage = PosAccessoryManager.getDefault().getSpVersion();
        Logger.logInfo(Beeper.class, "spVersion = " + TerminalSettings.getInstance().lastMessage);
    }

    @JavascriptInterface
    public void beep(int time, int frequency, int voice) {
        Logger.logInfo(Beeper.class, "beep");
        // Each argument must pass a minimum check of 0 before any device call is made.
        checkMin(time, "time", 0);
        checkMin(frequency, "frequency", 0);
        checkMin(voice, "voice", 0);
        // setBeep takes frequency before time, the reverse of beep's own parameter order; voice is
        // not passed on.
        this.accessoryManager.setBeep(true, frequency, time);
    }
}

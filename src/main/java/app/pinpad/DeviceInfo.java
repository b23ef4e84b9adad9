/*
 * Exposes device identity and capability queries to JavaScript. Most identifiers come from
 * PosAccessoryManager.getVersion with a numeric selector, and the rest come from Build or the
 * app's own PackageManager entry. Date and time travel as raw byte arrays to and from the
 * accessory manager. The capability checks and getSDKVersion return fixed values without asking
 * the hardware.
 */
package app.pinpad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.JavascriptInterface;

import app.bridge.JsBridgeBase;
import app.log.Logger;

import com.pos.sdk.accessory.PosAccessoryManager;

public class DeviceInfo extends JsBridgeBase {

    public DeviceInfo(Context paramContext) {
        context = paramContext;
    }

    @JavascriptInterface
    public String getKSN() {
        return PosAccessoryManager.getDefault().getVersion(8);
    }

    @SuppressLint({"NewApi"})
    @JavascriptInterface
    public String getSN() {
        // The serial is read once for the log and read again for the return value, so each call
        // makes two device queries.
        String str = PosAccessoryManager.getDefault().getVersion(7);
        Logger.logInfo(DeviceInfo.class, "getSN :" + str);
        return PosAccessoryManager.getDefault().getVersion(7);
    }

    @JavascriptInterface
    public String getVName() {
        return Build.MANUFACTURER;
    }

    @JavascriptInterface
    public String getSDKVersion() {
        return "2.0.19";
    }

    @JavascriptInterface
    public String getVersion() {
        try {
            // Only versionName is used from the returned PackageInfo.
            PackageInfo localPackageInfo = context.getPackageManager().getPackageInfo(this.context.getPackageName(), 1);
            return localPackageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reached only when the app's own package is not found, after the stack trace is printed.
        return null;
    }

    @JavascriptInterface
    public String getVID() {
        // Always returns null.
        return null;
    }

    @JavascriptInterface
    public void setSpTime(byte[] paramArrayOfByte) {
        // The byte array is handed over unchanged; its layout is whatever the accessory manager
        // expects.
        PosAccessoryManager.getDefault().setDateTime(paramArrayOfByte);
    }

    @JavascriptInterface
    public byte[] getSpTime() {
        return PosAccessoryManager.getDefault().getDateTime();
    }

    @JavascriptInterface
    public String getSystemSpVersion() {
        return PosAccessoryManager.getDefault().getVersion(1);
    }

    @JavascriptInterface
    public String getSystemVersion() {
        return PosAccessoryManager.getDefault().getVersion(3);
    }

    /**
     * This and the following isSupport methods are constants and do not probe the hardware.
     */
    @JavascriptInterface
    public boolean isSupportMagCard() {
        return true;
    }

    @JavascriptInterface
    public boolean isSupportIcCard() {
        return true;
    }

    @JavascriptInterface
    public boolean isSupportRFCard() {
        return true;
    }

    @JavascriptInterface
    public boolean isSupportOffLine() {
        return true;
    }

    @JavascriptInterface
    public boolean isSupportBeep() {
        return true;
    }

    @JavascriptInterface
    public boolean isSupportPrint() {
        return true;
    }

    @JavascriptInterface
    public boolean isSupportLed() {
        return true;
    }
}

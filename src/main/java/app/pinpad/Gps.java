/*
 * Connects JavaScript to a separate location service through broadcasts. The constructor starts
 * the service with an explicit intent. startGPS registers locationReceiver for
 * "bd.request.location" and broadcasts a start request. Each reply is copied into one reused
 * LocationInfo and handed to the current GpsCallback. closeGPS unregisters the receiver if needed
 * and broadcasts a stop request. gpsReady records whether the service start succeeded, and
 * receiverRegistered records whether the receiver is registered.
 */
package app.pinpad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.JavascriptInterface;

import app.bridge.JsBridgeBase;
import callbacks.GpsCallback;
import app.i18n.I18n;
import app.log.Logger;
import app.model.LocationInfo;

public class Gps extends JsBridgeBase {

    /**
     * Created on the first fix and changed in place on each later broadcast, so a callback that
     * keeps the reference sees later updates.
     */
    private LocationInfo location = null;
    /**
     * Starts true and is cleared only when startService throws in initGPS.
     */
    private boolean gpsReady = true;

    private GpsCallback callback = null;
    /**
     * Lets closeGPS skip unregisterReceiver when nothing is registered; Android throws
     * IllegalArgumentException for an unregistered receiver.
     */
    private boolean receiverRegistered = false;

    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String str2 = intent.getAction();
                Logger.logInfo(getClass(), "获取GPS定位广播");
                // Only the location action is handled. The longitude is read from the extra key
                // spelled "lontitude".
                if (str2.equals("bd.request.location")) {
                        Logger.logInfo(getClass(), intent.getStringExtra("latitude"));
                        Logger.logInfo(getClass(), intent.getStringExtra("lontitude"));
                        Logger.logInfo(getClass(), intent.getStringExtra("time"));
                        Logger.logInfo(getClass(), intent.getStringExtra("radius"));
                        Logger.logInfo(getClass(), intent.getStringExtra("msg"));
                        if (location == null) {
                            location = new LocationInfo();
                        }
                        location.setLatitude(intent.getStringExtra("latitude"));
                        location.setLongitude(intent.getStringExtra("lontitude"));
                        location.setTime(intent.getStringExtra("time"));
                        location.setRadius(intent.getStringExtra("radius"));
                        location.setMessage(intent.getStringExtra("msg"));
                        // Without a callback the fix is still stored in location but not
                        // delivered.
                        if (callback != null) {
                            callback.onData(location);
                        }
                }
            }
        }


    };

    public Gps(Context paramContext) throws Exception {
        Logger.logInfo(Gps.class, "创建GPS句柄");
        context = paramContext;
        initGPS();
    }

    @JavascriptInterface
    private void initGPS() throws Exception {
        Logger.logInfo(Gps.class, "初始化GPS服务");
        try {
            Intent localIntent = new Intent();
            localIntent.setAction("com.mdm.location.service");
            localIntent.setPackage("com.mdm.location");
            context.startService(localIntent);
        } catch (Exception localException) {
            // The failure marks GPS unavailable and rethrows a localized message, which propagates
            // out of the constructor.
            gpsReady = false;
            throw new Exception(I18n.getInstance().localize("请确保GPS服务apk存在于系统当中！", "Please ensure that the GPS service apk exists in the system!"));
        }
    }

    @JavascriptInterface
    public void closeGPS() {
        Logger.logInfo(Gps.class, "关闭GPS服务");
        if (receiverRegistered) {
            // The flag is reset right after unregistering so that a second closeGPS does not
            // unregister again.
            this.context.unregisterReceiver(locationReceiver);
            receiverRegistered = false;
        }
        Intent localIntent = new Intent();
        localIntent.setAction("bd.stop.location");
        // The stop broadcast is sent even when no receiver was registered.
        context.sendBroadcast(localIntent);
    }

    @JavascriptInterface
    public void startGPS(GpsCallback paramGpsCallback) {
        Logger.logInfo(Gps.class, "启动GPS服务请求");
        // onError does not return from the method, so registration and the start broadcast still
        // follow.
        if (!gpsReady) {
            paramGpsCallback.onError(I18n.getInstance().localize("GPS服务未安装，不能提供服务", "GPS service is not installed and cannot provide service"));
        }
        // The callback is stored before registration, so the first reply can already reach it.
        this.callback = paramGpsCallback;
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction("bd.request.location");
        context.registerReceiver(locationReceiver, localIntentFilter);
        receiverRegistered = true;
        Intent localIntent = new Intent();
        localIntent.setAction("bd.start.location");
        this.context.sendBroadcast(localIntent);
    }

}

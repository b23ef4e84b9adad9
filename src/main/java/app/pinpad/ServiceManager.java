/*
 * A single process-wide ServiceManager, reachable from JavaScript, builds one object for each
 * device helper (beeper, LED, key manager, printer, card reader, scanner, GPS, serial port and
 * others) and shares them all through one stored Context. init first fills the TerminalSettings
 * cryptoHelper with app package details and accessory version strings, and publishes the SDK
 * version as a system property. It then creates only the helpers still missing and sets
 * initialized. forceinit rebuilds every helper without that setup and reports through a callback.
 * Every getter needs one of the two to have run first, and rebuilds its helper on demand if the
 * field is null.
 */
package app.pinpad;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;

import com.basewin.verify.DataVerify;
import com.pos.sdk.accessory.PosAccessoryManager;

import app.emv.DataUtil;
import app.emv.TerminalSettings;
import app.bridge.JsBridgeBase;
import callback.InitCallback;
import exceptions.SdkException;
import app.i18n.I18n;
import app.log.Logger;

public class ServiceManager extends JsBridgeBase{

    /**
     * Starts empty and is filled only by init, from accessory version type 5. forceinit leaves it
     * unchanged.
     */
    public String sdkVersion="";
    /**
     * Created on the first getInstence call, and that call's object is returned from then on.
     */
    private static ServiceManager instance;
    //以下包含了app侧，需要调用service层的方法的索引和接口供调用者使用
    private Beeper beeper = null;
    private DeviceInfo deviceInfo = null;
    private Led led = null;
    private Pboc pboc = null;
    private KeyManager pinpad = null;
    private PosPrinterBridge printer = null;
    private ScanInterface scan = null;
    private CardReaderBridge card = null;
    /**
     * Can stay null, or keep its earlier value, when the Gps constructor throws inside init or
     * forceinit. getGPS then tries to build it again.
     */
    private Gps gps = null;
    private SerialInterface serialPort = null;
    /**
     * Set to true by init and forceinit and never reset here. Every getter throws SdkException
     * while it is false.
     */
    private boolean initialized = false;
    /**
     * Only written by setReady and read by isReady. Neither init nor forceinit changes it.
     */
    private boolean ready = false;
    /**
     * logInfo and logWarn forward text only while this is 0, which is its initial value.
     */
    private int logLevel= 0;

    /**
     * Private, so getInstence is the only way to obtain an instance.
     */
    private ServiceManager() {
    }

    @JavascriptInterface
    public static ServiceManager getInstence() {
        if (instance == null) {
            instance = new ServiceManager();
        }
        return instance;
    }

    @JavascriptInterface
    public void forceinit(Context context,InitCallback cb){
        this.context = context;
        beeper = new Beeper(this.context);
        deviceInfo = new DeviceInfo(this.context);
        led = new Led(this.context);
        pinpad = new KeyManager(this.context);
        printer = new PosPrinterBridge(this.context);
        pboc = new Pboc(this.context);
        scan = new ScanInterface(this.context);
        // Gps is the only constructor guarded here. A failure is logged, and initialization
        // continues with gps left at its previous value.
        try {
            gps = new Gps(context);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo(ServiceManager.class, e.getMessage());
        }
        serialPort = new SerialInterface(this.context);
        card = new CardReaderBridge(this.context);
        initialized = true;
        // Called after initialized is set, so the callback can use the getters straight away.
        cb.onInitFinished();
    }

    @JavascriptInterface
    public Beeper getBeeper() {
        // Each getter follows the same order: version check, then initialization check, then
        // return or lazy creation. Since isServiceVersionOk returns true, in practice only the
        // initialization check can throw.
        if(!isServiceVersionOk()){
            Logger.logInfo(ServiceManager.class,"getBeeper 版本异常");
            throw new SdkException(I18n.getInstance().localize(
            "service版本异常，请确认系统版本!",
            "Service version exception, please confirm the system version! "));
        }
        if (!initialized) {
            Logger.logInfo(ServiceManager.class,"ServiceManager未初始化!");
            throw new SdkException(I18n.getInstance().localize(
            "ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!",
            "ServiceManager uninitialized, please Application invokes the ServiceManager.getInstence().the init()!"));
        }
        // After init or forceinit this field is normally set, so the cached object is returned.
        // The rebuild below uses the Context from the last init.
        if (beeper != null)
            return beeper;
        beeper = new Beeper(this.context);
        return beeper;
    }

    @JavascriptInterface
    public CardReaderBridge getCard() {
        if(!isServiceVersionOk()){
            Logger.logInfo(ServiceManager.class,"getCard 版本异常");
            throw new SdkException(I18n.getInstance().localize(
            "service版本异常，请确认系统版本!",
            "Service version exception, please confirm the system version!"));
        }
        if (!initialized) {
            Logger.logInfo(ServiceManager.class,"ServiceManager未初始化!");
            throw new SdkException(I18n.getInstance().localize(
            "ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!",
            "ServiceManager uninitialized, please Application invokes the ServiceManager.getInstence().the init()!"));
        }
        if (card != null)
            return card;
        card = new CardReaderBridge(this.context);
        return card;
    }

    @JavascriptInterface
    public DeviceInfo getDeviceinfo() {
        if(!isServiceVersionOk()){
            Logger.logInfo(ServiceManager.class,"getDeviceinfo 版本异常");
            throw new SdkException(I18n.getInstance().localize(
            "service版本异常，请确认系统版本!",
            "Service version exception, please confirm the system version!"));
        }
        if (!initialized) {
            Logger.logInfo(ServiceManager.class,"ServiceManager未初始化!");
            throw new SdkException(I18n.getInstance().localize(
            "ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!",
            "ServiceManager uninitialized, please Application invokes the ServiceManager.getInstence().the init()!"));
        }
        if (deviceInfo != null)
            return deviceInfo;
        deviceInfo = new DeviceInfo(this.context);
        return deviceInfo;
    }

    @JavascriptInterface
    public Gps getGPS() throws Exception {
        if(!isServiceVersionOk()){
            Logger.logInfo(ServiceManager.class,"getGPS 版本异常");
            throw new SdkException(I18n.getInstance().localize(
            "service版本异常，请确认系统版本!",
            "Service version exception, please confirm the system version!"));
        }
        if (!initialized) {
            Logger.logInfo(ServiceManager.class,"ServiceManager未初始化!");
            throw new SdkException(I18n.getInstance().localize(
            "ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!",
            "ServiceManager uninitialized, please Application invokes the ServiceManager.getInstence().the init()!"));
        }
        // Non-null only if construction succeeded during init, forceinit or an earlier getGPS
        // call.
        if (gps != null)
            return gps;
        gps = new Gps(this.context);
        return gps;
    }

    @JavascriptInterface
    public Led getLed() {
        if(!isServiceVersionOk()){
            Logger.logInfo(ServiceManager.class,"getLed 版本异常");
            throw new SdkException(I18n.getInstance().localize(
            "service版本异常，请确认系统版本!",
            "Service version exception, please confirm the system version!"));
        }
        if (!initialized) {
            Logger.logInfo(ServiceManager.class,"ServiceManager未初始化!");
            throw new SdkException(I18n.getInstance().localize(
            "ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!",
            "ServiceManager uninitialized, please Application invokes the ServiceManager.getInstence().the init()!"));
        }
        if (led != null)
            return led;
        led = new Led(this.context);
        return led;
    }

    @JavascriptInterface
    public Pboc getPboc() {
        if(!isServiceVersionOk()){
            Logger.logInfo(ServiceManager.class,"getPboc 版本异常");
            throw new SdkException(I18n.getInstance().localize(
            "service版本异常，请确认系统版本!",
            "Service version exception, please confirm the system version!"));
        }
        if (!initialized) {
            Logger.logInfo(ServiceManager.class,"ServiceManager未初始化!");
            throw new SdkException(I18n.getInstance().localize(
            "ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!",
            "ServiceManager uninitialized, please Application invokes the ServiceManager.getInstence().the init()!"));
        }
        if (pboc != null)
            return pboc;
        pboc = new Pboc(this.context);
        return pboc;
    }

    @JavascriptInterface
    public KeyManager getPinpad() {
        if(!isServiceVersionOk()){
            Logger.logInfo(ServiceManager.class,"getPinpad 版本异常");
            throw new SdkException(I18n.getInstance().localize(
            "service版本异常，请确认系统版本!",
            "Service version exception, please confirm the system version!"));
        }
        if (!initialized) {
            Logger.logInfo(ServiceManager.class,"ServiceManager未初始化!");
            throw new SdkException(I18n.getInstance().localize(
            "ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!",
            "ServiceManager uninitialized, please Application invokes the ServiceManager.getInstence().the init()!"));
        }
        if (pinpad != null)
            return pinpad;
        pinpad = new KeyManager(this.context);
        return pinpad;
    }

    @JavascriptInterface
    public PosPrinterBridge getPrinter() {
        if(!isServiceVersionOk()){
            Logger.logInfo(ServiceManager.class,"getPrinter 版本异常");
            throw new SdkException(I18n.getInstance().localize(
            "service版本异常，请确认系统版本!",
            "Service version exception, please confirm the system version!"));
        }
        if (!initialized) {
            Logger.logInfo(ServiceManager.class,"ServiceManager未初始化!");
            throw new SdkException(I18n.getInstance().localize(
            "ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!",
            "ServiceManager uninitialized, please Application invokes the ServiceManager.getInstence().the init()!"));
        }
        if (printer != null)
            return printer;
        printer = new PosPrinterBridge(this.context);
        return printer;
    }

    @JavascriptInterface
    public ScanInterface getScan() {
        if(!isServiceVersionOk()){
            Logger.logInfo(ServiceManager.class,"getScan 版本异常");
            throw new SdkException(I18n.getInstance().localize(
            "service版本异常，请确认系统版本!",
            "Service version exception, please confirm the system version!"));
        }
        if (!initialized) {
            Logger.logInfo(ServiceManager.class,"ServiceManager未初始化!");
            throw new SdkException(I18n.getInstance().localize(
            "ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!",
            "ServiceManager uninitialized, please Application invokes the ServiceManager.getInstence().the init()!"));
        }
        if (scan != null)
            return scan;
        scan = new ScanInterface(this.context);
        return scan;
    }

    @JavascriptInterface
    public SerialInterface getSerialPort() {
        if(!isServiceVersionOk()){
            Logger.logInfo(ServiceManager.class,"getSerialPort 版本异常");
            throw new SdkException(I18n.getInstance().localize(
            "service版本异常，请确认系统版本!",
            "Service version exception, please confirm the system version!"));
        }
        if (!initialized) {
            Logger.logInfo(ServiceManager.class,"ServiceManager未初始化!");
            throw new SdkException(I18n.getInstance().localize(
            "ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!",
            "ServiceManager uninitialized, please Application invokes the ServiceManager.getInstence().the init()!"));
        }
        if (serialPort != null)
            return serialPort;
        serialPort = new SerialInterface(this.context);
        return serialPort;
    }

    /**
     * Only reflects the last value passed to setReady, and starts as false.
     */
    public boolean isReady() {
        return ready;
    }

    @JavascriptInterface
    public void init(Context context) {
        this.context=context;
        // I18n is initialized here, before any getter can build a localized SdkException message.
        I18n.getInstance().init(context);
        Logger.enable();
        DataVerify.a().b();
        // TerminalSettings must be initialized before its cryptoHelper fields are written below.
        TerminalSettings.getInstance().init(context);
        Logger.logInfo(ServiceManager.class,"准备获取verifyData数据");
        // 设置SDK版本号
        TerminalSettings.getInstance().cryptoHelper.sdkVersion="2.0.19";
        // Looks up this app's own package. On NameNotFoundException the version, name and package
        // fields stay as they were, and init carries on.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            // App版本
            TerminalSettings.getInstance().cryptoHelper.appVersion = info.versionName;
            //App名称
            TerminalSettings.getInstance().cryptoHelper.appName = info.applicationInfo.loadLabel(context.getPackageManager()).toString();
            //App包名
            TerminalSettings.getInstance().cryptoHelper.packageName = info.packageName;
            // Reads the values back from cryptoHelper, so the log shows what was actually stored.
            String appVersion = TerminalSettings.getInstance().cryptoHelper.appVersion;
            Logger.logInfo(ServiceManager.class,"App版本："+appVersion);
            String appName = TerminalSettings.getInstance().cryptoHelper.appName;
            Logger.logInfo(ServiceManager.class,"App名称："+appName);
            String appId = TerminalSettings.getInstance().cryptoHelper.packageName;
            Logger.logInfo(ServiceManager.class,"App包名："+appId);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Each version query is only logged, apart from type 5, which is kept in sdkVersion, and
        // types 3 and 5, which are joined into systemVersion below.
        String mpVersion = PosAccessoryManager.getDefault().getVersion(1);
        Logger.logInfo(ServiceManager.class,"VERSION_TYPE_SP版本："+mpVersion);
        String spVersion = PosAccessoryManager.getDefault().getVersion(3);
        Logger.logInfo(ServiceManager.class,"VERSION_TYPE_AP版本："+spVersion);

        String dsnVersion = PosAccessoryManager.getDefault().getVersion(7);
        Logger.logInfo(ServiceManager.class,"VERSION_TYPE_DSN版本："+dsnVersion);
        String dsn2Version = PosAccessoryManager.getDefault().getVersion(8);
        Logger.logInfo(ServiceManager.class,"VERSION_TYPE_DSN2版本："+dsn2Version);
        String hwVersion  = PosAccessoryManager.getDefault().getVersion(4);
        Logger.logInfo(ServiceManager.class,"VERSION_TYPE_HW版本："+hwVersion);
        String kernelVersion  = PosAccessoryManager.getDefault().getVersion(9);
        Logger.logInfo(ServiceManager.class,"VERSION_TYPE_KERNEL版本："+kernelVersion);

        String mpVersion1 = PosAccessoryManager.getDefault().getVersion(2);
        Logger.logInfo(ServiceManager.class,"VERSION_TYPE_MP版本："+mpVersion1);
        String psnVersion = PosAccessoryManager.getDefault().getVersion(6);
        Logger.logInfo(ServiceManager.class,"VERSION_TYPE_PSN版本："+psnVersion);

        // systemVersion below queries types 3 and 5 again and concatenates them with no separator.
        // For example, results "x" and "y" give "xy".
        sdkVersion = PosAccessoryManager.getDefault().getVersion(5);
        Logger.logInfo(ServiceManager.class,"VERSION_TYPE_SDK版本："+sdkVersion);

        // AP版本与SDK版本拼接
        TerminalSettings.getInstance().cryptoHelper.systemVersion = PosAccessoryManager.getDefault().getVersion(3) + PosAccessoryManager.getDefault().getVersion(5);
        // This fixed value matches cryptoHelper.sdkVersion set earlier. It is separate from the
        // sdkVersion field, which holds the accessory-reported value.
        Logger.logInfo(ServiceManager.class,"SDK版本：2.0.19");
        // Publishes the same fixed version as a system property.
        DataUtil.setSystemProperty("sys.pos.main_sdk_version","2.0.19");
        // Built after every cryptoHelper field has been filled, and only logged here.
        String verifyData = TerminalSettings.getInstance().cryptoHelper.toString();
        Logger.logInfo(ServiceManager.class,"verifyData数据："+verifyData);

        // Each null check keeps helpers created by forceinit or an earlier init.
        if (beeper == null)
            beeper = new Beeper(this.context);
        if (deviceInfo == null)
            deviceInfo = new DeviceInfo(this.context);
        if (led == null)
            led = new Led(this.context);
        if (pinpad == null)
            pinpad = new KeyManager(this.context);
        if (printer == null)
            printer = new PosPrinterBridge(this.context);
        if (pboc == null)
            pboc = new Pboc(this.context);
        if (scan == null)
            scan = new ScanInterface(this.context);
        if (card == null)
            card = new CardReaderBridge(this.context);

        // The Gps failure is logged, but initialized is still set below, so getGPS retries
        // construction later.
        if (gps == null)
            try {
                gps = new Gps(this.context);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logInfo(ServiceManager.class,e.getMessage());
            }
        if (serialPort == null)
            serialPort = new SerialInterface(this.context);
        // Set last, after every helper field except possibly gps holds an object.
        initialized = true;
    }

    /**
     * Nothing in this class reads the flag except isReady.
     */
    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * The "0##" prefix marks the level within the text passed to DataVerify, and logWarn uses
     * "1##".
     */
    public void logInfo(final String info){
        if (logLevel == 0){
            DataVerify.a().c("0##" + info);
        }
    }
    /**
     * Subject to the same logLevel gate as logInfo.
     */
    public void logWarn(final String info){
        if (logLevel == 0){
            DataVerify.a().d("1##" + info);
        }
    }

    /**
     * Card info is forwarded as an info-level entry, so it gets the "0##" prefix and is dropped
     * unless logLevel is 0.
     */
    public void setCardInfo(final String info){
        logInfo(info);
    }

    /**
     * Always true, so no getter ever takes its version-error branch.
     */
    private boolean isServiceVersionOk() {
        return true;
    }
}

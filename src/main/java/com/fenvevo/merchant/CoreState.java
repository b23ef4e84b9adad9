/*
 * Holds process-wide state that init creates once. The constructor stores itself as the static
 * instance, opens a Toothpick scope, sets up the image loader, an image folder and an EventBus it
 * subscribes to, then builds controllers, registers component callbacks and sets the production
 * URLs. The static helpers read that instance back, mostly to work out from the selected
 * ReaderType and stored preferences which card reader and connection mode are in use. Any static
 * getter that goes through Instance() works only after the constructor has assigned sInstance, and
 * the URL getters also need setUrls, the last constructor step, to have run.
 */
package com.fenvevo.merchant;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.Nullable;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import com.adyen.library.exceptions.AlreadyRegisteredException;
import com.adyen.library.real.LibraryReal;
import com.fenvevo.android.logging.LogConfig;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcActions.rpcActionLog;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.Reporting.HockeyUtil;
import com.fenvevo.merchant.controllers.CheckoutFlowController;
import com.fenvevo.merchant.controllers.PaymentController;
import com.fenvevo.merchant.helpers.VatRateHelper;
import com.fenvevo.merchant.managers.PreferencesManager;
import com.fenvevo.merchant.util.EnvironmentUtil;
import com.fenvevo.merchant.util.OSUtils;
import com.fenvevo.merchant.util.StringUtils;
import com.fenvevo.merchant.util.TimeUtils;
import com.fenvevo.merchant.util.Utils;
import com.fenvevo.readerlib.model.BackendLogEvent;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;

import java.io.File;
import java.io.Serializable;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusBuilder;
import org.greenrobot.eventbus.Subscribe;

import toothpick.Scope;
import toothpick.config.Module;
import toothpick.Toothpick;

public class CoreState
{
    /**
     * Base address returned unchanged by getStaticUrl.
     */
    private static final String STATIC_URL = "https://static.fenvevo.com/";

    /**
     * Assigned as the first constructor statement, so code reached during construction can already
     * call Instance(). Each new CoreState replaces it.
     */
    private static CoreState sInstance = null;

    /**
     * Built in the constructor with subscriber exceptions rethrown. It is null until a CoreState
     * has been constructed.
     */
    private static EventBus sBus;

    /**
     * Static, so it is shared by all instances. After the constructor finishes it always ends with
     * File.separator.
     */
    private static String sImagePathDirectory;
    private final Scope mScope;
    /**
     * Holds the application context, not the context passed to the constructor.
     */
    private Context mContext;
    /**
     * Created lazily by getUserPreferences. getSelectedEnvironment reads the field directly, so
     * getUserPreferences must have run first.
     */
    private PreferencesManager mUserPreferences = null;
    /**
     * Set to true by onTrimMemory and cleared only through setAppInBackground.
     */
    private boolean mAppInBackground;
    private PaymentController mPaymentController;
    private CheckoutFlowController mCheckoutFlowController;
    /**
     * This field and the URL and name fields below are filled only by setUrls, so they are null
     * until the constructor ends.
     */
    private String mResetPasswordUrl;
    private String mApiTransactionGatewayUrl;
    private String mApiTriangleUrl;
    private String mApiDashboardUrl;
    private String mEnvironmentName;
    private String mApiBaseUrl;

    /**
     * A name and three base URLs that cannot change, plus a custom flag that can. setUrls derives
     * the instance URLs from these values.
     */
    public static final class Environment implements Serializable
    {
        private final String mName;
        private final String mApiUrl;
        private final String mEmvUrl;
        private final String mDashboardUrl;

        /**
         * Not set by the constructor, so it stays false unless setCustom is called.
         */
        private boolean mIsCustom;

        public Environment(String name, String apiUrl, String emvUrl, String dashboardUrl)
        {
            this.mName = name;
            this.mApiUrl = apiUrl;
            this.mEmvUrl = emvUrl;
            this.mDashboardUrl = dashboardUrl;
        }

        public final String getApiUrl()
        {
            return mApiUrl;
        }

        public final String getDashboardUrl()
        {
            return mDashboardUrl;
        }

        public final String getEmvUrl()
        {
            return mEmvUrl;
        }

        public final String getName()
        {
            return mName;
        }

        public final boolean isCustom()
        {
            return mIsCustom;
        }

        public final void setCustom(boolean mIsCustom)
        {
            this.mIsCustom = mIsCustom;
        }
    }

    /**
     * The order of steps matters. The scope exists before anything resolves from it. The folder
     * path is chosen before the separator is appended. Preferences are read before the reader
     * library is registered. URLs are set last, so the URL getters return null while construction
     * is still running.
     */
    public CoreState(Context context)
    {
        // FYI: SOME CODE NEEDS A RELATIVELY SAFE ACCESS TO THIS
        sInstance = this;

        //----- Logging stuff:

        com.fenvevo.android.logging.LogConfig.setLogLevel("WARN");
        com.fenvevo.android.logging.LogConfig.setDeobfuscateMode(false);

        //----- Common application initialization:

        mContext = context.getApplicationContext();

        // Neither name is used by the rest of the constructor.
        String packageName = getContext().getPackageName();
        String corePackageName = CoreState.class.getPackage().getName();

        //----- Depndency injection:

        mScope = createGraph();
        mScope.toString();

        //----- Image loader lib init:

        initialiseImageLoader(mContext);

        //----- Preparation:

        try
        {
            // Uses the app's external files folder when external storage is mounted, otherwise the
            // cache folder. getExternalFilesDir can return null, and the exception that follows
            // lands in the catch block, which falls back to the cache folder.
            java.io.File exportDirectory = isSdPresent() ? mContext.getExternalFilesDir(null) : mContext.getCacheDir();
            sImagePathDirectory = exportDirectory.getAbsolutePath();
        }
        catch (Exception e)
        {
            try
            {
                sImagePathDirectory = mContext.getCacheDir().getAbsolutePath();
            }
            catch (Exception f)
            {
                // As a last resort this stores the package name, a bare name rather than an
                // absolute path.
                sImagePathDirectory = mContext.getPackageName();
            }
        }

        //----- Event bus:

        EventBusBuilder builder = EventBus.builder();
        // Exceptions thrown inside subscribers propagate instead of only being logged.
        builder.throwSubscriberException(true);
        sBus = builder.build();
        // Registers logEvent and onReaderLibLogEvent. Because logEvent takes Object, every event
        // posted on this bus reaches it.
        sBus.register(this);

        //----- Common application init:

        // Ensure path ends with a file separator
        sImagePathDirectory += File.separator;

        new StringBuilder().append("sImagePathDirectory: ").append(sImagePathDirectory);

        sumUpInitialize();
        updateLocales();

        createControllers();

        new StringBuilder().append("     hockeyUpdates: ").append(isHockeyUpdates());
        new StringBuilder().append("hockeyCrashReports: ").append(isHockeyCrashReports());

        // This call also creates the preferences manager that getSelectedEnvironment later depends
        // on.
        if (getUserPreferences().isAdyenMerchant())
        {
            try
            {
                // Registration happens only for merchants flagged in preferences. A repeated
                // registration only prints a stack trace, so construction continues.
                LibraryReal.registerLib(mContext, "AdyenClient");
            }
            catch (AlreadyRegisteredException e)
            {
                e.printStackTrace();
            }
        }
        initComponentCallback();

        initFeatures();

        // Always the production environment, because environment changes are disabled by
        // areEnvironmentChangesAllowed and setEnvironment.
        setUrls(EnvironmentUtil.getEnvironment("production"));
    }

    public static CoreState Instance()
    {
        return sInstance;
    }

    public static boolean areEnvironmentChangesAllowed()
    {
        return false;
    }

    /**
     * Clears the stored Bluetooth addresses and resets the GMX connection mode to NOT_SET.
     */
    public static void clearCardTerminalSettings()
    {
        Instance().getUserPreferences().setGarneTecGmxBtSmartAddress(null);
        Instance().getUserPreferences().setGarneTecGmxConnectionMode(ConnectionMode.NOT_SET);
        Instance().getUserPreferences().setGarneTecAirBtSmartAddress(null);
    }

    private void createControllers()
    {
        mCheckoutFlowController = new CheckoutFlowController();
        mPaymentController = new PaymentController();
    }

    /**
     * Method to get base API URL. Connected with environment.
     */
    public static String getApiBaseUrl()
    {
        return Instance().mApiBaseUrl;
    }

    public static String getApiTransactionGatewayUrl()
    {
        return Instance().mApiTransactionGatewayUrl;
    }

    public static String getApiTriangleUrl()
    {
        return Instance().mApiTriangleUrl;
    }

    public static EventBus getBus()
    {
        return sBus;
    }

    /**
     * Returns the connection mode of the selected reader.
     */
    @Nullable
    public static ConnectionMode getConnectionMode()
    {
        ReaderType readerType = getReaderType();

        if (null == readerType)
        {
            return null;
        }

        switch (readerType)
        {
            case GARNETEC_GMX:
                return Instance().getUserPreferences().getGarneTecGmxConnectionMode();
            case GARNETEC_AIR:
                return Instance().getUserPreferences().getGarneTecAirConnectionMode();
            case CHIPSIG:
                return ConnectionMode.CABLE;
            case MIURA_ADYEN_READER:
            case PAX_STONE_READER:
                return null;
            default:
                // Any ReaderType constant not listed above ends up here instead of returning a
                // value.
                throw new IllegalStateException("Unknown reader type " + readerType);
        }
    }

    public static String getCurrentEnvironmentName()
    {
        return Instance().mEnvironmentName;
    }

    /**
     * Returns the folder there all images are downloaded to.
     */
    public static String getImagesFolder()
    {
        return sImagePathDirectory;
    }

    @Nullable
    public static ReaderType getReaderType()
    {
        UserModel userManager = Instance().get(UserModel.class);

        return userManager.getSelectedReaderType();
    }

    public static String getResetPasswordUrl()
    {
        return Instance().mResetPasswordUrl;
    }

    /**
     * The log stack-trace index is set before construction, so the log configuration done in the
     * constructor already sees it. The new object is reachable afterwards only through Instance().
     */
    public static void init(Context context)
    {
        LogConfig.setStackTraceElementIndex(LogConfig.StackTraceElementIndex.ON_DEVICE);
        CoreState state = new CoreState(context);
    }

    /**
     * Call-back listener for Instance.updateLocales().
     */
    private void initComponentCallback()
    {
        mContext.registerComponentCallbacks(new ComponentCallbacks2()
        {
            @Override
            public void onConfigurationChanged(Configuration newConfig)
            {
                Instance().updateLocales();
            }

            @Override
            public void onLowMemory()
            {
            }

            @Override
            public void onTrimMemory(int level)
            {
                // Only the UI_HIDDEN level marks the app as backgrounded. Other trim levels and
                // onLowMemory change nothing.
                if (level == TRIM_MEMORY_UI_HIDDEN)
                {
                    mAppInBackground = true;
                }
            }
        });
    }

    /**
     * Returns early when the loader is already initialised, so a second CoreState keeps the first
     * configuration.
     */
    private static void initialiseImageLoader(Context context)
    {
        if (ImageLoader.getInstance().isInited())
        {
            return;
        }

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // These memory and disk caching options become the default for every display request that
        // gives no options of its own.
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        DisplayImageOptions htmlIgnoreOption = builder.build();

        ImageLoaderConfiguration.Builder builder2 = new ImageLoaderConfiguration.Builder(context);
        builder2.defaultDisplayImageOptions(htmlIgnoreOption);
        ImageLoaderConfiguration config = builder2.build();

        ImageLoader.getInstance().init(config);
    }

    public static boolean isApp()
    {
        return !isSDK();
    }

    /**
     * True for GARNETEC_AIR, for GARNETEC_GMX in BLUETOOTH_SMART mode, and for MIURA_ADYEN_READER.
     */
    public static boolean isBluetoothReaderSelected()
    {
        return isGarneTecBluetoothReaderSelected() || isMiuraSelected();
    }

    public static boolean isChipSigReaderSelected()
    {
        return ReaderType.CHIPSIG == getReaderType();
    }

    /**
     * Returns whether the selected reader is a Miura terminal or not.
     */
    public static boolean isMiuraReaderSelected()
    {
        // Gives the same result as isMiuraSelected, because comparing an enum to null is simply
        // false.
        ReaderType readerType = getReaderType();

        if (readerType == null)
        {
            return false;
        }

        return readerType == ReaderType.MIURA_ADYEN_READER;
    }

    public static boolean isMiuraSelected()
    {
        return (ReaderType.MIURA_ADYEN_READER == getReaderType());
    }

    public static boolean isPaylevenReaderType()
    {
        ReaderType readerType = getReaderType();

        if (readerType == null)
        {
            return false;
        }

        // True for exactly the two reader types for which getConnectionMode returns null.
        return readerType == ReaderType.MIURA_ADYEN_READER || readerType == ReaderType.PAX_STONE_READER;
    }

    public static boolean isPinLite()
    {
        // Only the GMX reader consults the stored PIN-lite flag. Every other selection returns
        // false.
        if (ReaderType.GARNETEC_GMX != getReaderType())
        {
            return false;
        }

        return Instance().getUserPreferences().getGarneTecIsPinLiteReader();
    }

    public static boolean isGarneTecAirSelected()
    {
        return (ReaderType.GARNETEC_AIR == getReaderType());
    }

    public static boolean isGarneTecBluetoothReaderSelected()
    {
        // Example: GARNETEC_GMX in CABLE mode passes isGarneTecSelected but fails both inner
        // checks, so the result is false.
        return isGarneTecSelected() && (isGarneTecAirSelected() || isGarneTecGMXBtSmartSelected());
    }

    public static boolean isGarneTecGMXBtSmartSelected()
    {
        return (isGarneTecGMXSelected() && ConnectionMode.BLUETOOTH_SMART == Instance().getUserPreferences().getGarneTecGmxConnectionMode());
    }

    public static boolean isGarneTecGMXManchesterSelected()
    {
        // Requires GMX, CABLE mode and the stored Manchester-library flag all at once.
        return (isGarneTecGmxAudioSelected() && Instance().getUserPreferences().getGarneTecUsesManchesterLib());
    }

    public static boolean isGarneTecGMXSelected()
    {
        return (ReaderType.GARNETEC_GMX == getReaderType());
    }

    public static boolean isGarneTecGmxAudioSelected()
    {
        return (isGarneTecGMXSelected() && ConnectionMode.CABLE == Instance().getUserPreferences().getGarneTecGmxConnectionMode());
    }

    public static boolean isGarneTecSelected()
    {
        ReaderType readerType = getReaderType();

        if (readerType == null)
        {
            return false;
        }

        switch (readerType)
        {
            case GARNETEC_GMX:
            case GARNETEC_AIR:
                return true;
            default:
                return false;
        }
    }

    public static boolean isSDK()
    {
        // Depends only on two string literals, so the answer is fixed for a given build.
        // ToothpickCoreModule uses it to decide on the location binding.
        return StringUtils.containsIgnoreCase("sdkProd", "sdk");
    }

    public static boolean isSdPresent()
    {
        return android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
    }

    public static boolean isSdkApp()
    {
        return StringUtils.containsIgnoreCase("sdkProd", "sdkapp");
    }

    /**
     * Returns whether the selected reader is a Stone terminal or not.
     */
    public static boolean isStoneReaderSelected()
    {
        ReaderType readerType = getReaderType();

        if (readerType == null)
        {
            return false;
        }

        return readerType == ReaderType.PAX_STONE_READER;
    }

    /**
     * Returns whether the selected PIN+ reader is a wake-up Bluetooth Smart reader.
     */
    public static boolean isWakeUpGarneTecBtSmartReader()
    {
        // For AIR the answer is whether the stored AIR mode is BLUETOOTH_SMART. For GMX it is
        // either of two stored reader flags. Every other type gives false. Each getReaderType call
        // resolves UserModel again.
        if (ReaderType.GARNETEC_AIR == getReaderType())
        {
            return ConnectionMode.BLUETOOTH_SMART == Instance().getUserPreferences().getGarneTecAirConnectionMode();
        }

        if (ReaderType.GARNETEC_GMX == getReaderType())
        {
            return Instance().getUserPreferences().getGarneTecIsWubleReader() || Instance().getUserPreferences().getGarneTecIsPinCSRReader();
        }

        return false;
    }

    public static void logout()
    {
        // Calls the shared logout helper first, then clears the stored user name.
        Utils.logout();

        Instance().getUserPreferences().setUserName(null);
    }

    /**
     * Set URLs according to environment.
     */
    private void setUrls(Environment env)
    {
        final String template = "Using environment: %s";
        String.format(template, env);

        String apiUrl = env.getApiUrl();
        String emvUrl = env.getEmvUrl();
        String dashboardUrl = env.getDashboardUrl();

        mEnvironmentName = env.getName();
        // The URLs are joined without adding separators. If getApiUrl returns A/, the base becomes
        // A/api/0.1/, and a dashboard URL D/ gives D/reset_password. The environment URLs
        // therefore need a trailing slash.
        mApiBaseUrl = apiUrl + "api/0.1/";
        mApiTriangleUrl = apiUrl;
        mApiTransactionGatewayUrl = emvUrl;
        mResetPasswordUrl = dashboardUrl + "reset_password";
        mApiDashboardUrl = dashboardUrl;
    }

    private void sumUpInitialize()
    {
        OSUtils.initialize();
    }

    protected Scope createGraph()
    {
        // The scope is named by this object. It is called from the constructor after mContext is
        // assigned, which the modules returned by getGraphModules rely on.
        Scope scope = Toothpick.openScope(this);

        scope.installModules(getGraphModules());

        return scope;
    }

    public <T> T get(Class<T> type)
    {
        // Whether this returns a shared or a fresh object depends on how ToothpickCoreModule binds
        // the type.
        return mScope.getInstance(type);
    }

    public String getAdyenEnvironment()
    {
        String adyenEnvironment = getUserPreferences().getString("adyen_environment_name", null);
        // Falls back to "live" when no value is stored.
        return adyenEnvironment == null ? "live" : adyenEnvironment;
    }

    public String getApiDashboardUrl()
    {
        return mApiDashboardUrl;
    }

    public CheckoutFlowController getCheckoutFlowController()
    {
        return mCheckoutFlowController;
    }

    public Context getContext()
    {
        return mContext;
    }

    public Scope getGraph()
    {
        return mScope;
    }

    protected Module[] getGraphModules()
    {
        return new Module[]{
                new ToothpickCoreModule(mContext),
                new ToothpickAppModule(mContext)
        };
    }

    public String getId(boolean s)
    {
        // Takes the package name with one fixed substring replaced. With s true it appends the
        // version code, for example "name (42)".
        String s1 = getContext().getPackageName().replace("kaching", "sumup");
        if (s)
        {
            return new StringBuilder().append(s1).append(" (").append(getVersionCode()).append(")").toString();
        }
        else
        {
            return s1;
        }
    }

    public PaymentController getPaymentController()
    {
        return mPaymentController;
    }

    public String getSelectedEnvironment()
    {
        String environmentName = mUserPreferences.getString("environment_name", null);
        // Falls back to "production" when nothing is stored.
        return environmentName == null ? "production" : environmentName;
    }

    public String getStaticUrl()
    {
        return STATIC_URL;
    }

    public String getStoneEnvironment()
    {
        String stoneEnvironment = getUserPreferences().getString("stone_environment_name", null);
        return stoneEnvironment == null ? "production" : stoneEnvironment;
    }

    public PreferencesManager getUserPreferences()
    {
        // Creates the manager on first use and returns the same object afterwards.
        if (mUserPreferences == null)
        {
            mUserPreferences = new PreferencesManager();
        }

        return mUserPreferences;
    }

    public int getVersionCode()
    {
        int versionCode;
        try
        {
            versionCode = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode;
        }
        catch (android.content.pm.PackageManager.NameNotFoundException e)
        {
            // When the package lookup fails, Integer.MAX_VALUE is returned instead of a real code.
            versionCode = Integer.MAX_VALUE;
        }
        return versionCode;
    }

    public String getVersionText()
    {
        String versionText;
        try
        {
            versionText = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        }
        catch (android.content.pm.PackageManager.NameNotFoundException e)
        {
            // An empty string is returned when the package lookup fails.
            versionText = "";
        }
        return versionText;
    }

    public void inject(Object target)
    {
        // Fills the target's injected fields from this instance's scope.
        Toothpick.inject(target, mScope);
    }

    private void initFeatures()
    {
    }

    public boolean isAppInBackground()
    {
        return mAppInBackground;
    }

    public boolean isDhlApp()
    {
        return false;
    }

    public boolean isProductionEnvironment()
    {
        String name = getCurrentEnvironmentName();
        // Uses a prefix check, so any name starting with "production" counts. A null name, for
        // example before setUrls has run, throws NullPointerException.
        return name.startsWith("production");
    }

    public static boolean isHockeyCrashReports() { return false; }
    public static boolean isHockeyUpdates() { return false; }
    public static boolean isPrintingEnabled() { return true; }
    public static boolean isProxyMode() { return false; }
    public static boolean byPassSSL() { return false; }

    /**
     * Runs on the main thread for every event type, because it subscribes to Object. With
     * throwSubscriberException on, an exception here reaches the poster.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void logEvent(Object o)
    {
        StringBuilder template;
        Object event;

        template = new StringBuilder();
        event = o;
        template.append(event.getClass().getSimpleName());
        template.append(", details: ");
        template.append(event);
        String.format("%s event posted", template.toString());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReaderLibLogEvent(BackendLogEvent event)
    {
        new StringBuilder().append("onReaderLibLogEvent()").append(event);

        rpcManager.Instance().postAction(new rpcActionLog(event.getMessage()));
    }

    public void setAdyenEnvironment(String adyenEnvironmentName)
    {
        getUserPreferences().setKV("adyen_environment_name", adyenEnvironmentName);
    }

    public void setAppInBackground(boolean mAppInBackground)
    {
        this.mAppInBackground = mAppInBackground;
    }

    public void setEnvironment(Environment environment)
    {
        // Always throws, which matches areEnvironmentChangesAllowed returning false.
        throw new IllegalStateException("Environment changes not allowed");
    }

    public void setStoneEnvironment(String stoneEnvironmentName)
    {
        getUserPreferences().setKV("stone_environment_name", stoneEnvironmentName);
    }

    public void showHockeyAppUpdateNofiticationIfApplicable(Activity activity)
    {
        HockeyUtil.showHockeyAppUpdateNofiticationIfApplicable(activity);
    }

    public void updateLocales()
    {
        // Also called by the configuration-change callback, so both helpers refresh whenever the
        // device configuration changes.
        VatRateHelper.configChanged();
        TimeUtils.configChanged();
    }
}

/*
 * Registers the reader module's dependencies on a ScopeModule: the context and platform services,
 * an HTTP client from SSLOkHttpClientFactory, and a location manager picked by Google service
 * availability. It also registers an image loader, reader controllers and helpers, shared
 * preferences and a receipts API. Several providers read other bindings back through
 * ReaderModuleCoreState.Instance() at the moment they run, so they depend on that state holding a
 * scope with this module's bindings. initReceiptsApi builds the receipts client from the identity
 * model's token and merchant code, device details and the shared HTTP client.
 */
package com.fenvevo.merchant.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.SettingsClient;
import com.fenvevo.base.common.config.model.Configuration;
import com.fenvevo.base.common.config.model.DeviceInformation;
import com.fenvevo.merchant.reader.api.ReaderAffiliateHelper;
import com.fenvevo.merchant.reader.bluetooth.BtSmartScannerFactory;
import com.fenvevo.merchant.reader.cardreader.ReaderCoreManager;
import com.fenvevo.merchant.reader.controllers.CardReaderBTSmartDiscoveryController;
import com.fenvevo.merchant.reader.controllers.CardReaderFirmwareUpdateController;
import com.fenvevo.merchant.reader.controllers.CardReaderPaymentFlowController;
import com.fenvevo.merchant.reader.controllers.CardReaderSetupController;
import com.fenvevo.merchant.reader.controllers.EmvCardReaderController;
import com.fenvevo.merchant.reader.controllers.PaymentController;
import com.fenvevo.merchant.reader.device.model.MobileDeviceInfo;
import com.fenvevo.merchant.reader.helpers.BluetoothHelper;
import com.fenvevo.merchant.reader.helpers.BluetoothStateChangeHelper;
import com.fenvevo.merchant.reader.helpers.CardReaderHelper;
import com.fenvevo.merchant.reader.helpers.CardReaderMetricsHelper;
import com.fenvevo.merchant.reader.helpers.LocationHelper;
import com.fenvevo.merchant.reader.helpers.PermissionDialogHelper;
import com.fenvevo.merchant.reader.helpers.ReaderPreferencesMigrationHelper;
import com.fenvevo.merchant.reader.helpers.ReaderQualityIndicatorEventHandler;
import com.fenvevo.merchant.reader.identitylib.managers.IdentityPreferencesManager;
import com.fenvevo.merchant.reader.identitylib.models.IdentityModel;
import com.fenvevo.merchant.reader.location.AndroidLocationManager;
import com.fenvevo.merchant.reader.location.GoogleLocationServicesManager;
import com.fenvevo.merchant.reader.location.LocationServicesHealthTracker;
import com.fenvevo.merchant.reader.managers.ReaderPreferencesManager;
import com.fenvevo.merchant.reader.models.AffiliateModel;
import com.fenvevo.merchant.reader.models.ReaderConfigurationModel;
import com.fenvevo.merchant.reader.network.OkHttpImageDownloader;
import com.fenvevo.merchant.reader.network.SSLOkHttpClientFactory;
import com.fenvevo.merchant.reader.network.rpcManager;
import com.fenvevo.merchant.reader.troubleshooting.BtTroubleshootingContract;
import com.fenvevo.merchant.reader.troubleshooting.BtTroubleshootingPresenter;
import com.fenvevo.merchant.reader.troubleshooting.model.BtTroubleshootingModel;
import com.fenvevo.merchant.reader.util.PermissionUtils;
import com.fenvevo.receipts.core.ReceiptsAPI;
import com.fenvevo.receipts.core.ReceiptsService;

import e6.HttpClient;

import j2.ImageLoader;
import j2.ImageLoaderConfig;
import j2.ImageLoaderOptions;

import j9.ScopeModule;

import java.io.IOException;
import java.security.GeneralSecurityException;

import l5.Provider;

public class ToothpickReaderModuleCoreModule extends ScopeModule {

    /**
     * The providers below capture this same context parameter directly, so they all use the
     * context the module was created with.
     */
    public ToothpickReaderModuleCoreModule(Context context) {

        bind(Context.class)
                .n(context);

        bind(HttpClient.class)
                .o(new Provider<HttpClient>() {
                    @Override
                    public HttpClient get() {
                        // If SSLOkHttpClientFactory throws a GeneralSecurityException or an
                        // IOException, the trace is printed and the provider yields null. That
                        // null is what the image downloader and initReceiptsApi receive when they
                        // look up HttpClient.
                        try {
                            return SSLOkHttpClientFactory.get(context);
                        } catch (GeneralSecurityException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                })
                .a();

        // This is the platform android.location.LocationManager, fetched once while the module is
        // built; the app's own location.LocationManager type is bound separately below.
        bind(LocationManager.class)
                .n(getLocationManager(context));

        bind(LocationServicesHealthTracker.class)
                .l();

        // Decide whether we load Google or Android location services manager
        if (LocationHelper.hasGoogleLocationServicesAPI()) {
            // Both checks must pass for GoogleLocationServicesManager to be used. For example, if
            // the Google API is present but Play services report anything other than
            // ConnectionResult.SUCCESS, such as an out-of-date install, the else branch binds
            // AndroidLocationManager.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                // google play services available
                bind(FusedLocationProviderClient.class)
                        .n(LocationServices.getFusedLocationProviderClient(context));

                bind(SettingsClient.class)
                        .n(LocationServices.getSettingsClient(context));

                // The fused location and settings clients bound just above are only bound in this
                // branch, so they are absent from the scope whenever AndroidLocationManager is
                // chosen.
                bind(com.fenvevo.merchant.reader.location.LocationManager.class)
                        .m(GoogleLocationServicesManager.class)
                        .a();
            } else {
                bind(com.fenvevo.merchant.reader.location.LocationManager.class)
                        .m(AndroidLocationManager.class)
                        .a();
            }
        } else {
            // Without the Google location API, the same AndroidLocationManager binding is used as
            // when Play services are unavailable.
            bind(com.fenvevo.merchant.reader.location.LocationManager.class)
                    .m(AndroidLocationManager.class)
                    .a();
        }

        bind(ImageLoader.class)
                .o(new Provider<ImageLoader>() {
                    @Override
                    public ImageLoader get() {
                        // When imageLoader.h() is true, the loader is returned as it is and none
                        // of the configuration below runs.
                        ImageLoader imageLoader = ImageLoader.f();
                        if (imageLoader.h()) {
                            return imageLoader;
                        }

                        ImageLoaderOptions options = new ImageLoaderOptions.Builder()
                                .u(true)
                                .v(true)
                                .t();
                        // The downloader gets the HttpClient bound above, looked up through
                        // ReaderModuleCoreState when this provider runs, so it receives null if
                        // the SSL client could not be built.
                        ImageLoaderConfig config = new ImageLoaderConfig.Builder(context)
                                .u(options)
                                .v(new OkHttpImageDownloader(context, ReaderModuleCoreState.Instance().get(HttpClient.class)))
                                .t();
                        imageLoader.g(config);
                        return imageLoader;
                    }
                })
                .a();

        bind(EmvCardReaderController.class)
                .m(EmvCardReaderController.class)
                .a();

        bind(rpcManager.class)
                .o(new Provider<rpcManager>() {
                    @Override
                    public rpcManager get() {
                        return null;
                    }
                });

        bind(ReaderCoreManager.class)
                .o(new Provider<ReaderCoreManager>() {
                    @Override
                    public ReaderCoreManager get() {
                        // Delegates to ReaderCoreManager.getInstance with the module's context
                        // each time the provider is asked.
                        return ReaderCoreManager.getInstance(context);
                    }
                });

        bind(ReaderPreferencesManager.class)
                .l();

        bind(IdentityPreferencesManager.class)
                .l();

        bind(IdentityModel.class)
                .l();

        bind(AffiliateModel.class)
                .l();

        bind(ReaderAffiliateHelper.class)
                .l();

        bind(ReaderConfigurationModel.class)
                .l();

        bind(CardReaderSetupController.class)
                .m(CardReaderSetupController.class);

        bind(CardReaderFirmwareUpdateController.class)
                .m(CardReaderFirmwareUpdateController.class);

        bind(ReaderQualityIndicatorEventHandler.class)
                .m(ReaderQualityIndicatorEventHandler.class)
                .a();

        bind(BtTroubleshootingModel.class)
                .m(BtTroubleshootingModel.class)
                .a();

        bind(CardReaderMetricsHelper.class)
                .m(CardReaderMetricsHelper.class)
                .a();

        bind(BluetoothHelper.class)
                .m(BluetoothHelper.class);

        bind(BluetoothStateChangeHelper.class)
                .m(BluetoothStateChangeHelper.class)
                .a();

        bind(SharedPreferences.class)
                .o(new Provider<SharedPreferences>() {
                    @Override
                    public SharedPreferences get() {
                        // Android returns one SharedPreferences object per file name within a
                        // process, so repeated calls to this provider share the same private
                        // kaching_user_preferences store.
                        return context.getSharedPreferences("kaching_user_preferences", Context.MODE_PRIVATE);
                    }
                });

        bind(BtSmartScannerFactory.class);

        bind(ReaderPreferencesMigrationHelper.class);

        bind(PaymentController.class)
                .l();

        bind(CardReaderBTSmartDiscoveryController.class)
                .l();

        bind(CardReaderHelper.class)
                .l();

        // The contract's Presenter interface is the key, so code injecting
        // BtTroubleshootingContract.Presenter receives a BtTroubleshootingPresenter.
        bind(BtTroubleshootingContract.Presenter.class)
                .m(BtTroubleshootingPresenter.class);

        bind(CardReaderPaymentFlowController.class)
                .l();

        // The key is ReceiptsService, while the provider builds a ReceiptsAPI through
        // initReceiptsApi, which reads the identity model's access token at the time it runs.
        bind(ReceiptsService.class)
                .o(new Provider<ReceiptsAPI>() {
                    @Override
                    public ReceiptsAPI get() {
                        return initReceiptsApi(context);
                    }
                })
                .a();

        bind(PermissionUtils.class)
                .l();

        bind(PermissionDialogHelper.class)
                .l();
    }

    private LocationManager getLocationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private ReceiptsAPI initReceiptsApi(Context context) {
        // IdentityModel is looked up through ReaderModuleCoreState. Its access token and merchant
        // code are read once here and go into the Configuration together with
        // ReaderModuleCoreState.getReceiptsUrl().
        IdentityModel identityModel = ReaderModuleCoreState.Instance().get(IdentityModel.class);
        String token = identityModel.getAccessToken();

        Configuration configuration = new Configuration(token, ReaderModuleCoreState.getReceiptsUrl(), identityModel.getMerchantCode());

        MobileDeviceInfo deviceInfo = new MobileDeviceInfo();
        // The builder takes the MobileDeviceInfo values in this order: language, device id,
        // manufacturer, model, system name, system version, app version name and bundle
        // identifier; only the last two need the context.
        DeviceInformation deviceInformation = new DeviceInformation.Builder(deviceInfo.getLanguage(), deviceInfo.getDeviceId(),
                deviceInfo.getDeviceManufacturer(), deviceInfo.getDeviceModel(), deviceInfo.getSystemName(), deviceInfo.getSystemVersion(),
                deviceInfo.getAppVersionName(context), deviceInfo.getBundleIdentifier(context))
                .build();

        // Uses the same HttpClient lookup as the image downloader, so the receipts client gets
        // whatever that binding yields, which is null when SSLOkHttpClientFactory threw.
        HttpClient httpClient = ReaderModuleCoreState.Instance().get(HttpClient.class);
        ReceiptsAPI receiptsAPI = new ReceiptsAPI.Builder(configuration, deviceInformation, httpClient)
                .build();
        return receiptsAPI;
    }

}

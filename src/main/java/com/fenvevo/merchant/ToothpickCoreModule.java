/*
 * Declares the bindings installed in the scope that CoreState opens. The context and the system
 * LocationManager are bound as fixed instances. Providers hand out library objects or objects
 * owned by CoreState, and class bindings let Toothpick build the object itself. Bindings marked
 * singletonInScope or providesSingletonInScope yield one object per scope, while the others create
 * or fetch an object on each request. Several providers call CoreState or rpcManager statics, so
 * they work only after those have been set up.
 */
package com.fenvevo.merchant;

import android.content.Context;
import android.location.LocationManager;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.SSLPinningOkHttpClientFactory;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.controllers.DatecsFirmwareUpdateController;
import com.fenvevo.merchant.controllers.EmvCardReaderController;
import com.fenvevo.merchant.controllers.GarneTecFirmwareUpdateController;
import com.fenvevo.merchant.controllers.GarneTecSetupController;
import com.fenvevo.merchant.controllers.PaymentController;
import com.fenvevo.merchant.controllers.SpeedNegotiationController;
import com.fenvevo.merchant.helpers.BluetoothHelper;
import com.fenvevo.merchant.helpers.ReaderQualityIndicatorEventHandler;
import com.fenvevo.merchant.location.LocationManagerImpl;
import com.fenvevo.merchant.util.TimerHelper;

import okhttp3.OkHttpClient;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.inject.Provider;

import toothpick.config.Module;

public class ToothpickCoreModule extends Module
{
    ToothpickCoreModule(final Context context)
    {
        // CoreState passes its application context here.
        bind(Context.class).toInstance(context);

        // The pinned client is built on first request and then reused within the scope. If the
        // factory throws GeneralSecurityException or IOException, the stack trace is printed and
        // null is provided.
        bind(OkHttpClient.class).toProviderInstance(
                new Provider<OkHttpClient>()
                {
                    @Override
                    public OkHttpClient get()
                    {
                        try
                        {
                            return SSLPinningOkHttpClientFactory.get(context);
                        }
                        catch (GeneralSecurityException e)
                        {
                            e.printStackTrace();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                        return null;
                    }
                }
        ).providesSingletonInScope();
        // Looked up once, when the module is constructed, rather than on each request.
        bind(LocationManager.class).toInstance(getLocationManager(context));

        // The app's own LocationManager interface is bound to LocationManagerImpl only when isSDK
        // is true.
        if (CoreState.isSDK())
        {
            bind(com.fenvevo.merchant.location.LocationManager.class)
                    .to(LocationManagerImpl.class)
                    .singletonInScope();
        }

        bind(ImageLoader.class).toProviderInstance(
                new Provider<ImageLoader>()
                {
                    @Override
                    public ImageLoader get()
                    {
                        return ImageLoader.getInstance();
                    }
                }
        ).providesSingletonInScope();

        // Toothpick builds the class itself and keeps one instance per scope.
        bind(EmvCardReaderController.class)
                .to(EmvCardReaderController.class)
                .singletonInScope();

        bind(rpcManager.class)
                .toProviderInstance(
                    new Provider<rpcManager>()
                    {
                        @Override
                        public rpcManager get()
                        {
                            return null;
                        }
                    }
                );

        bind(ReaderLibManager.class)
                .toProviderInstance(
                    new Provider<ReaderLibManager>()
                    {
                        @Override
                        public ReaderLibManager get()
                        {
                            // No scope caching here, so each request calls the library's
                            // getInstance.
                            return ReaderLibManager.getInstance(context);
                        }
                    }
                );

        bind(UserModel.class)
            .toProviderInstance(
                new Provider<UserModel>()
                {
                    @Override
                    public UserModel get()
                    {
                        // One UserModel per scope. It is built with the static
                        // rpcManager.Instance() rather than through the rpcManager binding above.
                        return new UserModel(rpcManager.Instance());
                    }
                }
            ).providesSingletonInScope();

        bind(PaymentController.class)
            .toProviderInstance(
                new Provider<PaymentController>()
                {
                    @Override
                    public PaymentController get()
                    {
                        // Returns the controller CoreState created. The scope exists before
                        // createControllers runs, so resolving this during construction would give
                        // null.
                        return CoreState.Instance().getPaymentController();
                    }
                }
            );

        // These self-bindings have no scope, so each injection gets a new controller.
        bind(GarneTecSetupController.class)
                .to(GarneTecSetupController.class);

        bind(GarneTecFirmwareUpdateController.class)
                .to(GarneTecFirmwareUpdateController.class);

        bind(SpeedNegotiationController.class)
                .to(SpeedNegotiationController.class);

        bind(DatecsFirmwareUpdateController.class)
                .to(DatecsFirmwareUpdateController.class);

        // Like the two bindings below, one instance is shared per scope.
        bind(AdyenLibManager.class)
                .to(AdyenLibManager.class)
                .singletonInScope();

        bind(ReaderQualityIndicatorEventHandler.class)
                .to(ReaderQualityIndicatorEventHandler.class)
                .singletonInScope();

        bind(StoneLibManager.class)
                .to(StoneLibManager.class)
                .singletonInScope();

        bind(BluetoothHelper.class).to(BluetoothHelper.class);

        // With no target given, Toothpick builds a new TimerHelper for each request.
        bind(TimerHelper.class);
    }

    private LocationManager getLocationManager(Context context)
    {
        // Returns the platform location service cast to the framework type, as resolved from the
        // given context.
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}

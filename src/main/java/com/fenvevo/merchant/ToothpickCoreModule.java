package com.fenvevo.merchant;

import android.content.Context;
import android.location.LocationManager;

import b.d.a.b.ImageLoader;

import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.SSLPinningOkHttpClientFactory;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.controllers.DatecsFirmwareUpdateController;
import com.fenvevo.merchant.controllers.EmvCardReaderController;
import com.fenvevo.merchant.controllers.GarneTecFirmwareUpdateController;
import com.fenvevo.merchant.controllers.GarneTecSetupController;
import com.fenvevo.merchant.controllers.SpeedNegotiationController;
import com.fenvevo.merchant.helpers.BluetoothHelper;
import com.fenvevo.merchant.helpers.ReaderQualityIndicatorEventHandler;
import com.fenvevo.merchant.location.LocationManagerImpl;
import com.fenvevo.merchant.util.TimerHelper;

import f.D;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.inject.Provider;

import toothpick.a.Module;

public class ToothpickCoreModule extends Module
{
    ToothpickCoreModule(final Context context)
    {
        bind(Context.class).a(context);

        bind(D.class).a(
                new Provider<D>()
                {
                    @Override
                    public D get()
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
        ).a();
        bind(LocationManager.class).a(getLocationManager(context));

        if (CoreState.isSDK())
        {
            bind(com.fenvevo.merchant.location.LocationManager.class)
                    .a(LocationManagerImpl.class)
                    .a();
        }

        bind(ImageLoader.class).a(
                new Provider<ImageLoader>()
                {
                    @Override
                    public ImageLoader get()
                    {
                        return ImageLoader.a();
                    }
                }
        ).a();

        bind(EmvCardReaderController.class)
                .a(EmvCardReaderController.class)
                .a();

        bind(rpcManager.class)
                .a(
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
                .a(
                    new Provider<ReaderLibManager>()
                    {
                        @Override
                        public ReaderLibManager get()
                        {
                            return ReaderLibManager.getInstance(context);
                        }
                    }
                );

        bind(UserModel.class)
            .a(
                new Provider<UserModel>()
                {
                    @Override
                    public UserModel get()
                    {
                        return new UserModel(rpcManager.Instance());
                    }
                }
            ).a();

        bind(GarneTecSetupController.class)
                .a(GarneTecSetupController.class);

        bind(GarneTecFirmwareUpdateController.class)
                .a(GarneTecFirmwareUpdateController.class);

        bind(SpeedNegotiationController.class)
                .a(SpeedNegotiationController.class);

        bind(DatecsFirmwareUpdateController.class)
                .a(DatecsFirmwareUpdateController.class);

        bind(AdyenLibManager.class)
                .a(AdyenLibManager.class)
                .a();

        bind(ReaderQualityIndicatorEventHandler.class)
                .a(ReaderQualityIndicatorEventHandler.class)
                .a();

        bind(StoneLibManager.class)
                .a(StoneLibManager.class)
                .a();

        bind(BluetoothHelper.class).a(BluetoothHelper.class);

        bind(TimerHelper.class);
    }

    private LocationManager getLocationManager(Context context)
    {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}

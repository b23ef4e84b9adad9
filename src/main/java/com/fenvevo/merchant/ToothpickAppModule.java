package com.fenvevo.merchant;

import android.content.Context;

import toothpick.config.Module;

/**
 * The injection bindings of the app that hosts the SDK, installed after {@link ToothpickCoreModule}.
 * Hosted as an SDK (isSDK() is always true here) the app adds no bindings of its own.
 */
public class ToothpickAppModule extends Module
{
    ToothpickAppModule(final Context context)
    {
    }
}

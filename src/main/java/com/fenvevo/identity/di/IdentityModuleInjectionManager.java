/*
 * Opens a Toothpick scope named by IdentityScope with the identity bindings and makes it reachable
 * through a static instance, so other code can inject objects into it or look them up. The
 * constructor publishes itself as that instance, keeps the application context, builds the scope
 * from getGraphModules, then injects itself. getInstance returns null until a constructor has run,
 * and each new construction replaces the previous instance.
 */
package com.fenvevo.identity.di;

import android.content.Context;

import toothpick.Toothpick;

import toothpick.config.Module;

import toothpick.Scope;

/**
 * Global instance of the Object Graph for technical components
 */
public class IdentityModuleInjectionManager {

    private static IdentityModuleInjectionManager sInstance;

    private final Scope mScope;
    private final Context mContext;

    public IdentityModuleInjectionManager(Context context) {
        new StringBuilder("IdentityModuleInjectionManager() called with: context = [").append(context).append("]");
        sInstance = this;
        // Must come before createGraph, because getGraphModules hands mContext to
        // ToothpickIdentityModule.
        mContext = context.getApplicationContext();
        mScope = createGraph();
        getInstance().inject(this);
    }

    protected Scope createGraph() {
        Scope scope = Toothpick.openScope(IdentityScope.class);
        scope.installModules(getGraphModules());
        return scope;
    }

    public void inject(Object object) {
        Toothpick.inject(object, mScope);
    }

    /**
     * Returns an instance of the requested class from this module's scope.
     */
    public <T> T get(Class<T> clazz) {
        return mScope.getInstance(clazz);
    }

    protected Module[] getGraphModules() {
        return new Module[]{
                new ToothpickIdentityModule(mContext)
        };
    }

    public static IdentityModuleInjectionManager getInstance() {
        return sInstance;
    }

}

package com.fenvevo.identity.di;

import android.content.Context;

import i9.ScopeHelper;

import j9.ScopeModule;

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
        mContext = context.getApplicationContext();
        mScope = createGraph();
        getInstance().inject(this);
    }

    protected Scope createGraph() {
        Scope scope = ScopeHelper.b(IdentityScope.class);
        scope.b(getGraphModules());
        return scope;
    }

    public void inject(Object object) {
        ScopeHelper.a(object, mScope);
    }

    /**
     * Returns an instance of the requested class from this module's scope.
     */
    public <T> T get(Class<T> clazz) {
        return mScope.a(clazz);
    }

    protected ScopeModule[] getGraphModules() {
        return new ScopeModule[]{
                new ToothpickIdentityModule(mContext)
        };
    }

    public static IdentityModuleInjectionManager getInstance() {
        return sInstance;
    }

}

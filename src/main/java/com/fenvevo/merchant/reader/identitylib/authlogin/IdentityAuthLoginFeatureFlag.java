/*
 * Decides whether the auth-login flow is on by checking, in order, SDK mode, the release-build
 * test, a local feature flag and a remote configuration flag. The remote value comes from the
 * injected mRemoteConfiguration.
 */
package com.fenvevo.merchant.reader.identitylib.authlogin;

import analytics.RemoteConfiguration;

import com.fenvevo.merchant.reader.ReaderModuleCoreState;
import com.fenvevo.merchant.reader.util.FeatureUtils;
import com.fenvevo.merchant.reader.util.StringUtils;

import javax.inject.Inject;

public class IdentityAuthLoginFeatureFlag {

    @Inject
    RemoteConfiguration mRemoteConfiguration;

    @Inject
    public IdentityAuthLoginFeatureFlag() {
        ReaderModuleCoreState.Instance().inject(this);
    }

    private boolean isReleaseBuild() {
        return StringUtils.equalsIgnoreCase("release", "release");
    }

    public boolean isEnabled() {
        if (ReaderModuleCoreState.Instance().isSDK()) {
            // disabled for SDK
            return false;
        }
        if (isReleaseBuild()) {
            return false;
        }
        // Both flags must be true, and because && short-circuits, the remote configuration is read
        // only when the local feature flag is on.
        return FeatureUtils.isFeatureEnabled("sumup_reader_module_auth_login") &&
               mRemoteConfiguration.boolForIdentifier("login_2_0");
    }
}

/*
 * Supplies the status icon and status text resources for the parent connect fragment, and no
 * background drawable.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.support.v4.content.ContextCompat;

import android.graphics.drawable.Drawable;

import com.fenvevo.merchant.R;

public class GarneTecModeFragment extends GarneTecGenericConnectFragment {
    @Override // com.fenvevo.merchant.ui.Fragments.GarneTecGenericConnectFragment
    protected Drawable getStatusImageBackground() {
        return null;
    }

    @Override // com.fenvevo.merchant.ui.Fragments.GarneTecGenericConnectFragment
    protected Drawable getStatusImageIcon() {
        // This resolves through getContext(), which is null while the fragment is detached, so it
        // must only be called while the fragment is attached.
        return ContextCompat.getDrawable(getContext(), R.drawable.pp_setup_mode_bt);
    }

    @Override // com.fenvevo.merchant.ui.Fragments.GarneTecGenericConnectFragment
    protected String getStatusText() {
        // Like the icon, this reads resources through the fragment's context, so it also needs the
        // fragment attached.
        return getString(R.string.sumup_pp_setup_mode_to_bt);
    }
}

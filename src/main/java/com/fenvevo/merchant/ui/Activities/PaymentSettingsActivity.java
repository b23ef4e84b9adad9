/*
 * Shows PaymentSettingsFragment in the shared fragment container without a back stack entry, and
 * reports a "/payment_settings" screen view to the tracker on every resume.
 */
package com.fenvevo.merchant.ui.Activities;

import android.os.Bundle;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.ui.Fragments.PaymentSettingsFragment;

import javax.inject.Inject;

public class PaymentSettingsActivity extends SumUpBaseActivity {
    @Inject
    EventTracker mTracker;

    @Override protected void onSafeCreate(Bundle savedSessionInstance) {
        CoreState.Instance().inject(this);
        setContentView(R.layout.fragment_container);
        showFragment(new PaymentSettingsFragment(), false);
    }

    @Override
    public void onResume() {
        super.onResume();
        mTracker.screen("/payment_settings");
    }
}

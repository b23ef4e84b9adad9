package com.fenvevo.merchant.ui.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Setup of the Miura card reader (the POS vendor's reader), which pairs through that vendor's
 * reader library. The library is not part of this SDK, so the setup ends unfinished
 * (RESULT_CANCELED) and the payment settings stay as they were.
 */
public class MiuraSetupActivity extends SumUpBaseActivity {

    public static final String EXTRA_FIRMWARE_UPDATE_MODE = "firmware_update_mode";

    public static Intent getIntent(Context context, boolean firmwareUpdateMode) {
        Intent intent = new Intent(context, MiuraSetupActivity.class);
        intent.putExtra(EXTRA_FIRMWARE_UPDATE_MODE, firmwareUpdateMode);
        return intent;
    }

    @Override
    protected void onSafeCreate(Bundle savedSessionInstance) {
        setResult(RESULT_CANCELED);
        finish();
    }
}

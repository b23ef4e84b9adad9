/*
 * Lists the reasons a receipt print can fail and ties each one to an Android string resource for
 * its user-facing text. getMessage turns that resource into text through a Context, while
 * getMessageId returns the raw id for callers that look it up themselves.
 */
package com.fenvevo.merchant.reader.print;

import android.content.Context;

import com.fenvevo.merchant.reader.R;

public enum FailureReason {
    CoverOpen(R.string.sumup_l10n_print_failed_cover_open),
    Offline(R.string.sumup_l10n_print_failed_printer_offline),
    PaperEmpty(R.string.sumup_l10n_print_failed_paper_empty),
    Unknown(R.string.sumup_l10n_print_failed_generic),
    CashDrawerNotSupported(R.string.sumup_print_failed_no_cash_drawer),
    BluetoothDisabled(R.string.sumup_print_failed_bluetooth_disabled);

    private final int mResId;

    FailureReason(final int resId) {
        mResId = resId;
    }

    public final String getMessage(final Context context) {
        return context.getString(mResId);
    }

    public final int getMessageId() {
        return mResId;
    }
}

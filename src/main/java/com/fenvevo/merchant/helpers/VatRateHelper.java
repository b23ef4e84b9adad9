/*
 * Formats VAT rates and fills a segmented selector with them. configChanged builds three shared
 * NumberFormat instances that getNF hands out by format constant, so it must run before any getNF
 * call, and again after the default locale changes if the two display formats are to follow it.
 * addVatRatesToUI rebuilds the selector from a list and stops with an IllegalStateException on any
 * rate without an id.
 */
package com.fenvevo.merchant.helpers;

import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Models.VatRate;
import com.fenvevo.merchant.ui.Views.SegmentedButton;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class VatRateHelper {

    public static final int FMT_BACKEND = 1;

    public static final int FMT_CONDENSED_DISPLAY = 2;

    public static final int FMT_EDITOR_DISPLAY = 3;

    /**
     * Base count of fraction digits: the display formats allow up to 3, and the backend format
     * uses 3 + 2 = 5.
     */
    public static final int VAT_FRACTIONS = 3;

    public static NumberFormat sNFVatFormatBackend;

    public static NumberFormat sNFVatFormatDisplay;

    public static NumberFormat sNFVatFormatEditorDisplay;

    /**
     * Set the vat rates to a segment group.
     *
     * @param group    Segment Group to be filed.
     * @param vatRates the list of available vat rates.
     */
    public static void addVatRatesToUI(final SegmentedButton group, final List<VatRate> vatRates) {
        new StringBuilder().append("addVatRatesToUI() called with: group = [").append(group)
                .append("], vatRates = [").append(vatRates).append("]");

        // Cleared first so repeated calls replace the segments instead of appending; an empty list
        // leaves the group empty.
        group.removeAllViews();

        if (vatRates.isEmpty()) {
            return;
        }

        if (vatRates.get(0).getId() == null) {
            throwNullVatIdException(vatRates);
        }
        // Only the first rate is added with true as the last argument; every later one gets false.
        group.addSegment(vatRates.get(0).getId(), vatRates.get(0).getAsDisplayString(), true);
        if (vatRates.size() == 1) {
            return;
        }

        for (int i = 1; i < vatRates.size(); i++) {
            if (vatRates.get(i).getId() == null) {
                // Segments added before a rate with a null id stay in the group when this throws;
                // with ids [1, null], segment 1 is already added.
                throwNullVatIdException(vatRates);
            }

            group.addSegment(vatRates.get(i).getId(), vatRates.get(i).getAsDisplayString(), false);
        }
    }

    public static void configChanged() {
        sNFVatFormatBackend = NumberFormat.getInstance(Locale.US);
        // Exactly five fraction digits with US separators whatever the device locale, so 0.19
        // formats as 0.19000.
        sNFVatFormatBackend.setMinimumFractionDigits(VAT_FRACTIONS + 2);
        sNFVatFormatBackend.setMaximumFractionDigits(VAT_FRACTIONS + 2);

        sNFVatFormatDisplay = NumberFormat.getInstance();
        // Default locale with one to three fraction digits: 19 becomes 19.0 and 7.125 stays 7.125
        // (US separators shown).
        sNFVatFormatDisplay.setMinimumFractionDigits(1);
        sNFVatFormatDisplay.setMaximumFractionDigits(VAT_FRACTIONS);

        sNFVatFormatEditorDisplay = NumberFormat.getInstance();
        sNFVatFormatEditorDisplay.setMinimumFractionDigits(3);
        sNFVatFormatEditorDisplay.setMaximumFractionDigits(VAT_FRACTIONS);
    }

    public static NumberFormat getNF(int format) {
        NumberFormat nf;
        switch (format) {
            case FMT_CONDENSED_DISPLAY:
                nf = sNFVatFormatDisplay;
                break;
            case FMT_EDITOR_DISPLAY:
                nf = sNFVatFormatEditorDisplay;
                break;
            case FMT_BACKEND:
            // Unknown format values fall back to the backend format; all three fields are null
            // until configChanged has run.
            default:
                nf = sNFVatFormatBackend;
        }

        return nf;
    }

    public static BigDecimal getVatRate(int id, UserModel user) {
        BigDecimal rate = BigDecimal.ZERO;
        // An id the user has no rate for yields zero rather than null.
        VatRate vatRate = user.getVatRate(id);
        if (vatRate != null) {
            rate = vatRate.getRateValue();
        }

        return rate;
    }

    public static boolean isValid(VatRate vatRate) {
        return vatRate.getRate() != null && !vatRate.getDescription().isEmpty();
    }

    private static void throwNullVatIdException(final List<VatRate> vatRates) {
        StringBuilder sb = new StringBuilder();
        sb.append("List of vat rates: " + vatRates);
        for (VatRate vatRate : vatRates) {
            if (vatRate.getId() == null) {
                sb.append("\nThe following vat rate has null id: " + vatRate.toString());
            }
        }
        throw new IllegalStateException(sb.toString());
    }

}

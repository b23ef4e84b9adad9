package com.fenvevo.merchant.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.text.InputFilter;
import android.widget.EditText;

import com.fenvevo.merchant.reader.api.SumUpState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/** The SDK's feature flags, locale parameters and number input filter. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void aFlagTheAppDoesNotDeclareStaysOff() {
        SumUpState.init(RuntimeEnvironment.getApplication());
        FeatureUtils.setFeature(FeatureUtils.FEATURE_SUMUP_2_0, true);
        assertFalse(FeatureUtils.isFeatureEnabled(FeatureUtils.FEATURE_SUMUP_2_0));
    }

    @Test
    public void addsLocaleAndLanguageToAUrl() {
        Locale before = Locale.getDefault();
        Locale.setDefault(new Locale("de", "AT"));
        try {
            assertEquals("https://example.test/help?locale=de_AT&lang=de",
                    LocaleUtils.appendUrlWithLanguageAndLocaleParameters("https://example.test/help").toString());
            assertEquals("de-at", LocaleUtils.getLowerCaseLocale());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void aPercentageFieldTakesOneToHundredOnly() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.setFilters(new InputFilter[]{TextUtil.createPercentageInputFilter()});
        field.append("0");
        assertEquals("", field.getText().toString());
        field.append("1");
        field.append("5");
        assertEquals("15", field.getText().toString());
        field.append("0");
        assertEquals("15", field.getText().toString());
    }
}

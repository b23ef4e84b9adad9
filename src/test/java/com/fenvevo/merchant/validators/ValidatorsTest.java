package com.fenvevo.merchant.validators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.reader.api.SumUpState;
import com.fenvevo.merchant.serverdriven.model.Validation;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The card-entry validators' rules: pattern, Luhn, required or optional, the pattern while typing, the expiry. */
@RunWith(RobolectricTestRunner.class)
public class ValidatorsTest {

    private Activity activity;

    @Before
    public void start() {
        SumUpState.init(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private EditText field(String text) {
        EditText field = new EditText(activity);
        field.setText(text);
        return field;
    }

    private static Validation validation(String json) throws Exception {
        return JsonHelperFactory.getParser().parseModel(json.replace('\'', '"'), Validation.class);
    }

    @Test
    public void aFieldIsCheckedOnItsPatternTheLuhnDigitAndWhetherItIsRequired() throws Exception {
        Validation card = validation("{'regex':'[0-9]{12,19}','type':'LUHN','optional':false,'error_message':'wrong'}");
        assertTrue(new FieldValidator(field("4111 1111 1111 1111"), card).validate());
        EditText luhn = field("4111 1111 1111 1112");
        assertFalse(new FieldValidator(luhn, card).validate());
        assertEquals("wrong", luhn.getError().toString());
        assertFalse(new FieldValidator(field("4111"), card).validate());

        Validation optional = validation("{'optional':true}");
        assertTrue(new FieldValidator(field(""), optional).isValid());
        Validation required = validation("{'optional':false}");
        assertFalse(new FieldValidator(field(""), required).isValid());

        // a text that breaks the pattern while typing stays refused, and is marked at once
        EditText typed = field("");
        FieldValidator typing = new FieldValidator(typed,
                validation("{'regex_during_typing':'[0-9]*','error_during_typing':'digits only','optional':true}"));
        typed.setText("12a");
        assertEquals("digits only", typed.getError().toString());
        assertFalse(typing.validate());
        typed.setText("12");
        assertNull(typed.getError());
        assertTrue(typing.validate());
    }

    @Test
    public void anExpiryIsRefusedOnceItsMonthHasPassed() throws Exception {
        Validation month = validation("{'regex':'0[1-9]|1[0-2]','optional':false,'error_message':'month'}");
        Validation twoDigits = validation("{'regex':'[0-9]{2}','optional':false}");
        Calendar now = Calendar.getInstance();
        String thisMonth = String.format("%02d", now.get(Calendar.MONTH) + 1);
        String thisYear = String.format("%02d", now.get(Calendar.YEAR) % 100);
        String lastYear = String.format("%02d", now.get(Calendar.YEAR) % 100 - 1);

        assertTrue(expiry(month, twoDigits, thisMonth, thisYear).validate());
        EditText expiredMonth = field("12");
        ExpiryValidator expired = new ExpiryValidator(new FieldValidator(expiredMonth, month), expiredMonth,
                new FieldValidator(field(lastYear), twoDigits), field(lastYear), "expired");
        assertFalse(expired.validate());
        assertEquals("expired", expiredMonth.getError().toString());
        // a month that is no month is refused by its field, before the date is looked at
        EditText thirteen = field("13");
        assertFalse(new ExpiryValidator(new FieldValidator(thirteen, month), thirteen,
                new FieldValidator(field(thisYear), twoDigits), field(thisYear), "expired").validate());
        assertEquals("month", thirteen.getError().toString());
    }

    @Test
    public void aCroatianMobileNumberIsAcceptedAndNormalisedWithTheCroatianDialCode() {
        assertTrue(PhoneNumberValidator.isPhoneValid("+385 91 234 5678", null, "HR"));
        assertEquals("00385912345678", PhoneNumberValidator.normalisePhoneNumber("091 234 5678", "HR"));
    }

    private ExpiryValidator expiry(Validation month, Validation year, String monthText, String yearText) {
        EditText monthField = field(monthText);
        EditText yearField = field(yearText);
        return new ExpiryValidator(new FieldValidator(monthField, month), monthField,
                new FieldValidator(yearField, year), yearField, "expired");
    }
}

package com.fenvevo.merchant.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextWatcher;
import android.support.v7.app.AlertDialog;
import android.util.Patterns;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.R;

import java.io.InputStream;
import java.util.Set;
import java.util.UUID;

/** Small helpers of the SDK: values from parameters, resources, messages and the log-out. */
public class Utils {

    /** A Runnable that carries the one value it works on. */
    public static abstract class RunnableWithArgument<T> implements Runnable {

        private final T mArgument;

        public RunnableWithArgument(T argument) {
            mArgument = argument;
        }

        public T getArgument() {
            return mArgument;
        }
    }

    /** A TextWatcher that acts only once the text has changed. */
    public static abstract class AfterTextChangedOnlyTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /** The Luhn check digit test of a card number. */
    public static class LuhnCheck {

        public static boolean isValid(String number) {
            int sum = 0;
            boolean doubled = false;
            for (int i = number.length() - 1; i >= 0; i--) {
                int digit = Character.digit(number.charAt(i), 10);
                if (digit < 0) {
                    return false;
                }
                if (doubled) {
                    digit *= 2;
                    if (digit > 9) {
                        digit -= 9;
                    }
                }
                sum += digit;
                doubled = !doubled;
            }
            return !number.isEmpty() && sum % 10 == 0;
        }
    }

    /** Gives this installation's id, made once and kept in the preferences. */
    public static class DeviceUuidFactory {

        private static final String PREFS_FILE = "device_id.xml";
        private static final String PREFS_DEVICE_ID = "device_id";

        public UUID getDeviceUuid() {
            SharedPreferences prefs = CoreState.Instance().getContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            String id = prefs.getString(PREFS_DEVICE_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(PREFS_DEVICE_ID, id).apply();
            }
            return UUID.fromString(id);
        }
    }

    public static String getString(int resId) {
        return CoreState.Instance().getContext().getString(resId);
    }

    /** The value as text, or null for none. */
    public static String getString(Object value) {
        return value == null ? null : value.toString();
    }

    /** The value as a number, or NaN where it is none. */
    public static double getDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /** True for a true Boolean and for the texts "true" and "1". */
    public static boolean getBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = String.valueOf(value);
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    /** The text as an int, or 0 where it is none. */
    public static int asInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public static int compare(int lhs, int rhs) {
        return Integer.compare(lhs, rhs);
    }

    /** The number with all but its last unmaskedDigits characters shown as '*'. */
    public static String maskNumber(String number, int unmaskedDigits) {
        if (number == null) {
            return null;
        }
        int masked = Math.max(0, number.length() - unmaskedDigits);
        StringBuilder out = new StringBuilder(number.length());
        for (int i = 0; i < masked; i++) {
            out.append('*');
        }
        return out.append(number.substring(masked)).toString();
    }

    public static Set<String> getUriQueryParameterNames(Uri uri) {
        return uri.getQueryParameterNames();
    }

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Sets {@code options.inSampleSize} to the largest power of two that keeps the decoded image
     * at least width x height.
     */
    public static void calculateSamplingSize(BitmapFactory.Options options, InputStream stream, int width, int height) {
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(stream, null, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
    }

    public static void showMessage(Context context, String message, String title) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.sumup_btn_ok, null)
                .show();
    }

    public static void showMessage(Context context, String message) {
        showMessage(context, message, null);
    }

    /** Shows a message; the runnable runs when it is dismissed. */
    public static void showMessage(Context context, String message, String title, final Runnable onDismiss) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.sumup_btn_ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        onDismiss.run();
                    }
                })
                .show();
    }

    /** "phone" or "tablet", as the device is. */
    public static String getPhoneOrTablet(Context context) {
        return context.getString(context.getResources().getBoolean(R.bool.isTablet)
                ? R.string.sumup_device_tablet : R.string.sumup_device_phone);
    }

    /** Asks whether to send to a number that is not one of the business's country; yes runs the listener. */
    public static void showPhoneNumberConfimationDialog(Context context, String phoneNumber, String countryCode,
                                                        String countryName, DialogInterface.OnClickListener onConfirm) {
        new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.sumup_phone_number_confirmation, phoneNumber, countryName, countryCode))
                .setPositiveButton(R.string.sumup_btn_yes, onConfirm)
                .setNegativeButton(R.string.sumup_btn_no, null)
                .show();
    }

    /** Forgets the merchant's session and stored password. */
    public static void logout() {
        CoreState.Instance().get(UserModel.class).clearAccessToken();
        CoreState.Instance().getUserPreferences().setHashedPassword(null);
    }
}

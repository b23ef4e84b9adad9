/*
 * Login helpers that read stored credentials from the user preferences and the user model kept by
 * CoreState, offer the device's account names that look like email addresses as suggestions, and
 * show the login failure dialog.
 */
package com.fenvevo.merchant.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.managers.PreferencesManager;

import java.util.TreeSet;

public class LoginUtils {

    /**
     * Checks if the user has his email and hashed password stored or, in the SDK, has an
     * access token
     **/
    public static boolean canLogInImmediately() {
        final PreferencesManager userPrefs = CoreState.Instance().getUserPreferences();
        final UserModel userModel = CoreState.Instance().get(UserModel.class);
        // && binds tighter than ||, so this is true when both the email and the hashed password
        // are stored, or, in SDK mode only, when an access token exists.
        return userPrefs.getEmailAddress() != null && userPrefs.getHashedPassword() != null ||
                (CoreState.isSDK() && userModel.APIInformation().getAccessToken() != null);
    }

    public static ArrayAdapter<String> getEmailAddressAdapter(Context context) {
        // The TreeSet drops duplicate account names and keeps the suggestions sorted
        // alphabetically.
        TreeSet<String> emails = new TreeSet<>();
        Account[] accounts = AccountManager.get(context).getAccounts();
        for (Account account : accounts) {
            String email = account.name;
            // Account names that fail the email check are left out of the list.
            if (Utils.isEmailValid(email)) {
                emails.add(email);
            }
        }
        return new ArrayAdapter<>(context, R.layout.login_email_row, emails.toArray(new String[emails.size()]));
    }

    /**
     * @brief Checks if we have an email address in the preferences store.
     * @return boolean
     */
    public static boolean isEmailAddressStored() {
        final PreferencesManager userPrefs = CoreState.Instance().getUserPreferences();
        return userPrefs.getEmailAddress() != null;
    }

    public static void showLoginFailedDialog(final Activity parentActivity, DialogInterface.OnClickListener onClickListener) {
        // The dialog cannot be cancelled, so it closes only through the OK button, which runs the
        // given listener.
        new AlertDialog.Builder(parentActivity)
                .setTitle(Utils.getString(R.string.sumup_login_failed_title))
                .setMessage(Utils.getString(R.string.sumup_login_failed_message))
                .setPositiveButton(R.string.sumup_btn_ok, onClickListener)
                .setCancelable(false)
                .create().show();
    }
}

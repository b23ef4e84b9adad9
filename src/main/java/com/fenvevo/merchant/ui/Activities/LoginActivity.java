package com.fenvevo.merchant.ui.Activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventLogin;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.util.LoginUtils;

import java.lang.ref.WeakReference;

/**
 * The SDK's login screen. Started with the extras {@code affiliate-key} and {@code access-token}
 * ({@link UserModel.APIInformation#init}); with a token it logs in with it, else the merchant
 * types e-mail and password. The result carries {@code smp-result-code}: 1 logged in,
 * 11 already logged in, 5 access token refused, 6 backend unreachable, 8 left without logging in.
 * A refused password shows the login-failed dialog and the merchant may try again.
 */
public class LoginActivity extends AppCompatActivity {

    public static final String EXTRA_AFFILIATE = "isAffiliate";

    private static WeakReference<LoginActivity> sInstance = new WeakReference<>(null);

    private UserModel mUserModel;
    private AutoCompleteTextView mEmailField;
    private EditText mPasswordField;
    private View mLoginButton;

    /** Finishes the login screen if one is open. */
    public static void finishStatic() {
        LoginActivity activity = sInstance.get();
        if (activity != null) {
            activity.finish();
        }
    }

    /** Opens the login screen again once the backend no longer takes the access token. */
    public static void startForExpiredAccessToken(boolean isAffiliate) {
        Context context = CoreState.Instance().getContext();
        CoreState.Instance().get(UserModel.class).clearAccessToken();
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(EXTRA_AFFILIATE, isAffiliate);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.SumUpTheme);
        super.onCreate(savedInstanceState);
        sInstance = new WeakReference<>(this);
        mUserModel = CoreState.Instance().get(UserModel.class);

        if (mUserModel.isLoggedIn()) {
            finishWithResult(11, "Already logged in");
            return;
        }

        if (getIntent().hasExtra("affiliate-key") || getIntent().hasExtra("access-token")) {
            mUserModel.APIInformation().init(getIntent());
        }

        setContentView(R.layout.activity_login);
        mEmailField = (AutoCompleteTextView) findViewById(R.id.login_email);
        mPasswordField = (EditText) findViewById(R.id.login_password);
        mLoginButton = findViewById(R.id.login_button);
        mEmailField.setAdapter(LoginUtils.getEmailAddressAdapter(this));
        String storedEmail = CoreState.Instance().getUserPreferences().getEmailAddress();
        if (storedEmail != null) {
            mEmailField.setText(storedEmail);
        }
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logInWithPassword();
            }
        });

        if (mUserModel.APIInformation().getAccessToken() != null) {
            setInProgress(true);
            mUserModel.logInWithAccessToken(new LoginHandler(true));
        }
    }

    @Override
    protected void onDestroy() {
        if (sInstance.get() == this) {
            sInstance.clear();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finishWithResult(8, "Not logged in");
    }

    private void logInWithPassword() {
        String email = mEmailField.getText().toString().trim();
        String password = mPasswordField.getText().toString();
        if (TextUtils.isEmpty(email)) {
            mEmailField.setError(getString(R.string.sumup_login_failed_message));
            mEmailField.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            mPasswordField.setError(getString(R.string.sumup_login_failed_message));
            mPasswordField.requestFocus();
            return;
        }
        setInProgress(true);
        CoreState.Instance().getUserPreferences().setUserName(email);
        mUserModel.logInWithPassword(email, password, true, new LoginHandler(false));
    }

    private void setInProgress(boolean inProgress) {
        mLoginButton.setEnabled(!inProgress);
        findViewById(R.id.progress_bar).setVisibility(inProgress ? View.VISIBLE : View.GONE);
    }

    private void finishWithResult(int resultCode, String message) {
        Intent intent = new Intent();
        intent.putExtra("smp-result-code", resultCode);
        intent.putExtra("smp-message", message);
        setResult(resultCode, intent);
        finish();
    }

    private class LoginHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventLogin> {

        private final boolean mWithAccessToken;

        LoginHandler(boolean withAccessToken) {
            mWithAccessToken = withAccessToken;
        }

        @Override
        public void onSuccess(rpcEventLogin event) {
            mUserModel.processLoginEvent(event);
            finishWithResult(1, "Logged in");
        }

        @Override
        public void onError(rpcEvent event) {
            Log.w("Login failed: " + event.getTechnicalErrorMessage());
            setInProgress(false);
            if (event.isIOError()) {
                finishWithResult(6, event.getPrintableErrorMessage());
            } else if (mWithAccessToken) {
                finishWithResult(5, event.getPrintableErrorMessage());
            } else {
                LoginUtils.showLoginFailedDialog(LoginActivity.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mPasswordField.setText("");
                    }
                });
            }
        }

        @Override
        public void showErrorMessage(rpcEvent event) {
            // the login screen tells of a failed login itself
        }
    }
}

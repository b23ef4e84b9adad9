/*
 * Settings screen where cash, mobile and card reader payment are turned on or off and a checkout
 * preference, which decides the card reader, is chosen. Each toggle sends a feature setting update
 * through the user model unless it would leave no method on, and UpdateSettingsHandler brings the
 * views back in line with the model when the reply arrives. Choosing a new preference first logs
 * in to the Adyen or Stone library when the preference needs it, then sends the change; on success
 * the matching reader setup activity is started. A successful setup result closes the hosting
 * activity.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.fenvevo.merchant.AdyenLibManager;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.CheckoutPreference;
import com.fenvevo.merchant.Models.FeatureSetting;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcActions.rpcActionUpdateSettings;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetDetails;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.StoneLibManager;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.helpers.ProgressDialogHelper;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.ui.Activities.MiuraSetupActivity;
import com.fenvevo.merchant.ui.Activities.PaxSetupActivity;
import com.fenvevo.merchant.ui.Activities.GarneTecSetupActivity;
import com.fenvevo.merchant.ui.Adapters.PaymentSettingAdapter;
import com.fenvevo.merchant.util.LoginUtils;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class PaymentSettingsFragment extends Fragment {
    @Inject
    UserModel mUserModel;
    @Inject
    ReaderLibManager mReaderLibManager;
    @Inject
    StoneLibManager mStoneLibManager;
    @Inject
    AdyenLibManager mAdyenLibManager;

    private CompoundButton mCashToggle;
    private CompoundButton mMobileToggle;
    private CompoundButton mReaderToggle;
    private ListView mReadersList;
    private PaymentSettingAdapter mAdapter;
    /**
     * Preference id of the last tapped row, read again by LoginDispatcher once a login succeeds.
     */
    private int mSelectedIdInt;
    /**
     * Processing dialog opened on a row tap and shared with the login callbacks and the preference
     * change handler.
     */
    private Dialog mProgressDialog;

    /**
     * Injection runs at construction, so the injected fields are set before onCreateView reads
     * them.
     */
    public PaymentSettingsFragment() {
        super();
        CoreState.Instance().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_payment_settings, container, false);

        FeatureSetting cashSetting = mUserModel.getCashPaymentFeatureSetting();
        FeatureSetting mobileSetting = mUserModel.getMobilePaymentFeatureSetting();
        FeatureSetting readerSetting = mUserModel.getReaderPaymentFeatureSetting();

        // A container is shown only when its setting may be changed, whether or not the setting is
        // on.
        v.findViewById(R.id.cash_payment_container).setVisibility(getVisibilityFromFeatureSetting(cashSetting));
        v.findViewById(R.id.mobile_payment_container).setVisibility(getVisibilityFromFeatureSetting(mobileSetting));
        v.findViewById(R.id.reader_payment_container).setVisibility(getVisibilityFromFeatureSetting(readerSetting));

        mReadersList = (ListView) v.findViewById(R.id.list_payment_types);
        // Unlike the containers, the reader list depends on the reader setting being ON.
        mReadersList.setVisibility(readerSetting == FeatureSetting.ON ? View.VISIBLE : View.GONE);

        // The reader toggle row is hidden when neither mobile nor cash may be changed.
        if (!mobileSetting.isChangeAllowed() && !cashSetting.isChangeAllowed())
            v.findViewById(R.id.reader_toggle_container).setVisibility(View.GONE);

        mCashToggle = (CompoundButton) v.findViewById(R.id.cash_payment_toggle);
        // The checked state is set before the listener is attached, so building the view sends no
        // update.
        mCashToggle.setChecked(isSettingOn(cashSetting));
        mCashToggle.setOnCheckedChangeListener(new ToggleCheckCheckedListener("cash_payment", HandlerType.CASH_TOGGLE));

        mMobileToggle = (CompoundButton) v.findViewById(R.id.mobile_payment_toggle);
        mMobileToggle.setChecked(isSettingOn(mobileSetting));
        mMobileToggle.setOnCheckedChangeListener(new ToggleCheckCheckedListener("mobile_payment", HandlerType.MOBILE_TOGGLE));

        mReaderToggle = (CompoundButton) v.findViewById(R.id.reader_payment_toggle);
        mReaderToggle.setChecked(isSettingOn(readerSetting));
        mReaderToggle.setOnCheckedChangeListener(new ToggleCheckCheckedListener("reader_payment", HandlerType.READER_TOGGLE));

        initAdapter();

        return v;
    }

    private int getVisibilityFromFeatureSetting(FeatureSetting setting)
    {
        if (setting.isChangeAllowed())
            return View.VISIBLE;
        else
            return View.GONE;
    }

    private void initAdapter() {
        // The click handler indexes into this same list by row position.
        final List<CheckoutPreference> preferences = mUserModel.getCheckoutPreferences();
        int selectedId = mUserModel.getSelectedCheckoutPreferenceId();

        mAdapter = new PaymentSettingAdapter(getActivity(), preferences, selectedId);
        mReadersList.setAdapter(mAdapter);
        // Checks the row of the currently selected preference, so the list opens on it.
        mReadersList.setItemChecked(mAdapter.getSelectedIndex(), true);
        mReadersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id is used as a checkout preference id and compared with the selected
                // one below.
                mSelectedIdInt = (int) id;

                // A different preference is changed on the server, while tapping the already
                // selected one reopens its reader setup instead.
                if (mSelectedIdInt != mUserModel.getSelectedCheckoutPreferenceId()) {
                    mProgressDialog = ProgressDialogHelper.getProcessingDialog(getActivity());

                    // Adyen and Stone readers need a library login first, after which
                    // LoginDispatcher sends the change or shows a failure. Preferences needing no
                    // login are changed at once.
                    if (preferences.get(position).includesMiuraAdyenReader())
                        mAdyenLibManager.login(mUserModel.getAdyenCredentials(), new LoginDispatcher());
                    else if (preferences.get(position).includesPaxStoneReader())
                        mStoneLibManager.login(mUserModel.getStoneCredentials(), false, new LoginDispatcher());
                    else
                        changeCheckoutPreference(mSelectedIdInt);
                } else {
                    // Checks run in order (GarneTec GMX, Air, Miura, Pax) and the first match
                    // wins; a preference with none of them does nothing.
                    if (preferences.get(position).includesGarneTecGmx()) {
                        startGarneTecGmxSetup();
                    } else if (preferences.get(position).includesGarneTecAir()) {
                        startGarneTecAirSetup();
                    } else if (preferences.get(position).includesMiuraAdyenReader()) {
                        // In SDK mode Miura setup is not started; a login failure dialog is shown
                        // instead.
                        if (CoreState.isSDK()) {
                            LoginUtils.showLoginFailedDialog(getActivity(), null);
                        } else {
                            startMiuraSetup();
                        }
                    } else if (preferences.get(position).includesPaxStoneReader()) {
                        startStoneSetup();
                    }
                }
            }
        });
    }

    private void changeCheckoutPreference(int id) {

        // The reply is handled as READER_CHANGE, using the dialog opened by the row tap.
        rpcActionUpdateSettings action = rpcActionUpdateSettings.changeCheckoutPreference(id);
        RpcEventProgressHelper.ResponseProgressHandler<rpcEventGetDetails> responseHandler =
                new UpdateSettingsHandler(mProgressDialog, HandlerType.READER_CHANGE);

        mUserModel.sendUserSettingsUpdate(action,responseHandler);
    }

    private boolean isSettingOn(FeatureSetting setting) {
        return setting == FeatureSetting.ON;
    }

    private void startGarneTecAirSetup() {
        // Request code 1001 marks GarneTec setups; onActivityResult treats it the same as 1002.
        Intent intent = GarneTecSetupActivity.getIntent(getActivity(), ReaderType.GARNETEC_AIR, CoreState.Instance().getUserPreferences().getGarneTecAirConnectionMode());
        startActivityForResult(intent, 1001);
    }

    private void startGarneTecGmxSetup() {
        // The connection mode stored in user preferences is passed on to the setup activity.
        ConnectionMode connectionMode = CoreState.Instance().getUserPreferences().getGarneTecGmxConnectionMode();
        Intent intent = GarneTecSetupActivity.getIntent(getActivity(), ReaderType.GARNETEC_GMX, connectionMode);
        startActivityForResult(intent, 1001);
    }

    private void startMiuraSetup() {
        // Miura and Pax setups share request code 1002, and both getIntent calls pass false.
        Intent intent = MiuraSetupActivity.getIntent(getActivity(), false);
        startActivityForResult(intent, 1002);
    }

    private void startStoneSetup() {
        Intent intent = PaxSetupActivity.getIntent(getActivity(), false);
        startActivityForResult(intent, 1002);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from one of the setup requests finishes the host activity, so a cancelled
        // setup leaves this screen open.
        if ((requestCode == 1001 || requestCode == 1002) && resultCode == Activity.RESULT_OK) {
            getActivity().finish();
        }
    }

    class UpdateSettingsHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventGetDetails> {

        private final HandlerType mHandlerType;

        /**
         * One constructor reuses the dialog opened by the row tap, and the other opens a new
         * processing dialog for toggle updates.
         */
        UpdateSettingsHandler(Dialog d, HandlerType handlerType) {
            super(d);
            mHandlerType = handlerType;
        }

        UpdateSettingsHandler(HandlerType handlerType) {
            super(ProgressDialogHelper.getProcessingDialog(PaymentSettingsFragment.this.getActivity()));
            mHandlerType = handlerType;
        }

        @Override
        public void onSuccess(rpcEventGetDetails result) {
            // On success only READER_CHANGE and READER_TOGGLE do work, since the cash and mobile
            // toggles already show their new state.
            switch (mHandlerType) {
                case READER_CHANGE:
                    // Refreshing from the model re-checks the row the model now holds as selected.
                    mAdapter.update(mUserModel.getCheckoutPreferences(), mUserModel.getSelectedCheckoutPreferenceId());
                    mReadersList.setItemChecked(mAdapter.getSelectedIndex(), true);
                    // After clearing, the hotplug listener is reinstalled only for a GMX
                    // preference in cable mode or a preference with none of the four readers; Air,
                    // Miura and Pax leave it off.
                    mReaderLibManager.clearHotPlugListener();

                    CheckoutPreference preference = mUserModel.getSelectedCheckoutPreference();

                    if (preference.includesGarneTecGmx()) {
                        // register hotplug listener only if we are in cable mode
                        if (CoreState.Instance().getUserPreferences().getGarneTecGmxConnectionMode() == ConnectionMode.CABLE) {
                            mReaderLibManager.installHotPlugListener();
                        }
                        startGarneTecGmxSetup();
                    } else if (preference.includesGarneTecAir()) {
                        startGarneTecAirSetup();
                    } else if (preference.includesMiuraAdyenReader()) {
                        startMiuraSetup();
                    } else if (preference.includesPaxStoneReader()) {
                        startStoneSetup();
                    } else {
                        mReaderLibManager.installHotPlugListener();
                    }

                    // forgetDevice runs for every preference, after any setup activity has been
                    // started.
                    mReaderLibManager.forgetDevice();
                    break;
                case READER_TOGGLE:
                    boolean readerSettingOn = isSettingOn(mUserModel.getReaderPaymentFeatureSetting());
                    // INVISIBLE keeps the list's space in the layout.
                    mReadersList.setVisibility(readerSettingOn ? View.VISIBLE : View.INVISIBLE);
                    break;
            }
        }

        @Override
        public void onError(rpcEvent result) {
            // On error each case resets its view to the value the model still holds, undoing the
            // user's change.
            switch (mHandlerType) {
                case READER_CHANGE:
                    mAdapter.update(mUserModel.getCheckoutPreferences(), mUserModel.getSelectedCheckoutPreferenceId());
                    mReadersList.setItemChecked(mAdapter.getSelectedIndex(), true);
                    break;
                case READER_TOGGLE:
                    mReaderToggle.setChecked(isSettingOn(mUserModel.getReaderPaymentFeatureSetting()));
                    break;
                case MOBILE_TOGGLE:
                    mMobileToggle.setChecked(isSettingOn(mUserModel.getMobilePaymentFeatureSetting()));
                    break;
                case CASH_TOGGLE:
                    mCashToggle.setChecked(isSettingOn(mUserModel.getCashPaymentFeatureSetting()));
                    break;
            }
        }
    }

    class LoginDispatcher implements AdyenLibManager.LoginCompleteListener, StoneLibManager.OnTaskCompleteListener {

        @Override
        public void onSuccess() {
            // The change is posted to the UI thread whatever thread the login callback arrives on,
            // because it works with views and dialogs.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    changeCheckoutPreference(mSelectedIdInt);
                }
            });
        }

        @Override
        public void onError(List<Object> errors) {
            // Both onError overloads dismiss the tap's dialog and show the login failure dialog,
            // and no preference change is sent.
            mProgressDialog.dismiss();
            LoginUtils.showLoginFailedDialog(getActivity(), null);
        }

        @Override
        public void onError() {
            mProgressDialog.dismiss();
            LoginUtils.showLoginFailedDialog(getActivity(), null);
        }
    }

    private class ToggleCheckCheckedListener implements CompoundButton.OnCheckedChangeListener {
        private final String mSettingName;
        private final HandlerType mHandlerType;

        public ToggleCheckCheckedListener(String settingName, HandlerType handlerType) {
            mSettingName = settingName;
            mHandlerType = handlerType;
        }

        /**
         * Collects the model values of the two settings this toggle does not own; for CASH_TOGGLE
         * that is reader and mobile.
         */
        private List<FeatureSetting> getOtherSettings() {
            List<FeatureSetting> settings = new ArrayList<>();

            if (mHandlerType != HandlerType.READER_TOGGLE)
                settings.add(mUserModel.getReaderPaymentFeatureSetting());

            if (mHandlerType != HandlerType.MOBILE_TOGGLE)
                settings.add(mUserModel.getMobilePaymentFeatureSetting());

            if (mHandlerType != HandlerType.CASH_TOGGLE)
                settings.add(mUserModel.getCashPaymentFeatureSetting());

            return settings;
        }

        /**
         * True when this toggle is being turned on or any other setting is ON. Example: turning
         * cash off while mobile is ON gives true, but with reader and mobile both OFF it gives
         * false.
         */
        private boolean isOnePaymentMethodSelected(boolean currentValue, List<FeatureSetting> otherSettings) {
            if (currentValue) {
                return true; // one payment selected
            }

            for (FeatureSetting s : otherSettings) {
                if (s == FeatureSetting.ON) {
                    return true;
                }
            }

            return false;
        }

        private void showPaymentMethodRequiredError(final CompoundButton compoundButton) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.sumup_error_payment_method_required)
                    .setMessage(R.string.error_payment_method_required_desc)
                    .setPositiveButton(R.string.sumup_btn_dismiss, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The listener is removed while the box is re-checked, so restoring it
                            // does not fire onCheckedChanged and send an update.
                            compoundButton.setOnCheckedChangeListener(null);
                            compoundButton.setChecked(true);
                            compoundButton.setOnCheckedChangeListener(ToggleCheckCheckedListener.this);
                        }
                    }).show();
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean enabled) {
            // The setting is sent under this toggle's name with the enum name, ON or OFF, as its
            // value.
            final FeatureSetting value = enabled ? FeatureSetting.ON : FeatureSetting.OFF;
            final List<FeatureSetting> otherSettings = getOtherSettings();

            // Turning the last ON method off is refused with a dialog whose button switches the
            // toggle back on; otherwise the update is sent with a handler that opens its own
            // dialog.
            if (isOnePaymentMethodSelected(enabled, otherSettings)) {
                rpcActionUpdateSettings action = rpcActionUpdateSettings.changeFeatureSetting(mSettingName, value.name());
                RpcEventProgressHelper.ResponseProgressHandler<rpcEventGetDetails> responseHandler = new UpdateSettingsHandler(mHandlerType);

                mUserModel.sendUserSettingsUpdate(action, responseHandler);
            } else {
                showPaymentMethodRequiredError(compoundButton);
            }
        }
    }

    /**
     * Tells UpdateSettingsHandler which view to refresh or revert.
     */
    private enum HandlerType {
        READER_CHANGE, READER_TOGGLE, CASH_TOGGLE, MOBILE_TOGGLE
    }
}

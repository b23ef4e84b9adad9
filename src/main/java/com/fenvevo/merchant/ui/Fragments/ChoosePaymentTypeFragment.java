/*
 * Shows a list of payment options taken from server-sent Screen data. When one is tapped, it
 * checks that location services are on, shows a confirmation dialog if the option has one, and
 * then moves to the next checkout screen. It does that by posting a ShowCheckoutScreenEvent with
 * the option's directive on the shared bus. The Screen arrives through
 * ChoosePaymentTypeFragmentBuilder arguments and is kept across recreation by Icepick. The click
 * listener stores the tapped position before onPaymentOptionSelected reads it.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.events.ShowCheckoutScreenEvent;
import com.fenvevo.merchant.location.LocationManager;
import com.fenvevo.merchant.serverdriven.model.ButtonData;
import com.fenvevo.merchant.serverdriven.model.Confirmation;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.ui.Adapters.PaymentTypeAdapter;
import com.fenvevo.merchant.util.Utils;

import icepick.Icepick;
import icepick.State;

import java.util.Map;

public class ChoosePaymentTypeFragment extends CheckoutFragment {

    /**
     * Supplementary info key for the text shown in the info label.
     */
    private static final String SUPP_INFO_KEY = "disabled_text";

    @State
    Screen mScreenData; //data describing options list and some presentation settings
    private int mPaymentOptionIndex; //position of the user's choice within mScreenData

    public static ChoosePaymentTypeFragment newInstance(Screen data) {
        return ChoosePaymentTypeFragmentBuilder.newChoosePaymentTypeFragment(data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the @State fields written in onSaveInstanceState;
        // ChoosePaymentTypeFragmentBuilder then injects the arguments into this fragment.
        Icepick.restoreInstanceState(this, savedInstanceState);
        ChoosePaymentTypeFragmentBuilder.injectArguments(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_choose_payment_type, parent, false);
        initAdapter(v);

        return v;
    }

    private void initAdapter(View v) {
        ListView list = (ListView) v.findViewById(R.id.list_payment_types);

        // If the "disabled_text" entry is missing or empty, fillSuppInfo leaves the info label as
        // the layout defines it.
        fillSuppInfo((TextView) v.findViewById(R.id.info_label), mScreenData.getSuppInfo(SUPP_INFO_KEY, String.class));

        // The "images" entry is passed on as a raw Map; the adapter receives it next to the button
        // list.
        Map images = mScreenData.getSuppInfo("images", Map.class);
        list.setAdapter(new PaymentTypeAdapter(getActivity(), mScreenData.getButtons(), images));

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is built from mScreenData.getButtons(), so the row position is also
                // the index into that list.
                mPaymentOptionIndex = position;
                onPaymentOptionSelected();
            }
        });
    }

    /**
     * Invoked when user taps on one of the payment options. Checks that location services are enabled, shows
     * confirmation if required and navigates to the next screen.
     */
    public void onPaymentOptionSelected() {
        final ButtonData selectedPaymentOption = mScreenData.getButtons().get(mPaymentOptionIndex);
        LocationManager lm = CoreState.Instance().get(LocationManager.class);

        // The result comes back through a callback. If location is enabled, the flow goes on. If
        // it is disabled and enableToCheckLocation is true, an alert is shown. If it is disabled
        // and enableToCheckLocation is false, nothing happens and the user stays on this screen.
        lm.areLocationServicesEnabled(new LocationManager.LocationStatusListener() {
            @Override
            public void onStatus(boolean enabled, boolean enableToCheckLocation) {
                if (enabled) {
                    // When a confirmation is shown, navigation waits for the dialog's buttons, so
                    // the directive is not posted here a second time.
                    if (!confirmationRequired(selectedPaymentOption)) {
                        postEventToChangeScreen(selectedPaymentOption.getDirective());
                    }
                } else {
                    if (enableToCheckLocation) {
                        showCustomDialogAlert();
                    }
                }
            }
        }, getActivity());
    }

    /**
     * Some payment options require confirmation before continuing.
     *
     * @param selectedButton the user's selection
     * @return true if confirmation was shown.
     */
    private boolean confirmationRequired(final ButtonData selectedButton) {
        if (selectedButton.hasValidConfirmation()) {
            Runnable runOnAgree = new Runnable() {
                @Override
                public void run() {
                    postEventToChangeScreen(selectedButton.getDirective());
                }
            };

            // Without a cancel directive this stays null, and the negative button then just closes
            // the dialog without changing the screen.
            Runnable runOnCancel = selectedButton.hasCancelDirective() ? new Runnable() {
                @Override
                public void run() {
                    postEventToChangeScreen(selectedButton.getCancelDirective());
                }
            } : null;

            showConfirmationDialog(selectedButton.getConfirmation(), runOnAgree, runOnCancel);

            return true;
        }

        return false;
    }

    /**
     * Pops up a dialog (YES/No)
     *
     * @param confirmation The confirmation
     * @param runOnAgree runnable to be executed after positive reply
     * @param runOnCancel runnable to be executed after negative reply
     */
    private void showConfirmationDialog(Confirmation confirmation, final Runnable runOnAgree, final Runnable runOnCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // A null listener still shows the negative button, but tapping it only dismisses the
        // dialog.
        DialogInterface.OnClickListener cancelListener = runOnCancel != null ? new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                runOnCancel.run();
            }
        } : null;

        // Because the dialog cannot be cancelled, back or an outside tap cannot close it; the user
        // has to pick one of the two buttons.
        builder.setCancelable(false)
                .setMessage(confirmation.getNotification().getMessage())
                .setTitle(confirmation.getNotification().getTitle())
                .setPositiveButton(confirmation.getOkText(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runOnAgree.run();
                    }

                })
                .setNegativeButton(confirmation.getCancelText(), cancelListener);

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void postEventToChangeScreen(Directive directive) {
        // Screen changes happen through a bus event rather than here, so whatever listens for
        // ShowCheckoutScreenEvent decides which screen comes next.
        CoreState.getBus().post(new ShowCheckoutScreenEvent(directive));
    }

    public void fillSuppInfo(TextView tv, String suppInfo) {
        // TextUtils.isEmpty treats both null and "" as empty, so the label is left untouched in
        // either case.
        if (!TextUtils.isEmpty(suppInfo)) {
            tv.setText(suppInfo);
            tv.setVisibility(View.VISIBLE);
        }
    }

    public void showCustomDialogAlert() {
        Utils.showMessage(getActivity(), getString(R.string.Err_NoRecentGeoLocationReceived),
                getString(R.string.sumup_geolocation_unavailable_title));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves mScreenData so that the Icepick.restoreInstanceState call in onCreate can bring it
        // back.
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public String getTitle() {
        // getTitle can be called while mScreenData is still unset; in that case it returns null.
        if (mScreenData != null) {
            return mScreenData.getTitle();
        }
        return null;
    }
}

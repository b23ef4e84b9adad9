/*
 * Shows a web page, named by the Screen's URL, in a WebView together with a continue button and an
 * optional switch. The page is reloaded each time the fragment resumes, with a spinner shown until
 * the page finishes. The WebViewClient is detached on pause, so page callbacks do not reach the
 * fragment while it is paused. Continue posts a ShowCheckoutScreenEvent with the first button's
 * directive. Toggling the switch posts a SendMerchantTutorialUpdateEvent carrying the switch ref
 * and its new value as Params.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.events.SendMerchantTutorialUpdateEvent;
import com.fenvevo.merchant.events.ShowCheckoutScreenEvent;
import com.fenvevo.merchant.serverdriven.model.ButtonData;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Params;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.util.WebViewUtils;

import icepick.Icepick;
import icepick.State;

public class InformationFragment extends CheckoutFragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Saved with Icepick in onSaveInstanceState, but onCreate reassigns it from the fragment
     * arguments right after restoring.
     */
    @State
    Screen mScreenData;
    private WebView mWebView;

    public static Fragment newInstance(Screen screenData) {
        return InformationFragmentBuilder.newInformationFragment(screenData);
    }

    @Override
    public String getTitle() {
        if (mScreenData != null) {
            return mScreenData.getTitle();
        }
        return null;
    }

    /**
     * Packs the switch's ref and its new checked state, the two values the update event carries.
     */
    private Params gatherInput(final boolean isChecked) {
        final Params params = new Params();
        params.put(Params.Key.SWITCH_REF, mScreenData.getSwitchControl().getRef());
        params.put(Params.Key.SWITCH_VALUE, isChecked);
        return params;
    }

    private void setProgressSpinnerVisible(boolean visible) {
        // Goes through getView, so it only works while the fragment's view exists; it is called
        // from onResume and from the page-finished callback.
        getView().findViewById(R.id.webview_spinner).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
        InformationFragmentBuilder.injectArguments(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View returnView = inflater.inflate(R.layout.fragment_information, container, false);
        mWebView = (WebView) returnView.findViewById(R.id.webview);
        final WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        setUpContinueButton(returnView);
        setUpSwitchControl(returnView);
        return returnView;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mWebView != null) {
            // Dropping the client on pause stops onPageFinished from touching the spinner while
            // paused; onResume installs a fresh client.
            mWebView.setWebViewClient(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The spinner is shown before the load begins and is hidden by TinyWebViewClient once a
        // page finishes.
        setProgressSpinnerVisible(true);
        mWebView.setWebViewClient(new TinyWebViewClient());
        // Loads with the extra headers from WebViewUtils on every resume, so returning to this
        // screen fetches the page again.
        mWebView.loadUrl(mScreenData.getUrl(), WebViewUtils.getSumUpHeader());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    private void setUpContinueButton(View mainView) {
        // Only the first button is used, so the screen must provide at least one; an empty list
        // throws IndexOutOfBoundsException here.
        final ButtonData buttonData = mScreenData.getButtons().get(0);
        final Button continueBtn = (Button) mainView.findViewById(R.id.continue_btn);
        continueBtn.setText(buttonData.getName());
        continueBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CoreState.getBus().post(new ShowCheckoutScreenEvent(buttonData.getDirective()));
            }

        });
    }

    private void setUpSwitchControl(View mainView) {
        // Without a switch control, the whole switch row is hidden and no listener is attached.
        if (!mScreenData.hasSwitchControl()) {
            mainView.findViewById(R.id.switch_control_root).setVisibility(View.GONE);
            return;
        }
        ((TextView) mainView.findViewById(R.id.switch_control_text)).setText(mScreenData.getSwitchControl().getText());
        final CompoundButton switchControl = (CompoundButton) mainView.findViewById(R.id.switch_control);
        // The default value is set before the listener is attached, so the initial state does not
        // post an update event.
        switchControl.setChecked(mScreenData.getSwitchControl().getDefaultValue());
        switchControl.setOnCheckedChangeListener(this);

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        final Params params = gatherInput(isChecked);
        final Directive directive = mScreenData.getSwitchControl().getDirective();
        CoreState.getBus().post(new SendMerchantTutorialUpdateEvent(directive, null, params));

    }

    /**
     * Only hides the spinner when a page finishes; all other WebViewClient behaviour keeps its
     * defaults.
     */
    private class TinyWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            setProgressSpinnerVisible(false);
        }

    }
}

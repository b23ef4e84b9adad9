package com.fenvevo.merchant.ui.Fragments;

import android.support.v4.app.Fragment;

import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.serverdriven.FlowState;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.serverdriven.model.SignatureData;

/**
 * Makes the fragment that shows a screen the backend names, by the screen's type; null for a
 * type that has no screen here.
 */
public final class CheckoutFragmentFactory {

    private CheckoutFragmentFactory() {
    }

    public static Fragment createScreenFragment(Screen screen, FlowState flowState) {
        if (screen.getType() == null) {
            return null;
        }
        switch (screen.getType()) {
            case PAYMENT_OPTIONS:
                return ChoosePaymentTypeFragment.newInstance(screen);
            case INFORMATION:
                return InformationFragment.newInstance(screen);
            case READ_CARD:
                return ReadCardFragment.newInstance(screen, flowState);
            case SMS_ENTRY:
                return SmsEntryFragment.newInstance(screen);
            case MANUAL_PAYMENT:
                return ManualEntryFragment.newInstance(screen);
            case APP_SELECT:
                return ApplicationSelectionFragment.newInstance(screen);
            case TX_FAILED:
                return TxFailedFragment.newInstance(screen);
            case SIGNATURE:
                return SignatureFragment.newInstance(signatureData(screen));
            case RECEIPT:
                return new ReceiptFragmentBuilder(OrderModel.Instance().getTransaction().getTxCode()).screenData(screen).build();
            default:
                return null;
        }
    }

    /**
     * The signature screen the backend names: its supp_info names the signature type (credit card
     * when it names none), its title is the business signed to, its text the legal text.
     */
    private static SignatureData signatureData(Screen screen) {
        SignatureData data = new SignatureData();
        String type = screen.getSuppInfo(SignatureData.SIGNATURE_SCREEN_TYPE, String.class);
        data.setType(type == null ? SignatureData.Type.SIGNATURE_CREDIT : SignatureData.Type.valueOf(type));
        data.setToBusiness(screen.getTitle());
        data.setLegalText(screen.getText());
        return data;
    }
}

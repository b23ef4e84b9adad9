package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.serverdriven.model.Screen;

/**
 * The success screen of a checkout: shows the transaction code and hands the successful result
 * back to the caller when dismissed.
 */
public class ReceiptFragment extends CheckoutFragment {

    Screen mScreenData;
    String mTransactionCode;

    public static ReceiptFragment newInstance(String transactionCode) {
        return ReceiptFragmentBuilder.newReceiptFragment(transactionCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReceiptFragmentBuilder.injectArguments(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_receipt, container, false);
        ((TextView) view.findViewById(R.id.receipt_tx_code)).setText(mTransactionCode);
        if (mScreenData != null && mScreenData.getMessage() != null) {
            ((TextView) view.findViewById(R.id.receipt_message)).setText(mScreenData.getMessage());
        }
        view.findViewById(R.id.receipt_done_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAffiliateResponseSuccessWithoutReceipt();
            }
        });
        return view;
    }

    @Override
    public String getTitle() {
        return mScreenData != null ? mScreenData.getTitle() : null;
    }
}

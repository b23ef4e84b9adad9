package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.ui.Views.TerminalMoneyTextView;

import java.math.BigDecimal;

/**
 * The cash payment screen: shows the order total and reports to its listener when the cash is
 * entered (taken) or the payment cancelled.
 */
public class TerminalFragment extends CheckoutFragment {

    public interface OnEnterListener {
        void onEnter(BigDecimal amount, int tipColumnWidth, String screenName);

        void onCancel();
    }

    private OnEnterListener mOnEnterListener;

    public void setOnEnterListener(OnEnterListener listener) {
        mOnEnterListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_terminal, container, false);
        final BigDecimal amount = OrderModel.Instance().getGrossAmount();
        TerminalMoneyTextView amountView = (TerminalMoneyTextView) view.findViewById(R.id.terminal_amount);
        amountView.setCurrency(OrderModel.Instance().getCurrency());
        amountView.setAmount(amount);
        view.findViewById(R.id.terminal_enter_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnEnterListener != null) {
                    mOnEnterListener.onEnter(amount, 0, getTag());
                }
            }
        });
        view.findViewById(R.id.terminal_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnEnterListener != null) {
                    mOnEnterListener.onCancel();
                }
            }
        });
        return view;
    }

    @Override
    public String getTitle() {
        return null;
    }
}

/*
 * Packs a card-reader payment flow state and a screen description into a Bundle and hands it to a
 * new ReadCardFragment as its arguments. Later, injectArguments reads both values back into the
 * fragment's fields. The static factory is a shortcut for the constructor plus build.
 */
package com.fenvevo.merchant.reader.ui.fragments;

import android.os.Bundle;

import com.fenvevo.merchant.reader.serverdriven.CardReaderPaymentFlowState;
import com.fenvevo.merchant.reader.serverdriven.model.Screen;

public final class ReadCardFragmentBuilder {

    private final Bundle mArguments = new Bundle();

    /**
     * Both values are stored as Serializable under fixed keys that injectArguments reads back, so
     * the key strings must match there.
     */
    public ReadCardFragmentBuilder(CardReaderPaymentFlowState cardReaderPaymentFlowState, Screen screenData) {
        mArguments.putSerializable("cardReaderPaymentFlowState", cardReaderPaymentFlowState);
        mArguments.putSerializable("screenData", screenData);
    }

    public static ReadCardFragment newReadCardFragment(CardReaderPaymentFlowState cardReaderPaymentFlowState, Screen screenData) {
        return new ReadCardFragmentBuilder(cardReaderPaymentFlowState, screenData).build();
    }

    public final ReadCardFragment build() {
        ReadCardFragment fragment = new ReadCardFragment();
        fragment.setArguments(this.mArguments);
        return fragment;
    }

    static final void injectArguments(ReadCardFragment instance) {
        Bundle args = instance.getArguments();
        if (args == null) {
            throw new IllegalStateException("No arguments set");
        } else {
            // Only the key's presence is checked, so a null passed to the constructor gets through
            // and leaves the field null.
            if (!args.containsKey("cardReaderPaymentFlowState")) {
                throw new IllegalStateException("required argument cardReaderPaymentFlowState is not set");
            }
            instance.mCardReaderPaymentFlowState = (CardReaderPaymentFlowState) args.getSerializable("cardReaderPaymentFlowState");
            if (!args.containsKey("screenData")) {
                throw new IllegalStateException("required argument screenData is not set");
            }
            instance.mScreenData = (Screen) args.getSerializable("screenData");
        }
    }
}

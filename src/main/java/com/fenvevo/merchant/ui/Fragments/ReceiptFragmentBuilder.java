/*
 * Builds a ReceiptFragment whose arguments Bundle holds a required transaction code and an
 * optional serialized Screen, then copies those arguments back into the fragment's fields. The
 * constructor or newReceiptFragment fills the Bundle, screenData may add to it, and build attaches
 * it; injectArguments needs those arguments already set on the fragment.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import com.fenvevo.merchant.serverdriven.model.Screen;

public final class ReceiptFragmentBuilder
{
    private final Bundle mArguments = new Bundle();

    @SuppressWarnings("UnusedDeclaration")
    static final void injectArguments(final ReceiptFragment receiptFragment)
    {
        final Bundle args = receiptFragment.getArguments();

        if(args == null)
        {
            throw new IllegalStateException("No arguments set");
        }

        // screenData is optional; when absent, mScreenData is left untouched.
        if(args.containsKey("screenData"))
        {
            receiptFragment.mScreenData = (Screen) args.getSerializable("screenData");
        }
        // Only a missing key throws; a transactionCode put as null passes this check and yields
        // null.
        if(args.containsKey("transactionCode"))
        {
            receiptFragment.mTransactionCode = args.getString("transactionCode");
        }
        else
        {
            throw new IllegalStateException("required argument transactionCode is not set");
        }
    }

    public ReceiptFragmentBuilder(final String transactionCode)
    {
        mArguments.putString("transactionCode", transactionCode);
        return;
    }

    public final ReceiptFragment build()
    {
        final ReceiptFragment fragment = new ReceiptFragment();
        fragment.setArguments(mArguments);
        return fragment;
    }

    @SuppressWarnings("UnusedDeclaration")
    public static ReceiptFragment newReceiptFragment(final String transactionCode)
    {
        return new ReceiptFragmentBuilder(transactionCode).build();
    }

    public final ReceiptFragmentBuilder screenData(final Screen value)
    {
        mArguments.putSerializable("screenData", value);
        return this;
    }
}

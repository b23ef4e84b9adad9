package com.fenvevo.merchant.ui.Fragments;

/**
 * The card payment screen of the POS vendor's reader (the checkout activity only asks whether
 * the current screen is one); the vendor's payment library draws it.
 */
public class AdyenCheckoutFragment extends SumUpBaseFragment {
}

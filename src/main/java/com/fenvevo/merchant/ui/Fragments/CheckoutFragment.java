/*
 * Base for checkout screens. It gives subclasses default lifecycle hooks, one managed dialog,
 * helpers that report results through a static sendAffiliateResponse call, and image loading from
 * a screen's supplementary info. On activity creation it shows the activity's order total bar
 * unless a subclass returns false from shouldShowTotalBar. On resume it copies getTitle into the
 * activity title, and on stop it dismisses whatever dialog showDialog last opened.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.api.LoadSumUpPaymentsActivity;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.util.BitmapUtils;
import com.fenvevo.merchant.util.KeyboardUtils;

import java.util.Map;

public abstract class CheckoutFragment extends SumUpBaseFragment {
	/**
	 * The dialog last passed to showDialog; only one is kept, and it is dismissed on stop or when
	 * another dialog replaces it.
	 */
	private Dialog mDialog;

	/**
	 * @return The title of the screen fragment using this {@link com.fenvevo.merchant.ui.Fragments.CheckoutFragment} instance
	 */
	public abstract String getTitle();

	public void handleActivityOnPause() {
		//Default implementation, can be overridden
	}

	public void handleActivityOnResume() {
		//Default implementation, can be overridden
	}

	public boolean handleOnBackPressed() {
		//Default implementation, can be overridden
		return false;
	}

	/**
	 * Clears the shared order pad, hides the keyboard and finishes the host activity; the fragment
	 * must still be attached, since getActivity is used twice.
	 */
	protected void cleanOrderTransactionDataAndFinish() {
		OrderModel.Instance().clearOrderPad();
		KeyboardUtils.hideKeyboard(getActivity());
		getActivity().finish();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (shouldShowTotalBar()) {
			showTotalBar();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getTitle() != null) {
			getActivity().setTitle(getTitle());
		}
	}

	@Override
	public void onStop() {
		dismissDialog();
		super.onStop();
	}

	/**
	 * Reports failure with the given code and transaction id. The two success helpers below send
	 * code 1 with a fixed message and differ only in the final flag.
	 */
	protected void sendAffiliateResponseError(final int requestCode, final String transactionId) {
		LoadSumUpPaymentsActivity.sendAffiliateResponse(getActivity(), requestCode, transactionId, false);
	}

	protected void sendAffiliateResponseSuccessWithReceipt() {
		LoadSumUpPaymentsActivity.sendAffiliateResponse(getActivity(), 1, "Transaction successful.", true);
	}

	protected void sendAffiliateResponseSuccessWithoutReceipt() {
		LoadSumUpPaymentsActivity.sendAffiliateResponse(getActivity(), 1, "Transaction successful.", false);
	}

	/**
	 * Looks up the images map in the screen's supplementary info, then the entry under
	 * imageViewKey, and lets BitmapUtils choose a URL for the current screen. The image view is
	 * left unchanged when any step yields null or when the URL does not start with http.
	 */
	protected void setUpImageView(final Screen screenData, ImageLoader imageLoader, final ImageView imageView, final String imageViewKey) {
		String imageUrl = null;

		final Map<String, Object> images = screenData.getSuppInfo("images", Map.class);
		if (images == null) {
			return;
		}
		@SuppressWarnings("unchecked")
		final Map<String, Object> image = (Map<String, Object>) images.get(imageViewKey);
		if (image != null) {
			imageUrl = BitmapUtils.getImageUrlForScreenConfiguration(getActivity(), image);
		}

		if (imageUrl != null && imageUrl.startsWith("http")) {
			imageLoader.displayImage(imageUrl, imageView);
		}
	}

	protected boolean shouldShowTotalBar() {
		return true;
	}

	public void showConfirmCancelPayment(android.content.DialogInterface.OnClickListener yesClickListener,
			android.content.DialogInterface.OnClickListener noClickListener) {
		final String title = getString(R.string.L10N_PaymentConfirmation_title_PaymentPending);
		final String message = getString(R.string.L10N_PaymentConfirmation_CancelCheckoutQuestion);

		// Not cancelable, so the user has to choose yes or no; the passed listeners decide what
		// each choice does.
		final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.sumup_btn_yes, yesClickListener)
				.setNegativeButton(R.string.sumup_btn_no, noClickListener)
				.create();

		showDialog(dialog);
	}

	public void showDialog(Dialog dialog) {
		// Dismissing first keeps at most one dialog from this fragment on screen.
		dismissDialog();
		mDialog = dialog;
		mDialog.show();
    }

	private void dismissDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	private void showTotalBar() {
		// The bar is looked up in the activity's layout, and hosts without it are skipped.
		final View orderTotalBar = getActivity().findViewById(R.id.order_total_bar);
		if (orderTotalBar != null) {
			orderTotalBar.setVisibility(View.VISIBLE);
		}
	}
}

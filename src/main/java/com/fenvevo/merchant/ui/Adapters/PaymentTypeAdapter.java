/*
 * Lists payment type buttons, each row showing the button name and an image; buttons marked
 * disabled become disabled rows. Images come from a map keyed by each button's ref, whose values
 * are themselves image maps. BitmapUtils picks a URL from that inner map for the current screen,
 * and the injected ImageLoader displays it. A placeholder drawable is shown whenever no http URL
 * is found.
 */
package com.fenvevo.merchant.ui.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.serverdriven.model.ButtonData;
import com.fenvevo.merchant.util.BitmapUtils;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class PaymentTypeAdapter extends BaseAdapter {

	private final List<ButtonData> mButtons;
	private final Context mContext;
	private final Map<String, Object> mImages;
	@Inject
	ImageLoader mImageLoader;

	public PaymentTypeAdapter(Context context, List<ButtonData> buttons, Map<String, Object> images) {
		CoreState.Instance().inject(this);
		mContext = context;
		mButtons = buttons;
		mImages = images;
	}

	@Override
	public int getCount() {
		return mButtons.size();
	}

	@Override
	public Object getItem(int position) {
		return mButtons.get(position);
	}

	@Override
	public long getItemId(int position) {
		// All rows share id 0, so rows are told apart only by position.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ButtonData item = (ButtonData) getItem(position);

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_choose_payment_type, parent, false);
		}

		final ViewGroup paymentTypeLayout = (ViewGroup) convertView.findViewById(R.id.payment_type_layout);

		ImageView paymentTypeImage = (ImageView) convertView.findViewById(R.id.payment_type_image);
		TextView paymentTypeName = (TextView) convertView.findViewById(R.id.payment_type_name);

		setImage(paymentTypeImage, item);
		paymentTypeName.setText(item.getName());
		// The inner layout's enabled state mirrors isEnabled, which the list uses to decide
		// whether a row can be clicked.
		paymentTypeLayout.setEnabled(isEnabled(position));
		return convertView;
	}

	private void setImage(ImageView paymentTypeImage, ButtonData item) {
		boolean imageLoaded = false;
		if (mImages != null) {
			// Each value in mImages is expected to be a nested image map; a value of another type
			// would fail this cast at the assignment.
			@SuppressWarnings("unchecked")
			final Map<String, Object> imageMap = (Map<String, Object>) mImages.get(item.getRef());
			if (imageMap != null) {
				String url = BitmapUtils.getImageUrlForScreenConfiguration(mContext, imageMap);
				if (url != null && url.startsWith("http")) {
					mImageLoader.displayImage(url, paymentTypeImage);
					imageLoaded = true;
				}
			}
		}
		// Cancelling first stops a load still pending for this recycled view from replacing the
		// placeholder afterwards.
		if (!imageLoaded) {
			mImageLoader.cancelDisplayTask(paymentTypeImage);
			paymentTypeImage.setImageResource(R.drawable.placeholder_payment);
		}
	}

	@Override
	public boolean isEnabled(int position) {
		return !((ButtonData) getItem(position)).isDisabled();
	}
}

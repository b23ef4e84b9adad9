/*
 * Shows a payment accessory icon in an ImageView and changes it as the card number is typed. The
 * constructor injects the image loader and maps each accessory that has multi-resolution images to
 * a URL chosen for the screen. An accessory without a regex becomes the default, and its icon is
 * shown at once. updateDrawableForInput then matches the input against each accessory's pattern
 * and shows the chosen icon through the same path.
 */
package com.fenvevo.merchant.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.serverdriven.model.Accessory;
import com.fenvevo.merchant.util.BitmapUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.inject.Inject;

/*
 * This code is responsible for updating the icon displayed in the card number entry field.
 */
public class CardIconUpdater {
    private Map<Accessory, String> mAccessoryIcons;
    private Accessory mDefaultAccessory;
    private final List<Accessory> mAccessories;
    @Inject
    ImageLoader mImageLoader;
    private final Context mContext;
    private final ImageView mImageView;

    public CardIconUpdater(Context context, ImageView imageView, List<Accessory> accessories) {
        // Injection must come before populateIconView, because setAccessoryIcon uses mImageLoader.
        CoreState.Instance().inject(this);

        mAccessories = accessories;
        mContext = context;
        mImageView = imageView;

        populateIconView();
    }

    private void decodeDrawable() {
        mAccessoryIcons = new HashMap<>();
        for (Accessory accessory : mAccessories) {
            Map<String, String> imageMultiRes = accessory.getImageMultiRes();
            if (imageMultiRes != null) {
                mAccessoryIcons.put(accessory, getIconUrl(imageMultiRes));

                // If several imaged accessories lack a regex, the last one in the list becomes the
                // default; accessories without images are never in the map and never default.
                if (accessory.getRegex() == null) {
                    mDefaultAccessory = accessory;
                }
            }
        }
    }

    private String getIconUrl(Map<String, String> images) {
        return BitmapUtils.getImageUrlForScreenConfiguration(mContext, images);
    }

    private void populateIconView() {
        decodeDrawable();
        setAccessoryIcon(mDefaultAccessory);
    }

    /**
     * Does nothing for null or an accessory missing from the map. The view is made visible even
     * when the URL does not start with "http", but the image then stays unchanged, and the view is
     * never hidden again.
     */
    private void setAccessoryIcon(Accessory accessory) {
        if (accessory != null && mAccessoryIcons.containsKey(accessory)) {
            mImageView.setVisibility(View.VISIBLE);

            String imageUrl = mAccessoryIcons.get(accessory);
            if (imageUrl != null && imageUrl.startsWith("http")) {
                mImageLoader.displayImage(imageUrl, mImageView);
            }
        }
    }

    /**
     * Updates the payment accessory icon displayed in the card payment section.
     */
    public void updateDrawableForInput(String input) {
        // Every accessory is tested and the last match in list order wins. find() matches anywhere
        // in the input, so "^4" matches "4111". With no match the default is shown again.
        Accessory currentOption = mDefaultAccessory;

        // if there is a match on the payment option, update current option
        for (Accessory paymentOption : mAccessories) {
            if (paymentOption.getRegexPattern() != null) {
                Matcher matcher = paymentOption.getRegexPattern().matcher(input);
                if (matcher.find()) {
                    currentOption = paymentOption;
                }
            }
        }

        // update icon if needed
        setAccessoryIcon(currentOption);
    }
}

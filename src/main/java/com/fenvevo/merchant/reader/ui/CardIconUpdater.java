/*
 * Shows a card icon in an ImageView and switches it as a card number is typed. On construction it
 * gets its ImageLoader injected and maps each accessory that has multi-resolution images to the
 * URL that suits this screen. It then shows the default accessory, which is the last mapped one
 * without a regex. updateDrawableForInput later picks the accessory whose regex matches the input
 * and loads its icon.
 */
package com.fenvevo.merchant.reader.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.fenvevo.merchant.reader.ReaderModuleCoreState;
import com.fenvevo.merchant.reader.serverdriven.model.Accessory;
import com.fenvevo.merchant.reader.util.BitmapUtils;

import imageloader.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class CardIconUpdater {

    @Inject
    ImageLoader mImageLoader;

    private Map<Accessory, String> mAccessoryIcons;
    private Accessory mDefaultAccessory;

    private final List<Accessory> mAccessories;
    private final Context mContext;
    private final ImageView mImageView;

    public CardIconUpdater(Context context, ImageView iconView, List<Accessory> accessories) {

        // Injection must come before populateIconView, which may call mImageLoader.
        ReaderModuleCoreState.Instance().
                inject(this);

        mAccessories = accessories;
        mContext = context;
        mImageView = iconView;

        populateIconView();
    }

    private void decodeDrawable() {

        mAccessoryIcons = new HashMap<>();
        for (Accessory accessory : mAccessories) {
            if (accessory.getImageMultiRes() != null) {
                final String iconUrl = getIconUrl(accessory.getImageMultiRes());
                // Keyed by Accessory equality, so accessories equal in image, image data and regex
                // share one entry and the later URL wins.
                mAccessoryIcons.put(
                        accessory, iconUrl);
                if (accessory.getRegex() == null)
                    mDefaultAccessory = accessory;
            }
        }
    }

    private String getIconUrl(final Map<String, String> imageMultiRes) {

        return BitmapUtils.getImageUrlForScreenConfiguration(mContext, imageMultiRes);
    }

    private void populateIconView() {

        decodeDrawable();
        setAccessoryIcon(mDefaultAccessory);
    }

    private void setAccessoryIcon(Accessory accessory) {

        // An accessory without multi-resolution images, or a null default, leaves the view
        // untouched. A URL that does not start with http makes the view visible but loads nothing.
        if (accessory != null && mAccessoryIcons.containsKey(accessory)) {
            mImageView.setVisibility(View.VISIBLE);

            final String iconUrl = mAccessoryIcons.get(accessory);
            if (iconUrl != null && iconUrl.startsWith("http")) {
                mImageLoader.loadImage(
                        iconUrl,
                        mImageView);
            }
        }
    }

    public void updateDrawableForInput(String cardNumber) {

        Accessory accessory = mDefaultAccessory;

        // go through all regexes and update the drawable
        for (Accessory acceptableAccessory : mAccessories) {
            // find() matches anywhere in the input, and a later match overwrites an earlier one:
            // with regexes ^4 and ^41, the input 4111 picks the second. A null cardNumber would
            // fail in matcher.
            if (acceptableAccessory.getRegexPattern() != null && acceptableAccessory.getRegexPattern().matcher(cardNumber).find()) {
                accessory = acceptableAccessory;
            }
        }

        // set accessory icon
        setAccessoryIcon(accessory);
    }
}

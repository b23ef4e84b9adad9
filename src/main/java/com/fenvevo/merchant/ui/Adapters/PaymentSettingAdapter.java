/*
 * Lists checkout preferences as selectable rows, each showing a title, an image loaded from a URL
 * and a marker for the selected entry. The selection is kept as a list index, found by matching
 * preference ids. It is recomputed whenever update swaps the list, and every row compares its
 * position with it to choose its text color and marker. Images go through the injected
 * ImageLoader, sized to the overlay view. If the overlay has not been laid out yet, loading waits
 * for the next global layout pass.
 */
package com.fenvevo.merchant.ui.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.CheckoutPreference;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.BitmapUtils;

import java.util.List;

import javax.inject.Inject;

public class PaymentSettingAdapter extends BaseAdapter {

    private final Context mContext;
    private final LayoutInflater mInflater;
    @Inject
    ImageLoader mImageLoader;
    private List<CheckoutPreference> mPreferences;
    /**
     * Index into mPreferences of the selected entry, or -1 when no preference has the requested
     * id, in which case no row is shown as selected.
     */
    private int mSelectedIndex;
    private final int mDefaultTextColor;
    private final int mSelectedTextColor;

    public PaymentSettingAdapter(Context context, List<CheckoutPreference> preferences, int selectedId) {
        // Injection runs before anything else, so mImageLoader is set before any row can be bound.
        CoreState.Instance().inject(this);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mPreferences = preferences;
        mDefaultTextColor = mContext.getResources().getColor(R.color.sumup_dark_grey);
        mSelectedTextColor = mContext.getResources().getColor(R.color.sumup_highlight);
        // Must follow the assignment of mPreferences, since findItemIndexById walks getCount and
        // getItemId over that list.
        mSelectedIndex = findItemIndexById(selectedId);
    }

    @Override
    public int getCount() {
        return mPreferences.size();
    }

    @Override
    public CheckoutPreference getItem(int position) {
        return mPreferences.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mPreferences.get(position).getId();
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CheckoutPreference item = getItem(position);

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_payment_preference, parent, false);
        }
        TextView readerName = (TextView) convertView.findViewById(R.id.payment_type_name);
        readerName.setText(item.getTitle());
        readerName.setTextColor(isSelected(position) ? mSelectedTextColor : mDefaultTextColor);
        ImageView checkMarkView = (ImageView) convertView.findViewById(R.id.selected_reader_overlay);
        ImageView readerImage = (ImageView) convertView.findViewById(R.id.payment_type_image);
        if (readerImage != null) {
            loadReaderImage(item, readerImage, checkMarkView);
        }
        // INVISIBLE rather than GONE keeps the overlay's size in layout, and displayImage sizes
        // the reader image from that size.
        checkMarkView.setVisibility(isSelected(position) ? View.VISIBLE : View.INVISIBLE);

        // A preference counts as configurable when any one of its three reader checks is true.
        final boolean isReaderConfigurable = item.includesGarneTecGmx() || item.includesGarneTecAir() || item.includesMiuraAdyenReader();
        // Layouts without a separate configurable indicator reuse the overlay: the selected
        // configurable row shows a cog and every other row a blue check mark. Layouts with the
        // indicator toggle it instead, showing it only on the selected configurable row.
        if (convertView.findViewById(R.id.selected_reader_configurable) == null) {
            checkMarkView.setImageResource(isSelected(position) && isReaderConfigurable
                    ? R.drawable.settings_cog : R.drawable.ic_checkmark_blue);
        } else {
            convertView.findViewById(R.id.selected_reader_configurable).setVisibility(isSelected(position) && isReaderConfigurable
                    ? View.VISIBLE : View.GONE);
        }
        return convertView;
    }

    public void update(final List<CheckoutPreference> preference, final int selctedId) {
        mPreferences = preference;
        // The index is recomputed against the new list; for example, if the selected id sits third
        // in the new list, mSelectedIndex becomes 2.
        mSelectedIndex = findItemIndexById(selctedId);
        notifyDataSetChanged();
    }

    private void displayImage(final String imageUrl, final ImageView readerImageView, final ImageView overlayView) {
        // Gives the reader image the overlay's current pixel size, so this call is only meaningful
        // once the overlay has been measured.
        readerImageView.setLayoutParams(new FrameLayout.LayoutParams(overlayView.getWidth(), overlayView.getHeight()));
        mImageLoader.displayImage(imageUrl, readerImageView);
    }

    /**
     * Linear search comparing the int id with getItemId's long. On duplicate ids the first match
     * wins, and -1 is returned for an empty list or when nothing matches.
     */
    private int findItemIndexById(final int id) {
        for (int i = 0; i < getCount(); i++) {
            if (getItemId(i) == id) {
                return i;
            }
        }
        return -1;
    }

    private boolean isSelected(final int position) {
        return position == mSelectedIndex;
    }

    private void loadReaderImage(final CheckoutPreference reader, final ImageView readerImageView, final ImageView overlayView) {
        // Rows are recycled, so any pending load for this ImageView is cancelled and the old image
        // cleared before a new load may start; otherwise a late load could show another
        // preference's image.
        mImageLoader.cancelDisplayTask(readerImageView);
        readerImageView.setImageDrawable(null);
        if (reader.getImages() != null) {
            final String imageUrl = BitmapUtils.getImageUrlForScreenConfiguration(mContext, reader.getImages());

            // Only URLs starting with http are loaded; for null or any other value the image stays
            // empty.
            if (imageUrl != null && imageUrl.startsWith("http")) {
                // A height of 0 means the overlay has not been laid out yet. The listener runs
                // displayImage after the next layout pass and then removes itself, so it fires
                // once.
                if (overlayView.getHeight() == 0) {
                    overlayView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            displayImage(imageUrl, readerImageView, overlayView);
                            overlayView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    });
                } else { // size of the view is loaded
                    displayImage(imageUrl, readerImageView, overlayView);
                }
            }
        }
    }
}

/*
 * Feeds a RecyclerView with Bluetooth reset options, each paired with a flag that decides whether
 * its row shows a checkmark. Rows are OptionView instances, and each holder looks up their image,
 * name and checkmark views once. Binding fills those views from the option and attaches a click
 * handler that passes the option to the Listener given at construction.
 */
package com.fenvevo.merchant.reader.troubleshooting;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvevo.merchant.reader.R;
import com.fenvevo.merchant.reader.troubleshooting.model.BtResetOption;
import com.fenvevo.merchant.reader.ui.views.OptionView;

import java.util.List;

public class BtResetOptionAdapter extends RecyclerView.Adapter<BtResetOptionAdapter.ViewHolder> {

    private Listener mListener;
    private final List<Pair<BtResetOption, Boolean>> mOptions;

    public BtResetOptionAdapter(List<Pair<BtResetOption, Boolean>> options, Listener listener) {

        mOptions = options;
        mListener = listener;
    }

    @Override
    public int getItemCount() {

        // A null list counts as empty, giving zero rows instead of a NullPointerException.
        return mOptions == null ? 0 : mOptions.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final Pair<BtResetOption, Boolean> btResetOption = mOptions.get(position);

        // A null entry is not bound, so the recycled holder keeps showing whatever it showed
        // before.
        if (btResetOption != null) {
            holder.bind(btResetOption, mListener);
        }
    }

    @Override
    public BtResetOptionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return new ViewHolder(new OptionView(parent.getContext()));
    }

    public interface Listener {

        void onBtResetOptionSelected(BtResetOption interactionReason);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView mBtResetOptionImage;
        TextView mBtResetOptionName;
        ImageView mBtResetOptionCheckmark;

        public ViewHolder(View view) {

            super(view);
            mBtResetOptionImage = (ImageView) view.findViewById(R.id.iv_option_image);
            mBtResetOptionName = (TextView) view.findViewById(R.id.tv_option_name);
            mBtResetOptionCheckmark = (ImageView) view.findViewById(R.id.iv_option_checkmark);
        }

        public void bind(final Pair<BtResetOption, Boolean> pair, final Listener listener) {

            final BtResetOption reason = pair.first;

            mBtResetOptionName.setText(reason.getText());
            mBtResetOptionImage.setImageResource(reason.getIcon());
            // The Boolean flag is unboxed here, so it must not be null; INVISIBLE keeps the
            // checkmark's space, so every row keeps the same layout whether checked or not.
            mBtResetOptionCheckmark.setVisibility(pair.second ? View.VISIBLE : View.INVISIBLE);

            // Each bind replaces the previous click handler, so a recycled row always reports the
            // option it currently shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    listener.onBtResetOptionSelected(reason);
                }
            });
        }
    }
}

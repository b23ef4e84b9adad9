/*
 * Feeds a list of ButtonData entries to an Android list view, showing only each entry's name in
 * one TextView per row. getView reuses a recycled row when one is passed in and otherwise inflates
 * a new one. Either way, the row's tag holds an ApplicationHolder, so setupView can reach the
 * TextView without another lookup.
 */
package com.fenvevo.merchant.ui.Adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.serverdriven.model.ButtonData;

import java.util.List;

public class ApplicationAdapter extends BaseAdapter {

	private List<ButtonData> mButtons;
	private Activity mActivity;

	public ApplicationAdapter(Activity context, List<ButtonData> buttons) {
		mActivity = context;
		mButtons = buttons;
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
		// Every row reports id 0, so ids cannot tell rows apart; items are read by position
		// instead.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ButtonData application = mButtons.get(position);
		View v = convertView;
		if (convertView == null) {
			v = inflateView();
		}
		setupView(v, application);
		return v;
	}

	private View inflateView() {
		ApplicationHolder holder = new ApplicationHolder();
		// Inflated with a null parent, so the layout_* attributes on the row's root are not
		// resolved against the list.
		View view = mActivity.getLayoutInflater().inflate(R.layout.adapter_application, null);
		holder.mApplicationName = (TextView) view.findViewById(R.id.application_name);
		view.setTag(holder);
		return view;
	}

	private void setupView(View v, ButtonData button) {
		// Relies on every row having been built by inflateView; a view without an
		// ApplicationHolder tag would fail the cast.
		ApplicationHolder holder = (ApplicationHolder) v.getTag();
		holder.mApplicationName.setText(button.getName());
	}

	protected static class ApplicationHolder {
		protected TextView mApplicationName;
	}
}

/*
 * Shows a screen described by a Screen object as a list of selectable applications, with a cancel
 * button, an info text and an empty-list notice. The Screen comes from fragment arguments set by
 * ApplicationSelectionFragmentBuilder. It is read in onCreate, so it exists before onCreateView
 * builds the views. Picking a row or pressing cancel posts an EmvUserActionEvent on the CoreState
 * bus and then triggers the activity's back action.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.events.EmvUserActionEvent;
import com.fenvevo.merchant.serverdriven.model.ButtonData;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.ui.Adapters.ApplicationAdapter;

import icepick.Icepick;
import icepick.State;

public class ApplicationSelectionFragment extends CheckoutFragment {

	private Button mCancel;
	private ListView mApplicationList;
	@State
	Screen mScreenData;
	private TextView mEmptyListNotice;

	public static ApplicationSelectionFragment newInstance(Screen screenData) {
		return ApplicationSelectionFragmentBuilder.newApplicationSelectionFragment(screenData);
	}

	@Override
	public String getTitle() {
		if (mScreenData != null) {
			return mScreenData.getTitle();
		}
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Icepick.restoreInstanceState(this, savedInstanceState);
		// Runs after the restore, so the argument value is the one the fragment uses. It throws
		// IllegalStateException when the arguments or the screenData key are missing.
		ApplicationSelectionFragmentBuilder.injectArguments(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_aplication_selection, container, false);
		mCancel = (Button) view.findViewById(R.id.button_cancel);
		mApplicationList = (ListView) view.findViewById(R.id.applications_list);
		mEmptyListNotice = (TextView) view.findViewById(R.id.empty_list_notice);
		fillFragmentTitle();
		fillListWithData();
		fillSupplementaryInfo(view);
		return view;
	}

	private void fillFragmentTitle() {
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mScreenData.getTitle());
	}

	private void fillListWithData() {
		BaseAdapter applicationAdapter = new ApplicationAdapter(getActivity(), mScreenData.getButtons());
		mApplicationList.setAdapter(applicationAdapter);
		// The notice keeps its layout-defined visibility when the list is empty and is hidden
		// otherwise.
		if (!applicationAdapter.isEmpty()) {
			mEmptyListNotice.setVisibility(View.GONE);
		}
		setListeners();
	}

	private void setListeners() {
		mApplicationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The SELECTION event carries the chosen button's directive; cancel below sends a
				// CANCEL event with no directive.
				final ButtonData button = (ButtonData) mApplicationList.getItemAtPosition(position);
				CoreState.getBus().post(
						new EmvUserActionEvent(EmvUserActionEvent.UserAction.SELECTION).setDirective(button.getDirective()));
				// Back is triggered only after posting, so the event is already on the bus when
				// this screen leaves.
				getActivity().onBackPressed();
			}
		});
		mCancel.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				CoreState.getBus().post(new EmvUserActionEvent(EmvUserActionEvent.UserAction.CANCEL));
				getActivity().onBackPressed();
			}
		});
	}

	private void fillSupplementaryInfo(View view) {
		TextView text = (TextView) view.findViewById(R.id.info_panel_text);
		// Both texts come from the screen's supplementary info, under the keys info_text and
		// cancel_button_text, read as Strings.
		text.setText(mScreenData.getSuppInfo("info_text", String.class));

		mCancel.setText(mScreenData.getSuppInfo("cancel_button_text", String.class));
	}
}

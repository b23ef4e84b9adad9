/*
 * A list preference whose summary always shows the label of the selected entry, refreshed when the
 * row is bound and again when the choice dialog closes; the entries and values setters only pass
 * through to the base class.
 */
package cz.calnora.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;

public class ListPreferenceEx extends ListPreference {
	public ListPreferenceEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onBindView(View view) {
		setSummary(getEntry());
		super.onBindView(view);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		setSummary(getEntry());
	}

	@Override
	public void setEntries(CharSequence[] entries) {
		super.setEntries(entries);
	}

	@Override
	public void setEntryValues(CharSequence[] entryValues) {
		super.setEntryValues(entryValues);
	}
}

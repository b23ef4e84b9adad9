/*
 * Collects four license strings in an alert dialog and passes the edited text to a listener.
 * newInstance stores the starting values in the fragment arguments, and onCreateDialog reads them
 * back under the same keys to prefill four text fields. Pressing the done button calls the
 * listener and then dismisses the dialog, so setListener must be called before that press.
 */
package cz.calnora.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cz.calnora.elio.vrpdriver.R;

public class LicenseDialog extends DialogFragment
{
	private LicenseListener listener;

    public interface LicenseListener
    {
    	void onLicenseSubmitted(String company, String ico, String dkp, String code);
    }

    public static LicenseDialog newInstance(final String company, final String ico, final String dkp, final String code)
    {
    	LicenseDialog ld = new LicenseDialog();

    	// These keys must match the ones onCreateDialog reads, and the framework keeps the
    	// arguments bundle when the fragment is recreated.
    	Bundle args = new Bundle();
    	args.putString("company", company);
    	args.putString("ico", ico);
    	args.putString("dkp", dkp);
    	args.putString("code", code);
    	ld.setArguments(args);
    	
    	return ld;
    }
    
	public void setListener(LicenseListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		String company = getArguments().getString("company");
		String ico = getArguments().getString("ico");
		String dkp = getArguments().getString("dkp");
		String code = getArguments().getString("code");
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// No parent is given because the builder's setView attaches this view to the dialog.
		View rootView = inflater.inflate(R.layout.layout_edit_license, null);
		final EditText et_company = (EditText) rootView.findViewById(R.id.editText_company);
		final EditText et_ico = (EditText) rootView.findViewById(R.id.editText_ico);
		final EditText et_dkp = (EditText) rootView.findViewById(R.id.editText_dkp);
		final EditText et_code = (EditText) rootView.findViewById(R.id.editText_code);
		Button confirm = (Button) rootView.findViewById(R.id.button_done);
		
		et_company.setText(company);
		et_ico.setText(ico);
		et_dkp.setText(dkp);
		et_code.setText(code);
		
		confirm.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Sends what the fields hold when the button is pressed, so an unchanged field
				// returns its prefilled value.
				listener.onLicenseSubmitted(et_company.getText().toString(), et_ico.getText().toString(), et_dkp.getText().toString(), et_code.getText().toString());
				dismiss();
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(rootView).setTitle(R.string.LICENSE_DATA);
		return builder.create();
	}
}

/*
 * Shows a dialog for editing four license values: company, ico, dkp and code. newInstance puts the
 * current values into the fragment arguments, and onCreateDialog reads them back to prefill the
 * edit fields of an inflated layout. The done button passes the edited texts to the listener and
 * closes the dialog. The listener comes from setListener and must be set before the button is
 * pressed.
 */
package cz.calnora.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cz.calnora.elio.vrpdriver.R;

public class DialogFragmentEditLicense extends DialogFragment {
    private OnDoneEditLicenseListener listener;

    public interface OnDoneEditLicenseListener{
        void onDoneEditLicense(String company, String ico, String dkp, String code);
    }

    /**
     * The values go into the arguments bundle, which the framework keeps when it recreates the
     * fragment, so the dialog can be rebuilt from them.
     */
    public static DialogFragmentEditLicense newInstance(String company, String ico, String dkp, String code){
        DialogFragmentEditLicense fragment = new DialogFragmentEditLicense();
        Bundle args = new Bundle();
        args.putString("company", company);
        args.putString("ico", ico);
        args.putString("dkp", dkp);
        args.putString("code", code);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String company = getArguments().getString("company");
        String ico = getArguments().getString("ico");
        String dkp = getArguments().getString("dkp");
        String code = getArguments().getString("code");
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.layout_edit_license, null);

        final EditText editText_company = (EditText) rootView.findViewById(R.id.editText_company);
        final EditText editText_ico = (EditText) rootView.findViewById(R.id.editText_ico);
        final EditText editText_dkp = (EditText) rootView.findViewById(R.id.editText_dkp);
        final EditText editText_code = (EditText) rootView.findViewById(R.id.editText_code);

        Button button_ok = (Button) rootView.findViewById(R.id.button_done);

        editText_company.setText(company);
        editText_ico.setText(ico);
        editText_dkp.setText(dkp);
        editText_code.setText(code);

        button_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the text as it stands at click time; the fields are not checked or
                // trimmed here.
                listener.onDoneEditLicense(
                        editText_company.getText().toString(),
                        editText_ico.getText().toString(),
                        editText_dkp.getText().toString(),
                        editText_code.getText().toString()
                        );
                // Dismissed only after the listener returns.
                dismiss();
            }
        });

        // The builder adds no buttons of its own; the layout's done button is the only way to
        // confirm.
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setView(rootView)
                .setTitle(R.string.LICENSE_DATA)
                .create();

        return alertDialog;
    }

    public void setListener(OnDoneEditLicenseListener listener){
        // Held only in this field, not in the arguments, so a recreated fragment has none until it
        // is set again.
        this.listener = listener;
    }
}

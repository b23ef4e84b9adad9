package cz.calnora;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

public class DialogFragmentProgress extends DialogFragment {

    public static DialogFragmentProgress newInstance(String message) {
        DialogFragmentProgress frag = new DialogFragmentProgress();
        Bundle args = new Bundle();
        args.putString("message", message);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments().getString("message");

        ProgressDialog dialog = new ProgressDialog(getActivity(), getTheme());
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }
}

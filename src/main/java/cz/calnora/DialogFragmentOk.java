package cz.calnora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;

public class DialogFragmentOk extends DialogFragment {

    public static DialogFragmentOk newInstance(String title, String message) {
        DialogFragmentOk frag = new DialogFragmentOk();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        frag.setArguments(args);
        return frag;
    }

    public static void show(Context context, int title, int message) {
        String titleString = context.getResources().getString(title);
        String messageString = context.getResources().getString(message);

        show(context, titleString, messageString);
    }

    public static void show(Context context, String title, String message) {
        DialogFragment newFragment = DialogFragmentOk.newInstance(title, message);
        Activity act = (Activity) context;
        newFragment.show(act.getFragmentManager(), "dialogOk");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .create();

        return dialog;
    }
}

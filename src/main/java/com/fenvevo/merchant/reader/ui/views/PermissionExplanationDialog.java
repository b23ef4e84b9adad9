/*
 * Shows a dialog with an image, a title and a message, each given as a resource id. Its continue
 * button notifies a listener and then closes the dialog. The constructor only stores the ids and
 * the listener; the views are filled in onCreate once the layout is set.
 */
package com.fenvevo.merchant.reader.ui.views;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvevo.merchant.reader.R;
import com.fenvevo.merchant.reader.ui.interfaces.PermissionExplanationDialogListener;

public class PermissionExplanationDialog extends Dialog {

    private PermissionExplanationDialogListener mListener;

    private int mImage;

    private int mTitle;

    private int mMessage;

    /**
     * image, title and message are resource ids: image goes to setImageResource, and the other two
     * go to setText(int).
     */
    public PermissionExplanationDialog(Activity context, PermissionExplanationDialogListener listener, int image, int title, int message) {
        super(context);
        mListener = listener;
        mImage = image;
        mTitle = title;
        mMessage = message;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaces the window's default background with a transparent colour, so only what the
        // layout draws is visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(getContext().getResources().getColor(R.color.sumup_transparent)));

        setContentView(R.layout.sumup_alert_dialog_permission_explanation);

        ImageView imagePermissionExplanation = (ImageView) findViewById(R.id.image_permission_explanation);
        imagePermissionExplanation.setImageResource(mImage);

        TextView titlePermissionExplanation = (TextView) findViewById(R.id.title_permission_explanation);
        titlePermissionExplanation.setText(mTitle);

        TextView messagePermissionExplanation = (TextView) findViewById(R.id.message_permission_explanation);
        messagePermissionExplanation.setText(mMessage);

        View continueButton = findViewById(R.id.continue_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called before dismiss, so it runs while the dialog is still
                // showing.
                mListener.onPermissionContinueButtonClicked();

                PermissionExplanationDialog.this.dismiss();
            }
        });
    }
}

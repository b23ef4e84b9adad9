/*
 * Carries out a server-proposed recovery after an error. If the proposal's confirmation is not to
 * be shown, its directive runs at once; otherwise a dialog built from the confirmation's texts
 * runs the directive when OK is pressed. Only directives that open a static screen backed by an
 * activity are supported, and anything else throws IllegalArgumentException. The cancel button has
 * an effect only for one activity type from the api package.
 */
package com.fenvevo.merchant.helpers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.fenvevo.merchant.api.LoadSumUpPaymentsActivity;
import com.fenvevo.merchant.serverdriven.FlowState;
import com.fenvevo.merchant.serverdriven.model.Confirmation;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.StaticScreenEntry;
import com.fenvevo.merchant.ui.Activities.DashboardActivity;

public class ProposalErrorHelper {


    /**
     * Resolves the screen reference through FlowState and launches that screen's activity with the
     * directive's parameters as extras.
     */
    private static void executeDirective(Activity activity, Directive directive) {
        if (directive.getAction() != Directive.Action.OPEN_STATIC_SCREEN) {
            throw new IllegalArgumentException("Unsupported directive " + directive.getAction());
        }
        StaticScreenEntry staticScreenEntry = FlowState.getStaticScreenForRef(directive.getScreenRef());
        // Fragment screens cannot be started as activities here, so they are rejected.
        if (staticScreenEntry.isFragment()) {
            throw new IllegalArgumentException("Unsupported screen type " + staticScreenEntry);
        }

        // Example: a screen mapped to DashboardActivity opens through its openForResult helper,
        // while any other activity class gets a plain startActivity with the same extras.
        if (staticScreenEntry.getActivityClass() == DashboardActivity.class) {
            // dashboard may have onActivityResult logic hooked in
            DashboardActivity.openForResult(activity, directive.getParamsAsBundle());
        } else {
            Intent intent = new Intent(activity, staticScreenEntry.getActivityClass());
            intent.putExtras(directive.getParamsAsBundle());
            activity.startActivity(intent);
        }

    }

    public static void handleProposal(final Activity activity,
            final com.fenvevo.merchant.serverdriven.model.Error.Proposal proposal) {
        Confirmation confirmation = proposal.getConfirmation();

        // If no confirmation needed, just call the suggested new screen to recover from error
        if (!confirmation.isShow()) {
            // Errors in executeDirective, such as an unsupported action or a fragment screen,
            // propagate directly to the caller.
            executeDirective(activity, proposal.getDirective());
            return;
        }

        // The dialog keeps the default cancelable setting, so dismissing it with the back button
        // runs neither button's handler.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(confirmation.getNotification().getMessage())
                .setTitle(confirmation.getNotification().getTitle())
                .setPositiveButton(confirmation.getOkText(), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Navigate to the next screen
                        executeDirective(activity, proposal.getDirective());
                    }
                })
                .setNegativeButton(confirmation.getCancelText(), new DialogInterface.OnClickListener() {
                    // For any other activity type, pressing cancel only closes the dialog.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Report the abort to the calling app
                        if (activity instanceof LoadSumUpPaymentsActivity) {
                            LoadSumUpPaymentsActivity.sendAffiliateResponse(activity, 2,
                                    "User aborted prompt", false);
                        }
                    }
                })
                .create();
        dialog.show();
    }
}

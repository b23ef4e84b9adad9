/*
 * Ends a network call's progress UI and routes its result. finish takes either a Dialog to dismiss
 * or an RpcEventHandler to notify. ResponseProgressHandler dismisses its own dialog, then calls
 * showErrorMessage and onError for error events or onSuccess otherwise, and finally forwards the
 * event to an optional completion handler. SimpleActionHandler shows a fixed success message or
 * the event's printable error, either titled or as a toast, and displayErrorMessage is the default
 * error display.
 */
package com.fenvevo.merchant.helpers;

import android.app.Dialog;
import android.content.Context;
import android.widget.Toast;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.util.Utils;

public class RpcEventProgressHelper {

    /**
     * Accepts a Dialog, an RpcEventHandler or null; objects of any other type are ignored without
     * notice.
     */
    public static void finish(Object progressIndicator, rpcEvent event) {
        if (progressIndicator != null) {
            if (progressIndicator instanceof Dialog) {
                // Dismissing a dialog whose window is already gone throws
                // IllegalArgumentException, which is logged and swallowed.
                try {
                    ((Dialog) progressIndicator).dismiss();
                } catch (IllegalArgumentException ex) {
                    Log.e("IllegalArgumentException: View not attached to window manager");
                }
            } else if (progressIndicator instanceof RpcEventHandler) {
                ((RpcEventHandler) progressIndicator).onEvent(event);
            }
        }
    }

    /**
     * Dismisses the progress indicator and dispatches the event to
     * {@link #onSuccess(rpcEvent)} or, after {@link #showErrorMessage(rpcEvent)},
     * to {@link #onError(rpcEvent)}. An optional completion handler is notified afterwards.
     *
     * @param <T> type of the handled event
     */
    public static abstract class ResponseProgressHandler<T extends rpcEvent>
            implements RpcEventHandler<T> {
        /**
         * Dismissed and cleared on the first event, so a second event finds no dialog.
         */
        private Dialog mProgressIndicator;
        /**
         * Called once after the success or error path, then cleared so it runs for a single event
         * only.
         */
        private RpcEventHandler<T> mOnCompleteHandler;

        /**
         * No dialog and no completion handler are set; only the abstract callbacks run.
         */
        public ResponseProgressHandler() {

        }

        /**
         * Each constructor sets either a dialog or a completion handler, never both.
         */
        public ResponseProgressHandler(Dialog progressIndicator) {
            mProgressIndicator = progressIndicator;
        }

        public ResponseProgressHandler(RpcEventHandler<T> onCompleteHandler) {
            mOnCompleteHandler = onCompleteHandler;
        }

        public abstract void onSuccess(T event);

        public abstract void onError(rpcEvent event);

        public Dialog getProgressIndicator() {
            return mProgressIndicator;
        }

        /**
         * Final so subclasses cannot skip the dismiss step; they customise behaviour through
         * onSuccess, onError and showErrorMessage.
         */
        @Override
        public final void onEvent(T event) {
            try {
                // Dismiss progress indicator if showing
                if (mProgressIndicator != null && mProgressIndicator.isShowing()) {
                    mProgressIndicator.dismiss();
                }
            } catch (IllegalArgumentException ex) {
                ex.getMessage();
            } finally {
                // Cleared in finally, so the dialog reference is dropped even when dismiss threw.
                mProgressIndicator = null;
            }

            // Error order is showErrorMessage first, then onError; an empty showErrorMessage
            // override, as in SimpleActionHandler, suppresses the default toast.
            if (event.isError()) {
                showErrorMessage(event);
                onError(event);
            } else {
                onSuccess(event);
            }

            if (mOnCompleteHandler != null) {
                mOnCompleteHandler.onEvent(event);
                mOnCompleteHandler = null;
            }
        }

        public void showErrorMessage(rpcEvent event) {
            displayErrorMessage(event);
        }
    }

    /**
     * Declared with the raw type, so onSuccess and onError both receive a plain rpcEvent.
     */
    public static class SimpleActionHandler extends ResponseProgressHandler {

        /**
         * String resource shown on success; 0 means no success message is shown.
         */
        private final int mMsgId;
        /**
         * When non-null, messages are shown through Utils with this title; when null, they appear
         * as a short toast.
         */
        private final String mDialogTitle;
        private final Context mContext;

        public SimpleActionHandler(Dialog progressDialog, Context mContext, int msgId) {
            this(progressDialog, mContext, msgId, null);
        }

        public SimpleActionHandler(Dialog progressDialog, Context context, int msgId, String dialogTitle) {
            super(progressDialog);

            this.mDialogTitle = dialogTitle;
            this.mMsgId = msgId;
            this.mContext = context;
        }

        private void showMessage(String message) {
            // Null or empty messages are skipped, such as the null produced for message id 0.
            if (message != null && !message.isEmpty()) {
                if (mDialogTitle != null) {
                    Utils.showMessage(mContext, message, mDialogTitle);
                } else {
                    Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void onError(rpcEvent event) {
            // Without a context no message is shown at all, and that includes errors.
            if (this.mContext != null) {
                showMessage(event.getPrintableErrorMessage());
            }
        }

        @Override
        public void showErrorMessage(rpcEvent event) {
            // The error message is shown by onError
        }

        @Override
        public void onSuccess(rpcEvent event) {
            if (mContext != null) {
                // Example: mMsgId 0 gives null, so nothing is shown; any other id is resolved
                // against mContext and displayed.
                String message = mMsgId != 0 ? mContext.getString(mMsgId) : null;
                showMessage(message);
            }
        }
    }

    /**
     * Uses the context held by CoreState, so no activity is needed; the toast is shown for the
     * long duration.
     */
    public static void displayErrorMessage(rpcEvent event) {
        Toast.makeText(CoreState.Instance().getContext(), event.getPrintableErrorMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Common callback type: ResponseProgressHandler implements it, and finish accepts it as a
     * progress indicator.
     */
    public interface RpcEventHandler<T extends rpcEvent> {
        void onEvent(T event);
    }
}

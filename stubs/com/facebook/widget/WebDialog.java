/*
 * Stand-in for the Facebook SDK 3.x web dialog (the SDK and its web pages are not part of this
 * repository): a dialog that shows nothing of its own. The test plays the page and the user:
 * complete() ends it with the page's values or an error, and cancelling it (back) ends it with
 * FacebookOperationCanceledException.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog extends Dialog {

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private final OnCompleteListener listener;

    WebDialog(Context context, OnCompleteListener listener) {
        super(context);
        this.listener = listener;
        setOnCancelListener(dialog -> listener.onComplete(null, new FacebookOperationCanceledException("User canceled")));
    }

    /** Stand-in only: the page ends the dialog with these values, or with this error. */
    public void complete(Bundle values, FacebookException error) {
        dismiss();
        listener.onComplete(values, error);
    }

    public static class BuilderBase {
        private final Context context;
        private OnCompleteListener listener;

        /**
         * The session and parameters are dropped in this stub; the Facebook SDK's builders put
         * them into the dialog's web page request.
         */
        BuilderBase(Context context, Session session, Bundle parameters) {
            this.context = context;
        }

        public BuilderBase setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, listener);
        }
    }

    public static class FeedDialogBuilder extends BuilderBase {
        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            super(context, session, parameters);
        }
    }

    public static class RequestsDialogBuilder extends BuilderBase {
        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
            super(context, session, parameters);
        }
    }
}

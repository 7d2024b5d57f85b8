/*
 * Stand-in for Google Play services' PlusShare: the intent of the Google+ share screen.
 */
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class PlusShare {
    public static final String ACTION_SHARE = "com.google.android.apps.plus.SHARE_GOOGLE";
    public static final String EXTRA_CONTENT_URL = "com.google.android.apps.plus.CONTENT_URL";
    public static final String EXTRA_CALL_TO_ACTION = "com.google.android.apps.plus.CALL_TO_ACTION";

    public static class Builder {
        private final Intent mIntent = new Intent(ACTION_SHARE);

        /**
         * The activity is ignored here, so the intent names neither a target app nor the caller.
         * The Play services builder uses the activity to fill these in.
         */
        public Builder(Activity activity) {
        }

        public Builder setText(CharSequence text) {
            mIntent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public Builder setType(String mimeType) {
            mIntent.setType(mimeType);
            return this;
        }

        public Builder setContentUrl(Uri uri) {
            mIntent.putExtra(EXTRA_CONTENT_URL, uri);
            return this;
        }

        /** A button with the label and target, and the deep-link id the game gets when tapped. */
        public Builder addCallToAction(String label, Uri uri, String deepLinkId) {
            mIntent.putExtra(EXTRA_CALL_TO_ACTION, new String[] {label, String.valueOf(uri), deepLinkId});
            return this;
        }

        public Intent getIntent() {
            return mIntent;
        }
    }
}

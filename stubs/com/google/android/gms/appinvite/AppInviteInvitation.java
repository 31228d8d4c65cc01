/*
 * Stand-in for Google App Invites (not served here): the invitation is sent as a plain text
 * message (ACTION_SEND) with the title, the message and the call to action.
 */
package com.google.android.gms.appinvite;

import android.content.Intent;

public class AppInviteInvitation {
    private AppInviteInvitation() {
    }

    public static class IntentBuilder {
        private final String title;
        private String message = "";
        private String callToActionText = "";

        public IntentBuilder(String title) {
            this.title = title;
        }

        public IntentBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public IntentBuilder setCallToActionText(String callToActionText) {
            this.callToActionText = callToActionText;
            return this;
        }

        public Intent build() {
            return new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, title)
                    .putExtra(Intent.EXTRA_TEXT, message + "\n" + callToActionText);
        }
    }
}

// Stand-in for the ad-consent library's form (not served). It shows nothing: it loads, opens and
// closes at once with no choice made.
package com.google.ads.consent;

import android.content.Context;

import java.net.URL;

public class ConsentForm {
    private final ConsentFormListener listener;

    private ConsentForm(ConsentFormListener listener) {
        this.listener = listener;
    }

    /** Loads the form. */
    public void m() {
        listener.c();
    }

    /** Shows the form. */
    public void n() {
        listener.d();
        listener.onConsentFormClosed(ConsentStatus.UNKNOWN, false);
    }

    public static class Builder {
        private ConsentFormListener listener;

        public Builder(Context context, URL privacyUrl) {
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        /** An option of the form; the stand-in shows none. */
        public Builder j() {
            return this;
        }

        /** An option of the form; the stand-in shows none. */
        public Builder i() {
            return this;
        }

        /** Builds the form. */
        public ConsentForm g() {
            return new ConsentForm(listener);
        }
    }
}

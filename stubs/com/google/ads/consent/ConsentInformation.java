// Stand-in for the ad-consent library's consent information (not served). There is no consent
// server: every update answers UNKNOWN, and the location is unknown.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {
    private static final ConsentInformation instance = new ConsentInformation();

    public static ConsentInformation getInstance(Context context) {
        return instance;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        listener.onConsentInfoUpdated(ConsentStatus.UNKNOWN);
    }

    /** Whether the request comes from the EEA or from an unknown location: here always unknown. */
    public boolean h() {
        return true;
    }
}

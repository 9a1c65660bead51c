// Stand-in for the ad-consent library's form listener (not served).
package com.google.ads.consent;

public interface ConsentFormListener {
    /** The form has loaded. */
    void c();

    /** The form has opened. */
    void d();

    void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree);

    void onConsentFormError(String errorDescription);
}

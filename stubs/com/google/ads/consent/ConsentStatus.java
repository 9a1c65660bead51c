// Stand-in for the ad-consent library's status (not served). There is no consent server here, so
// the status is never known.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN
}

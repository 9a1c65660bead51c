// Stand-in for the Google ads SDK's interstitial ad (not served). A load fetches nothing and
// answers with an ad that shows nothing.
package com.google.android.gms.ads.interstitial;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public class InterstitialAd {

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        callback.onAdLoaded(new InterstitialAd());
    }

    /** The ad is never shown, so the callback is never called. */
    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
    }
}

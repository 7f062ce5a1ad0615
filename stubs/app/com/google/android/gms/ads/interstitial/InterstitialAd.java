/*
 * Stand-in for Google Mobile Ads' InterstitialAd. There is nothing to draw here, so show() goes
 * straight to the end of the ad and reports it dismissed.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public class InterstitialAd {
    private FullScreenContentCallback callback;

    public static void load(Context context, String unitId, AdRequest request, InterstitialAdLoadCallback cb) {
        cb.answer(unitId, new InterstitialAd());
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { this.callback = callback; }

    public void show(Activity activity) { callback.onAdDismissedFullScreenContent(); }
}

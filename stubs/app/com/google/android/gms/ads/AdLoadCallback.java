/*
 * Stand-in for Google Mobile Ads' AdLoadCallback, the base of the three full-screen load
 * callbacks. answer() plays the ad server for a load: a unit id of the form
 * ca-app-pub-<publisher digits>/<unit digits> fills, anything else fails with an invalid-request
 * error (code 1), for instance an app id, whose part after the publisher follows a "~" instead of
 * a "/". Either answer is posted to the main thread, where the real SDK delivers it.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public abstract class AdLoadCallback<T> {
    public void onAdLoaded(T ad) {}

    public void onAdFailedToLoad(LoadAdError error) {}

    public void answer(String unitId, T ad) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (unitId.matches("ca-app-pub-\\d+/\\d+")) onAdLoaded(ad);
            else onAdFailedToLoad(new LoadAdError(1, "Invalid ad unit id " + unitId));
        });
    }
}

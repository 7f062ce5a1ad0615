/*
 * Stand-in for Google Mobile Ads' AdRequest: the app sets no targeting, so a request carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() { return new AdRequest(); }
    }
}

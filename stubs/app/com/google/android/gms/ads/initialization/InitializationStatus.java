/*
 * Stand-in for Google Mobile Ads' InitializationStatus: with no mediation adapters it holds nothing.
 */
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}

/*
 * Stand-in for Google Mobile Ads' RewardItem: the app does not read the reward, so it holds nothing.
 */
package com.google.android.gms.ads.rewarded;

public class RewardItem {
}

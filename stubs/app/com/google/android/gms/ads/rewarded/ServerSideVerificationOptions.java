/*
 * Stand-in for Google Mobile Ads' ServerSideVerificationOptions: the user id and custom data that
 * ride along with a rewarded ad's reward.
 */
package com.google.android.gms.ads.rewarded;

public class ServerSideVerificationOptions {
    final String userId, customData;

    ServerSideVerificationOptions(String userId, String customData) {
        this.userId = userId;
        this.customData = customData;
    }

    public static class Builder {
        private String userId, customData;

        public Builder setUserId(String userId) { this.userId = userId; return this; }

        public Builder setCustomData(String customData) { this.customData = customData; return this; }

        public ServerSideVerificationOptions build() { return new ServerSideVerificationOptions(userId, customData); }
    }
}

/*
 * Stand-in for Google ID's GetSignInWithGoogleOption: a request for a Google ID token issued to a
 * server client id.
 */
package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

public class GetSignInWithGoogleOption extends CredentialOption {
    private final String serverClientId;

    GetSignInWithGoogleOption(String serverClientId) { this.serverClientId = serverClientId; }

    public String getServerClientId() { return serverClientId; }

    public static class Builder {
        private final String serverClientId;

        public Builder(String serverClientId) { this.serverClientId = serverClientId; }

        public GetSignInWithGoogleOption build() { return new GetSignInWithGoogleOption(serverClientId); }
    }
}

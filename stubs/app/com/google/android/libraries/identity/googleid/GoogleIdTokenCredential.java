/*
 * Stand-in for Google ID's GoogleIdTokenCredential: a custom credential of the Google ID token type
 * whose data holds the ID token, the account's email (its id), display name and picture;
 * createFrom reads them back from that data.
 */
package com.google.android.libraries.identity.googleid;

import android.net.Uri;
import android.os.Bundle;

import androidx.credentials.CustomCredential;

public class GoogleIdTokenCredential extends CustomCredential {
    public GoogleIdTokenCredential(String id, String idToken, String displayName, Uri picture) {
        super("com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL", new Bundle());
        getData().putString("id", id);
        getData().putString("idToken", idToken);
        getData().putString("displayName", displayName);
        getData().putParcelable("picture", picture);
    }

    public static GoogleIdTokenCredential createFrom(Bundle data) {
        return new GoogleIdTokenCredential(data.getString("id"), data.getString("idToken"),
            data.getString("displayName"), data.getParcelable("picture", Uri.class));
    }

    public String getId() { return getData().getString("id"); }

    public String getIdToken() { return getData().getString("idToken"); }

    public String getDisplayName() { return getData().getString("displayName"); }

    public Uri getProfilePictureUri() { return getData().getParcelable("picture", Uri.class); }
}

/*
 * Stand-in for Credential Manager (androidx.credentials) with the Google account provider that
 * answers it on a device. The device's Google account is the static field account: null means no
 * Google account is signed in on the device (the sign-in fails with no credential); an email
 * means that account is, and every Sign in with Google request gets its ID token credential.
 */
package androidx.credentials;

import android.content.Context;
import android.net.Uri;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

public class CredentialManager {
    /** The Google account signed in on the device; set by the launcher's -Daccount=EMAIL or by a test. */
    public static String account;

    public static CredentialManager create(Context context) { return new CredentialManager(); }

    /**
     * Answers through executor. The ID token is plain unsigned text naming the server client id
     * that the request's Google option asked for and the account; the display name is the part of
     * the email before the @.
     */
    public void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal signal,
            Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        String email = account;
        executor.execute(() -> {
            if (email == null) {
                callback.onError(new NoCredentialException("No Google account on this device"));
                return;
            }
            GetSignInWithGoogleOption o = (GetSignInWithGoogleOption) request.getCredentialOptions().get(0);
            callback.onResult(new GetCredentialResponse(new GoogleIdTokenCredential(email,
                "unsigned-id-token aud=" + o.getServerClientId() + " email=" + email, email.split("@")[0],
                Uri.parse("https://accounts.example/photo/" + Uri.encode(email)))));
        });
    }
}

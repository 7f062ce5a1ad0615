/*
 * Stand-in for Credential Manager's GetCredentialCancellationException: the user dismissed the
 * sign-in. The stand-in device has no sheet to dismiss, so it never raises this.
 */
package androidx.credentials.exceptions;

public class GetCredentialCancellationException extends GetCredentialException {
    public GetCredentialCancellationException(String message) {
        super("android.credentials.GetCredentialException.TYPE_USER_CANCELED", message);
    }
}

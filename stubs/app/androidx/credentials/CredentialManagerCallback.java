/*
 * Stand-in for Credential Manager's CredentialManagerCallback: a request's result or its error.
 */
package androidx.credentials;

public interface CredentialManagerCallback<R, E extends Throwable> {
    void onResult(R result);

    void onError(E e);
}

/*
 * Stand-in for Credential Manager's GetCredentialException: why a sign-in failed, as a type
 * string and a message.
 */
package androidx.credentials.exceptions;

public abstract class GetCredentialException extends Exception {
    private final String type;

    protected GetCredentialException(String type, String message) {
        super(message);
        this.type = type;
    }

    public String getType() { return type; }
}

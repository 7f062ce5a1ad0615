/*
 * Stand-in for Credential Manager's GetCredentialRequest: the options a sign-in asks for.
 */
package androidx.credentials;

import java.util.ArrayList;
import java.util.List;

public class GetCredentialRequest {
    private final List<CredentialOption> options;

    GetCredentialRequest(List<CredentialOption> options) { this.options = options; }

    public List<CredentialOption> getCredentialOptions() { return options; }

    public static class Builder {
        private final List<CredentialOption> options = new ArrayList<>();

        public Builder addCredentialOption(CredentialOption option) { options.add(option); return this; }

        /**
         * An empty option list builds here with no check, unlike Credential Manager, whose
         * GetCredentialRequest throws IllegalArgumentException when it has no options.
         */
        public GetCredentialRequest build() { return new GetCredentialRequest(options); }
    }
}

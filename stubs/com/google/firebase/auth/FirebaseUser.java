// Stand-in for Firebase Auth's user (see FirebaseAuth): an account kept in memory.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid = UUID.randomUUID().toString();
    private String email;
    final String password;

    FirebaseUser(FirebaseAuth auth, String email, String password) {
        this.auth = auth;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /** Each call issues a new token. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        // forceRefresh is ignored here, whereas Firebase Auth returns its cached token until it
        // nears expiry unless forceRefresh is true.
        return Tasks.forResult(new GetTokenResult(UUID.randomUUID().toString()));
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        if (email == null || !email.equals(credential.email)) {
            return FirebaseAuth.failed("ERROR_USER_MISMATCH", "The credential does not belong to this user.");
        }
        if (!password.equals(credential.password)) {
            return FirebaseAuth.failed("ERROR_WRONG_PASSWORD", "The password is invalid.");
        }
        return Tasks.forResult(null);
    }

    public Task<Void> updateEmail(String newEmail) {
        Task<Void> refused = auth.refuseEmail(newEmail);
        if (refused != null) {
            return refused;
        }
        auth.accountsByEmail.remove(email);
        email = newEmail;
        auth.accountsByEmail.put(newEmail, this);
        return Tasks.forResult(null);
    }
}

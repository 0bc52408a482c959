// Stand-in for Firebase Auth (com.google.firebase:firebase-auth is served by no registry here, and
// a sign-in service is not rebuilt): the members this app calls. Accounts live in memory, under
// the rules that the app's error mapping expects, and results come as real Tasks.
package com.google.firebase.auth;

import android.util.Patterns;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    final Map<String, FirebaseUser> accountsByEmail = new HashMap<>();
    private final Map<String, FirebaseUser> accountsByGoogleToken = new HashMap<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInAnonymously() {
        // A new anonymous user is created on every call, while Firebase Auth returns the signed-in
        // anonymous user when there is one.
        return signedIn(new FirebaseUser(this, null, null));
    }

    /** An empty or null email or password throws IllegalArgumentException, as in Firebase Auth. */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        Preconditions.checkNotEmpty(email);
        Preconditions.checkNotEmpty(password);
        Task<AuthResult> refused = refuseEmail(email);
        if (refused != null) {
            return refused;
        }
        if (password.length() < 6) {
            return failed("ERROR_WEAK_PASSWORD", "The password must be 6 characters long or more.");
        }
        FirebaseUser user = new FirebaseUser(this, email, password);
        accountsByEmail.put(email, user);
        return signedIn(user);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        Preconditions.checkNotEmpty(email);
        Preconditions.checkNotEmpty(password);
        FirebaseUser user = accountsByEmail.get(email);
        if (user == null) {
            return failed("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.");
        }
        if (!user.password.equals(password)) {
            return failed("ERROR_WRONG_PASSWORD", "The password is invalid.");
        }
        return signedIn(user);
    }

    /** Google credentials only, the one kind this app signs in with: one account per id token. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return signedIn(accountsByGoogleToken.computeIfAbsent(credential.idToken,
                token -> new FirebaseUser(this, null, null)));
    }

    /** A refusal for an email that is malformed or already has an account, else null. */
    <T> Task<T> refuseEmail(String email) {
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return failed("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
        }
        if (accountsByEmail.containsKey(email)) {
            return failed("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.");
        }
        return null;
    }

    static <T> Task<T> failed(String errorCode, String message) {
        return Tasks.forException(new FirebaseAuthException(errorCode, message));
    }

    /**
     * Tasks.forResult gives an already completed task, whereas Firebase Auth's tasks complete
     * after a network round trip. Listeners added without an executor still run on the main
     * thread, so callers must idle the looper.
     */
    private Task<AuthResult> signedIn(FirebaseUser user) {
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }
}

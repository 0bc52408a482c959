// Stand-in for Firebase Auth's email provider (see FirebaseAuth).
package com.google.firebase.auth;

import com.google.android.gms.common.internal.Preconditions;

public class EmailAuthProvider {
    /** An empty or null email or password throws IllegalArgumentException, as in Firebase Auth. */
    public static AuthCredential getCredential(String email, String password) {
        Preconditions.checkNotEmpty(email);
        Preconditions.checkNotEmpty(password);
        return new AuthCredential(email, password, null);
    }
}

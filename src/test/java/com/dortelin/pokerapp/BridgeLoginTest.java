/*
 * Tests the Firebase sign-in bridge calls: email register and login, the code for each failing
 * case, Google sign-in through AppActivity's result handling, and sign-out. A successful sign-in
 * replies code 0 with a JSON uid and token. The uid is compared with FirebaseAuth's current user,
 * so each test relies on the fresh FirebaseAuth instance that launch provides.
 */
package com.dortelin.pokerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

/** Firebase sign-in calls, through the Firebase Auth stand-in. */
public class BridgeLoginTest extends AppTestBase {
    private JsbBridgeTest.CallInfo email(String funcName, String email, String psw) {
        // Builds the JSON by concatenation, so email and psw must not contain quotes.
        return call(funcName, "{\"email\":\"" + email + "\",\"psw\":\"" + psw + "\"}");
    }

    private static void assertSignedIn(JsbBridgeTest.CallInfo reply) {
        assertEquals(0, reply.code);
        Map<?, ?> user = new Gson().fromJson(reply.data, Map.class);
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), user.get("uid"));
        // The token is only checked to be non-empty, not for its content.
        assertTrue(((String) user.get("token")).length() > 0);
    }

    @Test
    public void registerThenLoginWithEmailReplyUidAndToken() {
        assertSignedIn(email("registerFirebaseWithEmail", "ann@example.com", "secret1"));
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Signing out between register and login makes the login do its own sign-in, which must
        // land on the same uid.
        FirebaseAuth.getInstance().signOut();
        assertSignedIn(email("loginFirebaseWithEmail", "ann@example.com", "secret1"));
        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    @Test
    public void emailFailuresReplyTheirMappedCodes() {
        email("registerFirebaseWithEmail", "ann@example.com", "secret1");
        // Each failing case has its own code. A repeated email gives 17007 and a five-character
        // password 17026. A malformed email, an empty password or a missing one gives 17008. A
        // wrong password gives 17009 and an unknown account 17011.
        assertEquals(17007, email("registerFirebaseWithEmail", "ann@example.com", "secret2").code);
        assertEquals(17026, email("registerFirebaseWithEmail", "bob@example.com", "12345").code);
        assertEquals(17008, email("registerFirebaseWithEmail", "not-an-email", "secret1").code);
        assertEquals(17008, email("registerFirebaseWithEmail", "bob@example.com", "").code);
        assertEquals(17008, call("loginFirebaseWithEmail", "{\"email\":\"ann@example.com\"}").code);
        assertEquals(17009, email("loginFirebaseWithEmail", "ann@example.com", "wrong1").code);
        JsbBridgeTest.CallInfo unknown = email("loginFirebaseWithEmail", "nobody@example.com", "secret1");
        assertEquals(17011, unknown.code);
        // A failure carries a generic message and no data.
        assertEquals("login with error", unknown.msg);
        assertNull(unknown.data);
    }

    @Test
    public void loginWithGoogleSignsTheReturnedAccountIn() {
        // The call only starts the Google sign-in activity, so nothing is replied yet.
        assertNull(call("loginFirebaseWithGoogle", "{}"));
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SignInHubActivity.class.getName(), signIn.intent.getComponent().getClassName());

        GoogleSignInAccount account = mock(GoogleSignInAccount.class);
        when(account.getIdToken()).thenReturn("google-id-token");
        // The account goes back under the googleSignInAccount extra. AppActivity.onActivityResult
        // reads it under the sign-in request code and hands the account to the bridge.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account));
        idle();
        // This is the first reply the script has had, because the call above replied nothing.
        assertSignedIn(JsbBridgeTest.CallInfo.fromJSON(replies().get(0)));
    }

    @Test
    public void signOutFirebaseLeavesNoUser() {
        email("registerFirebaseWithEmail", "ann@example.com", "secret1");
        // Sign-out sends no reply; only FirebaseAuth's current user shows its effect.
        assertNull(call("signOutFirebase", null));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }
}

/*
 * Checks that each LoginManager entry point answers the game script by evaluating a guarded
 * window-callback string, on success or on failure, and reads that answer back as the newest
 * string the script evaluator recorded. The in-memory Firebase Auth decides each outcome, so a
 * test registers first to create an account and reads the answer only after idle(). The assertions
 * show that FirebaseAuthException codes reach the script unchanged. Any other failure arrives as
 * 'unknown', including the IllegalArgumentException thrown for an empty or null argument.
 */
package com.dortelin.pokerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.cocos.lib.CocosJavascriptJavaBridge;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;

import java.util.List;

/** LoginManager's static calls, answered as evaluated script, through the Firebase Auth stand-in. */
public class LoginManagerTest extends AppTestBase {
    /**
     * Evaluated strings are kept oldest first, so the last one is taken as the answer to the call
     * just made. If a call evaluated nothing, this returns the previous step's string instead.
     * With none recorded at all, get(-1) throws IndexOutOfBoundsException.
     */
    private static String lastScript() {
        idle();
        List<String> evaluated = CocosJavascriptJavaBridge.evaluated();
        return evaluated.get(evaluated.size() - 1);
    }

    /** The success call that the script gets for the signed-in user. */
    private static String success(String callback) {
        // Only the prefix up to the token is built, because getIdToken issues a new random token
        // on each call, so tests compare with startsWith. The uid is read from the signed-in user,
        // so this is called after lastScript(); with no one signed in it throws
        // NullPointerException.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        return "window." + callback + " && window." + callback + "(JSON.stringify({ uid: '" + uid + "', idToken: '";
    }

    private static String failure(String callback, String code) {
        // For example, failure("onLoginEmailFailed", "unknown") gives window.onLoginEmailFailed &&
        // window.onLoginEmailFailed('unknown').
        return "window." + callback + " && window." + callback + "('" + code + "')";
    }

    @Test
    public void loginAnonymouslyHandsTheScriptAnIdTokenOrTheFailure() throws Exception {
        LoginManager.loginAnonymously();
        // Anonymous success passes the bare id token, not the JSON object. That token is a random
        // UUID string of 36 lowercase hex digits and hyphens.
        assertTrue(lastScript().matches(
                "window.onLoginAnonymouslySuccess && window.onLoginAnonymouslySuccess\\('[0-9a-f-]{36}'\\)"));

        // A mocked auth whose anonymous sign-in fails with a network error replaces the shared
        // instance through the stub's static field, so later getInstance() calls return it.
        // initialize runs again after the swap and before the next login.
        FirebaseAuth offline = mock(FirebaseAuth.class);
        when(offline.signInAnonymously()).thenReturn(Tasks.forException(new FirebaseNetworkException("offline")));
        setStatic(FirebaseAuth.class, "instance", offline);
        LoginManager.initialize(activity);
        LoginManager.loginAnonymously();
        // FirebaseNetworkException is not a FirebaseAuthException and carries no error code, so
        // the expected answer is 'unknown'.
        assertEquals(failure("onLoginAnonymouslyFailed", "unknown"), lastScript());
    }

    @Test
    public void loginWithEmailSucceedsOrNamesTheError() {
        LoginManager.registerWithEmailAndPassword("ann@example.com", "secret1");
        idle();
        // Registering signs ann in, so she is signed out here and the login below has to sign her
        // in by itself.
        FirebaseAuth.getInstance().signOut();
        LoginManager.loginWithEmailAndPassword("ann@example.com", "secret1");
        String script = lastScript();
        assertTrue(script, script.startsWith(success("onLoginEmailSuccess")));
        LoginManager.loginWithEmailAndPassword("ann@example.com", "wrong1");
        assertEquals(failure("onLoginEmailFailed", "ERROR_WRONG_PASSWORD"), lastScript());
        LoginManager.loginWithEmailAndPassword("nobody@example.com", "secret1");
        assertEquals(failure("onLoginEmailFailed", "ERROR_USER_NOT_FOUND"), lastScript());
        // An empty password makes signInWithEmailAndPassword throw IllegalArgumentException before
        // any lookup, which the script sees as 'unknown'.
        LoginManager.loginWithEmailAndPassword("ann@example.com", "");
        assertEquals(failure("onLoginEmailFailed", "unknown"), lastScript());
    }

    @Test
    public void registerWithEmailSucceedsOrNamesTheError() {
        LoginManager.registerWithEmailAndPassword("ann@example.com", "secret1");
        String script = lastScript();
        assertTrue(script, script.startsWith(success("onRegisterEmailSuccess")));
        // The duplicate check runs before the length check, so even a valid second password gets
        // ERROR_EMAIL_ALREADY_IN_USE.
        LoginManager.registerWithEmailAndPassword("ann@example.com", "secret2");
        assertEquals(failure("onRegisterEmailFailed", "ERROR_EMAIL_ALREADY_IN_USE"), lastScript());
        // Five characters, one under the minimum of six.
        LoginManager.registerWithEmailAndPassword("bob@example.com", "12345");
        assertEquals(failure("onRegisterEmailFailed", "ERROR_WEAK_PASSWORD"), lastScript());
        // A null email throws IllegalArgumentException in createUserWithEmailAndPassword, which is
        // reported as 'unknown'.
        LoginManager.registerWithEmailAndPassword(null, "secret1");
        assertEquals(failure("onRegisterEmailFailed", "unknown"), lastScript());
    }

    @Test
    public void changeEmailMovesTheAccountOnlyWithTheRightPassword() {
        LoginManager.registerWithEmailAndPassword("ann@example.com", "secret1");
        idle();
        LoginManager.changeEmail("ann@example.com", "wrong1", "ann@example.org");
        assertEquals(failure("onChangeEmailFailed", "ERROR_WRONG_PASSWORD"), lastScript());
        // An empty password throws IllegalArgumentException while the email credential is built,
        // which is reported as 'unknown'.
        LoginManager.changeEmail("ann@example.com", "", "ann@example.org");
        assertEquals(failure("onChangeEmailFailed", "unknown"), lastScript());

        LoginManager.changeEmail("ann@example.com", "secret1", "ann@example.org");
        String script = lastScript();
        assertTrue(script, script.startsWith(success("onChangeEmailSuccess")));
        // Signing out and logging in with the new address shows that updateEmail moved the account
        // from its old key to the new one.
        FirebaseAuth.getInstance().signOut();
        LoginManager.loginWithEmailAndPassword("ann@example.org", "secret1");
        assertTrue(lastScript().startsWith(success("onLoginEmailSuccess")));
    }
}

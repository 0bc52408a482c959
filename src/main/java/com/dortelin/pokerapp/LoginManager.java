/*
 * Connects Firebase Authentication to the Cocos JavaScript layer. Each public call starts an auth
 * task, and on success it forces a fresh ID token and hands it to a window callback in JS.
 * initialize must run first, because every other method reads the static auth field it sets.
 * Results travel through Task listeners and then through CocosHelper.runOnGameThread, so JS is
 * evaluated on the game thread. Failures are reduced to an error code string and passed to the
 * matching failure callback: the FirebaseAuthException's own code, "TOO_MANY_REQUESTS" for
 * FirebaseTooManyRequestsException, or "unknown" for anything else.
 */
package com.dortelin.pokerapp;

import android.app.Activity;
import android.util.Log;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseUser;

/**
 * Holds only static state, so every caller in the process shares the one FirebaseAuth instance and
 * its signed-in user.
 */
public class LoginManager {
    private static final String TAG = "FirebaseAuth";
    /**
     * Null until initialize runs; every login, register and change method dereferences it.
     */
    private static FirebaseAuth auth;
    private static Activity activity;

    /**
     * Call this from the Activity before any JS-triggered auth call. Calling it again replaces the
     * stored Activity and sets auth to the same default FirebaseAuth instance.
     */
    public static void initialize(Activity act) {
        activity = act;
        auth = FirebaseAuth.getInstance();
        Log.d(TAG, "Firebase 初始化完成");
    }

    public static void loginAnonymously() {
        Log.w(TAG, "进入loginAnonymously");
        // JS is called back only after the ID token arrives. A sign-in failure or token failure
        // reaches JS through onLoginAnonymouslyFailed with an error code.
        auth.signInAnonymously()
            .addOnCompleteListener(task -> {
                Log.w(TAG, "进入loginAnonymously2"+task.isSuccessful());
                // On failure this listener does nothing, and the failure listener attached to the
                // same task reports the error instead.
                if (task.isSuccessful()) {
                    FirebaseUser user = auth.getCurrentUser();
                    String uid = user.getUid();

                    Log.w(TAG, "回调Js层"+uid);
                    // Passing true forces a refresh from the server instead of reusing a cached
                    // token, so JS always receives a newly issued one.
                    user.getIdToken(true).addOnCompleteListener(tokenTask -> {
                        Log.w(TAG, "-----------请求"+tokenTask.isSuccessful());
                        if (tokenTask.isSuccessful()) {
                            String idToken = tokenTask.getResult().getToken();
                            Log.d(TAG, "ID Token received");

                            // The JS call is queued to the Cocos game thread. The window.f &&
                            // f(...) guard makes it do nothing when JS has not defined the
                            // handler. This callback gets the bare token string, unlike the email
                            // callbacks, which get a JSON string.
                            CocosHelper.runOnGameThread(() -> CocosJavascriptJavaBridge.evalString(
                                "window.onLoginAnonymouslySuccess && window.onLoginAnonymouslySuccess('" + idToken + "')"
                            ));
                        }else{
                            Log.e(TAG, "获取 ID Token 失败", tokenTask.getException());
                            loginAnonymouslyFailed(tokenTask.getException());
                        }
                    });
                }
            })
            .addOnFailureListener(e -> {
                Log.e(TAG, "登录失败: " + e.getMessage());
                loginAnonymouslyFailed(e);
            });
    }

    /** A Firebase Auth call that gives a task. */
    interface AuthCall<T> {
        /**
         * Invoked exactly once, inside authTask's try block, so argument errors thrown while the
         * task is being built are caught there.
         */
        Task<T> start();
    }

    /**
     * The task that call gives, or a failed one when it throws IllegalArgumentException, as
     * Firebase Auth does at once for an empty or null email or password.
     */
    static <T> Task<T> authTask(AuthCall<T> call) {
        try {
            return call.start();
        } catch (IllegalArgumentException e) {
            // Tasks.forException gives a task that has already failed. Listeners added to it
            // afterwards still run, so the caller handles bad input in its normal failure branch.
            return Tasks.forException(e);
        }
    }

    /** Hands JS onLoginAnonymouslyFailed with the error code mapped as for email login. */
    private static void loginAnonymouslyFailed(Exception e) {
        String errorCode = "unknown";
        if (e instanceof FirebaseAuthException) {
            errorCode = ((FirebaseAuthException) e).getErrorCode();
        } else if (e instanceof FirebaseTooManyRequestsException) {
            errorCode = "TOO_MANY_REQUESTS";
        }
        // A lambda can capture only an effectively final local, so the reassigned errorCode is
        // copied first.
        String finalErrorCode = errorCode;
        CocosHelper.runOnGameThread(() -> CocosJavascriptJavaBridge.evalString(
            "window.onLoginAnonymouslyFailed && window.onLoginAnonymouslyFailed('" + finalErrorCode + "')"
        ));
    }


    public static void loginWithEmailAndPassword(String email, String password) {
        // An empty or null email or password gives a failed task, which fails with "unknown" below.
        authTask(() -> auth.signInWithEmailAndPassword(email, password))
            .addOnCompleteListener(task -> {
                // Success needs two steps: the sign-in, then the token fetch. A failure at either
                // step reports onLoginEmailFailed, so JS can tell which step failed only from the
                // code.
                if (task.isSuccessful()) {
                    FirebaseUser user = auth.getCurrentUser();
                    if (user != null) {


                        user.getIdToken(true).addOnCompleteListener(tokenTask -> {
                            if (tokenTask.isSuccessful()) {
                                String idToken = tokenTask.getResult().getToken();
                                Log.d(TAG, "登录成功: " + user.getEmail());

                                // The JS side evaluates JSON.stringify, so onLoginEmailSuccess
                                // receives one string, such as {"uid":"u1","idToken":"t1"}, which
                                // it must parse.
                                CocosHelper.runOnGameThread(() -> CocosJavascriptJavaBridge.evalString(
                                    "window.onLoginEmailSuccess && window.onLoginEmailSuccess(JSON.stringify({ uid: '" + user.getUid() + "', idToken: '" + idToken + "' }))"
                                ));
                            } else {
                                Exception e = tokenTask.getException();
                                String errorCode = "unknown";
                                // Same code mapping as loginAnonymouslyFailed, repeated inline
                                // because the callback name differs.
                                if (e instanceof FirebaseAuthException) {
                                    errorCode = ((FirebaseAuthException) e).getErrorCode();
                                } else if (e instanceof FirebaseTooManyRequestsException) {
                                    errorCode = "TOO_MANY_REQUESTS";
                                }

                                Log.e(TAG, "获取 ID Token 失败: " + e.getMessage());
                                String finalErrorCode = errorCode;
                                CocosHelper.runOnGameThread(() -> CocosJavascriptJavaBridge.evalString(
                                    "window.onLoginEmailFailed && window.onLoginEmailFailed('" + finalErrorCode + "')"
                                ));
                            }
                        });
                    }
                } else {
                    // getException is the exception behind the failed task, including the
                    // IllegalArgumentException wrapped by Tasks.forException.
                    Exception e = task.getException();
                    String errorCode = "unknown";

                    if (e instanceof FirebaseAuthException) {
                        errorCode = ((FirebaseAuthException) e).getErrorCode();
                    } else if (e instanceof FirebaseTooManyRequestsException) {
                        errorCode = "TOO_MANY_REQUESTS";
                    }

                    Log.e(TAG, "登录失败: " + e.getMessage());
                    String finalErrorCode = errorCode;
                    CocosHelper.runOnGameThread(() -> CocosJavascriptJavaBridge.evalString(
                        "window.onLoginEmailFailed && window.onLoginEmailFailed('" + finalErrorCode + "')"
                    ));
                }
            });
    }

    /**
     * Follows the same steps as loginWithEmailAndPassword with the register callbacks. Firebase
     * signs a newly created account in, so getCurrentUser returns it here.
     */
    public static void registerWithEmailAndPassword(String email, String password) {
        // An empty or null email or password gives a failed task, which fails with "unknown" below.
        authTask(() -> auth.createUserWithEmailAndPassword(email, password))
            .addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    FirebaseUser user = auth.getCurrentUser();
                    if (user != null) {

                        user.getIdToken(true).addOnCompleteListener(tokenTask -> {
                            if (tokenTask.isSuccessful()) {
                                String idToken = tokenTask.getResult().getToken();
                                Log.d(TAG, "注册成功: " + user.getUid());

                                // onRegisterEmailSuccess receives the same JSON string shape as
                                // the email login callback, holding uid and idToken.
                                CocosHelper.runOnGameThread(() -> CocosJavascriptJavaBridge.evalString(
                                    "window.onRegisterEmailSuccess && window.onRegisterEmailSuccess(JSON.stringify({ uid: '" + user.getUid() + "', idToken: '" + idToken + "' }))"
                                ));
                            } else {
                                Exception e = tokenTask.getException();
                                String errorCode = "unknown";
                                if (e instanceof FirebaseAuthException) {
                                    errorCode = ((FirebaseAuthException) e).getErrorCode();
                                } else if (e instanceof FirebaseTooManyRequestsException) {
                                    errorCode = "TOO_MANY_REQUESTS";
                                }

                                Log.e(TAG, "获取 ID Token 失败: " + e.getMessage());
                                String finalErrorCode = errorCode;
                                CocosHelper.runOnGameThread(() -> CocosJavascriptJavaBridge.evalString(
                                    "window.onRegisterEmailFailed && window.onRegisterEmailFailed('" + finalErrorCode + "')"
                                ));
                            }
                        });
                    }
                } else {
                    // The sign-up failure is mapped the same way as a token failure, and both
                    // report onRegisterEmailFailed.
                    Exception e = task.getException();
                    String errorCode = "unknown";

                    if (e instanceof FirebaseAuthException) {
                        errorCode = ((FirebaseAuthException) e).getErrorCode();
                    } else if (e instanceof FirebaseTooManyRequestsException) {
                        errorCode = "TOO_MANY_REQUESTS";
                    }

                    Log.e(TAG, "注册失败: " + e.getMessage());
                    String finalErrorCode = errorCode;
                    CocosHelper.runOnGameThread(() -> CocosJavascriptJavaBridge.evalString(
                        "window.onRegisterEmailFailed && window.onRegisterEmailFailed('" + finalErrorCode + "')"
                    ));
                }
            });
    }


    /**
     * Runs three chained tasks: it reauthenticates with the old email and password, updates the
     * email, then refreshes the token. Each step starts only inside the previous step's success
     * branch. A failure at any of the three reports onChangeEmailFailed with its mapped code.
     */
    public static void changeEmail(String oldEmail,String password,String newEmail){
        // Read once before the chain; every nested listener uses this same user object.
        FirebaseUser user = auth.getCurrentUser();
        // An empty or null old email or password gives a failed task, which fails with "unknown" below.
        authTask(() -> {
            // Built inside authTask, so an IllegalArgumentException from getCredential or
            // reauthenticate becomes a failed task instead of a thrown exception.
            AuthCredential authCredential=EmailAuthProvider.getCredential(oldEmail,password);
            return user.reauthenticate(authCredential);
        }).addOnCompleteListener(task->{
            if(task.isSuccessful()){
                // The email update runs only after reauthentication succeeded, which gives
                // Firebase the recent sign-in it needs for this change.
                user.updateEmail(newEmail).addOnCompleteListener(t->{
                    if(t.isSuccessful()){
                        Log.d("Firebase", "Email updated successfully.");

                        // Refreshed after the change, so the token sent to JS is issued after the
                        // new email took effect.
                        user.getIdToken(true).addOnCompleteListener(tokenTask -> {
                            if (tokenTask.isSuccessful()) {
                                String idToken =tokenTask.getResult().getToken(); // 使用 getToken()
                                CocosHelper.runOnGameThread(() -> CocosJavascriptJavaBridge.evalString(
                                    "window.onChangeEmailSuccess && window.onChangeEmailSuccess(JSON.stringify({ uid: '" + user.getUid() + "', idToken: '" + idToken + "' }))"
                                ));
                            } else {
                                Exception e = tokenTask.getException();
                                String errorCode = "unknown";
                                if (e instanceof FirebaseAuthException) {
                                    errorCode = ((FirebaseAuthException) e).getErrorCode();
                                } else if (e instanceof FirebaseTooManyRequestsException) {
                                    errorCode = "TOO_MANY_REQUESTS";
                                }

                                Log.e(TAG, "更新token失败: " + e.getMessage());
                                String finalErrorCode = errorCode;
                                CocosHelper.runOnGameThread(() -> CocosJavascriptJavaBridge.evalString(
                                    "window.onChangeEmailFailed && window.onChangeEmailFailed('" + finalErrorCode + "')"
                                ));
                            }
                        });
                    }else{
                        // The update step failed after reauthentication succeeded; its code is
                        // mapped just like the other two failure points.
                        Exception e = t.getException();
                        String errorCode = "unknown";

                        if (e instanceof FirebaseAuthException) {
                            errorCode = ((FirebaseAuthException) e).getErrorCode();
                        } else if (e instanceof FirebaseTooManyRequestsException) {
                            errorCode = "TOO_MANY_REQUESTS";
                        }

                        Log.e(TAG, "修改失败: " + e.getMessage());
                        String finalErrorCode = errorCode;
                        CocosHelper.runOnGameThread(() -> CocosJavascriptJavaBridge.evalString(
                            "window.onChangeEmailFailed && window.onChangeEmailFailed('" + finalErrorCode + "')"
                        ));
                    }
                });
            }else{
                // A reauthentication failure, such as a wrong password, is logged here and again
                // below under TAG, then reported to JS like the other failures.
                Log.e("Firebase", "Re-authentication failed.", task.getException());
                Exception e = task.getException();
                String errorCode = "unknown";

                if (e instanceof FirebaseAuthException) {
                    errorCode = ((FirebaseAuthException) e).getErrorCode();
                } else if (e instanceof FirebaseTooManyRequestsException) {
                    errorCode = "TOO_MANY_REQUESTS";
                }

                Log.e(TAG, "修改失败: " + e.getMessage());
                String finalErrorCode = errorCode;
                CocosHelper.runOnGameThread(() -> CocosJavascriptJavaBridge.evalString(
                    "window.onChangeEmailFailed && window.onChangeEmailFailed('" + finalErrorCode + "')"
                ));
            }
        });

    }

}

/*
 * Connects the game's script layer to Android and to analytics, attribution and sign-in services,
 * answering script calls with JSON events. A script sends a JSON CallInfo under one event name.
 * onScriptEvent parses and checks it, and dealCall picks a handler by case-insensitive funcName. A
 * handler fills data, code and msg, and completeForOneCall sends the same object back on the main
 * thread under the reply event, so the callId matches. Photo and Google sign-in calls park their
 * CallInfo in a field until the activity calls onActRet or toLoginFirebaseWithGoogle; Firebase
 * auth replies come from task listeners. Handlers such as event logging, vibration or orientation
 * changes send no reply.
 */
package com.dortelin.pokerapp;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.cocos.lib.JsbBridgeWrapper;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Single bridge object. It is the listener for script calls and also the target the activity calls
 * back with photo results and Google accounts.
 */
public class JsbBridgeTest implements JsbBridgeWrapper.OnScriptEventListener {
    /**
     * The one instance, created by start. getInstance returns null until start has run.
     */
    private static JsbBridgeTest one = null;
    /**
     * Event name scripts send CallInfo JSON on; onScriptEvent receives it.
     */
    private static String FROM_JS_EVENT_NAME = "asyncCallToNT";
    /**
     * Event name replies go out on, carrying the whole CallInfo so the script can match callId.
     */
    private static String TO_JS_EVENT_NAME = "asyncCallFromNT";
    /**
     * Event name for native-initiated messages sent by actCreatorForEvent, which carry no callId.
     */
    private static String TO_JS_EVENT_ACT_NAME = "actEventFromNT";
    /**
     * Event name whose payload is only written to the debug log.
     */
    private static String LOG_FROM_JS = "logTONT";
    private AppActivity gameAppActivity = null;
    /**
     * True when the installed app is marked debuggable; set once in startWrapper.
     */
    private boolean isDebug = false;
    private static final String TAG = "JSB:";
    /**
     * Analytics handle fetched in startWrapper and read by the Firebase analytics handlers.
     */
    FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Only the first call creates and registers the bridge. Later calls, even with a different
     * activity, are ignored, so the bridge keeps the first activity it was given.
     */
    public static void start(AppActivity _this) {
        if (one == null) {
            one = new JsbBridgeTest();
            one.startWrapper(_this);
        }
    }

    public static JsbBridgeTest getInstance() {
        return one;
    }

    /**
     * Registers this object for call events and a lambda for log events, then caches the debug
     * flag and the analytics instance. The activity must be set first because the later steps read
     * it.
     */
    private void startWrapper(AppActivity _this) {
        gameAppActivity = _this;
        JsbBridgeWrapper.getInstance().addScriptEventListener(FROM_JS_EVENT_NAME, this);
        JsbBridgeWrapper.getInstance().addScriptEventListener(LOG_FROM_JS, (log_arg) -> {
            Log.d(TAG, "logTONT: " + log_arg);
        });

        // Bitwise test of the application flags: nonzero means the debuggable bit is set.
        isDebug = (gameAppActivity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(gameAppActivity);

    }
    /**
     * True when the current thread's looper is the main looper; a thread with no looper gets null
     * here and so counts as not main.
     */
    public boolean isMainThread(){
        return Looper.myLooper() == Looper.getMainLooper();
    }

    @Override
    public void onScriptEvent(String arg) {
        if ((arg == null) || (arg.isEmpty())){
            Log.d(TAG, "onScriptEvent: ayncCall not validjson:");
            return ;
        }
        // the payload may carry credentials, so only its length is logged
        Log.d(TAG, "onScriptEvent: recv data, length:" + arg.length());

        // Gson fills funcName, data and callId from matching JSON keys; code and msg keep whatever
        // the payload carried, or 0 and null.
        CallInfo info = CallInfo.fromJSON(arg);
        Log.d(TAG, "onScriptEvent: " + info.funcName + " callid:" + info.callId);
        // A call with no funcName or callId gets no reply, since the script could not match one
        // anyway.
        if (!info.isVaild()) {
            Log.d(TAG, "onScriptEvent:ayncCall info not valid, length:" + arg.length());
            return;
        }
        dealCall(info);
    }

    /**
     * Chain of case-insensitive name checks where the first match wins, so "GETBATTERY" runs
     * getBattery. A name that matches nothing still gets a reply, so the script's pending call
     * resolves.
     */
    private void dealCall(CallInfo callInfo) {
        if (callInfo.funcName.compareToIgnoreCase("logFirebaseEvent") == 0) {
            logFirebaseEvent(callInfo);
            return;
        }
        if (callInfo.funcName.compareToIgnoreCase("logAdjustEvent") == 0) {
            logAdjustEvent(callInfo);
            return;
        }
        if (callInfo.funcName.compareToIgnoreCase("initAdjust") == 0) {
            initAdjust(callInfo);
            return;
        }
        if (callInfo.funcName.compareToIgnoreCase("getDeviceID") == 0) {
            getDeviceID(callInfo);
            return;
        }
        if (callInfo.funcName.compareToIgnoreCase("getAdjustID") == 0) {
            getAdjustID(callInfo);
            return;
        }
        if (callInfo.funcName.compareToIgnoreCase("testFuncToNT") == 0) {
            // Echo used for testing the round trip: data "abc" comes back as "abc from native"
            // with code 0.
            callInfo.retOK(callInfo.data+" from native");
            completeForOneCall(callInfo);
            return;
        }
        if (callInfo.funcName.compareToIgnoreCase("getAppInfo") == 0) {
            getAppInfo(callInfo);
            return;
        }
        if (callInfo.funcName.compareToIgnoreCase("initFirebase") == 0) {
            initFirebase(callInfo);
            return;
        }
        if (callInfo.funcName.compareToIgnoreCase("setFireBaseUserProp") == 0) {
            setFireBaseUserProp(callInfo);
            return;
        }
        if (callInfo.funcName.compareToIgnoreCase("copyStr") == 0) {
            copyStr(callInfo);
            return;
        }
        if (callInfo.funcName.compareToIgnoreCase("launchOtherApp") == 0) {
            launchOtherApp(callInfo);
            return;
        }
        if (callInfo.funcName.compareToIgnoreCase("showOtherAppInStore") == 0) {
            showOtherAppInStore(callInfo);
            return;
        }
        if (callInfo.funcName.compareToIgnoreCase("exitApp") == 0) {
            // Ends the process at once, so no reply is sent and the return is never reached.
            System.exit(0);
            return;
        }
        if (callInfo.funcName.compareToIgnoreCase("vibrateIt") == 0) {
            vibrateIt(callInfo);
            return;
        }
        if (callInfo.funcName.compareToIgnoreCase("switchOrientation") == 0) {
            switchOrientation(callInfo);
            return;
        }
        if (callInfo.funcName.compareToIgnoreCase("openUrlInBrowser") == 0) {
            openUrlInBrowser(callInfo);
            return;
        }
        if (callInfo.funcName.compareToIgnoreCase("getBattery") == 0) {
            getBattery(callInfo);
            return;
        }
        if (callInfo.funcName.compareToIgnoreCase("loginFirebaseWithGoogle") == 0) {
            loginFirebaseWithGoogle(callInfo);
            return;
        }
        if (callInfo.funcName.compareToIgnoreCase("registerFirebaseWithEmail") == 0) {
            registerFirebaseWithEmail(callInfo);
            return;
        }
        if (callInfo.funcName.compareToIgnoreCase("loginFirebaseWithEmail") == 0) {
            loginFirebaseWithEmail(callInfo);
            return;
        }
        if (callInfo.funcName.compareToIgnoreCase("signOutFirebase") == 0) {
            signOutFirebase(callInfo);
            return;
        }
        if (callInfo.funcName.compareToIgnoreCase("getNetworkInfo") == 0) {
            getNetworkInfo(callInfo);
            return;
        }
        if (callInfo.funcName.compareToIgnoreCase("selectPhoto") == 0) {
            selectPhoto(callInfo);
            return;
        }
        if (callInfo.funcName.compareToIgnoreCase("takePhoto") == 0) {
            takePhoto(callInfo);
            return;
        }
        if (callInfo.funcName.compareToIgnoreCase("getSafeArea") == 0) {
            getSafeArea(callInfo);
            return;
        }

        // Only data is overwritten here; code and msg stay as they arrived in the incoming JSON.
        callInfo.data = "NOT_FIND";
        Log.d(TAG, "dealCall: not find deal code for " + callInfo.funcName);
        completeForOneCall(callInfo);
    }

    /**
     * Dispatch to the script must run on the main thread. From any other thread the method reposts
     * itself with runOnUiThread, and that run then takes the first branch. Auth listeners and
     * photo results all funnel through here.
     */
    private void completeForOneCall(CallInfo callInfo) {
       if(isMainThread()){
           JsbBridgeWrapper.getInstance().dispatchEventToScript(TO_JS_EVENT_NAME,callInfo.toJSON());
       }else{
           gameAppActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    completeForOneCall(callInfo);
                }
            });
       }
    }

    /**
     * Public hook for native code to push an event to the script. It sends
     * {"eventName":…,"data":…} on the act event, moving to the main thread the same way
     * completeForOneCall does.
     */
    public void actCreatorForEvent(String eventName,String data){
        if(isMainThread()){
            Map<String, String> infoMap = new HashMap<>();
            infoMap.put("eventName",eventName);
            infoMap.put("data",data);
            String toStr = new Gson().toJson(infoMap);
            JsbBridgeWrapper.getInstance().dispatchEventToScript(TO_JS_EVENT_ACT_NAME,toStr);
        }else{
            gameAppActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    actCreatorForEvent(eventName,data);
                }
            });
        }
    }

    /**
     * Replies with pixel insets as decimal strings, for example
     * {"left":"0","right":"0","top":"96","bottom":"48"}. The values come from getSafeAreaInsets
     * for the current window.
     */
    private void getSafeArea(CallInfo callInfo) {
        SafeAreaInsets insets = getSafeAreaInsets();
        Map<String, String> infoMap = new HashMap<>();
        infoMap.put("left",insets.left.toString());
        infoMap.put("right",insets.right.toString());
        infoMap.put("top",insets.top.toString());
        infoMap.put("bottom",insets.bottom.toString());
        callInfo.retOK(new Gson().toJson(infoMap));
        completeForOneCall(callInfo);
    }
    /**
     * Capture call waiting for its result. Only one is held; a new takePhoto replaces the stored
     * call.
     */
    private CallInfo _pendingTakePhoto;
    private void takePhoto(CallInfo callInfo) {
        // Fixed file name in the cache directory, so each capture writes the same file.
        // getUriForFile throws unless a FileProvider is declared under this authority.
        File photoFile = new File(gameAppActivity.getCacheDir(), "camera_photo.jpg");
        String authority = gameAppActivity.getPackageName() + ".fileprovider";
        Uri photoUri = FileProvider.getUriForFile(gameAppActivity, authority, photoFile);
        _pendingTakePhoto = callInfo;
        // The result comes back through onActRet with isSelect false.
        gameAppActivity.takePhoto(photoUri);
    }
    /**
     * Gallery-pick call waiting for its result; a new selectPhoto replaces it.
     */
    private CallInfo _pendingSelectPhoto;
    private void selectPhoto(CallInfo callInfo) {
        _pendingSelectPhoto = callInfo;
        // The result comes back through onActRet with isSelect true.
        gameAppActivity.selectPhoto();
    }

    /**
     * Called with the chosen or captured image. The image is copied to a PNG in the cache and the
     * matching pending call is answered with {"ntPath":path}. A null uri or a failed copy gives an
     * empty path, still with code 0.
     */
    public void onActRet(Uri uri,boolean isSelect){
    String savedPath ="";
    if(uri!=null){
        savedPath = saveImageAsPngToCache(uri);
    }
        Map<String, String> infoMap = new HashMap<>();
        // saveImageAsPngToCache returns null on any failure, so null is turned into an empty
        // string here.
        infoMap.put("ntPath",(savedPath==null?"":savedPath));
        if(isSelect){
            _pendingSelectPhoto.retOK(new Gson().toJson(infoMap));
            completeForOneCall(_pendingSelectPhoto);
        }else{
            _pendingTakePhoto.retOK(new Gson().toJson(infoMap));
            completeForOneCall(_pendingTakePhoto);
        }
    }

    /**
     * Replies {"value":v}, where "1" is Wi-Fi, "2" is cellular and "0" is anything else or no
     * active network. Wi-Fi is tested first, so a network with both transports reports "1".
     */
    private void getNetworkInfo(CallInfo callInfo) {
        String netType = "0";
        ConnectivityManager cm = (ConnectivityManager) gameAppActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(cm==null){
            netType = "0";
        }else {
            Network nw = cm.getActiveNetwork();
            if(nw==null){
                netType = "0";
            }else {
                NetworkCapabilities nwc = cm.getNetworkCapabilities(nw);
                if(nwc==null){
                    netType = "0";
                }else {
                    if (nwc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        netType = "1";
                    } else if ((nwc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))) {
                        netType = "2";
                    } else {
                        netType = "0";
                    }
                }
            }
        }

        Map<String, String> infoMap = new HashMap<>();
        infoMap.put("value",netType);
        callInfo.retOK(new Gson().toJson(infoMap));
        completeForOneCall(callInfo);
    }

    /**
     * Signs out the current Firebase user; no reply is sent.
     */
    private void signOutFirebase(CallInfo callInfo) {
        FirebaseAuth.getInstance().signOut();
    }


    /**
     * Google sign-in call waiting for the account, answered later in toLoginFirebaseWithGoogle.
     * One at a time; a new call overwrites it.
     */
    private CallInfo _loginGoogle;
    private void loginFirebaseWithGoogle(CallInfo callInfo) {
        _loginGoogle = callInfo;
        Type type = new TypeToken<Map<String, String>>(){}.getType();
        Map<String, String> map = new Gson().fromJson(callInfo.data, type);
        // Requesting the ID token with the web client id is what lets the returned account carry
        // the token that toLoginFirebaseWithGoogle turns into a Firebase credential.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(gameAppActivity.getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(gameAppActivity, gso);
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // The reply is sent only when toLoginFirebaseWithGoogle is later called with the signed-in
        // account.
        gameAppActivity.toStartActivityForResult(signInIntent);
    }

    /**
     * Exchanges the Google ID token for a Firebase credential and signs in. The outcome, including
     * failures mapped to integer codes, is answered to the stored _loginGoogle call through
     * _loginComplete.
     */
    public void toLoginFirebaseWithGoogle(GoogleSignInAccount acct){
        //Get info from Google
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        //Login
        FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            FirebaseUser user = task.getResult().getUser();
                            if(user==null)
                            {
                                // A successful task with no user is answered as error -1.
                                _loginComplete(_loginGoogle, null, -1);
                                Log.d(TAG, "signInWithCredential:success, user = ");
                                return;
                            }
                            _loginComplete(_loginGoogle, user, 0);
                        } else {
                            Exception e = task.getException();
                            Integer errCode = mapFirebaseExceptionToErrorCode(e);
                            _loginComplete(_loginGoogle, null, errCode);
                        }
                    }
                });
    }
    /**
     * Reads {"email":…,"psw":…} from data, creates the account, then answers through
     * _loginComplete the same way sign-in does, so the reply on success is the new user's uid and
     * ID token.
     */
    private void registerFirebaseWithEmail(CallInfo callInfo) {
        Type type = new TypeToken<Map<String, String>>(){}.getType();
        Map<String, String> map = new Gson().fromJson(callInfo.data, type);
        String Email = map.get("email");
        String Psw = map.get("psw");
        // An empty or missing email or password gives a failed task, replied with code 17008.
        LoginManager.authTask(() -> FirebaseAuth.getInstance().createUserWithEmailAndPassword(Email, Psw))
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // A successful task with no user becomes error -1; failures are mapped
                            // by mapFirebaseExceptionToErrorCode.
                            FirebaseUser user = task.getResult().getUser();
                            if(user==null) {
                                _loginComplete(callInfo, null, -1);
                                return;
                            }
                            _loginComplete(callInfo, user, 0);
                        } else {
                            Exception e = task.getException();
                            Integer errCode = mapFirebaseExceptionToErrorCode(e);
                            _loginComplete(callInfo, null, errCode);
                        }
                    }
                });
    }

    /**
     * Same flow as registerFirebaseWithEmail, but signs in to an existing account with the given
     * email and psw.
     */
    private void loginFirebaseWithEmail(CallInfo callInfo) {
        Type type = new TypeToken<Map<String, String>>(){}.getType();
        Map<String, String> map = new Gson().fromJson(callInfo.data, type);
        String Email = map.get("email");
        String Psw = map.get("psw");
        // An empty or missing email or password gives a failed task, replied with code 17008.
        LoginManager.authTask(() -> FirebaseAuth.getInstance().signInWithEmailAndPassword(Email, Psw))
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            FirebaseUser user = task.getResult().getUser();
                            if(user==null) {
                                _loginComplete(callInfo, null, -1);
                                return;
                            }
                            _loginComplete(callInfo, user, 0);
                        } else {
                            Exception e = task.getException();
                            Integer errCode = mapFirebaseExceptionToErrorCode(e);
                            _loginComplete(callInfo, null, errCode);
                        }
                    }
                });
    }

    /**
     * Shared finish for all three login paths. Any nonzero code or null user is answered as an
     * error. For example (null, 0) gives -1 and (null, 17009) gives 17009. Otherwise the ID token
     * is fetched and the reply is {"uid":…,"token":…}.
     */
    private void _loginComplete(CallInfo callInfo, FirebaseUser user, Integer errCode) {
        if(errCode!=0||user==null)
        {
            // A null user with code 0 would otherwise read as success, so it is forced to -1.
            int fcode = (user==null && errCode==0 ? -1 : errCode);
            callInfo.retErr("login with error", fcode);
            completeForOneCall(callInfo);
            return;
        }
        // Passing true forces a token refresh instead of returning a cached one. The listener runs
        // after this method returns, and its reply reaches the main thread through
        // completeForOneCall.
        user.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
            @Override
            public void onComplete(@NonNull Task<GetTokenResult> task) {
                if (task.isSuccessful()) {
                    String uid = user.getUid();
                    String token = task.getResult().getToken();
                    Map<String, String> infoMap = new HashMap<>();
                    infoMap.put("uid",uid);
                    infoMap.put("token",token);
                    callInfo.retOK(new Gson().toJson(infoMap));
                    JsbBridgeTest.this.completeForOneCall(callInfo);
                } else {
                    Exception e = task.getException();// Handle error
                    Integer errCode = mapFirebaseExceptionToErrorCode(e);
                    callInfo.retErr("login with error", errCode);
                    JsbBridgeTest.this.completeForOneCall(callInfo);
                }
            }
        });
    }

    /**
     * Reads the sticky battery broadcast: registerReceiver with a null receiver returns the last
     * ACTION_BATTERY_CHANGED intent without registering anything. The value is level divided by
     * scale, so 57 of 100 replies {"value":"0.57"}. With no intent, or on an exception, it stays
     * "-1.0".
     */
    private void getBattery(CallInfo callInfo) {
        Float percent = -1f;
        try {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = gameAppActivity.registerReceiver(null, ifilter);
            if (batteryStatus != null) {
                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                // A default scale of 1 avoids dividing by zero when the extra is missing.
                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 1);
                percent = level / (float) scale;
            }
        } catch (Exception e) {
            Log.d(TAG, "getBattery has err:" + e.toString());
        }

        Map<String, String> infoMap = new HashMap<>();
        infoMap.put("value",percent.toString());
        callInfo.retOK(new Gson().toJson(infoMap));
        completeForOneCall(callInfo);
    }

    /**
     * Maps "upsideDown", "landscapeLeft" and "landscapeRight" to requested orientations. Any other
     * value, such as "portrait", falls to portrait. No reply is sent.
     */
    private void switchOrientation(CallInfo callInfo) {
        Type type = new TypeToken<Map<String, String>>(){}.getType();
        Map<String, String> map = new Gson().fromJson(callInfo.data, type);
        String orientation = map.get("orientation");

        switch (orientation){
            case "upsideDown":
                gameAppActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case "landscapeLeft":
                gameAppActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case "landscapeRight":
                gameAppActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            default:
                gameAppActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
        }
    }

    /**
     * Opens data's "url" with an ACTION_VIEW intent on the UI thread. Any exception, such as no
     * app able to handle it, is only printed; no reply is sent.
     */
    private void openUrlInBrowser(CallInfo callInfo){
        Type type = new TypeToken<Map<String, String>>(){}.getType();
        Map<String, String> map = new Gson().fromJson(callInfo.data, type);
        String url = map.get("url");

        if (gameAppActivity != null) {
            gameAppActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        gameAppActivity.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void vibrateIt(CallInfo callInfo){
        // Object values let "android_vms" arrive as a JSON number or a string. Gson reads numbers
        // as Double, so 50 becomes "50.0", then 50.0, then 50 ms after intValue; 12.9 truncates to
        // 12.
        Type type = new TypeToken<Map<String, Object>>(){}.getType();
        Map<String, Object> map = new Gson().fromJson(callInfo.data, type);
        Double vMs = Double.valueOf(map.get("android_vms").toString());

        try {
            Vibrator vibrator = (Vibrator) gameAppActivity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // From API 26 a one-shot effect at the default amplitude is used; older versions
                // take the plain duration.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    VibrationEffect effect = VibrationEffect.createOneShot(vMs.intValue(), VibrationEffect.DEFAULT_AMPLITUDE);
                    vibrator.vibrate(effect);
                } else {
                    vibrator.vibrate(vMs.intValue());
                }
            }
        } catch (Exception e) {
            Log.e("VibratorHelper", "Vibration failed: " + e.getMessage());
        }
    }

    /**
     * Opens the store page for data's "packageName" through a market: URI, limited to a single
     * handler package and started in a new task. Every exception is caught and printed, and no
     * reply is sent.
     */
    private void showOtherAppInStore(CallInfo callInfo) {
        try {
            Type type = new TypeToken<Map<String, String>>() {
            }.getType();
            Map<String, String> map = new Gson().fromJson(callInfo.data, type);
            String packageName = map.get("packageName");

            final Uri uri = Uri.parse("market://details?id=" + packageName);
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage("com.android.vending");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            gameAppActivity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Replies the plain string "1" when the package has a launch intent and was started, or "0"
     * when it has none, as when it is not installed or has no launcher entry.
     */
    private void launchOtherApp(CallInfo callInfo) {
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        Map<String, String> map = new Gson().fromJson(callInfo.data, type);
        String packageName = map.get("packageName");

        Intent i = gameAppActivity.getPackageManager().getLaunchIntentForPackage(packageName);
        String ret = "0";
        if (i != null) {
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            gameAppActivity.startActivity(i);
            ret = "1";
        }
        callInfo.retOK(ret);
        completeForOneCall(callInfo);
    }

    /**
     * Puts data's "str" on the clipboard as plain text under the label "label"; no reply is sent.
     */
    private void copyStr(CallInfo callInfo) {
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        Map<String, String> map = new Gson().fromJson(callInfo.data, type);
        String str = map.get("str");

        ClipboardManager clipboard = (ClipboardManager) gameAppActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("label", str);
        clipboard.setPrimaryClip(clip);

    }

    /**
     * Hands data's "appToken" to GlobalApplication.initAdjust; no reply is sent.
     */
    private void initAdjust(CallInfo callInfo) {
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        Map<String, String> map = new Gson().fromJson(callInfo.data, type);
        String appToken = map.get("appToken");

        GlobalApplication.initAdjust(appToken);
    }

    /**
     * Replies {"deviceId":…} with the secure ANDROID_ID setting, or an empty string when it is
     * null.
     */
    private void getDeviceID(CallInfo callInfo) {
        String deviceId = Settings.Secure.getString(gameAppActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        Map<String, String> infoMap = new HashMap<>();
        infoMap.put("deviceId",deviceId== null?"":deviceId);
        callInfo.retOK(new Gson().toJson(infoMap));
        completeForOneCall(callInfo);
    }

    /**
     * Replies {"adid":…} with the attribution id, or an empty string when it is null.
     */
    private void getAdjustID(CallInfo callInfo) {
        String adid = Adjust.getAdid();
        Map<String, String> infoMap = new HashMap<>();
        infoMap.put("adid",adid== null?"":adid);
        callInfo.retOK(new Gson().toJson(infoMap));
        completeForOneCall(callInfo);
    }

    /**
     * Tracks an attribution event named by "eventName". Revenue is attached only when it is
     * nonzero and currency is non-empty. For example 0.99 with "USD" sets revenue, while 0 sends a
     * plain event. No reply is sent.
     */
    private void logAdjustEvent(CallInfo callInfo) {
        Type type = new TypeToken<Map<String, Object>>() {
        }.getType();
        Map<String, Object> map = new Gson().fromJson(callInfo.data, type);
        String eventName = map.get("eventName").toString();
        double revenue = Double.valueOf(map.get("revenue").toString());
        String currency = map.get("currency").toString();


        AdjustEvent adjustEvent = new AdjustEvent(eventName);
        if (revenue != 0 && currency.length() > 0) {
            adjustEvent.setRevenue(revenue, currency);
        }

        Adjust.trackEvent(adjustEvent);
    }


    /**
     * Logs an analytics event, typing each parameter by its key suffix. For
     * {"level_i":"12","score_f":"3.5","mode":"ranked"}, level_i is int 12, score_f is float 3.5
     * and mode stays a string. A suffixed value that does not parse, like "12.0" for an _i key,
     * becomes 0.
     */
    private void logFirebaseEvent(CallInfo callInfo) {
        if (mFirebaseAnalytics == null) {
            Log.d(TAG, "logFirebaseEvent: not init");
            return;
        }

        Type type = new TypeToken<Map<String, Object>>() {
        }.getType();
        Map<String, Object> map = new Gson().fromJson(callInfo.data, type);
        String eventName = map.get("eventName").toString();
        // Parameter values are read as Strings by the loop below; an absent "param" gives an event
        // with no parameters.
        Map<String, String> logparam = (Map<String, String>) map.get("param");
        if (logparam == null) {
            logparam = new HashMap<>();
        }

        Bundle params = new Bundle();
        for (Map.Entry<String, String> e : logparam.entrySet()) {
            String k = e.getKey();
            String v = e.getValue();
            if (k.endsWith("_i")) {
                int _v = 0;
                try {
                    _v = Integer.valueOf(v);
                } catch (Exception e2) {
                }
                params.putInt(k, _v);
                continue;
            }
            if (k.endsWith("_f")) {
                float _v = 0.0F;
                try {
                    _v = Float.valueOf(v);
                } catch (Exception e2) {
                }
                params.putFloat(k, _v);
                continue;
            }
            params.putString(k, v);
        }
        mFirebaseAnalytics.logEvent(eventName, params);
    }

    /**
     * Analytics collection is on only when "enable" is exactly "1". The "userporp" key, compared
     * ignoring case, sets the allow_personalized_ads user property to "true" or "false". No reply
     * is sent.
     */
    private void initFirebase(CallInfo callInfo) {
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        Map<String, String> map = new Gson().fromJson(callInfo.data, type);

        boolean enable = map.get("enable").compareTo("1") == 0;
        boolean userProp = map.get("userporp").compareToIgnoreCase("1") == 0;
        mFirebaseAnalytics.setUserProperty("allow_personalized_ads", (userProp ? "true" : "false"));
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(enable);
    }

    /**
     * Sets each key/value pair in data as an analytics user property; no reply is sent.
     */
    private void setFireBaseUserProp(CallInfo callInfo) {
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        Map<String, String> map = new Gson().fromJson(callInfo.data, type);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String k = entry.getKey();
            String v = entry.getValue();
            mFirebaseAnalytics.setUserProperty(k, v);
        }
    }

    /**
     * Replies with packageId, appVersion, buildNum, local and deviceInfo, or with error code 1 and
     * a message when the app's own package info cannot be read.
     */
    private void getAppInfo(CallInfo callInfo) {
        Context appcontext = gameAppActivity.getApplicationContext();
        PackageManager packageManager = appcontext.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(appcontext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "getAppInfo: getPackageInfo error");
            e.printStackTrace();
        }
        if (packageInfo == null) {
            callInfo.retErr("Can Not Get AppInfo", 1);
            completeForOneCall(callInfo);
            return;
        }
        String buildNum = "";
        // From API 28 the long version code is used, which includes the high bits; older versions
        // use the int versionCode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {//28
            buildNum = String.valueOf(packageInfo.getLongVersionCode());
        } else {
            buildNum = String.valueOf(packageInfo.versionCode);
        }
        String location = "";
        Locale locale = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = gameAppActivity.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = gameAppActivity.getResources().getConfiguration().locale;
        }
        // Language and country joined by an underscore, such as "en_US". An empty country gives
        // "en_".
        location = locale.getLanguage() + "_" + locale.getCountry();
        String deviceInfo = "";
        String factory = Build.MANUFACTURER;
        String brand = Build.MODEL;
        String sysversion = Build.VERSION.RELEASE;
        String sysLevel = String.valueOf(Build.VERSION.SDK_INT);
        // Manufacturer, model, release and SDK level joined by underscores, for example
        // "Maker_ModelX_13_33".
        deviceInfo = factory + "_" + brand + "_" + sysversion + "_" + sysLevel;

        Map<String, String> infoMap = new HashMap<>();
        infoMap.put("packageId",gameAppActivity.getPackageName());
        infoMap.put("appVersion",packageInfo.versionName);
        infoMap.put("buildNum",buildNum);
        infoMap.put("local",location);
        infoMap.put("deviceInfo",deviceInfo);

        callInfo.retOK(new Gson().toJson(infoMap));
        completeForOneCall(callInfo);
    }

    /**
     * Wire format in both directions; Gson uses the field names as JSON keys. Replies reuse the
     * same object, so funcName and callId go back unchanged. code 0 means success, and msg carries
     * error text.
     */
    static class CallInfo {
        public String funcName;
        public String data;
        public String callId;
        public int code;
        public String msg;

        /**
         * A call needs a non-empty funcName and callId; data may be null.
         */
        public boolean isVaild() {
            if (funcName == null || funcName.isEmpty()) {
                return false;
            }
            if (callId == null || callId.isEmpty()) {
                return false;
            }
            return true;
        }

        public static CallInfo fromJSON(String jsonstr) {
            return new Gson().fromJson(jsonstr, CallInfo.class);
        }

        public String toJSON() {
            return new Gson().toJson(this);
        }

        /**
         * Success sets data and clears msg with code 0; retErr clears data and sets msg and code.
         */
        public void retOK(String ret) {
            retInfo(ret, null, 0);
        }

        public void retErr(String error, int errCode) {
            retInfo(null, error, errCode);
        }

        public void retInfo(String data, String msg, int errCode) {
            this.data = data;
            this.code = errCode;
            this.msg = msg;
        }
    }

    /**
     * Maps the string codes from FirebaseAuthException.getErrorCode to the integers sent to
     * scripts. Double-brace initialisation makes this an anonymous HashMap subclass filled once
     * when the class loads.
     */
    public static final Map<String, Integer> FIREBASE_AUTH_ERROR_CODE_MAP = new HashMap<String,Integer>() {{
        // 定义现有的错误码映射
        put("ERROR_INVALID_CUSTOM_TOKEN", 17000);
        put("ERROR_CUSTOM_TOKEN_MISMATCH", 17002);
        put("ERROR_INVALID_CREDENTIAL", 17004);
        put("ERROR_USER_DISABLED", 17005);
        put("ERROR_OPERATION_NOT_ALLOWED", 17006);
        put("ERROR_EMAIL_ALREADY_IN_USE", 17007);
        put("ERROR_INVALID_EMAIL", 17008);
        put("ERROR_WRONG_PASSWORD", 17009);
        put("ERROR_TOO_MANY_REQUESTS", 17010);
        put("ERROR_USER_NOT_FOUND", 17011);
        put("ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL", 17012);
        put("ERROR_REQUIRES_RECENT_LOGIN", 17014);
        put("ERROR_PROVIDER_ALREADY_LINKED", 17015);
        put("ERROR_NO_SUCH_PROVIDER", 17016);
        put("ERROR_USER_TOKEN_EXPIRED", 17017);
        put("ERROR_NETWORK_REQUEST_FAILED", 17020);
        put("ERROR_INVALID_API_KEY", 17023);
        put("ERROR_USER_MISMATCH", 17024);
        put("ERROR_CREDENTIAL_ALREADY_IN_USE", 17025);
        put("ERROR_WEAK_PASSWORD", 17026);
        put("ERROR_APP_NOT_AUTHORIZED", 17028);
        put("ERROR_EXPIRED_ACTION_CODE", 17029);
        put("ERROR_INVALID_ACTION_CODE", 17030);
        put("ERROR_INVALID_MESSAGE_PAYLOAD", 17031);
        put("ERROR_INVALID_SENDER", 17032);
        put("ERROR_INVALID_RECIPIENT_EMAIL", 17033);
        put("ERROR_MISSING_EMAIL", 17034);
        put("ERROR_MISSING_PHONE_NUMBER", 17041);
        put("ERROR_INVALID_PHONE_NUMBER", 17042);
        put("ERROR_MISSING_VERIFICATION_CODE", 17043);
        put("ERROR_INVALID_VERIFICATION_CODE", 17044);
        put("ERROR_MISSING_VERIFICATION_ID", 17045);
        put("ERROR_INVALID_VERIFICATION_ID", 17046);
        put("ERROR_SESSION_EXPIRED", 17051);
        put("ERROR_QUOTA_EXCEEDED", 17052);
        put("ERROR_CAPTCHA_CHECK_FAILED", 17056);
        put("ERROR_WEB_CONTEXT_ALREADY_PRESENTED", 17057);
        put("ERROR_WEB_CONTEXT_CANCELLED", 17058);
        put("ERROR_APP_VERIFICATION_USER_INTERACTION_FAILURE", 17059);
        put("ERROR_SECOND_FACTOR_REQUIRED", 17078);
        put("ERROR_MAXIMUM_SECOND_FACTOR_COUNT_EXCEEDED", 17088);
        put("ERROR_INTERNAL_ERROR", 17999);
    }};

    /**
     * Turns an auth failure into the integer sent to scripts. Known auth codes come from the map,
     * and unknown ones give -1. Network errors give 17020, IllegalArgumentException gives 17008,
     * and anything else, null included, gives 17999. The generic FirebaseException test comes
     * after the others because the auth and network exceptions are its subclasses.
     */
    public static Integer mapFirebaseExceptionToErrorCode(Exception e) {
        if (e instanceof FirebaseAuthException) {
            FirebaseAuthException authException = (FirebaseAuthException) e;
            String errorCode = authException.getErrorCode();
            Integer mappedCode = FIREBASE_AUTH_ERROR_CODE_MAP.get(errorCode);
            if (mappedCode != null) {
                return mappedCode;
            }
            return -1;
        } else if (e instanceof FirebaseNetworkException) {
            // 网络相关的错误
            return 17020;
        } else if (e instanceof IllegalArgumentException) {
            // 这可能是邮箱格式错误
            return 17008;
        } else if (e instanceof FirebaseException) {
            // 通用Firebase异常
            return 17999;
        }else{
            return 17999;
        }
    }

    /**
     * Decodes the image at the uri into a bitmap and writes it as a new PNG named
     * select_photo_<millis>.png in the cache directory. It returns the absolute path, or null if
     * the stream cannot be opened, decoding fails or any exception occurs.
     */
    private String saveImageAsPngToCache(Uri uri) {
        try {
            ContentResolver contentResolver = gameAppActivity.getContentResolver();
            InputStream inputStream = contentResolver.openInputStream(uri);
            if (inputStream == null) {
                return null;
            }

            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            // Closed right after decoding, so a null bitmap still releases the stream.
            inputStream.close();

            if (bitmap == null) {
                Log.e("SelectImage", "无法解码图片");
                return null;
            }

            File cacheDir = gameAppActivity.getCacheDir();
            File outputFile = new File(cacheDir, "select_photo_" + System.currentTimeMillis() + ".png");

            FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
            // Frees the pixel memory once the file is written, since the bitmap is not used again.
            bitmap.recycle();

            return outputFile.getAbsolutePath();  // 返回保存的文件路径
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Safe-area margins in pixels, boxed so getSafeArea can call toString on them. The constructor
     * takes top, bottom, left, right in that order.
     */
    public static class SafeAreaInsets {
        public Integer top;
        public Integer bottom;
        public Integer left;
        public Integer right;

        public SafeAreaInsets(int top, int bottom, int left, int right) {
            this.top = top;
            this.bottom = bottom;
            this.left = left;
            this.right = right;
        }
    }

    /**
     * Takes each edge as the larger of the system-bar inset and the display-cutout safe inset. For
     * example, a 63 px status bar under a 96 px notch gives top 96. API 30+ reads window metrics
     * and ignores bar visibility, so hidden bars still count. API 28–29 uses the decor view's
     * stable insets, which are null before the view is attached, giving zeros. Below API 28 it
     * always returns zeros.
     */
    public SafeAreaInsets getSafeAreaInsets() {
        Window window = gameAppActivity.getWindow();
        View decorView = window.getDecorView();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // Android 11 (API 30) 及以上
            WindowInsets rootInsets = gameAppActivity.getWindowManager().getCurrentWindowMetrics().getWindowInsets();
            if (rootInsets == null) return new SafeAreaInsets(0, 0, 0, 0);

            Insets systemBarsInsets = rootInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            DisplayCutout displayCutout = rootInsets.getDisplayCutout();

            if (displayCutout != null) {
                return new SafeAreaInsets(
                        Math.max(systemBarsInsets.top, displayCutout.getSafeInsetTop()),
                        Math.max(systemBarsInsets.bottom, displayCutout.getSafeInsetBottom()),
                        Math.max(systemBarsInsets.left, displayCutout.getSafeInsetLeft()),
                        Math.max(systemBarsInsets.right, displayCutout.getSafeInsetRight())
                );
            } else {
                return new SafeAreaInsets(
                        systemBarsInsets.top,
                        systemBarsInsets.bottom,
                        systemBarsInsets.left,
                        systemBarsInsets.right
                );
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { // Android 9 (API 28) 到 Android 10 (API 29)
            WindowInsets insets = decorView.getRootWindowInsets();
            if (insets == null) return new SafeAreaInsets(0, 0, 0, 0);

            int top = insets.getStableInsetTop();
            int bottom = insets.getStableInsetBottom();
            int left = insets.getStableInsetLeft();
            int right = insets.getStableInsetRight();

            DisplayCutout displayCutout = insets.getDisplayCutout();
            if (displayCutout != null) {
                top = Math.max(top, displayCutout.getSafeInsetTop());
                bottom = Math.max(bottom, displayCutout.getSafeInsetBottom());
                left = Math.max(left, displayCutout.getSafeInsetLeft());
                right = Math.max(right, displayCutout.getSafeInsetRight());
            }

            return new SafeAreaInsets(top, bottom, left, right);
        } else { // Android 8 及以下版本, 不处理 DisplayCutout
            return new SafeAreaInsets(0, 0, 0, 0);
        }
    }


}

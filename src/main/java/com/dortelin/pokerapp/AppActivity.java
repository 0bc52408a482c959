/*
 * Starts the script bridge, the login helper and the phone-state permission request when the
 * activity is created. After that it is the one place where activities are launched for a result.
 * Each launch uses its own request code, and onActivityResult routes by that code. A Google
 * account goes on to the bridge's Firebase sign-in, and a camera or picker photo goes back through
 * the bridge's onActRet.
 */
package com.dortelin.pokerapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.cocos.lib.CocosActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;

/**
 * The launcher activity: starts the script bridge and the sign-in helpers, and starts the
 * activities that the bridge asks for, handing their results back to it.
 */
public class AppActivity extends CocosActivity {
    private static final String TAG = "AppActivity";
    private static final int REQUEST_GOOGLE_SIGN_IN = 1001;
    private static final int REQUEST_TAKE_PHOTO = 1002;
    private static final int REQUEST_SELECT_PHOTO = 1003;
    /**
     * The camera writes to the Uri it was given and need not return data, so the Uri is kept here
     * for its result; each takePhoto replaces it.
     */
    private Uri photoUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JsbBridgeTest.start(this);
        LoginManager.initialize(this);
        DeviceStatus.requestPhoneStatePermission(this);
    }

    /**
     * Every intent started here comes back under the Google sign-in code, so its result is always
     * read as a Google account.
     */
    public void toStartActivityForResult(Intent intent) {
        startActivityForResult(intent, REQUEST_GOOGLE_SIGN_IN);
    }

    public void takePhoto(Uri uri) {
        photoUri = uri;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    public void selectPhoto() {
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                REQUEST_SELECT_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_GOOGLE_SIGN_IN) {
            try {
                // getResult throws ApiException when sign-in did not succeed. Only a real account
                // reaches the bridge, and a failure is only logged, so the script gets no reply.
                GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
                JsbBridgeTest.getInstance().toLoginFirebaseWithGoogle(account);
            } catch (ApiException e) {
                Log.e(TAG, "Google sign-in failed: " + e.getStatusCode());
            }
        } else if (requestCode == REQUEST_TAKE_PHOTO) {
            // A cancelled or failed capture hands null; the false flag marks the camera path,
            // against true for the picker.
            JsbBridgeTest.getInstance().onActRet(resultCode == RESULT_OK ? photoUri : null, false);
        } else if (requestCode == REQUEST_SELECT_PHOTO) {
            // The picker returns its choice as the result intent's data, so a missing intent also
            // hands null.
            JsbBridgeTest.getInstance().onActRet(resultCode == RESULT_OK && data != null ? data.getData() : null, true);
        }
    }
}

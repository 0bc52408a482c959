/*
 * Finds the launcher activity through the package manager instead of naming a class, so it follows
 * whatever the manifest declares. It then sends one script call to native listeners and prints
 * what the script got back.
 */
package com.dortelin.pokerapp;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.cocos.lib.JsbBridgeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (not a test): launches the app under Robolectric as a phone does, the manifest's
 * Application and then its launcher activity, and sends one script call through the engine
 * stand-in. Run it with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage gives null when the manifest declares no launcher, and
        // getComponent() then throws NullPointerException. asSubclass throws ClassCastException if
        // the named class is not an Activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Robolectric.buildActivity(launcher, launch).setup();
        // sendToNative delivers at once, and only to listeners already added to the bridge, so it
        // has to come after setup().
        JsbBridgeWrapper.getInstance().sendToNative("asyncCallToNT",
                "{\"funcName\":\"testFuncToNT\",\"callId\":\"1\",\"data\":\"hello\"}");
        // Runs work posted to the main looper, so a reply posted there is recorded before
        // receivedByScript is read; if nothing came back, an empty list is printed.
        shadowOf(getMainLooper()).idle();
        System.out.println(app.getClass().getSimpleName() + " started " + launcher.getSimpleName()
                + "; the script received: " + JsbBridgeWrapper.getInstance().receivedByScript("asyncCallFromNT"));
    }
}

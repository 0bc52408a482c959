/*
 * Shared Robolectric setup for the bridge tests. Each test clears the static singletons, lets a
 * subclass prepare the device, then builds and resumes AppActivity, whose onCreate starts the
 * bridge afresh. Tests then act as the game script, sending JSON calls on the wrapper's call event
 * and reading replies from what the wrapper records for the script. Work posted to the main looper
 * runs only when idle is called. So send idles after every message, and waitFor idles while it
 * polls background threads.
 */
package com.dortelin.pokerapp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.cocos.lib.CocosJavascriptJavaBridge;
import com.cocos.lib.JsbBridgeWrapper;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Launches the app for each test as the start does (the manifest's Application, then
 * AppActivity), with the process-wide singletons of the last test dropped, and plays the game
 * script's side through the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected AppActivity activity;

    @Before
    public void launch() throws Exception {
        // Cleared before the activity is built, so the singletons created during its onCreate are
        // new for this test.
        setStatic(JsbBridgeTest.class, "one", null);
        setStatic(JsbBridgeWrapper.class, "instance", null);
        setStatic(FirebaseAuth.class, "instance", null);
        CocosJavascriptJavaBridge.evaluated().clear();
        beforeStart(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /** What the device holds before the app starts, such as the permissions granted. */
    protected void beforeStart(Application app) throws Exception {
    }

    protected static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Sends a call as the script does and returns its reply, or null when none came. */
    protected JsbBridgeTest.CallInfo call(String funcName, String data) {
        JsbBridgeTest.CallInfo info = new JsbBridgeTest.CallInfo();
        info.funcName = funcName;
        // Every call carries the same id, so a test can check that the reply echoes it.
        info.callId = "7";
        info.data = data;
        // Only replies added by this send count. The first new one is parsed, and null means the
        // call answered nothing by the time the looper went idle.
        int before = replies().size();
        send(info.toJSON());
        return replies().size() == before ? null : JsbBridgeTest.CallInfo.fromJSON(replies().get(before));
    }

    /** Sends raw input on the script's call event. */
    protected void send(String input) {
        JsbBridgeWrapper.getInstance().sendToNative("asyncCallToNT", input);
        idle();
    }

    /** Every reply the script has had. */
    protected static List<String> replies() {
        return JsbBridgeWrapper.getInstance().receivedByScript("asyncCallFromNT");
    }

    protected static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Waits, at most ten seconds, for the app's background threads to bring condition about. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 tries of 50 ms give the ten seconds; each try idles the looper so callbacks posted
        // by the background work can run.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        // Checked once more after the loop, so a timeout fails the test instead of returning
        // quietly.
        assertTrue(condition.getAsBoolean());
    }
}

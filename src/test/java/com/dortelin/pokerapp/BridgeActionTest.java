/*
 * Tests the bridge calls that act on the device: clipboard, launching or viewing other apps,
 * vibration, orientation and process exit. Each is sent as the script would send it, and the
 * Android side effect is checked through Robolectric shadows. The router is tested too. An unknown
 * name is answered with NOT_FIND, malformed input is dropped without a reply, log messages reach
 * Logcat, and events pushed from native code reach the script from any thread.
 */
package com.dortelin.pokerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Vibrator;

import com.cocos.lib.JsbBridgeWrapper;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.security.Permission;
import java.util.List;

/** The calls that act on the device, and how the bridge routes them. */
public class BridgeActionTest extends AppTestBase {
    @Test
    public void copyStrFillsTheClipboard() {
        call("copyStr", "{\"str\":\"ROOM-42\"}");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ROOM-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void launchOtherAppStartsAnInstalledLauncherOnly() {
        // Drops whatever the launch itself started, so the next started activity can only come
        // from the calls below.
        shadowOf(activity).clearNextStartedActivities();
        ComponentName other = new ComponentName("com.example.other", "com.example.other.Main");
        // The package manager resolves the other app's launcher only once both the activity and
        // its MAIN/LAUNCHER filter are registered.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(other, launcher);

        // The reply data is 1 when a launcher was found and started; a package without one gives 0
        // and starts nothing.
        assertEquals("1", call("launchOtherApp", "{\"packageName\":\"com.example.other\"}").data);
        assertEquals(other, shadowOf(activity).getNextStartedActivity().getComponent());
        assertEquals("0", call("launchOtherApp", "{\"packageName\":\"com.example.missing\"}").data);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void showOtherAppInStoreAndOpenUrlStartTheirViews() {
        call("showOtherAppInStore", "{\"packageName\":\"com.example.other\"}");
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.example.other"), store.getData());
        // setPackage limits the market link to the Play Store app.
        assertEquals("com.android.vending", store.getPackage());

        call("openUrlInBrowser", "{\"url\":\"https://example.com/rules\"}");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.com/rules"), browser.getData());
    }

    @Test
    public void vibrateItVibratesForTheGivenTime() {
        // android_vms is taken as the vibration length in milliseconds.
        call("vibrateIt", "{\"android_vms\":250}");
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(250, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void switchOrientationFollowsEachValue() {
        String[] values = {"upsideDown", "landscapeLeft", "landscapeRight", "portrait"};
        // Names and orientations pair by position; landscapeLeft gives plain landscape and
        // landscapeRight the reversed one.
        int[] expected = {ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT};
        for (int i = 0; i < values.length; i++) {
            call("switchOrientation", "{\"orientation\":\"" + values[i] + "\"}");
            assertEquals(expected[i], activity.getRequestedOrientation());
        }
    }

    @Test
    public void exitAppEndsTheProcessWithStatusZero() {
        // Starts at -1 so that, if exit is never reached, the final check fails.
        int[] status = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                // Throwing stops System.exit from ending the test process; the exception comes out
                // of call and is swallowed below.
                throw new SecurityException("exit caught");
            }
        });
        try {
            call("exitApp", null);
        } catch (SecurityException expected) {
        } finally {
            // Removed in finally so later tests run without the manager.
            System.setSecurityManager(null);
        }
        assertEquals(0, status[0]);
    }

    @Test
    public void unknownOrInvalidCallsAreAnsweredOrDropped() {
        JsbBridgeTest.CallInfo reply = call("noSuchCall", "x");
        // The unknown name still gets a reply, with NOT_FIND as data and the call's own id.
        assertEquals("NOT_FIND", reply.data);
        assertEquals("7", reply.callId);
        // Empty input, input without a funcName and input without a callId each get no reply, so
        // the count stays at the single NOT_FIND.
        send("");
        send("{\"callId\":\"8\"}");
        send("{\"funcName\":\"testFuncToNT\"}");
        assertEquals(1, replies().size());
    }

    @Test
    public void logTONTIsWrittenToTheLog() {
        // logTONT arrives on its own event, not inside call JSON, and its text is logged under the
        // tag JSB: behind the event name.
        JsbBridgeWrapper.getInstance().sendToNative("logTONT", "table joined");
        assertTrue(ShadowLog.getLogsForTag("JSB:").stream().anyMatch(log -> log.msg.equals("logTONT: table joined")));
    }

    @Test
    public void actCreatorForEventReachesTheScriptFromAnyThread() throws Exception {
        JsbBridgeTest.getInstance().actCreatorForEvent("kicked", "table 3");
        // The second event comes from a thread other than main. join makes sure it was sent, and
        // idle runs anything the calls posted to the main looper before the events are read.
        Thread worker = new Thread(() -> JsbBridgeTest.getInstance().actCreatorForEvent("chips", "500"));
        worker.start();
        worker.join();
        idle();
        List<String> events = JsbBridgeWrapper.getInstance().receivedByScript("actEventFromNT");
        assertEquals(2, events.size());
        // Both events arrive as JSON holding the eventName and data, in the order they were sent.
        assertTrue(events.get(0).contains("\"eventName\":\"kicked\"") && events.get(0).contains("\"data\":\"table 3\""));
        assertTrue(events.get(1).contains("\"eventName\":\"chips\"") && events.get(1).contains("\"data\":\"500\""));
    }
}

/*
 * Tests the bridge calls that answer with app and device state. Each reply must carry code 0, and
 * its data is a JSON object with string values, parsed here with Gson into a map. Device inputs
 * are set through shadows and Robolectric config. These are the locale qualifier, Build fields,
 * Settings.Secure, a sticky battery broadcast, and the connectivity manager's capabilities. A
 * custom WindowManagerImpl shadow supplies window insets for the safe-area call.
 */
package com.dortelin.pokerapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.graphics.Insets;
import android.graphics.Rect;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.view.WindowMetrics;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Map;

/** The calls that answer with the app's and the device's state. */
public class BridgeDeviceInfoTest extends AppTestBase {
    private static Map<?, ?> json(JsbBridgeTest.CallInfo reply) {
        // Checks the success code before parsing, so a failed call stops here rather than at a
        // missing key.
        assertEquals(0, reply.code);
        return new Gson().fromJson(reply.data, Map.class);
    }

    @Test
    public void testFuncToNTEchoes() {
        JsbBridgeTest.CallInfo reply = call("testFuncToNT", "hi");
        // The echo appends " from native" to the sent data and keeps the call id.
        assertEquals("hi from native", reply.data);
        assertEquals("7", reply.callId);
    }

    @Test
    @Config(qualifiers = "fr-rCA")
    public void getAppInfoComesFromTheManifestAndBuild() {
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("P1");
        Map<?, ?> info = json(call("getAppInfo", null));
        assertEquals("com.dortelin.pokerapp", info.get("packageId"));
        assertEquals("1.0", info.get("appVersion"));
        assertEquals("1", info.get("buildNum"));
        // The fr-rCA qualifier yields the locale string fr_CA, joined with an underscore.
        assertEquals("fr_CA", info.get("local"));
        // deviceInfo joins manufacturer, model, release and SDK level with underscores, so Acme
        // and P1 come first.
        assertEquals("Acme_P1_" + Build.VERSION.RELEASE + "_" + Build.VERSION.SDK_INT, info.get("deviceInfo"));
    }

    @Test
    public void getDeviceIDGivesAndroidIdOrEmpty() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", json(call("getDeviceID", null)).get("deviceId"));
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        // A missing ANDROID_ID gives an empty string rather than null.
        assertEquals("", json(call("getDeviceID", null)).get("deviceId"));
    }

    @Test
    public void getBatteryGivesTheStickyFraction() {
        // With no sticky battery broadcast the value is -1.0.
        assertEquals("-1.0", json(call("getBattery", null)).get("value"));
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Level over scale: 57 / 100 gives 0.57.
        assertEquals("0.57", json(call("getBattery", null)).get("value"));
    }

    @Test
    public void getNetworkInfoFollowsTheActiveTransport() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Transports and expected codes in pairs: WiFi gives 1, cellular 2 and ethernet 0.
        int[][] cases = {{NetworkCapabilities.TRANSPORT_WIFI, 1}, {NetworkCapabilities.TRANSPORT_CELLULAR, 2},
                {NetworkCapabilities.TRANSPORT_ETHERNET, 0}};
        for (int[] c : cases) {
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addTransportType(c[0]);
            // Attached to the active network, replacing the previous case's transport.
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
            assertEquals(String.valueOf(c[1]), json(call("getNetworkInfo", null)).get("value"));
        }
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network the answer is 0 as well.
        assertEquals("0", json(call("getNetworkInfo", null)).get("value"));
    }

    /** Gives the window system bars of 96 px at the top and 48 at the bottom, and a 120 px cutout. */
    @Implements(className = "android.view.WindowManagerImpl", isInAndroidSdk = false)
    public static class BarsAndCutout extends ShadowWindowManagerImpl {
        @Implementation
        protected WindowMetrics getCurrentWindowMetrics() {
            Rect none = new Rect();
            // The window is 1080 by 2400, and the cutout's rect lies on the top edge from x 400 to
            // 680 at 120 high, matching its top inset.
            return new WindowMetrics(new Rect(0, 0, 1080, 2400), new WindowInsets.Builder()
                    .setInsetsIgnoringVisibility(WindowInsets.Type.systemBars(), Insets.of(0, 96, 0, 48))
                    .setDisplayCutout(new DisplayCutout(Insets.of(0, 120, 0, 0), none, new Rect(400, 0, 680, 120), none, none))
                    .build());
        }
    }

    @Test
    @Config(shadows = BarsAndCutout.class)
    public void getSafeAreaTakesTheLargerOfBarAndCutout() {
        Map<?, ?> area = json(call("getSafeArea", null));
        // Each side takes the larger of bar and cutout. Top is max(96, 120) = 120, bottom max(48,
        // 0) = 48, and left and right are 0.
        assertEquals("120", area.get("top"));
        assertEquals("48", area.get("bottom"));
        assertEquals("0", area.get("left"));
        assertEquals("0", area.get("right"));
    }
}

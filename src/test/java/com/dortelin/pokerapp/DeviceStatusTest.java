/*
 * Calls DeviceStatus's static helpers directly rather than through the bridge, checking how each
 * answers with and without READ_PHONE_STATE. Network type reads the active NetworkInfo and, for
 * mobile networks, the telephony network type. The carrier name needs the permission, and the
 * battery level needs none. The permission is granted on the application partway through a test,
 * so later calls in that test see it.
 */
package com.dortelin.pokerapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

/** DeviceStatus's helpers, with and without the phone-state permission. */
public class DeviceStatusTest extends AppTestBase {
    private void grantPhoneState() {
        // Granted on the application, so it applies to the existing activity and to any built
        // later.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    private static NetworkInfo network(int type, boolean connected) {
        // Builds a NetworkInfo whose state and connected flag agree; its subtype is 0 and it is
        // marked available.
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
    }

    @Test
    public void phoneStateIsAskedForAtStartOnlyWhenNotGranted() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // At start, without the permission, the app asks for READ_PHONE_STATE alone, with request
        // code 101.
        assertEquals(101, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);

        grantPhoneState();
        AppActivity again = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Once the permission is granted, a fresh activity asks for nothing.
        assertNull(shadowOf(again).getLastRequestedPermission());
    }

    @Test
    public void getNetworkTypeFollowsTheActiveNetwork() {
        // Without the permission the type is NULL.
        assertEquals("NULL", DeviceStatus.getNetworkType(activity));
        grantPhoneState();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, true));
        assertEquals("WiFi", DeviceStatus.getNetworkType(activity));

        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, true));
        // Radio types and names pair by position. GPRS and EDGE give 2G, UMTS and HSPAP 3G, LTE
        // 4G, NR 5G, and unknown gives NULL.
        int[] radios = {TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE,
                TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_HSPAP,
                TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_NR, TelephonyManager.NETWORK_TYPE_UNKNOWN};
        String[] names = {"2G", "2G", "3G", "3G", "4G", "5G", "NULL"};
        for (int i = 0; i < radios.length; i++) {
            shadowOf(tm).setNetworkType(radios[i]);
            assertEquals(names[i], DeviceStatus.getNetworkType(activity));
        }

        // A mobile network that is not connected, or no active network at all, gives No Network.
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, false));
        assertEquals("No Network", DeviceStatus.getNetworkType(activity));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("No Network", DeviceStatus.getNetworkType(activity));
    }

    @Test
    public void getCarrierNameGivesTheOperator() {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkOperatorName("Carrier X");
        // The operator name is set, yet without the permission the answer is NULL.
        assertEquals("NULL", DeviceStatus.getCarrierName(activity));
        grantPhoneState();
        assertEquals("Carrier X", DeviceStatus.getCarrierName(activity));
    }

    @Test
    public void getBatteryLevelIsAPercentOfTheStickyBroadcastWithoutPhoneState() {
        // Level 45 on scale 50 gives 45 * 100 / 50 = 90 percent, returned as an int; this test
        // grants no permission.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        assertEquals(90, DeviceStatus.getBatteryLevel(activity));
    }
}

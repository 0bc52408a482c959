/*
 * Reads device facts for the caller: the network kind, the carrier name and the battery
 * percentage. It also offers a helper that asks the user for phone-state access. The getters hold
 * no state and do not depend on each other. The network and carrier getters first check
 * READ_PHONE_STATE, so they can only give real values after requestPhoneStatePermission has been
 * called from an Activity and the user has allowed it.
 */
package com.dortelin.pokerapp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Static helpers that report device state. A missing permission or service gives "NULL" for the
 * string getters, and a missing battery broadcast gives -1 for the battery level, instead of an
 * exception.
 */
public class DeviceStatus {
    /**
     * Request code sent with the permission request; the Activity's onRequestPermissionsResult
     * receives it back, which lets it tell this request apart from others.
     */
    private static final int REQUEST_PHONE_STATE = 101;

    // 请求READ_PHONE_STATE权限（需在Activity中调用）
    public static void requestPhoneStatePermission(Activity activity) {
        // Asks only while the permission is not granted, so calls made after the user allows it do
        // nothing. The request is asynchronous, and the method returns before the user answers.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                activity,
                new String[]{Manifest.permission.READ_PHONE_STATE},
                REQUEST_PHONE_STATE
            );
        }
    }

    // 获取网络类型（2G/3G/4G/5G/WiFi/No Network/NULL）
    public static String getNetworkType(Context context) {
        // 检查权限
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return "NULL";
        }

        // The permission check comes before any service lookup, so without READ_PHONE_STATE even a
        // WiFi connection reports "NULL".
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return "NULL";
        }

        NetworkInfo network = cm.getActiveNetworkInfo();
        // No active network, or one that is not connected, gives "No Network", which is a
        // different result from the "NULL" used for a missing permission or service.
        if (network == null || !network.isConnected()) {
            return "No Network";
        }

        // WiFi网络
        if (network.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WiFi";
        }

        // 移动网络
        if (network.getType() == ConnectivityManager.TYPE_MOBILE) {
            // Reached only for a connected mobile network. The radio type then picks the
            // generation; for example, NETWORK_TYPE_HSPAP gives "3G" and NETWORK_TYPE_NR gives
            // "5G".
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Only the listed radio types are mapped. Any other type, such as an unknown one, falls
            // through to "NULL".
            switch (tm.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "4G";
                case TelephonyManager.NETWORK_TYPE_NR:
                    return "5G";
                default:
                    return "NULL";
            }
        }

        // A connected network that is neither WiFi nor mobile, such as Ethernet, ends here.
        return "NULL";
    }

    // 获取运营商名称（如中国移动/电信/联通）
    public static String getCarrierName(Context context) {
        // 检查权限
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return "NULL";
        }

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null ? tm.getNetworkOperatorName() : "NULL";
    }

    // 获取电池电量（0-100百分比）
    public static int getBatteryLevel(Context context) {
        // The battery reading needs no permission.
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns its
        // last value without leaving a receiver registered.
        Intent batteryStatus = context.registerReceiver(null, iFilter);
        if (batteryStatus == null) {
            return -1;
        }
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Multiplying before dividing keeps precision under integer division: level 37 with scale
        // 50 gives 3700 / 50 = 74, and level 1 with scale 3 gives 100 / 3 = 33, truncated.
        return (level * 100) / scale;
    }
}

/*
 * Opens the system Wi-Fi settings screen.
 */
package com.example.baselib.utils;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public class CommonUtil {

    /**
     * 跳转到系统Wifi设置
     */
    public static void toSystemWifiSetting(Context context) {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // Required when context is not an activity, because starting an activity from any other
        // context needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

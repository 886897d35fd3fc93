/*
 * Singleton receiver that, on any Wi-Fi or connectivity broadcast, reads the phone's Wi-Fi IPv4
 * address, compares its first three octets with the known camera addresses and stores the result
 * in GlobalState. It then calls onWifiConnectStateChanged on every live BaseActivity that
 * ActivityHelper lists, so screens react without registering receivers of their own. register and
 * unRegister must be given the same context.
 */
package com.example.baselib.broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.example.baselib.base.BaseActivity;
import com.example.baselib.managers.ActivityHelper;
import com.example.baselib.state.GlobalState;
import com.example.baselib.utils.DDLog;

/**
 * 网络状态监听: tells from the phone's Wi-Fi address which camera's Wi-Fi is joined.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    /**
     * volatile, together with the double check in getInstance, so that the first call from any
     * thread creates the single instance.
     */
    private volatile static NetworkStateReceiver instance;

    private NetworkStateReceiver() {
    }

    public static NetworkStateReceiver getInstance() {
        if (instance == null) {
            synchronized (NetworkStateReceiver.class) {
                if (instance == null) {
                    instance = new NetworkStateReceiver();
                }
            }
        }
        return instance;
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(this, filter);
    }

    public void unRegister(Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        // No Wi-Fi info gives 0, which counts as not connected below.
        int ip = info == null ? 0 : info.getIpAddress();
        // The address is stored low byte first: 192.168.44.5 has 192 in the lowest byte.
        String subnet = (ip & 0xFF) + "." + (ip >> 8 & 0xFF) + "." + (ip >> 16 & 0xFF);
        // Both tests need a non-zero address. With 0 the subnet is 0.0.0, and it is ignored.
        boolean isBK = ip != 0 && subnet.equals(getSubnet(GlobalState.IP_BK));
        boolean isOther = ip != 0 && (subnet.equals(getSubnet(GlobalState.DEVICE_IP)) || subnet.equals(GlobalState.IP_LOOK_FACE));
        // isBK keeps the last camera's kind after leaving its Wi-Fi, so the disconnect closes that camera's links.
        if (isBK || isOther) {
            GlobalState.isBK = isBK;
        }
        // Set on every broadcast, so leaving the camera's network clears it at once.
        GlobalState.isWifiDeviceConnected = isBK || isOther;
        DDLog.i("wifi subnet:" + subnet + ",connected:" + GlobalState.isWifiDeviceConnected + ",isBK:" + GlobalState.isBK);
        // Runs on the thread the receiver was registered for, the main thread by default, so
        // activities may touch their views.
        for (Activity activity : ActivityHelper.getInstance().getActivities()) {
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).onWifiConnectStateChanged(GlobalState.isWifiDeviceConnected);
            }
        }
    }

    private static String getSubnet(String ip) {
        return ip.substring(0, ip.lastIndexOf('.'));
    }
}

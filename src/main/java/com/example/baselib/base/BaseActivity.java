package com.example.baselib.base;

import android.app.Activity;

import com.example.baselib.utils.DDLog;

/**
 * Base of every activity. NetworkStateReceiver calls onWifiConnectStateChanged on each live one.
 */
public class BaseActivity extends Activity {

    public void onWifiConnectStateChanged(boolean isConnected) {
        DDLog.i(getClass().getSimpleName() + " wifi connected:" + isConnected);
    }
}

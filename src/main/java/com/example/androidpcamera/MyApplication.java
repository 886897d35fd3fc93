/*
 * Sets up process-wide state when the app starts. It stores the context in GlobalState, registers
 * ActivityHelper for activity lifecycle tracking, registers the network receiver, probes supported
 * YUV formats and configures the video player library. Font scaling is pinned to 1.0, and SPHelper
 * is initialised before anything else can read preferences.
 */
package com.example.androidpcamera;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.multidex.MultiDexApplication;

import com.example.baselib.broadcast.NetworkStateReceiver;
import com.example.baselib.managers.ActivityHelper;
import com.example.baselib.state.GlobalState;
import com.example.baselib.utils.SPHelper;
import com.example.baselib.utils.YuvFormatUtil;
import com.kk.taurus.exoplayer.ExoMediaPlayer;
import com.kk.taurus.ijkplayer.IjkPlayer;
import com.kk.taurus.playerbase.config.PlayerConfig;
import com.kk.taurus.playerbase.config.PlayerLibrary;
import com.kk.taurus.playerbase.entity.DecoderPlan;

/**
 * 全局信息管理类
 */
public class MyApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        GlobalState.applicationContext = this;
        registerActivityLifecycleCallbacks(ActivityHelper.getInstance());
        // Paired with unRegister in onTerminate.
        NetworkStateReceiver.getInstance().register(this);

        GlobalState.supportFormat = YuvFormatUtil.init();
        initPlayer();
    }

    private void initPlayer() {
        PlayerLibrary.init(this);
        ExoMediaPlayer.init(this);
        IjkPlayer.init(this);

        PlayerConfig.addDecoderPlan(new DecoderPlan(1, IjkPlayer.class.getName(), "IjkPlayer"));
        PlayerConfig.addDecoderPlan(new DecoderPlan(2, ExoMediaPlayer.class.getName(), "ExoMediaPlayer"));
        // Plan id 1 is the IjkPlayer plan added above, so IjkPlayer is the default decoder and
        // ExoMediaPlayer is plan 2.
        PlayerConfig.setDefaultPlanId(1);
        PlayerConfig.setUseDefaultNetworkEventProducer(false);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        NetworkStateReceiver.getInstance().unRegister(this);
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        // Ignores the system font size so layouts keep their designed text size; for example, a
        // fontScale of 1.3 is reset to 1.0 before the resources are returned.
        if (resources != null && resources.getConfiguration().fontScale != 1.0f) {
            Configuration configuration = resources.getConfiguration();
            configuration.fontScale = 1.0f;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Runs before super.attachBaseContext, the earliest hook, so preferences are ready for
        // onCreate and every activity.
        SPHelper.getInstance().init(base);
        super.attachBaseContext(base);
    }
}

/*
 * Singleton that tracks activities from creation to destruction through the application's
 * lifecycle callbacks. Other code uses it to reach every live screen and to quit the app. Only the
 * created and destroyed callbacks touch the list; the others are empty.
 */
package com.example.baselib.managers;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Process;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the live activities (registered by the application as its lifecycle callbacks).
 */
public class ActivityHelper implements Application.ActivityLifecycleCallbacks {
    private volatile static ActivityHelper instance;
    /**
     * Copy-on-write, so a loop over it sees a snapshot: activities added or removed while
     * NetworkStateReceiver or exitApp iterate don't break that loop.
     */
    private final List<Activity> activities = new CopyOnWriteArrayList<>();

    private ActivityHelper() {
    }

    public static ActivityHelper getInstance() {
        if (instance == null) {
            synchronized (ActivityHelper.class) {
                if (instance == null) {
                    instance = new ActivityHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the live list itself, not a copy.
     */
    public List<Activity> getActivities() {
        return activities;
    }

    /**
     * 退出应用: finishes every live activity, then ends the process.
     */
    public void exitApp() {
        for (Activity activity : activities) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // finish only queues each teardown and the process is killed right after, so destroy
        // callbacks may never run.
        Process.killProcess(Process.myPid());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }
}

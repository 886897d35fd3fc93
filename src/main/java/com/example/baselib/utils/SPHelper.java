/*
 * Holds one process-wide instance over the private app_config preferences file, and reads and
 * writes the user's agreement flag there. init must run with a Context before isAgree or setAgree.
 * Both use the preferences object that only init assigns, so before init they fail with a
 * NullPointerException.
 */
package com.example.baselib.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 存储
 */
public class SPHelper {
    private volatile static SPHelper instance;
    private static final String SP_NAME = "app_config";
    private static final String KEY_AGREE = "is_agree";
    private SharedPreferences sp;

    private SPHelper() {
    }

    public static SPHelper getInstance() {
        if (instance == null) {
            synchronized (SPHelper.class) {
                if (instance == null) {
                    instance = new SPHelper();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public boolean isAgree() {
        return sp.getBoolean(KEY_AGREE, false);
    }

    public void setAgree(boolean agree) {
        sp.edit().putBoolean(KEY_AGREE, agree).apply();
    }
}

// Stand-in for playerbase's ExoPlayer decoder (not served here): init only; no playback.
package com.kk.taurus.exoplayer;

import android.content.Context;

public class ExoMediaPlayer {
    public static void init(Context context) {
    }
}

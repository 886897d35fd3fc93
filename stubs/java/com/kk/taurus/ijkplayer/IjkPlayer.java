// Stand-in for playerbase's ijkplayer decoder (not served here): init only; no playback.
package com.kk.taurus.ijkplayer;

import android.content.Context;

public class IjkPlayer {
    public static void init(Context context) {
    }
}

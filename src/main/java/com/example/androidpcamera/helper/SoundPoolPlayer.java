/*
 * Loads two short sounds into a SoundPool that plays at most two at once, and plays each once on
 * demand.
 */
package com.example.androidpcamera.helper;

import android.content.Context;
import android.media.SoundPool;

import com.example.androidpcamera.R;

/**
 * 拍照、录像提示音
 */
public class SoundPoolPlayer {
    private final SoundPool soundPool;
    private final int captureSoundId;
    private final int recordSoundId;

    public SoundPoolPlayer(Context context) {
        soundPool = new SoundPool.Builder().setMaxStreams(2).build();
        // load works in the background, so a play call made before loading ends stays silent.
        captureSoundId = soundPool.load(context, R.raw.capture, 1);
        recordSoundId = soundPool.load(context, R.raw.record, 1);
    }

    public void playCaptureSound() {
        // Full volume on both sides, priority 1, no loop, normal rate.
        soundPool.play(captureSoundId, 1, 1, 1, 0, 1);
    }

    public void playRecordSound() {
        soundPool.play(recordSoundId, 1, 1, 1, 0, 1);
    }

    public void release() {
        soundPool.release();
    }
}

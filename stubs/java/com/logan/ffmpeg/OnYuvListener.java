// Stand-in for the native FFmpeg player's frame callback (a native library, not served here).
package com.logan.ffmpeg;

public interface OnYuvListener {
    void onYuvCallback(byte[] yuvY, byte[] yuvU, byte[] yuvV, int imgWidth, int imgHeight);

    void onScaledYuvCallback(byte[] scaledYuvY, byte[] scaledYuvU, byte[] scaledYuvV, int imgWidth, int imgHeight);
}

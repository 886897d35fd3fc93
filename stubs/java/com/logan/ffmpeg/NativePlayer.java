// Stand-in for the native FFmpeg RTP player (a native library, not served here). There is no decoder:
// startPlay only checks the SDP file and returns without frames. The two colour conversions do the
// real work in plain Java (BT.601, I420 planes).
package com.logan.ffmpeg;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import java.io.File;

public class NativePlayer {
    private static final String TAG = "NativePlayer";
    private static Handler handler;
    private static OnYuvListener yuvListener;

    public static void init(Handler h) {
        handler = h;
    }

    public static void setYuvListener(OnYuvListener listener) {
        yuvListener = listener;
    }

    public static void startPlay(String sdpPath) {
        if (sdpPath == null || !new File(sdpPath).exists()) {
            Log.w(TAG, "no sdp file: " + sdpPath);
        }
    }

    public static void stopPlay() {
    }

    /**
     * Converts the bitmap into Y, U and V planes and hands them to the listener's onYuvCallback.
     */
    public static void bitmapToI420(Bitmap bitmap, int width, int height) {
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        int cw = (width + 1) / 2;
        byte[] y = new byte[width * height];
        byte[] u = new byte[cw * ((height + 1) / 2)];
        byte[] v = new byte[u.length];
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int c = argb[j * width + i];
                int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
                y[j * width + i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (j % 2 == 0 && i % 2 == 0) {
                    int k = (j / 2) * cw + i / 2;
                    u[k] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    v[k] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        if (yuvListener != null) {
            yuvListener.onYuvCallback(y, u, v, width, height);
        }
    }

    /**
     * Fills rgba with 4 bytes a pixel, in the order R, G, B, A.
     */
    public static void i420ToRgba(byte[] yuvY, byte[] yuvU, byte[] yuvV, byte[] rgba, int width, int height) {
        int cw = (width + 1) / 2;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int c = (yuvY[j * width + i] & 0xFF) - 16;
                int k = (j / 2) * cw + i / 2;
                int d = (yuvU[k] & 0xFF) - 128;
                int e = (yuvV[k] & 0xFF) - 128;
                int p = (j * width + i) * 4;
                rgba[p] = clamp((298 * c + 409 * e + 128) >> 8);
                rgba[p + 1] = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
                rgba[p + 2] = clamp((298 * c + 516 * d + 128) >> 8);
                rgba[p + 3] = (byte) 0xFF;
            }
        }
    }

    private static byte clamp(int x) {
        return (byte) Math.max(0, Math.min(255, x));
    }
}

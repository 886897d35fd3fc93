/*
 * Holds process-wide static values that the other classes share: the device addresses and ports
 * that UdpClient connects to, connection flags, the screen size that AbsDialog writes and then
 * reads, and a codec color format choice. The fields are plain mutable statics, read and written
 * from any thread with no locking here. Two helpers read a language string resource to tell which
 * locale's resources are in use.
 */
package com.example.baselib.state;

import android.content.Context;
import android.media.MediaCodecInfo.CodecCapabilities;

import com.example.baselib.R;

public class GlobalState {

    /**
     * A JVM system property can override each address; without one, the default after the comma is
     * used.
     */
    public static final String DEVICE_IP = System.getProperty("device.ip", "192.168.0.1"); // 设备ip(M0,M1)
    public static final String IP_LOOK_FACE = "192.168.25";
    public static final String IP_BK = System.getProperty("ip.bk", "192.168.44.1"); // 设备ip(BK)
    public static final int PORT_BK_CMD = 11337; // 端口1(蓝控)
    public static final int PORT_BK_STREAM = 11327; // 端口2(蓝控)
    public static boolean isWifiDeviceConnected = false;
    public static boolean isBK = false;
    public static int screenWidth;
    public static int screenHeight;
    public static final int TO_USER_AGREEMENT = 0;
    public static final int TO_PRIVATE = 1;
    public static final int TO_HELP = 2;

    public static Context applicationContext;

    /**
     * Ties each YUV layout name to the matching MediaCodecInfo.CodecCapabilities color format
     * constant, which getFormat returns.
     */
    public enum YUV_FORMAT {
        YUV420(CodecCapabilities.COLOR_FormatYUV420Planar),
        NV12(CodecCapabilities.COLOR_FormatYUV420SemiPlanar),
        NV21(CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar),
        YV12(CodecCapabilities.COLOR_FormatYUV420PackedPlanar);
        int format;

        YUV_FORMAT(int format) {
            this.format = format;
        }

        public int getFormat() {
            return format;
        }
    }
    public static YUV_FORMAT supportFormat;
    public static final int MEDIA_TYPE_VIDEO = 1;  //录像

    public static final int MEDIA_TYPE_PICTURE = 2;  //拍照

    /**
     * Compares the language string resource without regard to case, so "CN" also matches; if the
     * value is neither "cn" nor "en", both isCN and isEN return false.
     */
    public static boolean isCN(Context context){return  context.getResources().getString(R.string.language).equalsIgnoreCase("cn");}

    public static boolean isEN(Context context){return  context.getResources().getString(R.string.language).equalsIgnoreCase("en");}
}

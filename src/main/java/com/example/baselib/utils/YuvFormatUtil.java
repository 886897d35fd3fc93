package com.example.baselib.utils;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import com.example.baselib.state.GlobalState;

public class YuvFormatUtil {
    private static final String MIME_TYPE = "video/avc";

    /**
     * The first colour format listed by the phone's H.264 encoder that is a known YUV_FORMAT, or
     * null when there is no encoder or no match.
     */
    public static GlobalState.YUV_FORMAT init() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(MIME_TYPE)) continue;
                for (int colorFormat : info.getCapabilitiesForType(type).colorFormats) {
                    for (GlobalState.YUV_FORMAT format : GlobalState.YUV_FORMAT.values()) {
                        if (format.getFormat() == colorFormat) {
                            DDLog.i("support yuv format:" + format);
                            return format;
                        }
                    }
                }
                return null;
            }
        }
        return null;
    }
}

/*
 * Before MyApplication's own startup runs, clears each listed class's static "instance" field by
 * reflection, resets two GlobalState flags and registers one fake AVC encoder with Robolectric's
 * codec shadows. The call to super.onCreate() comes last, so the app's startup code sees only this
 * prepared state.
 */
package com.example.androidpcamera;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.example.baselib.broadcast.NetworkStateReceiver;
import com.example.baselib.managers.ActivityHelper;
import com.example.baselib.managers.LocalFileManager;
import com.example.baselib.state.GlobalState;
import com.example.baselib.tcp.TcpClient;
import com.example.baselib.udp.UdpClient;
import com.example.baselib.udp.UdpCommander;
import com.example.baselib.udp.UdpReceiveParser;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.lang.reflect.Field;

/**
 * Robolectric creates this in place of MyApplication (by its name). It does the host's part: every
 * test starts as a new process (the app's singletons and flags cleared), and the phone's H.264
 * encoder (up to 1280x720, NV12) is registered before MyApplication looks for it.
 */
public class TestMyApplication extends MyApplication {
    static final int MAX_WIDTH = 1280;
    static final int MAX_HEIGHT = 720;
    static final String ENCODER_NAME = "fake.avc.encoder";

    @Override
    public void onCreate() {
        try {
            // Each class listed here must declare a field named exactly "instance"; if one lacks
            // it, NoSuchFieldException is rethrown as IllegalStateException and application
            // startup fails.
            for (Class<?> c : new Class<?>[]{PreviewController.class, ActivityHelper.class, LocalFileManager.class,
                    NetworkStateReceiver.class, UdpClient.class, UdpCommander.class, UdpReceiveParser.class, TcpClient.class}) {
                Field field = c.getDeclaredField("instance");
                // Needed when the field is private, so that get and set below do not throw
                // IllegalAccessException.
                field.setAccessible(true);
                // The null receiver works because the field is static; a field that is already
                // null fails instanceof, so nothing is paused.
                if (field.get(null) instanceof PreviewController) {
                    // the old process's player thread keeps running: it no longer plays
                    ((PreviewController) field.get(null)).onPause();
                }
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        GlobalState.isWifiDeviceConnected = false;
        GlobalState.isBK = false;

        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel31;
        // Removes codecs registered for an earlier test, so this encoder is the only one listed.
        ShadowMediaCodecList.reset();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(ENCODER_NAME)
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", MAX_WIDTH, MAX_HEIGHT))
                        .setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                        .build())
                .build());
        // One NV12 frame is a full-size Y plane plus interleaved U and V at a quarter size each:
        // 1280 * 720 = 921600, and times 3/2 gives 1382400 bytes.
        int frameBytes = MAX_WIDTH * MAX_HEIGHT * 3 / 2;
        // The codec copies each input buffer unchanged into the output buffer, so the "encoded"
        // output is the raw frame bytes. Both buffers are sized for one full frame.
        ShadowMediaCodec.addEncoder(ENCODER_NAME, new ShadowMediaCodec.CodecConfig(frameBytes, frameBytes, (in, out) -> out.put(in)));
        super.onCreate();
    }
}

package com.example.androidpcamera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.example.baselib.udp.UdpReceiveParser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The phone's and the camera's side for the tests: Wi-Fi joins and camera frames in the camera's
 * packet layout.
 */
class CameraTestSupport {
    static final int PAYLOAD = 1400;

    static byte[] frameJpeg() throws Exception {
        try (InputStream in = CameraTestSupport.class.getResourceAsStream("/frame.jpg")) {
            return in.readAllBytes();
        }
    }

    /**
     * Packets of one frame: byte 0 frame id, byte 1 last-packet flag, byte 2 packet number from 1,
     * byte 3 tag, then up to 1400 bytes of the JPEG.
     */
    static List<byte[]> packets(byte[] jpeg, int frameId, int tag) {
        List<byte[]> packets = new ArrayList<>();
        int count = (jpeg.length + PAYLOAD - 1) / PAYLOAD;
        for (int i = 0; i < count; i++) {
            byte[] payload = Arrays.copyOfRange(jpeg, i * PAYLOAD, Math.min(jpeg.length, (i + 1) * PAYLOAD));
            byte[] packet = new byte[payload.length + 4];
            packet[0] = (byte) frameId;
            packet[1] = (byte) (i == count - 1 ? 1 : 0);
            packet[2] = (byte) (i + 1);
            packet[3] = (byte) tag;
            System.arraycopy(payload, 0, packet, 4, payload.length);
            packets.add(packet);
        }
        return packets;
    }

    /**
     * Hands a frame to the parser as the UDP link does, then lets the main thread decode it.
     */
    static void feed(byte[] jpeg, int frameId, int tag) {
        for (byte[] packet : packets(jpeg, frameId, tag)) {
            UdpReceiveParser.getInstance().parse(packet);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives the phone this Wi-Fi address and sends the Wi-Fi broadcast.
     */
    static void joinWifi(String phoneIp) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(phoneIp));
        shadowOf(wifiManager).setConnectionInfo(info);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for at most 5 seconds.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}

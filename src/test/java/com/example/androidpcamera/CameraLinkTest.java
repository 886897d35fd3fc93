/*
 * Robolectric tests that play the camera's side over loopback sockets: a UDP stream socket and a
 * TCP command server for the BK camera, and a UDP socket on port 20000 for the other cameras.
 * connectBkCamera must run before sendFrame, since it learns the phone's address from the app's
 * start datagram. The tests then check the preview, the Wi-Fi icon, saved photos, the SDP file and
 * the multicast lock; the last test drives UdpReceiveParser with no sockets.
 */
package com.example.androidpcamera;

import static com.example.androidpcamera.CameraTestSupport.frameJpeg;
import static com.example.androidpcamera.CameraTestSupport.joinWifi;
import static com.example.androidpcamera.CameraTestSupport.packets;
import static com.example.androidpcamera.CameraTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.example.baselib.managers.LocalFileManager;
import com.example.baselib.state.GlobalState;
import com.example.baselib.udp.UdpReceiveParser;
import com.example.baselib.utils.SPHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The camera's side runs in the test on loopback: the BK camera at GlobalState.IP_BK, the other
 * cameras at DEVICE_IP (both set to 127.x by the build).
 */
@RunWith(RobolectricTestRunner.class)
public class CameraLinkTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private DatagramSocket camera;
    private ServerSocket commandServer;
    private Socket commandLink;
    /**
     * Where the app's start datagram came from; frames are sent back to this address.
     */
    private SocketAddress phone;
    /**
     * Raised before each frame so every frame gets a new id. As a byte it wraps from 127 to -128,
     * and packets casts it back to the same byte.
     */
    private byte frameId = 0;

    @Before
    public void setUp() {
        SPHelper.getInstance().setAgree(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        joinWifi("10.0.0.5");
        if (commandLink != null) commandLink.close();
        if (commandServer != null) commandServer.close();
        if (camera != null) camera.close();
    }

    /**
     * Joins the BK camera's Wi-Fi, takes the app's start datagram and TCP link, and streams one frame.
     */
    private void connectBkCamera() throws Exception {
        camera = new DatagramSocket(new InetSocketAddress(GlobalState.IP_BK, GlobalState.PORT_BK_STREAM));
        camera.setSoTimeout(5000);
        commandServer = new ServerSocket();
        commandServer.bind(new InetSocketAddress(GlobalState.IP_BK, GlobalState.PORT_BK_CMD));
        commandServer.setSoTimeout(5000);
        // Both sockets are bound before the join, so the app's start datagram and TCP connect,
        // which follow the join, find the camera side already listening.
        joinWifi("127.0.44.5");
        DatagramPacket start = new DatagramPacket(new byte[64], 64);
        camera.receive(start);
        phone = start.getSocketAddress();
        commandLink = commandServer.accept();
        commandLink.setSoTimeout(5000);
        sendFrame(0);
        waitFor(() -> activity.findViewById(R.id.jfSurfaceView).getVisibility() == View.VISIBLE);
    }

    private void sendFrame(int tag) throws Exception {
        frameId++;
        for (byte[] packet : packets(frameJpeg(), frameId, tag)) {
            camera.send(new DatagramPacket(packet, packet.length, phone));
        }
    }

    /**
     * listFiles gives null when the folder is missing, so the empty array keeps the length checks
     * working before any photo exists.
     */
    private File[] photos() {
        File[] files = new File(LocalFileManager.getInstance().getPhotoDir()).listFiles();
        return files == null ? new File[0] : files;
    }

    private int wifiIcon() {
        return shadowOf(((ImageView) activity.findViewById(R.id.btn_wifi_state)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void joiningTheBkCameraShowsItsFramesSizedToTheScreen() throws Exception {
        connectBkCamera();
        assertEquals(R.mipmap.wifi_red, wifiIcon());
        assertTrue(GlobalState.isBK);
        // The preview height follows the frame's 160 by 120 shape: a screen 1080 wide gives 1080 *
        // 120 / 160 = 810.
        assertEquals(GlobalState.screenWidth * 120 / 160, activity.findViewById(R.id.jfSurfaceView).getLayoutParams().height);
        // frames that come while a decode waits for the main thread are skipped, not queued
        for (int i = 0; i < 3; i++) {
            // parse is called straight on the test thread with the main looper not run, so all
            // three frames arrive while the first decode still waits.
            packets(frameJpeg(), ++frameId, 0).forEach(UdpReceiveParser.getInstance()::parse);
        }
        shadowOf(Looper.getMainLooper()).runOneTask();
        // runOneTask runs a single queued task; the looper then being idle shows the other two
        // frames left no work behind.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void photoTagInAFrameSavesAPhoto() throws Exception {
        connectBkCamera();
        sendFrame(0x71);
        waitFor(() -> photos().length == 1);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are read, so the check is that the photo keeps the frame's 160 by 120
        // size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photos()[0].getPath(), options);
        assertEquals(160, options.outWidth);
        assertEquals(120, options.outHeight);
    }

    @Test
    public void tcpCaptureCommandTakesAPhotoAndLowPowerIsOnlyLogged() throws Exception {
        connectBkCamera();
        // Command 0x03 is sent first, so the take-photo flag still being false proves it started
        // no capture. Command 0x02 then sets the flag, and the next frame is saved.
        commandLink.getOutputStream().write(new byte[]{0x03, 0x00});
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("low power")));
        assertFalse(PreviewController.getInstance().isTakePhoto());
        commandLink.getOutputStream().write(new byte[]{0x02, 0x00});
        waitFor(() -> PreviewController.getInstance().isTakePhoto());
        sendFrame(0);
        waitFor(() -> photos().length == 1);
    }

    @Test
    public void leavingTheWifiHidesThePreviewAndClosesTheLinks() throws Exception {
        connectBkCamera();
        joinWifi("10.0.0.5");
        assertEquals(View.GONE, activity.findViewById(R.id.jfSurfaceView).getVisibility());
        assertEquals(R.mipmap.img_wifi_off, wifiIcon());
        // read returning -1 means the app closed its end of the command link.
        assertEquals(-1, commandLink.getInputStream().read());
    }

    @Test
    public void otherCameraGetsTheHeartbeatAndTheSdpFileWhileNotPaused() throws Exception {
        File sdp = new File(Environment.getExternalStorageDirectory(), "RTP.sdp");
        try (DatagramSocket device = otherCamera()) {
            // An address on the other cameras' network makes the app send its heartbeat to
            // DEVICE_IP port 20000.
            joinWifi("127.0.0.5");
            DatagramPacket heartbeat = new DatagramPacket(new byte[64], 64);
            device.receive(heartbeat);
            assertArrayEquals(new byte[]{'J', 'H', 'C', 'M', 'D', (byte) 0xD0, 0x01},
                    Arrays.copyOf(heartbeat.getData(), heartbeat.getLength()));
            assertTrue(PreviewController.getInstance().wifiLock.isHeld());
        }
        waitFor(sdp::exists);
        assertTrue(new String(Files.readAllBytes(sdp.toPath())).startsWith("c=IN IP4 127.0.0.1/127"));

        controller.pause();
        // The 600 ms before the delete and the 1200 ms after it leave room for a rewrite. The file
        // staying gone shows that nothing writes it while paused, and resuming brings it back.
        Thread.sleep(600);
        sdp.delete();
        Thread.sleep(1200);
        assertFalse(sdp.exists());
        controller.resume();
        waitFor(sdp::exists);

        // The lock is kept in a local so the check after destroy looks at the lock that was held.
        WifiManager.MulticastLock lock = PreviewController.getInstance().wifiLock;
        controller.pause().stop().destroy();
        waitFor(() -> !lock.isHeld());

        // a main screen made again in the same process connects again
        Robolectric.buildActivity(MainActivity.class).setup();
        try (DatagramSocket device = otherCamera()) {
            joinWifi("127.0.0.5");
            device.receive(new DatagramPacket(new byte[64], 64));
        }
    }

    private static DatagramSocket otherCamera() throws Exception {
        DatagramSocket device = new DatagramSocket(null);
        // Address reuse must be set before bind; it lets a second socket bind port 20000 on
        // DEVICE_IP again within the same test.
        device.setReuseAddress(true);
        device.bind(new InetSocketAddress(GlobalState.DEVICE_IP, 20000));
        device.setSoTimeout(5000);
        return device;
    }

    @Test
    public void parserRebuildsWholeFramesOnly() {
        List<byte[]> frames = new ArrayList<>();
        // A one-element array lets the anonymous listener count photo tags, since it cannot assign
        // a local variable.
        int[] photoTags = new int[1];
        UdpReceiveParser parser = UdpReceiveParser.getInstance();
        parser.setParseResultListener(new UdpReceiveParser.onParseResultListener() {
            @Override
            public void onJpegData(byte[] jpegBytes, short frameLength) {
                frames.add(jpegBytes);
            }

            @Override
            public void onLowPower() {
            }

            @Override
            public void onNormal() {
            }

            @Override
            public void onTakePhoto() {
                photoTags[0]++;
            }

            @Override
            public void onRecord() {
            }
        });
        // 3000 bytes split into 1400 + 1400 + 200, so each frame takes three packets. The byte
        // pattern makes a misplaced packet show up in the comparison.
        byte[] jpeg = new byte[3000];
        for (int i = 0; i < jpeg.length; i++) jpeg[i] = (byte) i;

        // a frame over three packets is delivered whole
        packets(jpeg, 1, 0).forEach(parser::parse);
        assertEquals(1, frames.size());
        assertArrayEquals(jpeg, frames.get(0));
        // a lost packet drops the frame
        List<byte[]> lossy = packets(jpeg, 2, 0);
        parser.parse(lossy.get(0));
        parser.parse(lossy.get(2));
        assertEquals(1, frames.size());
        // a new frame id drops the partial frame before it
        parser.parse(packets(jpeg, 3, 0).get(0));
        packets(jpeg, 4, 0).forEach(parser::parse);
        assertEquals(2, frames.size());
        assertArrayEquals(jpeg, frames.get(1));
        // a second photo tag within 1200 ms is ignored
        packets(jpeg, 5, 0x71).forEach(parser::parse);
        packets(jpeg, 6, 0x71).forEach(parser::parse);
        assertEquals(1, photoTags[0]);
    }
}

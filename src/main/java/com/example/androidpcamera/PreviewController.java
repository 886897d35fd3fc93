/*
 * Keeps one shared preview pipeline for a camera reached over Wi-Fi. A background loop writes an
 * RTP session description to external storage and starts the native player on it; each decoded
 * I420 frame then comes back through onYuvListener, which resizes and feeds the GL view and, when
 * flags are set, hands frames to the recorder or saves one as a photo. When isBK is false,
 * onDeviceConnected opens a UDP socket and starts a thread that sends a fixed heartbeat every two
 * seconds; onDestroy stops it. Callers must call init before takePhoto or startRecord, because
 * init creates the context and sound player those methods use.
 */
package com.example.androidpcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.example.androidpcamera.exceptions.ColorFormatNotSupportException;
import com.example.androidpcamera.exceptions.ResolutionNotSupportException;
import com.example.androidpcamera.helper.RecordManager;
import com.example.androidpcamera.helper.SoundPoolPlayer;
import com.example.baselib.listeners.OnRecordingStateListener;
import com.example.baselib.listeners.OnTakePhotoStateListener;
import com.example.baselib.managers.LocalFileManager;
import com.example.baselib.state.GlobalState;
import com.example.baselib.tcp.TcpClient;
import com.example.baselib.udp.UdpCommander;
import com.example.baselib.utils.DDLog;
import com.example.baselib.utils.FormatUtil;
import com.logan.ffmpeg.NativePlayer;
import com.logan.ffmpeg.OnYuvListener;
import com.logan.render.opengl.JfGLSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * desc   : 视频预览的控制者
 */
public class PreviewController {

    private JfGLSurfaceView jfGLSurfaceView;
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built controller.
     */
    private static volatile PreviewController instance;
    /**
     * Size of the last frame seen; a frame of a different size triggers a layout change, and
     * startRecord uses these values as the recording size.
     */
    private int previewWidth;
    private int previewHeight;
    private boolean isPause = false;
    private Context context;
    private volatile boolean isDestroy = false;
    private boolean isPreviewing = false;//是否在预览
    /**
     * Created while the singleton is built, so it is bound to the Looper of the thread that first
     * calls getInstance; NativePlayer.init receives it.
     */
    private Handler handler = new Handler();
    //是否需要拍照
    private boolean isTakePhoto = false;
    //是否录像
    private boolean isRecord = false;
    private RecordManager recordManager;
    private String videoPath;
    private String photoPath;
    private SoundPoolPlayer soundPoolPlayer;
    private OnRecordingStateListener recordingStateListener;
    private OnTakePhotoStateListener takePhotoStateListener;
    private OnPreviewControllerCallback previewControllerCallback;

    private String playPath;
    private DatagramSocket udpSocket = null;
    /**
     * Fixed seven-byte payload that the heartbeat thread sends unchanged every two seconds.
     */
    private byte[] heartbeatBytes = {(byte) 'J', (byte) 'H',
            (byte) 'C', (byte) 'M',
            (byte) 'D', (byte) 0xD0, (byte) 0x01};
    private InetAddress targetAddress;
    /**
     * Used both as the local bind port and as the destination port of heartbeat packets.
     */
    private int targetPort = 20000;

    /**
     * Held while the UDP socket is open; onDeviceConnected acquires it, and onDeviceDisconnect or
     * onDestroy releases it.
     */
    WifiManager.MulticastLock wifiLock;

    public interface OnPreviewControllerCallback {
        void onPreviewing();
    }

    /**
     * 查看视频的线程
     */
    private Thread playThread = new Thread(new Runnable() {
        @Override
        public void run() {
            NativePlayer.init(handler);
            NativePlayer.setYuvListener(onYuvListener);
            // Polls every 500 ms and restarts playback whenever all conditions hold, so playback
            // resumes by itself after a reconnect or onResume; exceptions are swallowed so the
            // loop never ends.
            while (true) {
                try {
                    if (!isPause) {
                        if (GlobalState.isWifiDeviceConnected && !GlobalState.isBK) {
                            if (jfGLSurfaceView != null) {
                                DDLog.w("播放");
                                NativePlayer.init(handler);
                                NativePlayer.setYuvListener(onYuvListener);
                                NativePlayer.startPlay(getPlayPath());
                                // Runs once startPlay returns, so the next decoded frame counts as
                                // a fresh start and fires onPreviewing again.
                                isPreviewing = false;
                            }
                        }
                    }
                    Thread.sleep(500);
                } catch (Exception e) {
                }
            }
        }
    });

    /**
     * 视频帧数据的处理回调(显示、录像、拍照)
     */
    private OnYuvListener onYuvListener = new OnYuvListener() {
        @Override
        public void onYuvCallback(byte[] yuvY, byte[] yuvU, byte[] yuvV, int imgWidth, int imgHeight) {
            //若分辨率与上一次不同,则需设置GLSurfaceView的大小
            if (imgWidth != previewWidth || imgHeight != previewHeight) {
                // Frames keep arriving at one size, so the layout is posted only when the size
                // changes, for example from 0x0 to 1280x720 on the first frame.
                resetGlSurfaceViewSize(imgWidth, imgHeight);
            }
            previewWidth = imgWidth;
            previewHeight = imgHeight;
            // Fires the callback once per playback session; playThread and onDeviceDisconnect
            // clear the flag again.
            if (!isPreviewing) {
                isPreviewing = true;
                if (previewControllerCallback != null) {
                    previewControllerCallback.onPreviewing();
                }
            }

            if (jfGLSurfaceView != null) {
                //传给GLSurfaceView渲染显示
                jfGLSurfaceView.setYUVData(imgWidth, imgHeight, yuvY, yuvU, yuvV);
            }

            //若需要录像,将数据传给RecordManager进行录制
            if (isRecord) {
                if (recordManager != null) {
                    recordManager.addYuvData(yuvY, yuvU, yuvV, imgWidth, imgHeight);
                }
            }

            //若需要拍照
            if (isTakePhoto) {
                // Four bytes per RGBA pixel, e.g. 1280x720 gives 3,686,400 bytes. The whole block
                // handles one request: isTakePhoto is cleared after success or failure, so one
                // takePhoto call saves at most one frame.
                int size = imgWidth * imgHeight * 4;
                try {
                    byte[] rgb = new byte[size];
                    NativePlayer.i420ToRgba(yuvY, yuvU, yuvV, rgb, imgWidth, imgHeight);
                    Bitmap bmpOut = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);
                    ByteBuffer buffer = ByteBuffer.allocate(size);
                    buffer.put(rgb);
                    ((Buffer) buffer).rewind();
                    // The buffer was rewound after the put, so the bitmap reads the pixels from
                    // position 0.
                    bmpOut.copyPixelsFromBuffer(buffer);
                    // Names the file after the current time, in the directory from
                    // LocalFileManager.
                    photoPath = LocalFileManager.getInstance().getPhotoDir() + File.separator + FormatUtil.formatCurTime() + ".jpg";
                    boolean res = LocalFileManager.getInstance().saveBmpToGallery(context, bmpOut, photoPath);
                    takePhotoStateListener.onTakePhoto(res);
                } catch (Exception e) {
                    takePhotoStateListener.onError(e.getMessage());
                }
                //执行拍照操作后，将不再拍照
                isTakePhoto = false;
            }
        }

        @Override
        public void onScaledYuvCallback(byte[] scaledYuvY, byte[] scaledYuvU, byte[] scaledYuvV, int imgWidth, int imgHeight) {

        }
    };


    /**
     * Field initializers have already run here, so the thread sees a non-null onYuvListener and
     * handler.
     */
    private PreviewController() {
        playThread.start();
    }

    public static PreviewController getInstance() {
        if (instance == null) {
            synchronized (PreviewController.class) {
                if (instance == null) {
                    instance = new PreviewController();
                }
            }
        }
        return instance;
    }

    /**
     * Takes the context from the view, so the view must not be null.
     */
    public void init(JfGLSurfaceView jfGLSurfaceView, OnPreviewControllerCallback previewControllerCallback) {
        this.jfGLSurfaceView = jfGLSurfaceView;
        this.previewControllerCallback = previewControllerCallback;
        this.context = this.jfGLSurfaceView.getContext();
        soundPoolPlayer = new SoundPoolPlayer(context);
    }


    private String getPlayPath() {
        byte[] ip = getIp();
        if (ip != null) {
            String strPath = "c=IN IP4 " + (ip[0] & 0xFF) + "." + (ip[1] & 0xFF) + "." + (ip[2] & 0xFF) + ".1/127" + "\n" +
                    "a=recvonly\n" +
                    "m=video 10900 RTP/AVP 26";
            DDLog.w("strPath:" + strPath);
            // Rewritten on every playback attempt, so the file always matches the current Wi-Fi
            // address.
            playPath = Environment.getExternalStorageDirectory().getPath() +
                    File.separator + "RTP.sdp";
            writeToFile(strPath, playPath);
            return playPath;
        }
        return null;
    }

    private byte[] getIp() {
        WifiManager wifiManager = (WifiManager) GlobalState.applicationContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info != null) {
            int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
            // A zero address means Wi-Fi has no IP yet, so no play path or heartbeat target is
            // built.
            if (ipAddress == 0) return null;
            return BigInteger.valueOf(ByteOrder.nativeOrder()
                    .equals(ByteOrder.LITTLE_ENDIAN) ? Integer.reverseBytes(ipAddress) : ipAddress).toByteArray();
        } else {
            return null;
        }
    }

    /**
     * Any I/O failure is ignored, so the player may then open a stale or missing file.
     */
    private void writeToFile(String content, String url) {
        try {
            File file = new File(url);
            file.createNewFile();
            FileOutputStream fOut = new FileOutputStream(file);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            myOutWriter.append(content);
            myOutWriter.close();
            fOut.close();
        } catch (Exception e) {

        }

    }

    /**
     * 设置GlSurfaceView的大小
     */
    private void resetGlSurfaceViewSize(final int width, final int height) {
        // Keeps the frame's aspect ratio at full screen width: width 1080 and a 1280x720 frame
        // give 1080*720/1280 = 607 (integer division).
        final int renderHeight = GlobalState.screenWidth * height / width;
        // The frame callback does not run on the main thread, so the layout change is posted to
        // the main Looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, renderHeight);
                jfGLSurfaceView.setLayoutParams(params);
            }
        });
    }

    /**
     * 开启录制
     */
    public void startRecord(OnRecordingStateListener listener) {
        //暂未播放视频
        if (!isPreviewing) {
            // Returns without calling the listener, so the caller gets no callback when there is
            // nothing to record.
            return;
        }
        this.recordingStateListener = listener;
        try {
            DDLog.w("开始录像");
            videoPath = LocalFileManager.getInstance().getVideoDir() + File.separator + FormatUtil.formatCurTime() + ".mp4";
            if (recordManager == null) {
                recordManager = new RecordManager();
            }
            recordManager.setRecordListener(listener);
            // Records at the size of the last frame; isRecord is set only after this succeeds, so
            // frames go to the recorder only once it has started.
            recordManager.startRecord(videoPath, previewWidth, previewHeight);
            isRecord = true;
            soundPoolPlayer.playRecordSound();
        } catch (Exception e) {
            DDLog.e("录像初始化失败:" + e.getMessage());
            // Resolution failures get a fixed message; other exceptions pass on their own message.
            if (e instanceof ResolutionNotSupportException) {
                listener.onError("您的手机不支持该分辨率的录制");
            } else if (e instanceof ColorFormatNotSupportException) {
                listener.onError(e.getMessage());
            } else {
                listener.onError(e.getMessage());
            }
        }

    }

    /**
     * 结束视频录制
     */
    public void stopRecord() {
        if (isRecord && recordManager != null) {
            // Cleared before endRecord so the frame callback stops adding data before the recorder
            // finishes.
            isRecord = false;
            recordManager.endRecord();
            LocalFileManager.getInstance().saveVideoToGallery(context, videoPath);
            soundPoolPlayer.playRecordSound();
        }
    }


    /**
     * 拍照
     */
    public void takePhoto(OnTakePhotoStateListener listener) {
        //暂未播放视频
        if (!isPreviewing) {
            return;
        }
        takePhotoStateListener = listener;
        takePhotoStateListener.onStart();
        // The next frame callback does the capture and clears the flag.
        isTakePhoto = true;
        soundPoolPlayer.playCaptureSound();

    }

    /**
     * 设备断开
     */
    public void onDeviceDisconnect() {
        // Stops the native player, which lets startPlay return in playThread.
        if (isPreviewing) {
            NativePlayer.stopPlay();
        }
        // Socket and lock cleanup run off the calling thread; isPreviewing is cleared last, even
        // if cleanup throws.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (GlobalState.isBK) {
                        UdpCommander.getInstance().disconnect();
                        TcpClient.getInstance().close();
                    } else {
                        if (udpSocket != null) {
                            DDLog.e("断开连接");
                            udpSocket.close();
                            udpSocket = null;
                        }
                        if (wifiLock != null) {
                            wifiLock.release();
                            wifiLock = null;
                        }
                    }
                } catch (Exception e) {

                }
                isPreviewing = false;
            }
        }).start();
    }

    /**
     * 设备连接
     */
    public void onDeviceConnected() {
        // Socket work runs on its own thread because Android forbids network calls on the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (GlobalState.isBK) {
                        UdpCommander.getInstance().connect();
                    } else {
                        byte[] ip = getIp();
                        if (ip != null) {
                            String strIP = (ip[0] & 0xFF) + "." + (ip[1] & 0xFF) + "." + (ip[2] & 0xFF) + "." + 1;
                            targetAddress = InetAddress.getByName(strIP);
                            // Skips setup while a socket is already open, so repeated connect
                            // calls neither rebind the port nor start a second heartbeat.
                            if (udpSocket == null) {
                                WifiManager wm = (WifiManager) GlobalState.applicationContext.getSystemService(Context.WIFI_SERVICE);
                                // Releases any lock left from before and takes a new one, so
                                // exactly one lock is held while the socket is open.
                                if (wifiLock != null){
                                    wifiLock.release();
                                    wifiLock = null;
                                }
                                if(wifiLock == null) {
                                    wifiLock = wm.createMulticastLock("localWifi");
                                    wifiLock.acquire();
                                }
                                DDLog.w("开始连接socket");
                                // Created unbound so address reuse can be enabled before bind,
                                // which lets port 20000 be rebound soon after an earlier socket
                                // closed.
                                udpSocket = new DatagramSocket(null);
                                DDLog.w("开始连接socket1");
                                udpSocket.setReuseAddress(true);
                                DDLog.w("开始连接socket2");
                                udpSocket.bind(new InetSocketAddress(targetPort));
                                DDLog.w("开始连接socket3");
                                // A heartbeat thread ended by onDestroy is replaced by a new one.
                                isDestroy = false;
                                // A Java Thread cannot be started twice, so a finished heartbeat
                                // thread is replaced with a new one.
                                if (!heartbeatThread.isAlive()) {
                                    heartbeatThread = new Thread(heartbeat);
                                    heartbeatThread.start();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    DDLog.w("开启udp 出错:" + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Only stops playThread from starting playback again; it does not stop a stream that is
     * already playing.
     */
    public void onPause() {
        isPause = true;
    }

    public void onResume() {
        isPause = false;
    }


    /**
     * isDestroy ends the heartbeat loop until the next onDeviceConnected; playThread keeps running.
     */
    public void onDestroy() {
        // Setting the flag ends the heartbeat loop at its next check.
        isDestroy = true;
        isPreviewing = false;
        if (soundPoolPlayer != null) {
            soundPoolPlayer.release();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (wifiLock != null){
                    wifiLock.release();
                    wifiLock = null;
                }
                if (udpSocket != null) {
                    DDLog.e("断开连接");
                    udpSocket.close();
                    udpSocket = null;
                }
            }
        }).start();
    }

    /**
     * Lets other code override the previewing flag that gates takePhoto and startRecord.
     */
    public void setPreview(boolean isPreviewing) {
        this.isPreviewing = isPreviewing;
    }

    public boolean isTakePhoto() {
        return isTakePhoto;
    }

    public boolean isRecord() {
        return isRecord;
    }

    /**
     * 心跳线程
     */
    private Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            // Sends only while a socket exists; targetAddress was set before the socket was
            // opened.
            while (!isDestroy) {
                try {
                    if (udpSocket != null) {
                        DDLog.w("开始发送socket1");
                        DatagramPacket packet = new DatagramPacket(heartbeatBytes, heartbeatBytes.length, targetAddress, targetPort);
                        udpSocket.send(packet);
                        DDLog.e("udp socket 发送完成");
                    }
                    // Two-second interval; a failed send is logged and the loop carries on.
                    Thread.sleep(2000);
                } catch (Exception e) {
                    DDLog.w("udp socket 发送失败 " + e.getMessage());
                }
            }
        }
    };
    /**
     * Declared after heartbeat because field initializers run in order; otherwise this thread
     * would get a null Runnable.
     */
    private Thread heartbeatThread = new Thread(heartbeat);
}

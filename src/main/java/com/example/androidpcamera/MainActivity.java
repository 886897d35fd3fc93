/*
 * Runs the main camera screen. On first start it asks for agreement and runtime permissions, then
 * hands the surface view to the PreviewController singleton. On-screen buttons and remote commands
 * from TcpClient and UdpReceiveParser all end in a click on btnCapture. That click takes a photo
 * or starts or stops recording, depending on isTakePhotoMode. Recording callbacks become
 * mainHandler messages that update the timer and buttons on the main thread. JPEG frames from the
 * UDP parser are decoded one at a time and passed to NativePlayer as I420. Lifecycle events are
 * forwarded to PreviewController, and destroying this screen exits the app.
 */
package com.example.androidpcamera;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.androidpcamera.dialogs.AgreementDialog;
import com.example.androidpcamera.dialogs.ProtocolNotAgreeDialog;
import com.example.baselib.base.BaseActivity;
import com.example.baselib.listeners.OnRecordingStateListener;
import com.example.baselib.listeners.OnTakePhotoStateListener;
import com.example.baselib.managers.ActivityHelper;
import com.example.baselib.managers.LocalFileManager;
import com.example.baselib.state.GlobalState;
import com.example.baselib.tcp.TcpClient;
import com.example.baselib.udp.UdpCommander;
import com.example.baselib.udp.UdpReceiveParser;
import com.example.baselib.utils.AnimationUtils;
import com.example.baselib.utils.CommonUtil;
import com.example.baselib.utils.DDLog;
import com.example.baselib.utils.FormatUtil;
import com.example.baselib.utils.PermissionUtil;
import com.example.baselib.utils.SPHelper;
import com.example.baselib.view.xtoast.ToastUtil;
import com.logan.ffmpeg.NativePlayer;
import com.logan.render.opengl.JfGLSurfaceView;

import java.io.ByteArrayInputStream;

/**
 * 主页面
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, PreviewController.OnPreviewControllerCallback {

    /**
     * Created only on API 23 and above, either after the agreement dialog is accepted or straight
     * away if it was accepted earlier. Permission results and activity results below are forwarded
     * to it.
     */
    private PermissionUtil permissionUtil;

    private ImageView btnGallery;
    private ImageView btnCapture;
    private ImageView btnWifiState;
    private ImageView btnTakePhotoState;
    private ImageView btnRecordState;
    private ImageView btnEnter;
    private ImageView btnSetting;
    private ImageView imgSplash;
    private JfGLSurfaceView jfSurfaceView;
    private LinearLayout layoutBottom;
    private LinearLayout layoutSwitch;
    private TextView tvRecordTime;
    private TextView tvVersion;

    /**
     * Message codes the recording listener posts to mainHandler; handleMessage switches on them to
     * update the timer and buttons.
     */
    private final int RECORD_START = 3;
    private final int RECORDING = 4;
    private final int RECORD_STOP = 5;
    private final int RECORD_ERROR = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stores landscape-oriented screen dimensions in GlobalState before the layout is
        // inflated.
        initScreenSize();
        setContentView(R.layout.activity_main);
        tvVersion = findViewById(R.id.tv_version);
        tvVersion.setText(getVersionName());
        imgSplash = findViewById(R.id.img_splash);

        // On API 23 and above, the permission check starts only once the agreement flag in
        // SPHelper is true, so the dialog appears only until it is accepted. LocalFileManager.init
        // runs only when all permissions are granted; below API 23 it runs immediately.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //android sdk大于等于23才需要申请权限
            if(!SPHelper.getInstance().isAgree()) {
                // Accepting stores the flag and starts the permission check. Cancelling stores
                // false and shows ProtocolNotAgreeDialog instead, so no permission request is
                // made.
                AgreementDialog dialog = new AgreementDialog(this, new AgreementDialog.OnResultListener() {
                    @Override
                    public void onAgree() {
                        SPHelper.getInstance().setAgree(true);
                        permissionUtil = new PermissionUtil(MainActivity.this, new PermissionUtil.OnPermissionResultListener() {
                            @Override
                            public void onPermissionAllAgree() {
                                LocalFileManager.getInstance().init();
                            }
                        });
                        permissionUtil.check();
                    }

                    @Override
                    public void onCancel() {
                        SPHelper.getInstance().setAgree(false);
                        ProtocolNotAgreeDialog notAgreeDialog = new ProtocolNotAgreeDialog(MainActivity.this);
                        notAgreeDialog.show();
                    }
                });
                dialog.show();
            }else{
                permissionUtil = new PermissionUtil(MainActivity.this, new PermissionUtil.OnPermissionResultListener() {
                    @Override
                    public void onPermissionAllAgree() {
                        LocalFileManager.getInstance().init();
                    }
                });
                permissionUtil.check();
            }
        }else{
            LocalFileManager.getInstance().init();
        }

        btnGallery = findViewById(R.id.btn_gallery);
        btnGallery.setOnClickListener(this);
        btnCapture = findViewById(R.id.btn_capture);
        btnCapture.setOnClickListener(this);
        btnWifiState = findViewById(R.id.btn_wifi_state);
        btnWifiState.setOnClickListener(this);
        btnTakePhotoState = findViewById(R.id.btn_take_photo);
        btnTakePhotoState.setOnClickListener(this);
        btnRecordState = findViewById(R.id.btn_record);
        btnRecordState.setOnClickListener(this);
        jfSurfaceView = findViewById(R.id.jfSurfaceView);
        tvRecordTime = findViewById(R.id.tv_recordTime);
        layoutSwitch = findViewById(R.id.layout_switch);
        layoutBottom = findViewById(R.id.layout_bottom);
        btnEnter = findViewById(R.id.btn_enter);
        btnEnter.setOnClickListener(this);
        btnSetting = findViewById(R.id.btn_setting);
        btnSetting.setOnClickListener(this);

        // Until this fires, the version label set above is the only visible content, acting as a
        // one-second splash.
        layoutBottom.postDelayed(new Runnable() {
            @Override
            public void run() {
                layoutSwitch.setVisibility(View.VISIBLE);
                layoutBottom.setVisibility(View.VISIBLE);
                tvVersion.setVisibility(View.INVISIBLE);
            }
        }, 1000);

        // Passing this activity as the callback lets PreviewController call onPreviewing. The
        // calls below set the starting UI: Wi-Fi icon from GlobalState, photo mode, surface hidden
        // until preview starts, and mode buttons shown.
        PreviewController.getInstance().init(jfSurfaceView, this);
        initListeners();

        setWifiState();
        setCaptureState();
        setPreviewState(false);
        setRecordState(false);
    }

    @Override
    public void onBackPressed() {
        //屏蔽返回键
    }

    /**
     * On disconnect the controller is told first, then the surface is hidden on the UI thread. On
     * connect the surface stays hidden until PreviewController reports onPreviewing.
     */
    @Override
    public void onWifiConnectStateChanged(boolean isConnected) {
        super.onWifiConnectStateChanged(isConnected);

        setWifiState();

        if(!isConnected) {
            PreviewController.getInstance().onDeviceDisconnect();
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setPreviewState(false);
                }
            });
        }else {
            PreviewController.getInstance().onDeviceConnected();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // PermissionUtil matches the request code and decides whether all permissions were
        // granted.
        permissionUtil.onRequestResult(requestCode, permissions ,grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Guarded by the same API 23 check that decides whether permissionUtil is created in
        // onCreate.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionUtil.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_gallery) {
            startActivity(new Intent(this, GalleryActivity.class));
        }else if(v.getId() == R.id.btn_capture) {
            // In photo mode the screen flashes and a photo is taken. onStart shrinks the button to
            // 85% scale and 0.9 alpha over 150 ms, then restores it over another 150 ms, a 300 ms
            // pulse in all. In record mode the same button toggles recording based on
            // PreviewController.isRecord.
            if(isTakePhotoMode) {
                AnimationUtils.flashScreen(imgSplash);

                PreviewController.getInstance().takePhoto(new OnTakePhotoStateListener() {
                    @Override
                    public void onStart() {
                        btnCapture.animate()
                                .scaleX(0.85f)
                                .scaleY(0.85f)
                                .alpha(0.9f)
                                .setDuration(150)
                                .withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        btnCapture.animate()
                                                .scaleX(1f)
                                                .scaleY(1f)
                                                .alpha(1f)
                                                .setDuration(150)
                                                .start();
                                    }
                                })
                                .start();
                    }

                    @Override
                    public void onError(String errorMsg) {

                    }

                    @Override
                    public void onTakePhoto(boolean isSuccess) {

                    }
                });
            }else {
                if(PreviewController.getInstance().isRecord()) {
                    PreviewController.getInstance().stopRecord();
                }else {
                    // Each callback becomes a mainHandler message, so view changes run on the main
                    // thread whatever thread the recorder reports from. Progress travels in arg1.
                    PreviewController.getInstance().startRecord(new OnRecordingStateListener() {
                        @Override
                        public void OnRecordStart() {
                            mainHandler.sendEmptyMessage(RECORD_START);
                        }

                        @Override
                        public void OnRecordProgress(int progress) {
                            Message msg = new Message();
                            msg.what = RECORDING;
                            msg.arg1 = progress;
                            mainHandler.sendMessage(msg);
                        }

                        @Override
                        public void OnRecordEnd() {
                            mainHandler.sendEmptyMessage(RECORD_STOP);
                        }

                        @Override
                        public void onRecordResolutionChanged() {

                        }

                        @Override
                        public void onError(String err) {
                            Message msg = new Message();
                            msg.what = RECORD_ERROR;
                            // The specific "not support" error is swapped for a readable sentence
                            // before it is put in obj.
                            err = err.equals("not support") ? "Your Phone Not Support !" : err;
                            msg.obj = err;
                            mainHandler.sendMessage(msg);
                        }
                    });
                }
            }
        }else if(v.getId() == R.id.btn_take_photo) {
            // Switching to photo mode is refused while recording, so the capture button cannot
            // change meaning mid-recording.
            if(PreviewController.getInstance().isRecord()) return;//正在录制

            if(!isTakePhotoMode) {
                isTakePhotoMode = true;
                setCaptureState();
            }
        }else if(v.getId() == R.id.btn_record) {
            // Likewise, switching to record mode is refused while a photo is being taken.
            if(PreviewController.getInstance().isTakePhoto()) return;//正在拍照

            if(isTakePhotoMode) {
                isTakePhotoMode = false;
                setCaptureState();
            }
        }else if(v.getId() == R.id.btn_wifi_state) {
            // Opens the system Wi-Fi settings so the user can join the device network.
            CommonUtil.toSystemWifiSetting(this);
        }else if(v.getId() == R.id.btn_enter) {

        }else if(v.getId() == R.id.btn_setting) {
            startActivity(new Intent(MainActivity.this, SettingActivity.class));
        }
    }

    /**
     * 设置Wifi连接图标
     */
    private void setWifiState() {
        // The icon follows GlobalState.isWifiDeviceConnected rather than the callback argument, so
        // it shows the shared state at the time of the call.
        if(btnWifiState != null) {
            if(GlobalState.isWifiDeviceConnected) {
                btnWifiState.setImageResource(R.mipmap.wifi_red);
            }else {
                btnWifiState.setImageResource(R.mipmap.img_wifi_off);
            }
        }
    }

    /**
     * 设置拍照/录像模式
     */
    private boolean isTakePhotoMode = true;
    /**
     * The selected mode uses the _pre icon variant, and the capture button shows the photo or
     * record icon for the current isTakePhotoMode. That flag starts true and decides what
     * btnCapture does.
     */
    private void setCaptureState() {
        if(isTakePhotoMode) {
            btnTakePhotoState.setImageResource(R.mipmap.camera_pre);
            btnRecordState.setImageResource(R.mipmap.video_icon);
            btnCapture.setImageResource(R.mipmap.photograph_icon);
        }else {
            btnTakePhotoState.setImageResource(R.mipmap.camera);
            btnRecordState.setImageResource(R.mipmap.video_icon_pre);
            btnCapture.setImageResource(R.mipmap.img_btn_record);
        }
    }

    /**
     * 预览状态
     */
    private void setPreviewState(boolean previewing) {
        DDLog.e("setPreview state:" + previewing);
        // The surface follows previewing. Previewing also shows the controls and hides the version
        // label; before that, the start timer in onCreate does it after 1 s.
        if(jfSurfaceView != null) jfSurfaceView.setVisibility(previewing ? View.VISIBLE : View.GONE);
        if(!previewing) return;
        if(layoutSwitch != null) layoutSwitch.setVisibility(View.VISIBLE);
        if(layoutBottom != null) layoutBottom.setVisibility(View.VISIBLE);
        if(tvVersion != null) tvVersion.setVisibility(View.INVISIBLE);
    }

    /**
     * 录制状态
     */
    private void setRecordState(boolean isRecording) {
        // While recording, both mode buttons are hidden so the mode cannot be switched, and the
        // timer takes their place. The capture icon changes only in record mode, showing the
        // stop-style image while recording.
        btnTakePhotoState.setVisibility(isRecording ? View.GONE : View.VISIBLE);
        btnRecordState.setVisibility(isRecording ? View.GONE : View.VISIBLE);
        tvRecordTime.setVisibility(isRecording ? View.VISIBLE : View.GONE);
        if(!isTakePhotoMode) {
            btnCapture.setImageResource(isRecording ? R.mipmap.video_button : R.mipmap.img_btn_record);
        }
    }

    /**
     * PreviewController calls this when frames start showing; the view changes are posted to the
     * UI thread.
     */
    @Override
    public void onPreviewing() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPreviewState(true);
            }
        });
    }

    /**
     * Built during activity construction, so it is tied to the main looper. Messages that arrive
     * once the activity is finishing are ignored, so no view is touched after teardown starts.
     */
    private Handler mainHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(!isFinishing()) {
                switch (msg.what) {
                    case RECORD_START:
                        DDLog.w("录制开始");
                        tvRecordTime.setVisibility(View.VISIBLE);
                        setRecordState(true);
                        break;
                    case RECORDING:
                        // arg1 carries the recording progress, which FormatUtil.getFormatTime
                        // turns into the timer text.
                        String text = FormatUtil.getFormatTime(msg.arg1);
                        DDLog.i("录制时间：" + text + ",visible:" + tvRecordTime.getVisibility());
                        tvRecordTime.setText(text);
                        break;
                    case RECORD_STOP:
                        // The timer is reset to 00:00:00 and made INVISIBLE, then
                        // setRecordState(false) sets it to GONE and brings the mode buttons back.
                        tvRecordTime.setVisibility(View.INVISIBLE);
                        tvRecordTime.setText("00:00:00");
                        setRecordState(false);
                        break;
                    case RECORD_ERROR:
                        // Whatever message the listener put in obj, the toast shows a fixed text.
                        ToastUtil.showPositionBottom(MainActivity.this, "Record Failed");
                        setRecordState(false);
                        break;
                }
            }
            return false;
        }
    });

    @Override
    protected void onPause() {
        super.onPause();
        // Preview pausing and resuming follow the activity lifecycle through the controller.
        PreviewController.getInstance().onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PreviewController.getInstance().onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Because this is the main screen, destroying it shuts down every tracked activity through
        // ActivityHelper before the controller releases its resources.
        ActivityHelper.getInstance().exitApp();
        PreviewController.getInstance().onDestroy();
    }

    /**
     * Always records width as the longer landscape side. For example, a 1080x2340 portrait display
     * gives screenWidth 2340 and screenHeight 1080; in landscape the values are stored as
     * reported.
     */
    private void initScreenSize() {
        int orientation = getResources().getConfiguration().orientation;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        //根据屏幕方向记录横屏下的宽高
        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            GlobalState.screenWidth = dm.heightPixels;
            GlobalState.screenHeight = dm.widthPixels;
        }else{
            GlobalState.screenWidth = dm.widthPixels;
            GlobalState.screenHeight = dm.heightPixels;
        }
        DDLog.i("屏幕宽高:" + GlobalState.screenWidth + "," + GlobalState.screenHeight);
    }

    private String getVersionName() {
        // Returned only if the package lookup throws; otherwise the manifest versionName is used.
        String name = "v1.0.0";
        PackageManager pm = getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(this.getPackageName(), 0);
            name = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

    private void initListeners() {
        // Commands are read from the first two bytes, and the length check ensures both exist.
        // Codes 01 00 and 02 00 both click btnCapture on the UI thread, so the result depends on
        // the current mode. Code 03 00 is only logged.
        TcpClient.getInstance().setSocketListener(new TcpClient.OnCustomSocketListener() {
            @Override
            public void onConnected() {
                DDLog.w("tcp连接成功");
            }

            @Override
            public void onDisconnected() {
                DDLog.w("tcp连接失败");
            }

            @Override
            public void onReceivedData(byte[] data, int length) {
                if (length > 1 && data[0] == 0x01 && data[1] == 0x00) {
                    DDLog.e("record");
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btnCapture.callOnClick();
                        }
                    });
                }

                if (length > 1 && data[0] == 0x02 && data[1] == 0x00) {
                    DDLog.e("TakePicture");
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btnCapture.callOnClick();
                        }
                    });
                }

                if (length > 1 && data[0] == 0x03 && data[1] == 0x00) {
                    DDLog.e("low power");
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                }
            }
        });

        // On UDP disconnect, any recording is stopped first, then preview is switched off.
        UdpCommander.getInstance().setConnectListener(new UdpCommander.OnConnectListener() {
            @Override
            public void onConnect() {
                //连接成功处理

                DDLog.e("udp连接");

            }

            @Override
            public void onDisconnect() {
                DDLog.e("udp断开");

                //断开连接处理
                if(PreviewController.getInstance().isRecord()) {
                    PreviewController.getInstance().stopRecord();
                }
                PreviewController.getInstance().setPreview(false);
            }
        });

        UdpReceiveParser.getInstance().setParseResultListener(new UdpReceiveParser.onParseResultListener() {
            @Override
            public void onJpegData(byte[] jpeg, short yuvIndx) {

                // A frame is skipped while isDecode is set by a decode already queued or under way.
                if(isDecode) return;
                isDecode = true;

                // The decode runs on handler, created with the activity on the main thread.
                // isDecode is cleared after every attempt, even a failed one, so the next frame is
                // accepted.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        //jpeg转I420
                        Bitmap bitmap = null;
                        try{
                            // Any exception from decoding or from the native I420 conversion is
                            // logged and that frame is dropped.
                            bitmap = asBitmap(jpeg);
                            NativePlayer.bitmapToI420(bitmap, bitmap.getWidth(), bitmap.getHeight());
                        }catch (Exception e) {
                            DDLog.e("jpeg 解析出错" + e.getMessage());
                        }
                        isDecode = false;
                    }
                });
            }

            // A remote photo request takes a photo whatever the current mode, with the screen
            // flash but without the button pulse.
            @Override
            public void onTakePhoto() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //截图
                        AnimationUtils.flashScreen(imgSplash);
                        PreviewController.getInstance().takePhoto(new OnTakePhotoStateListener() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onError(String errorMsg) {

                            }

                            @Override
                            public void onTakePhoto(boolean isSuccess) {

                            }
                        });
                    }
                });

            }

            // A remote record request switches to record mode unless a photo is in progress, then
            // clicks the capture button. That click starts recording, or stops it if one is
            // running.
            @Override
            public void onRecord() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(isTakePhotoMode) {
                            if(PreviewController.getInstance().isTakePhoto())return;
                            isTakePhotoMode = false;
                            setCaptureState();
                        }
                        btnCapture.callOnClick();
                    }
                });
            }

            @Override
            public void onLowPower() {
            }

            @Override
            public void onNormal() {
            }
        });
    }

    /**
     * Volatile so that clearing it on the handler thread is seen by whichever thread delivers the
     * next JPEG frame.
     */
    private volatile boolean isDecode = false;
    private Handler handler = new Handler();
    /**
     * Returns null for null input; otherwise BitmapFactory returns null for data it cannot decode.
     */
    public static Bitmap asBitmap(byte[] bytes) {
        return bytes != null ? BitmapFactory.decodeStream(new ByteArrayInputStream(bytes)) : null;
    }
}

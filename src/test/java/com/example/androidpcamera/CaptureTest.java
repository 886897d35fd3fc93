/*
 * Robolectric tests of photos, recordings and the gallery on the main screen. Frames come through
 * CameraTestSupport.feed, which parses a frame's packets and then idles the main looper. Each test
 * starts with one frame already fed and checks clicks, icons and the files saved in the photo and
 * video folders. RecordManager is also driven directly to reach each recording error, once with
 * the static format cleared and once with a MediaCodec shadow that refuses configuration.
 */
package com.example.androidpcamera;

import static com.example.androidpcamera.CameraTestSupport.feed;
import static com.example.androidpcamera.CameraTestSupport.frameJpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.view.Surface;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.androidpcamera.exceptions.ColorFormatNotSupportException;
import com.example.androidpcamera.exceptions.ResolutionNotSupportException;
import com.example.androidpcamera.helper.RecordManager;
import com.example.baselib.managers.LocalFileManager;
import com.example.baselib.state.GlobalState;
import com.example.baselib.utils.SPHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Photos, videos and the gallery, with camera frames fed to the parser as the UDP link hands them on.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    private MainActivity activity;
    private byte[] jpeg;
    /**
     * Raised before each feed so each frame has a new id.
     */
    private int frameId = 0;

    @Before
    public void setUp() throws Exception {
        SPHelper.getInstance().setAgree(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.setupActivity(MainActivity.class);
        jpeg = frameJpeg();
        // One frame is fed before every test so the screen has a frame before any capture.
        feedFrame();
    }

    private void feedFrame() {
        feed(jpeg, ++frameId, 0);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private int icon(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private File[] files(String dir) {
        return new File(dir).listFiles();
    }

    @Test
    public void captureInPhotoModeFlashesAndSavesTheNextFrame() {
        click(R.id.btn_capture);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_splash).getVisibility());
        // The test expects this record click, made after the capture, to leave the capture button
        // in photo mode.
        click(R.id.btn_record);
        assertEquals(R.mipmap.photograph_icon, icon(R.id.btn_capture));
        // The next frame is the one saved, at the frame's 160 by 120 size.
        feedFrame();
        File[] photos = files(LocalFileManager.getInstance().getPhotoDir());
        assertEquals(1, photos.length);
        Bitmap photo = BitmapFactory.decodeFile(photos[0].getPath());
        assertEquals(160, photo.getWidth());
        assertEquals(120, photo.getHeight());
    }

    @Test
    public void recordModeRecordsTheFramesUntilCapturedAgain() {
        click(R.id.btn_record);
        assertEquals(R.mipmap.video_icon_pre, icon(R.id.btn_record));
        assertEquals(R.mipmap.camera, icon(R.id.btn_take_photo));
        click(R.id.btn_capture);
        shadowOf(activity.getMainLooper()).idle();
        TextView timer = activity.findViewById(R.id.tv_recordTime);
        assertEquals(View.VISIBLE, timer.getVisibility());
        assertEquals(R.mipmap.video_button, icon(R.id.btn_capture));
        for (int i = 0; i < 3; i++) {
            feedFrame();
            // Three 700 ms steps put 2100 ms on the clock before the fourth frame. The timer shows
            // that in whole seconds as 00:00:02.
            ShadowSystemClock.advanceBy(Duration.ofMillis(700));
        }
        feedFrame();
        assertEquals("00:00:02", timer.getText().toString());

        click(R.id.btn_take_photo);
        // Taking a photo during a recording must not end it, so the capture button stays the video
        // button.
        assertEquals(R.mipmap.video_button, icon(R.id.btn_capture));

        click(R.id.btn_capture);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(View.GONE, timer.getVisibility());
        assertEquals("00:00:00", timer.getText().toString());
        File[] videos = files(LocalFileManager.getInstance().getVideoDir());
        assertEquals(1, videos.length);
        assertTrue(videos[0].getName().endsWith(".mp4"));
        // The lower bound is four frames of 160 * 120 pixels at 3/2 bytes each, the size of a
        // 4:2:0 YUV frame: 4 * 28800 = 115200 bytes.
        assertTrue(videos[0].length() >= 4L * 160 * 120 * 3 / 2);
    }

    @Test
    public void galleryListsTheSavedPhotosAndVideosNewestFirst() throws Exception {
        File video = new File(LocalFileManager.getInstance().getVideoDir(), "older.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[16]);
        }
        // Dating the video a minute back means newest first puts the photo taken next at position
        // 0 and this video at position 1.
        assertTrue(video.setLastModified(System.currentTimeMillis() - 60000));
        click(R.id.btn_capture);
        feedFrame();

        click(R.id.btn_gallery);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        GridView grid = gallery.findViewById(R.id.grid_media);
        assertEquals(2, grid.getAdapter().getCount());
        assertTrue(((File) grid.getAdapter().getItem(0)).getName().endsWith(".jpg"));
        assertEquals(video, grid.getAdapter().getItem(1));
    }

    @Test
    public void recordingFailuresEachEndInTheirOwnError() throws Exception {
        RecordManager recordManager = new RecordManager();
        String path = new File(LocalFileManager.getInstance().getVideoDir(), "x.mp4").getPath();
        GlobalState.YUV_FORMAT format = GlobalState.supportFormat;
        // supportFormat is static and outlives the test, so it is put back right after the null
        // case; null must end in ColorFormatNotSupportException.
        GlobalState.supportFormat = null;
        assertThrows(ColorFormatNotSupportException.class, () -> recordManager.startRecord(path, 160, 120));
        GlobalState.supportFormat = format;
        // 1920 by 1080 is more than the encoder takes, which must end in
        // ResolutionNotSupportException.
        assertThrows(ResolutionNotSupportException.class, () -> recordManager.startRecord(path, 1920, 1080));

        // through the app: a frame larger than the encoder takes makes the recording fail
        Bitmap large = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        large.compress(Bitmap.CompressFormat.JPEG, 50, out);
        // The large frame is fed before recording starts, so the recording is made at its size and
        // fails.
        feed(out.toByteArray(), ++frameId, 0);
        click(R.id.btn_record);
        click(R.id.btn_capture);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("Record Failed", ShadowToast.getTextOfLatestToast());
        // After the failure the controller must no longer be recording.
        assertEquals(false, PreviewController.getInstance().isRecord());
    }

    @Test
    @Config(shadows = CaptureTest.ShadowRefusingMediaCodec.class)
    public void encoderRefusingItsConfigurationIsNotSupport() {
        // With the refusing shadow, startRecord must fail with the message not support, whatever
        // exception type carries it.
        Exception e = assertThrows(Exception.class, () -> new RecordManager().startRecord(
                new File(LocalFileManager.getInstance().getVideoDir(), "x.mp4").getPath(), 160, 120));
        assertEquals("not support", e.getMessage());
    }

    /**
     * The phone's encoder refusing to be configured.
     */
    @Implements(MediaCodec.class)
    public static class ShadowRefusingMediaCodec extends ShadowMediaCodec {
        /**
         * Applies only when the test runs at SDK 27 or above, where configure reaches this native
         * method with this signature.
         */
        @Implementation(minSdk = 27)
        protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
                                        @ClassName("android.os.IHwBinder") Object descramblerBinder, int flags) {
            throw new IllegalArgumentException("refused");
        }
    }
}

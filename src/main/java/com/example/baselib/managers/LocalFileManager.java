/*
 * Singleton that keeps the paths of an AndroidPCamera folder on external storage with Photo and
 * Video subfolders, and registers saved files with the media store. init must run before the
 * getters, which return null until then.
 */
package com.example.baselib.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.example.baselib.utils.DDLog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 本地文件管理: the app's photo and video folders under external storage.
 */
public class LocalFileManager {
    private volatile static LocalFileManager instance;
    private static final String ROOT_DIR = "AndroidPCamera";
    private String photoDir;
    private String videoDir;

    private LocalFileManager() {
    }

    public static LocalFileManager getInstance() {
        if (instance == null) {
            synchronized (LocalFileManager.class) {
                if (instance == null) {
                    instance = new LocalFileManager();
                }
            }
        }
        return instance;
    }

    /**
     * Creates the photo and video folders; runs once the permissions are granted.
     */
    public void init() {
        File root = new File(Environment.getExternalStorageDirectory(), ROOT_DIR);
        File photo = new File(root, "Photo");
        File video = new File(root, "Video");
        // mkdirs returns false both when the folder already exists and when creation fails, so the
        // log can't tell these apart; the paths are set either way.
        DDLog.i("init dirs:" + photo.mkdirs() + "," + video.mkdirs());
        photoDir = photo.getPath();
        videoDir = video.getPath();
    }

    public String getPhotoDir() {
        return photoDir;
    }

    public String getVideoDir() {
        return videoDir;
    }

    /**
     * Writes the bitmap as a JPEG at path and makes it known to the media store.
     */
    public boolean saveBmpToGallery(Context context, Bitmap bmp, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // JPEG at quality 90; compress returns false if the bitmap couldn't be written.
            boolean res = bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            if (res) {
                // Scans only after a successful write, so a failed save isn't indexed. The scan
                // runs asynchronously, with no callback.
                MediaScannerConnection.scanFile(context, new String[]{path}, new String[]{"image/jpeg"}, null);
            }
            return res;
        } catch (Exception e) {
            DDLog.e("保存图片失败:" + e.getMessage());
            return false;
        }
    }

    public void saveVideoToGallery(Context context, String path) {
        // Only indexes the file, so it must already be complete, as it is after
        // RecordManager.endRecord.
        MediaScannerConnection.scanFile(context, new String[]{path}, new String[]{"video/mp4"}, null);
    }
}

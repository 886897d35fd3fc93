/*
 * Lists every entry of the photo and video folders, sorts them newest first and shows each in a
 * grid cell with its name and a thumbnail. onCreate fills mediaFiles once, before the adapter is
 * set, so the grid shows the folders as they were when the activity was created. The adapter reads
 * mediaFiles by position, and getView decodes a fresh thumbnail through getThumbnail every time a
 * cell is bound.
 */
package com.example.androidpcamera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.baselib.base.BaseActivity;
import com.example.baselib.managers.LocalFileManager;
import com.example.baselib.utils.DDLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 相册: the photos and videos in the app's folders, newest first.
 */
public class GalleryActivity extends BaseActivity {

    /**
     * Filled and sorted only in onCreate; the adapter indexes it directly, so its order is the
     * grid order.
     */
    private final List<File> mediaFiles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        findViewById(R.id.btn_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        loadFiles(LocalFileManager.getInstance().getPhotoDir());
        loadFiles(LocalFileManager.getInstance().getVideoDir());
        // Descending by modification time, since b is compared before a: a file changed at 2000 ms
        // sorts ahead of one changed at 1000 ms.
        Collections.sort(mediaFiles, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        GridView gridMedia = findViewById(R.id.grid_media);
        gridMedia.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return mediaFiles.size();
            }

            @Override
            public Object getItem(int position) {
                return mediaFiles.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled cell when the grid offers one; a reused cell has its name and
                // image overwritten below.
                View view = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.item_gallery, parent, false);
                File file = mediaFiles.get(position);
                ((TextView) view.findViewById(R.id.tv_name)).setText(file.getName());
                // A video without a readable frame keeps the placeholder background.
                ((ImageView) view.findViewById(R.id.img_thumb)).setImageBitmap(getThumbnail(file));
                return view;
            }
        });
    }

    private void loadFiles(String dir) {
        // A null dir, as before LocalFileManager.init has run, or a path that isn't a readable
        // folder, yields null and adds nothing; listFiles returns every entry, folders included.
        File[] files = dir == null ? null : new File(dir).listFiles();
        if (files != null) {
            Collections.addAll(mediaFiles, files);
        }
    }

    private Bitmap getThumbnail(File file) {
        // Anything not ending in .mp4 is decoded as an image; a file that doesn't decode gives
        // null.
        if (!file.getName().endsWith(".mp4")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at a quarter of each side: 4000x3000 becomes 1000x750, one sixteenth of the
            // pixels.
            options.inSampleSize = 4;
            return BitmapFactory.decodeFile(file.getPath(), options);
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getPath());
            // The no-argument call lets the retriever pick the frame; it may return null.
            return retriever.getFrameAtTime();
        } catch (Exception e) {
            DDLog.e("视频缩略图出错:" + e.getMessage());
            return null;
        } finally {
            // Runs on both paths; its own failure is only logged, so it can't replace the bitmap
            // being returned.
            try {
                retriever.release();
            } catch (Exception e) {
                DDLog.e(e.getMessage());
            }
        }
    }
}

/*
 * Runs a loop that lasts until the storage and fine-location permissions are all granted. check
 * requests the missing ones, onRequestResult sends the user to the app's settings page on any
 * refusal, and onActivityResult runs check again on return. The owning activity must forward its
 * onRequestPermissionsResult and onActivityResult calls here. The listener hears
 * onPermissionAllAgree once all are granted.
 */
package com.example.baselib.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.example.baselib.R;
import com.example.baselib.view.xtoast.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限申请: asks for the dangerous permissions the manifest declares.
 */
public class PermissionUtil {
    /**
     * Request codes that tell apart the two callbacks the activity forwards.
     */
    private static final int REQUEST_PERMISSION = 100;
    private static final int REQUEST_SETTING = 101;
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION};

    private final Activity activity;
    private final OnPermissionResultListener listener;

    public interface OnPermissionResultListener {
        void onPermissionAllAgree();
    }

    public PermissionUtil(Activity activity, OnPermissionResultListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Requests the permissions not granted yet, or reports that all are granted.
     */
    public void check() {
        List<String> denied = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            // checkSelfPermission and requestPermissions are Activity methods from API 23 on.
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            listener.onPermissionAllAgree();
        } else {
            // Only the missing permissions are asked for; the answer comes back through
            // onRequestResult.
            activity.requestPermissions(denied.toArray(new String[0]), REQUEST_PERMISSION);
        }
    }

    /**
     * Any refusal sends the user to the app's settings; onActivityResult checks again on return.
     */
    public void onRequestResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_PERMISSION) return;
        // An empty result, as when the request is interrupted, counts as a refusal.
        boolean allGranted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
        }
        if (allGranted) {
            listener.onPermissionAllAgree();
        } else {
            ToastUtil.showPositionBottom(activity, activity.getString(R.string.permission_tip));
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
            // The settings screen returns nothing about permissions, so onActivityResult checks
            // again from scratch.
            activity.startActivityForResult(intent, REQUEST_SETTING);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SETTING) {
            check();
        }
    }
}

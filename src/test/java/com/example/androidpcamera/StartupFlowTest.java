/*
 * Robolectric tests of the main screen's first-run and exit paths. They cover the agreement dialog
 * and its document links, the not-agree dialog, and the storage permission request with the
 * app-settings detour when it is refused. They also cover the Wi-Fi settings button, back and
 * destroy, and the record timer's format. Folder creation is checked through LocalFileManager,
 * whose photo folder stays null until permissions are granted.
 */
package com.example.androidpcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.example.androidpcamera.dialogs.AgreementDialog;
import com.example.androidpcamera.dialogs.ProtocolNotAgreeDialog;
import com.example.baselib.managers.LocalFileManager;
import com.example.baselib.state.GlobalState;
import com.example.baselib.utils.FormatUtil;
import com.example.baselib.utils.SPHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartupFlowTest {

    @Test
    public void firstLaunchAgreementThenGrantedPermissionsCreateTheFolders() {
        // Nothing stores agreement first, so the main screen is expected to open with the
        // agreement dialog showing.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AgreementDialog);
        assertTrue(dialog.isShowing());
        int[] links = {R.id.tv_user_agreement, R.id.tv_privacy_policy};
        // Links and document codes are paired by index; each link must start PdfActivity with the
        // matching code in the toWhat extra.
        int[] documents = {GlobalState.TO_USER_AGREEMENT, GlobalState.TO_PRIVATE};
        for (int i = 0; i < links.length; i++) {
            dialog.findViewById(links[i]).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(PdfActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(documents[i], intent.getIntExtra("toWhat", -1));
        }

        // Agreeing must close the dialog, store the flag and request permissions that include
        // write access to storage.
        dialog.findViewById(R.id.btn_agree).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(SPHelper.getInstance().isAgree());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        grantAndDeliver(activity, request);
        assertTrue(new File(LocalFileManager.getInstance().getPhotoDir()).isDirectory());
        assertTrue(new File(LocalFileManager.getInstance().getVideoDir()).isDirectory());

        Robolectric.setupActivity(MainActivity.class);
        // The second main screen shows no new dialog, so once agreement is stored the latest
        // dialog is still the first one.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void cancellingTheAgreementShowsTheNotAgreeDialogWhichExits() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        Dialog notAgree = ShadowDialog.getLatestDialog();
        assertTrue(notAgree instanceof ProtocolNotAgreeDialog);
        assertTrue(notAgree.isShowing());
        // Cancelling must not store agreement; exit on the second dialog finishes the main screen.
        assertFalse(SPHelper.getInstance().isAgree());
        notAgree.findViewById(R.id.btn_exit).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedPermissionOpensTheAppSettingsAndComingBackChecksAgain() {
        SPHelper.getInstance().setAgree(true);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] refused = new int[request.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        // Every permission is refused in the delivered result. The main screen must then show the
        // permission tip and open its app details settings for a result.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
        assertEquals(activity.getString(R.string.permission_tip), ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // No folders exist while permissions are refused, so the photo folder path is still null.
        assertEquals(null, LocalFileManager.getInstance().getPhotoDir());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // Permissions are granted while the settings screen is open. A result of only
        // RESULT_CANCELED must still make the main screen check again and create the folders.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(new File(LocalFileManager.getInstance().getPhotoDir()).isDirectory());
    }

    @Test
    public void wifiButtonOpensTheSystemWifiSettings() {
        SPHelper.getInstance().setAgree(true);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.btn_wifi_state).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void backIsIgnoredAndDestroyingTheMainScreenExitsTheApp() {
        SPHelper.getInstance().setAgree(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
        main.get().onBackPressed();
        // Back on the main screen is expected to do nothing.
        assertFalse(main.get().isFinishing());
        main.pause().stop().destroy();
        // Destroying the main screen must finish the other open screen too.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void recordTimerFormatsHoursMinutesAndSeconds() {
        assertEquals("00:00:59", FormatUtil.getFormatTime(59));
        // 3661 seconds is one hour, one minute and one second, giving 01:01:01.
        assertEquals("01:01:01", FormatUtil.getFormatTime(3661));
    }

    /**
     * Grants first, then delivers the result, so permission checks made in the callback already
     * see the grants. Every requested permission is marked granted.
     */
    static void grantAndDeliver(Activity activity, ShadowActivity.PermissionsRequest request) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
    }
}

/*
 * Robolectric tests that start the app from its manifest and check what the start leaves behind.
 * They cover the main screen's registrations, the chosen YUV format and player, and the delayed
 * switch from the version label to the controls. They also check that the settings screen opens
 * the right PDF documents in the English and Chinese locales.
 */
package com.example.androidpcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import com.example.baselib.broadcast.NetworkStateReceiver;
import com.example.baselib.managers.ActivityHelper;
import com.example.baselib.state.GlobalState;
import com.example.baselib.utils.SPHelper;
import com.github.barteksc.pdfviewer.PDFView;
import com.kk.taurus.ijkplayer.IjkPlayer;
import com.kk.taurus.playerbase.config.PlayerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsFromTheManifestAndShowsItsControlsAfterOneSecond() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // SPHelper is used here without init, so the test relies on the application start having
        // initialised it. Storing agreement before setupActivity starts the main screen as it
        // starts for a user who has already agreed.
        SPHelper.getInstance().setAgree(true);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertTrue(ActivityHelper.getInstance().getActivities().contains(activity));
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION))
                .contains(NetworkStateReceiver.getInstance()));
        // The app's start is expected to leave NV12 as the supported YUV format.
        assertEquals(GlobalState.YUV_FORMAT.NV12, GlobalState.supportFormat);
        assertEquals(IjkPlayer.class.getName(), PlayerConfig.getDefaultPlan().getClassPath());

        TextView version = activity.findViewById(R.id.tv_version);
        assertEquals("1.0.0", version.getText().toString());
        assertEquals(View.VISIBLE, version.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_bottom).getVisibility());
        // idleFor moves the looper's clock one second ahead and runs the tasks due in that time.
        // Before it the bottom bar is invisible and the version shows; after it they have swapped.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_switch).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_bottom).getVisibility());
        assertEquals(View.INVISIBLE, version.getVisibility());
    }

    @Test
    public void settingsEntriesOpenTheirDocumentsAndBackCloses() {
        assertDocuments("careskin_agreement_en1.pdf", "careskin_privacy_en1.pdf");
    }

    @Test
    @Config(qualifiers = "zh")
    public void chineseLocaleOpensTheChineseDocuments() {
        assertTrue(GlobalState.isCN(RuntimeEnvironment.getApplication()));
        assertFalse(GlobalState.isEN(RuntimeEnvironment.getApplication()));
        assertDocuments("careskin_agreement_ch1.pdf", "careskin_privacy_ch1.pdf");
    }

    /**
     * Clicks the three settings entries in turn. Entries and assets are paired by index, so the
     * two arrays must stay in the same order. Each click must start PdfActivity, whose PDFView
     * must load the paired asset, and its return button must finish it before the next entry; back
     * then finishes the settings screen.
     */
    private void assertDocuments(String agreement, String privacy) {
        SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
        int[] entries = {R.id.tv_agreement, R.id.tv_private, R.id.tv_help};
        String[] assets = {agreement, privacy, "careskin_help.pdf"};
        for (int i = 0; i < entries.length; i++) {
            settings.findViewById(entries[i]).performClick();
            Intent intent = shadowOf(settings).getNextStartedActivity();
            assertEquals(PdfActivity.class.getName(), intent.getComponent().getClassName());
            ActivityController<PdfActivity> pdf = Robolectric.buildActivity(PdfActivity.class, intent).setup();
            assertEquals(assets[i], ((PDFView) pdf.get().findViewById(R.id.pdfView)).getAssetName());
            pdf.get().findViewById(R.id.btn_return).performClick();
            assertTrue(pdf.get().isFinishing());
        }
        settings.findViewById(R.id.tv_back).performClick();
        assertTrue(settings.isFinishing());
    }
}

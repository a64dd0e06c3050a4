package com.rendavia.mytv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.TextView;

import com.rendavia.standin.StandInServers;
import com.rendavia.standin.Start;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theSplashStoresTheChannelDataThenStartsThePlayer() throws Exception {
        SplashActivity splash = Start.runSplash(false);
        assertEquals("75%", ((TextView) splash.findViewById(R.id.tv_loadinginfo)).getText().toString());
        assertEquals(PlayerActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The version is kept under "ver" in the "update" preferences, read here with 0 as the
        // default.
        assertEquals(1, app.getSharedPreferences("update", 0).getInt("ver", 0));

        SQLUtils sqlUtils = new SQLUtils(app);
        // The favourites row comes first, ahead of the groups taken from the served data.
        assertEquals(List.of("收藏频道", "央视频道", "卫视频道", "央视栏目", "华语流行"), sqlUtils.getCategorys());
        // As in SQLUtilsTest's setup, a new SQLUtils has loadChannels called before its channel
        // lists are read.
        sqlUtils.loadChannels(43250518);
        assertEquals(List.of("1  CCTV1HD", "2  CCTV2HD", "3  CCTV5+"), sqlUtils.getChannelsWithNum(1));
        // This code is not the name with HD dropped, so getEpgCode maps some names to other codes.
        assertEquals("HNTV1", sqlUtils.getEpgCode("河南卫视HD"));
    }

    @Test
    public void dataOfTheStoredVersionIsNotFetchedAgain() throws Exception {
        Start.runSplash(false);
        File stored = app.getFileStreamPath("xcdata.db");
        assertTrue(stored.delete());
        SplashActivity splash = Start.runSplash(false);
        // The deleted file staying absent shows that the second run made no fetch, because the
        // stored version already matched.
        assertFalse(stored.exists());
        assertEquals(PlayerActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFailedDownloadKeepsTheStoredDataAndVersion() throws Exception {
        Start.runSplash(false);
        File stored = app.getFileStreamPath("xcdata.db");
        long length = stored.length();
        // Setting the version back to 0 makes the splash try the download again.
        app.getSharedPreferences("update", 0).edit().putInt("ver", 0).commit();
        StandInServers.unreachable = true;
        try {
            SplashActivity splash = Start.runSplash(false);
            assertEquals(PlayerActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        } finally {
            StandInServers.unreachable = false;
        }
        assertEquals(length, stored.length());
        assertEquals(0, app.getSharedPreferences("update", 0).getInt("ver", 0));
        // Five rows are the favourites row plus the four stored groups, so the earlier data
        // survived.
        assertEquals(5, new SQLUtils(app).getCategorys().size());
    }
}

/*
 * Drives PlayerActivity end to end in Robolectric: each test launches it from the intent
 * Start.runSplash leaves behind, then feeds keys, swipes, list clicks and clock advances, and
 * reads which view plays which address. Playback on the system view is read from ShadowVideoView,
 * while the ijk view's playback is seen through the shadow media player's info provider and create
 * listener, which record every data source and player. The main looper runs only when a test idles
 * or advances it, and waitFor polls with real sleeps for work done on the activity's own threads.
 */
package com.rendavia.mytv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.rendavia.standin.Start;
import com.rendavia.view.IjkVideoView;
import com.rendavia.view.XcVideoView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * PlayerActivity as the app joins it: SplashActivity fetches the channel data from the stand-in
 * and hands on the intent that starts it. Categories: 0 收藏频道, 1 央视频道 (CCTV1HD with http,
 * rtmp and tvbus sources; CCTV2HD; CCTV5+), 2 卫视频道 (河南卫视HD, 湖南卫视HD, 星空卫视), 3 央视栏目 and
 * 4 华语流行 (two channels each); channel numbers 1 to 10.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private static final String CCTV1 = "http://live.example/cctv1/index.m3u8";
    private static final String CCTV2 = "http://live.example/cctv2/index.m3u8";
    private static final String HUNAN = "http://live.example/hunan/index.m3u8";
    private static final String TVBUS_HLS = "http://127.0.0.1:8902/1cctv1cctv1";
    private static final String NO_GUIDE = "暂无节目数据";

    /**
     * Filled from the players' threads as well as the test thread, so both are synchronized lists.
     */
    private final List<DataSource> ijkSources = Collections.synchronizedList(new ArrayList<>());
    private final List<ShadowMediaPlayer> ijkPlayers = Collections.synchronizedList(new ArrayList<>());
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set as the package's signatures in setup and later as a downloaded archive's, so both checks
     * see them as this app's own.
     */
    private final Signature[] signedAsThisApp = {new Signature(new byte[] {15, 25, 24, 23, 0})};
    /**
     * Preparation delay given to each source the shadow player prepares; the timeout test sets -1,
     * which in Robolectric means preparation never completes.
     */
    private int preparationDelay;
    private Intent start;
    private PlayerActivity player;
    private XcVideoView xc;
    private IjkVideoView ijk;

    @Before
    public void runSplash() throws Exception {
        // Registered before any activity exists, so every data source handed to a Robolectric
        // media player is logged and answered with a 60000 ms length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ijkSources.add(source);
            return new MediaInfo(60000, preparationDelay);
        });
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> ijkPlayers.add(shadow));
        // Runs the splash flow and keeps the activity intent it started, which each launch then
        // passes to PlayerActivity.
        start = shadowOf(Start.runSplash(false)).getNextStartedActivity();
        // Tests begin behind SQLUtils.loadChannels' check: a certificate with the hashCode it expects.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                signedAsThisApp;
    }

    private ActivityController<PlayerActivity> launch() {
        // setup() walks create, start, post-create, resume and visible, so the first channel
        // starts as in a real launch.
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, start).setup();
        player = controller.get();
        xc = player.findViewById(R.id.xcplayer);
        ijk = player.findViewById(R.id.ijkplayer);
        // Drains what the launch posted to the main looper before any test looks at the views.
        idle();
        return controller;
    }

    private SharedPreferences settings() {
        return app.getSharedPreferences("xctv", Context.MODE_PRIVATE);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void later(int seconds) {
        // Advances the main looper's clock and runs every delayed message due within that time;
        // the buffering timeouts, number entry and overlays expire this way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Lets the app's own threads (guide, ijk player, TVBus core) run until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 500 rounds of 10 ms, about five seconds, without failing; the assertion
        // after each call reports a timeout.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private void key(int... keyCodes) {
        for (int keyCode : keyCodes) {
            // Calls onKeyDown directly, so only the activity's own key handling is exercised, not
            // view dispatch.
            player.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            idle();
        }
    }

    private void swipe(float dx, float dy) {
        // A down at (500, 500) and an up offset by (dx, dy) with no moves between; for example
        // swipe(0, -300) ends at (500, 200), an upward fling, which the tests expect to step to
        // the next channel.
        player.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 500, 0));
        player.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 500 + dx, 500 + dy, 0));
        idle();
    }

    private String onXc() {
        // Null while the system view is hidden, so a URI left on a hidden view does not count as
        // playing.
        return xc.getVisibility() == View.VISIBLE ? shadowOf(xc).getVideoURIString() : null;
    }

    private void assertOnXc(String url) throws InterruptedException {
        waitFor(() -> url.equals(onXc()));
        assertEquals(url, onXc());
        // Also requires that start was called on the view, not only that its URI was set.
        assertEquals(ShadowVideoView.START, shadowOf(xc).getCurrentVideoState());
    }

    private void assertOnIjk(String url) throws InterruptedException {
        // Visibility is checked at once; only the data source, which may arrive from another
        // thread, is waited for.
        assertEquals(View.VISIBLE, ijk.getVisibility());
        assertEquals(View.GONE, xc.getVisibility());
        waitFor(() -> ijkSources.contains(DataSource.toDataSource(url)));
        assertTrue(ijkSources.contains(DataSource.toDataSource(url)));
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private ListView popupList(int id) {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView().findViewById(id);
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Binds each row through the adapter rather than reading the list's children, so rows
            // outside the shown area count too; a null convertView makes the adapter inflate a
            // fresh row.
            rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return rows;
    }

    /** As the remote does it: the row is selected, then clicked. */
    private static void click(ListView list, int position) {
        list.setSelection(position);
        // ListViewAdapter uses the position as its id, so position is passed for both.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private static void longClick(ListView list, int position) {
        // Calls the registered listener directly with a null view, skipping the touch timing a
        // real long press needs.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        idle();
    }

    /** The size that a view takes on a 1000 x 1000 screen. */
    private static List<Integer> measure(View view) {
        // Both sides EXACTLY 1000, so XcVideoView's getDefaultSize gives 1000 x 1000 and each
        // scale mode shows plainly: 16:9 gives 1000 x 562 (1000 * 9 / 16 rounded down), 4:3 gives
        // 1333 x 1000.
        int exactly = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY);
        view.measure(exactly, exactly);
        return List.of(view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    @Test
    public void playsTheSavedChannelAndSourceOnStartAndAgainOnResume() throws Exception {
        // Category 2 is 卫视频道, curChannel 1 its second channel 湖南卫视HD, and the key named after that
        // channel picks its source index 1, so launch should play the backup address.
        settings().edit().putInt("Typeindex", 2).putInt("curChannel", 1).putInt("湖南卫视HD", 1).commit();
        ActivityController<PlayerActivity> controller = launch();
        assertOnXc("http://backup.example/hunan/index.m3u8");

        controller.pause().stop();
        // Stopping the activity must stop the system view, and resuming must start the same saved
        // channel and source again.
        assertEquals(ShadowVideoView.STOP, shadowOf(xc).getCurrentVideoState());
        controller.restart().start().resume();
        assertOnXc("http://backup.example/hunan/index.m3u8");
    }

    @Test
    public void aPlayerThatPlayedNothingClosesAndStoppingReleasesAnIjkPlayerStillBeingSetUp() throws Exception {
        // The empty favourites, in a process where no channel has played yet.
        settings().edit().putInt("Typeindex", 0).commit();
        // mTVCore is static and outlives each activity, so it is cleared to match a process where
        // nothing has played.
        PlayerActivity.mTVCore = null;
        launch().pause().stop().destroy();

        settings().edit().putInt("Typeindex", 1).commit();
        ActivityController<PlayerActivity> controller = launch();
        // From here each player creation blocks 200 ms, so the stop below arrives while the ijk
        // player for the rtmp source is still being set up.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            ijkPlayers.add(shadow);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        controller.pause().stop();
        // The one player created must reach END, the state a released shadow player is in, once
        // its slow creation finishes.
        waitFor(() -> ijkPlayers.size() == 1 && ijkPlayers.get(0).getState() == ShadowMediaPlayer.State.END);
        assertEquals(ShadowMediaPlayer.State.END, ijkPlayers.get(0).getState());
    }

    @Test
    public void theEngineFollowsTheAddress() throws Exception {
        launch();
        assertOnXc(CCTV1);
        // Right moves to CCTV1HD's second source, an rtmp address, which plays on the ijk view.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertOnIjk("rtmp://live.example/live/cctv1");
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // tvbus:// goes through the TVBus core; its "hls" answer comes back as message 103.
        assertOnXc(TVBUS_HLS);
        // Up steps to the next channel number: two presses pass CCTV2HD to CCTV5+ (channel 3), one
        // more reaches 河南卫视HD, the first of the next category, and two more 星空卫视, whose rtsp
        // address plays on ijk.
        key(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP);
        assertOnXc("http://relay.example/migu.php?id=608807420");
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertOnXc("http://relay.example/hntv.php?id=145");
        key(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP);
        assertOnIjk("rtsp://live.example/xingkong");
    }

    @Test
    public void upDownAndVerticalSwipesStepChannelsAcrossCategories() throws Exception {
        launch();
        // Down from channel 1 wraps to channel 10, the last one, in 华语流行; up from there wraps back
        // to 1.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertOnXc("http://vod.example/music/hits.mp4");
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertOnXc(CCTV1);
        swipe(0, -300);
        assertOnXc(CCTV2);
        swipe(0, 300);
        assertOnXc(CCTV1);
        // Three ups cross from 央视频道 into 卫视频道: 1 to 2 to 3 to 4.
        key(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP);
        assertOnXc("http://relay.example/hntv.php?id=145");
    }

    @Test
    public void leftRightAndSideSwipesStepSourcesAndWrap() throws Exception {
        launch();
        // Left from the first of three sources wraps to the third, which the info line shows as
        // 源(3/3).
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertOnXc(TVBUS_HLS);
        assertEquals("源(3/3)", text(R.id.tv_info));
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertOnXc(CCTV1);
        swipe(-300, 0);
        assertOnXc(TVBUS_HLS);
        swipe(300, 0);
        assertOnXc(CCTV1);

        // CCTV2HD has one source, so right only shows the toast and keeps playing it.
        key(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("当前频道没有更多源！", ShadowToast.getTextOfLatestToast());
        assertOnXc(CCTV2);
    }

    @Test
    public void aBufferingTimeoutStepsThroughTheSourcesTwiceThenToTheNextChannel() throws Exception {
        launch();
        // From here no source the shadow player prepares ever finishes preparing.
        preparationDelay = -1;
        // One step per 10 s default timeout: sources 2, 3, 1, 2, 3, twice through the three,
        // before the next timeout leaves the channel.
        String[] shown = {"源(2/3)", "源(3/3)", "源(1/3)", "源(2/3)", "源(3/3)"};
        for (String expected : shown) {
            later(10);
            assertEquals(expected, text(R.id.tv_info));
        }
        assertOnXc(TVBUS_HLS);
        // The sixth timeout moves on to channel 2, CCTV2HD.
        later(10);
        assertOnXc(CCTV2);
        // One source: the first timeout only counts.
        later(10);
        assertOnXc(CCTV2);
    }

    @Test
    public void aBufferingStartReportedByThePlayerArmsTheSourceSwitch() throws Exception {
        launch();
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertOnIjk("rtmp://live.example/live/cctv1");
        View buffering = player.findViewById(R.id.ll_info);
        // Waits until the initial load's buffering panel has hidden, so only the buffering the
        // test reports can arm the switch.
        waitFor(() -> buffering.getVisibility() == View.GONE);
        ShadowMediaPlayer ijkPlayer = ijkPlayers.get(ijkPlayers.size() - 1);

        ijkPlayer.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        idle();
        // A start followed by an end disarms it: ten seconds later ijk still plays the rtmp
        // source.
        ijkPlayer.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        idle();
        later(10);
        assertEquals(View.VISIBLE, ijk.getVisibility());

        // A start left unended shows the panel and, after the 10 s timeout, switches to the third
        // source on the system view.
        ijkPlayer.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        idle();
        assertEquals(View.VISIBLE, buffering.getVisibility());
        later(10);
        assertOnXc(TVBUS_HLS);
    }

    @Test
    public void digitKeysEnterAChannelNumber() throws Exception {
        launch();
        key(KeyEvent.KEYCODE_5);
        assertEquals("5", text(R.id.channelnum));
        // One second after a lone digit nothing has changed; after two the number submits and
        // channel 5, 湖南卫视HD, plays.
        later(1);
        assertOnXc(CCTV1);
        later(1);
        assertOnXc(HUNAN);
        // The fourth digit submits at once, Enter submits what is typed.
        key(KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_4);
        // 0004 is read as channel 4, 河南卫视HD.
        assertOnXc("http://relay.example/hntv.php?id=145");
        key(KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_ENTER);
        // Channel 9 is the first of 华语流行.
        assertOnXc("http://vod.example/music/oldies.mp4");
        // Past the last channel: dropped.
        key(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1);
        later(2);
        assertOnXc("http://vod.example/music/oldies.mp4");
        // After the dropped entry the number view is left INVISIBLE.
        assertEquals(View.INVISIBLE, player.findViewById(R.id.channelnum).getVisibility());
    }

    @Test
    public void theChannelListBrowsesCategoriesAndPlaysAClickedChannel() throws Exception {
        launch();
        key(KeyEvent.KEYCODE_ENTER);
        // Enter opens one popup holding both lists, each found in the latest popup.
        ListView left = popupList(R.id.lv_left);
        ListView right = popupList(R.id.lv_right);
        assertEquals(List.of("收藏频道", "央视频道", "卫视频道", "央视栏目", "华语流行"), rows(left));
        assertEquals(List.of("1  CCTV1HD", "2  CCTV2HD", "3  CCTV5+"), rows(right));
        // Clicking a category only refills the right list with its channels, numbered across all
        // categories; playback stays on CCTV1 until a channel is clicked.
        click(left, 2);
        assertEquals(List.of("4  河南卫视HD", "5  湖南卫视HD", "6  星空卫视"), rows(right));
        assertOnXc(CCTV1);
        // Positions are within the shown category: row 1 is 湖南卫视HD.
        click(right, 1);
        assertOnXc(HUNAN);
    }

    @Test
    public void aLongPressTogglesAFavouriteNumberedAfterAllChannels() throws Exception {
        launch();
        key(KeyEvent.KEYCODE_ENTER);
        ListView left = popupList(R.id.lv_left);
        ListView right = popupList(R.id.lv_right);
        click(left, 3);
        longClick(right, 0);
        // Category 3, 央视栏目, refuses favourites.
        assertEquals("该分类不支持收藏！", ShadowToast.getTextOfLatestToast());

        click(left, 2);
        longClick(right, 1);
        assertEquals("湖南卫视HD收藏成功", ShadowToast.getTextOfLatestToast());
        click(left, 0);
        // The favourite is numbered 11, one past the ten channels, not by its own number 5.
        assertEquals(List.of("11  湖南卫视HD"), rows(right));
        click(right, 0);
        assertOnXc(HUNAN);

        // A second long press on the favourite removes it, and the favourites list comes back
        // empty.
        longClick(right, 0);
        assertEquals("取消收藏湖南卫视HD", ShadowToast.getTextOfLatestToast());
        click(left, 0);
        assertEquals(List.of(), rows(right));
    }

    @Test
    public void settingsCycleAreSavedAndReadBackOnStart() throws Exception {
        launch();
        key(KeyEvent.KEYCODE_MENU);
        ListView list = popupList(R.id.lv_setting);
        assertEquals(List.of("解码：〈  智能解码  〉", "比例：〈  全屏显示  〉", "换源：〈  正常换源  〉", "换台：〈  传统换台  〉",
                "开机：〈    不自启    〉", "超时：〈  10秒换源  〉", "版本：1.0"), rows(list));
        // Items 0 to 4 each step once; item 5 is clicked twice, which ends at a 5000 ms timeout.
        for (int item : new int[] {0, 1, 2, 3, 4, 5, 5}) {
            click(list, item);
        }
        // Switching to the built-in decoder replays CCTV1's current http source on ijk.
        assertOnIjk(CCTV1);
        SharedPreferences saved = settings();
        assertTrue(saved.getBoolean("ijkisEnabled", false));
        assertEquals(1, saved.getInt("screenScale", 0));
        assertTrue(saved.getBoolean("reverseLR", false));
        assertTrue(saved.getBoolean("reverseUD", false));
        assertTrue(saved.getBoolean("autoStart", false));
        assertEquals(5000, saved.getInt("bufferTimeOut", 0));

        // Cleared so the relaunch's check sees only what the new launch plays.
        ijkSources.clear();
        launch();
        assertOnIjk(CCTV1);
        key(KeyEvent.KEYCODE_MENU);
        assertEquals(List.of("解码：〈  内置解码  〉", "比例：〈  16:9 显示  〉", "换源：〈  左右反转  〉", "换台：〈  上下反转  〉",
                "开机：〈  开机自启  〉", "超时：〈  05秒换源  〉", "版本：1.0"), rows(popupList(R.id.lv_setting)));
        // With left-right reversed, right steps back to the third source; with up-down reversed,
        // up goes to channel 10.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertOnIjk(TVBUS_HLS);
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertOnIjk("http://vod.example/music/hits.mp4");
    }

    @Test
    public void thePictureScaleAppliesToBothViews() throws Exception {
        // Saved scale 1 is 16:9, so the system view measures 1000 x 562 at launch.
        settings().edit().putInt("screenScale", 1).commit();
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            // The ijk player's stream is a portrait 200 x 400 video.
            ReflectionHelpers.setField(shadow, "videoWidth", 200);
            ReflectionHelpers.setField(shadow, "videoHeight", 400);
        });
        launch();
        // The prepared listener is called by hand with a bare MediaPlayer, and must hide the
        // buffering panel.
        shadowOf(xc).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(View.GONE, player.findViewById(R.id.ll_info).getVisibility());
        assertEquals(List.of(1000, 562), measure(xc));
        key(KeyEvent.KEYCODE_MENU);
        ListView list = popupList(R.id.lv_setting);
        // One click moves to 4:3: 1000 * 4 / 3 = 1333 wide at full height.
        click(list, 1);
        assertEquals(List.of(1333, 1000), measure(xc));
        // Switches the decoder, so the following scale clicks measure the ijk view.
        click(list, 0);
        View buffering = player.findViewById(R.id.ll_info);
        waitFor(() -> buffering.getVisibility() == View.GONE);
        click(list, 1);
        // The original mode fits the 200 x 400 video into 1000 x 1000: half as wide as tall, so
        // 500 x 1000.
        assertEquals(List.of(500, 1000), measure(ijk));
        click(list, 1);
        // Then full screen, 1000 x 1000, then 16:9 again, 1000 x 562: the cycle runs 16:9, 4:3,
        // original, full.
        assertEquals(List.of(1000, 1000), measure(ijk));
        click(list, 1);
        assertEquals(List.of(1000, 562), measure(ijk));
        // The original size is the video's own, whatever the other modes measured before.
        click(list, 1);
        click(list, 1);
        assertEquals(List.of(500, 1000), measure(ijk));
    }

    @Test
    public void theGuideShowsTheCurrentAndNextProgrammeForFiveSeconds() throws Exception {
        launch();
        View guide = player.findViewById(R.id.ll_epg);
        waitFor(() -> guide.getVisibility() == View.VISIBLE);
        assertEquals("CCTV1HD", text(R.id.tip_control_chname));
        assertEquals("1", text(R.id.tip_control_tipnum));
        // Each expected line is the guide file's time, two spaces, then name, with the no-data
        // text as the final line.
        JSONArray schedule = new JSONObject(new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get("stubs/data/guide.json")), "UTF-8")).getJSONArray("CCTV1");
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < schedule.length(); i++) {
            lines.add(schedule.getJSONObject(i).getString("time") + "  " + schedule.getJSONObject(i).getString("name"));
        }
        lines.add(NO_GUIDE);
        int now = lines.indexOf(text(R.id.tip_control_epg1));
        // Which programme is current depends on the clock, so the shown one need only be a
        // schedule line other than the last, with the next line after it.
        assertTrue(now >= 0 && now < lines.size() - 1);
        assertEquals(lines.get(now + 1), text(R.id.tip_control_epg2));
        later(5);
        assertEquals(View.GONE, guide.getVisibility());

        // Channel 6, 星空卫视, gets the no-data text on both lines.
        key(KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_ENTER);
        waitFor(() -> "星空卫视".equals(text(R.id.tip_control_chname)));
        assertEquals("6", text(R.id.tip_control_tipnum));
        assertEquals(NO_GUIDE, text(R.id.tip_control_epg1));
        assertEquals(NO_GUIDE, text(R.id.tip_control_epg2));
    }

    @Test
    public void theClockShowsOnEnterOrTouchForThreeSeconds() throws Exception {
        launch();
        View clock = player.findViewById(R.id.channelnum);
        key(KeyEvent.KEYCODE_ENTER);
        assertEquals(View.VISIBLE, clock.getVisibility());
        // channelnum also serves as the clock, shown as two digits, a colon and two digits.
        assertTrue(text(R.id.channelnum).matches("\\d\\d:\\d\\d"));
        later(3);
        assertEquals(View.INVISIBLE, clock.getVisibility());
        // A zero-length swipe, a tap, shows it again.
        swipe(0, 0);
        assertEquals(View.VISIBLE, clock.getVisibility());
    }

    @Test
    public void backAsksBeforeQuittingAndOffersTheSettings() throws Exception {
        launch();
        // Down and up through the activity, as the remote sends them.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertFalse(player.isFinishing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The negative button carries 确定; the positive one opens the seven-item settings list
        // without finishing the activity.
        assertEquals("确定", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(7, popupList(R.id.lv_setting).getAdapter().getCount());
        assertFalse(player.isFinishing());
    }

    @Test
    public void theUpdateAsksPermissionDownloadsAndInstallsOnlyAFileSignedAsThisApp() throws Exception {
        launch();
        key(KeyEvent.KEYCODE_MENU);
        click(popupList(R.id.lv_setting), 6);
        // The version row asks for storage permission with request code 1.
        assertEquals(1, shadowOf(player).getLastRequestedPermission().requestCode);
        // Empties the started-activity queue so later null checks see only the install intent.
        shadowOf(app).getNextStartedActivity();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered by calling the result callback directly.
        player.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowProgressDialog progress = (ShadowProgressDialog) shadowOf(dialog);
        waitFor(() -> "下载完成！".equals(progress.getMessage().toString()));
        File apk = new File(Environment.getExternalStorageDirectory(), "xctv.apk");
        // The saved xctv.apk must be as long as target/mytv.ap_.
        assertEquals(new File("target/mytv.ap_").length(), apk.length());
        assertEquals(100, ((android.app.ProgressDialog) dialog).getProgress());

        // Negative is the install button; with no archive info the check fails, the file is
        // deleted and nothing starts.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("安装包校验失败，请重新下载！", ShadowToast.getTextOfLatestToast());
        assertFalse(apk.exists());
        assertNull(shadowOf(app).getNextStartedActivity());

        // An archive that the package manager reads as this app is installed only when signed as this app.
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[] {new Signature(new byte[] {1})};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // A differently signed archive gives a second toast and still no install.
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(app).getNextStartedActivity());
        archive.signatures = signedAsThisApp;
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Signed as this app: the install intent opens the file as a package archive and the
        // activity finishes.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(player.isFinishing());
    }

    @Test
    public void seekableCategoriesShowTheControllerAndMoveOnAtTheEnd() throws Exception {
        settings().edit().putInt("Typeindex", 3).commit();
        launch();
        assertOnXc("http://vod.example/baijia/1.mp4");
        // In this category right shows the media controller and keeps the same file, with no
        // source change.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        MediaController controller = ReflectionHelpers.getField(xc, "mMediaController");
        assertTrue(controller.isShowing());
        assertOnXc("http://vod.example/baijia/1.mp4");
        // Completion of a file plays the category's next channel.
        shadowOf(xc).getOnCompletionListener().onCompletion(new MediaPlayer());
        idle();
        assertOnXc("http://vod.example/shuofa/1.mp4");
    }
}

package com.rendavia.mytv;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavia.view.IjkVideoView;
import com.rendavia.view.XcVideoView;
import com.tvbus.engine.TVCore;
import com.tvbus.engine.TVListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Registers itself as every callback of both player families, so each view reports preparation,
 * buffering, completion and errors through one overload per player type below.
 */
@SuppressWarnings("deprecation")
public class PlayerActivity extends Activity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener,
        IMediaPlayer.OnErrorListener, IMediaPlayer.OnPreparedListener, IMediaPlayer.OnInfoListener,
        IMediaPlayer.OnCompletionListener, IMediaPlayer.OnBufferingUpdateListener {
    /**
     * Static engine instance. It stays null until setVideo first calls initTvbus.
     */
    public static TVCore mTVCore = null;
    /**
     * Assigned in onCreate before any playback; the tvbus start-up thread passes it to
     * TVCore.init.
     */
    public static Context context;
    /**
     * True from the start of a download until DownloadThread finishes or fails. downloadfile
     * reopens the dialog instead of starting a second download while it is set, and the install
     * button refuses to act.
     */
    public boolean isDownLoading;
    /**
     * Key 0 holds the current programme line and key 1 the next. The EPG background thread
     * replaces it, and message 14 reads it to fill the info panel.
     */
    protected HashMap<Integer, String> epgData;
    /**
     * Counts timeouts that reached the last source of the current channel. playVideo resets it.
     * Once it is above zero, the next such timeout moves to the next channel instead of cycling
     * the sources again.
     */
    protected int bufferCount;
    /**
     * Created on the first showSetting and then reused; it dismisses the settings popup 10 s after
     * the last interaction.
     */
    protected Runnable rHideSetting;
    // UI部分
    private XcVideoView mVideoView;
    private IjkVideoView ijkVideoView;
    private TextView tip_chname, tip_num, tip_epg1, tip_epg2, tv_bufferingText, tvTime;
    private LinearLayout ll_buffering, ll_epg;
    private PopupWindow mChannelSelectWindow, mSettingWindow;
    private ListView mLeftList, mRightList, mSettingList;
    private View menuView, settingView;
    private ListViewAdapter mAdapterLeft, mAdapterRight;
    private ListViewAdapterSetting mAdapterSetting;
    // 变量部分
    // 当前频道在Type里面的Index，缓存提取
    private int curChannelIndex = 0;
    // 缓存临时变量
    private String playUrl, verName, verSettingText, screenScaleText, timeOutText, codecText, reverseLRText, reverseUDText,
            autoStartText;
    /**
     * Loaded by getSettings and written by saveSetting. reverseLR and reverseUD swap the direction
     * of source and channel steps, and ijkisEnabled sends every URL to the ijk view.
     */
    private boolean reverseLR, reverseUD, ijkisEnabled, autoStart;
    // 当前源
    private int curSourceIndex = 0;
    /**
     * curType is a zero-based category index, and SQLUtils takes it plus one as the category id.
     * tmpType is the category being browsed in the channel popup; it becomes curType only when a
     * channel there is clicked. screenScale runs from 0 to 3, as labelled in setSettingText.
     */
    private int screenScale, curType, tmpType;
    /**
     * mNum and mCount hold the number typed on the digit keys and how many digits were typed.
     * bufferTimeOut is the source-switch delay in milliseconds; the settings item cycles it
     * through 5000, 10000 and 15000.
     */
    private int mNum = 0, mCount = 0, bufferTimeOut;
    private SQLUtils sqlUtils;
    /**
     * channelNameArrayList holds the names for curType and is indexed by curChannelIndex.
     * channelSourceArrayList holds the URLs of the current channel and is indexed by
     * curSourceIndex. tmpNameArrayList and categoryNameArrayList back the two popup lists.
     */
    private ArrayList<String> channelNameArrayList, channelSourceArrayList, tmpNameArrayList, categoryNameArrayList;
    // Handler控制
    private Runnable showtimeRunnable, rHideMenu, rPrepared, rEnterChannel, rChangeSource;
    //监听滑屏手势
    private float x1, y1, x2, y2;
    /**
     * Set when an ACTION_UP completes a swipe; a touch without a swipe opens the channel list
     * instead.
     */
    private boolean hasMoved;
    /**
     * Shared by downloadfile, the install button and DownloadThread, which updates its progress.
     */
    private ProgressDialog progressDialog;
    /**
     * Created while the activity is constructed, so it runs on the main thread. Background threads
     * and delayed runnables post numbered messages here, and all view changes happen on that
     * thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // 切源
                    moveRight();
                    break;
                // Sent by DownloadThread with its final status text.
                case 7:
                    if (progressDialog != null) {
                        progressDialog.setMessage(msg.obj.toString());
                    }
                    break;
                case 8:
                    // 换台
                    enterChannel(mNum);
                    break;
                // Shows the current time as HH:mm, e.g. 21:05; showTimeNow hides it 3 s later with
                // code 10.
                case 9:
                    Date date = new Date(System.currentTimeMillis());
                    tvTime.setVisibility(View.VISIBLE);
                    tvTime.setText(new SimpleDateFormat("HH:mm").format(date));
                    break;
                case 10:
                    tvTime.setVisibility(View.INVISIBLE);
                    break;
                // Posted 5 s after the EPG panel appears. It saves the current channel and source
                // choice, then hides the panel.
                case 11:
                    saveSetting();
                    ll_epg.setVisibility(View.GONE);
                    break;
                // Runs after the EPG thread has stored epgData. The shown number is the one-based
                // channel index plus getPreChannelCount for this category's id, so index 4 with a
                // count of 20 shows 25.
                case 14:
                    tip_chname.setText(getCurrentChannelName());
                    tip_num.setText((curChannelIndex + 1 + sqlUtils.getPreChannelCount(curType + 1)) + "");
                    tip_epg1.setText(epgData.get(0));
                    tip_epg2.setText(epgData.get(1));
                    ll_epg.setVisibility(View.VISIBLE);
                    break;
                case 103:
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        playUrl = jsonObject.optString("hls");
                        setVideoUri();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    System.out.println("TVBUS_ONPREPARED" + msg.obj.toString());
                    break;
            }
        }
    };
    // TVBUS内核
    private String mUrl;
    /**
     * Non-null once initTvbus has started the engine thread in this activity instance; setVideo
     * uses it to choose between stopping the engine and setting it up for the first time.
     */
    private Thread thread = null;
    /**
     * True only for the three categories tested in setVideoUri. While it is set, left/right keys
     * and horizontal swipes attach a media controller instead of switching source, and MediaPlayer
     * completion moves to the next channel.
     */
    private boolean mCanSeek = false;

    /**
     * Order matters here. The database is loaded before anything reads categories, and views are
     * bound before their listeners are set. getSettings must run before getChannels, because
     * getChannels reads curType. Playback itself starts in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //打开数据库，获取频道数据
        sqlUtils = new SQLUtils(this);
        // Passes the hash code of the app's first signature, or 0 when it can't be read.
        sqlUtils.loadChannels(getSignatrue());

        //初始化界面和变量
        initViews();

        //获取设置
        getSettings();

        //初始化频道表
        getChannels();
        sqlUtils.getChannels(curType);

        context = this;
        //获取版本信息
        try {
            // Shown in the settings list and tested by the update item, where an empty name only
            // shows a toast.
            verName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            verName = "1.0";
        }
    }

    /**
     * Starts playback each time the activity comes to the front, using the saved source of the
     * current channel.
     */
    @Override
    protected void onResume() {
        super.onResume();
        playVideo();
    }

    @Override
    protected void onDestroy() {
        // The core is created by the first channel with sources, so it may not exist yet.
        if (mTVCore != null) {
            mTVCore.stop();
        }
        mVideoView.stop();
        ijkVideoView.stop();
        // The database is closed only here, after both views have stopped.
        sqlUtils.close();
        super.onDestroy();
    }

    /**
     * Stops both players and the core; the database stays open for onResume. Exceptions are
     * swallowed so super.onStop always runs.
     */
    @Override
    protected void onStop() {
        try {
            mTVCore.stop();
            mVideoView.stop();
            ijkVideoView.stop();
        } catch (Exception e) {

        }
        super.onStop();
    }

    /**
     * Pauses both views; the catch makes sure super.onPause is still reached.
     */
    @Override
    protected void onPause() {
        try {
            mVideoView.pause();
            ijkVideoView.pause();
        } catch (Exception e) {
        }
        super.onPause();
    }


    // 主界面播放准备部分********************************************************************************************************
    private void playVideo() {
        // 设置当前频道上次观看的源
        curSourceIndex = getCurrentSource();
        // A fresh channel start clears the timeout counter. Source steps call setVideo directly,
        // so the counter survives them.
        bufferCount = 0;
        setVideo();
    }

    /**
     * Does nothing when the channel has no sources. Otherwise an index left from a stored
     * preference or a longer list falls back to 0; for example, a saved index of 3 with two
     * sources plays source 0. The timeout is armed before the URL is set, so a source that never
     * prepares still gets switched.
     */
    private void setVideo() {
        String channelName = getCurrentChannelName();
        channelSourceArrayList = sqlUtils.getSources(channelName, getcurrentCategory());
        if (channelSourceArrayList.size() != 0) {
            if (curSourceIndex >= channelSourceArrayList.size()) {
                curSourceIndex = 0;
            }
            //显示节目单
            getEPG();
            // ui显示加载中,调整
            changeSourceOnBuffering(bufferTimeOut);
            // 播放rtmp等其他地址
            mUrl = channelSourceArrayList.get(curSourceIndex);
            // The tvbus core is stopped before every switch, including non-tvbus ones, so it never
            // keeps feeding an old channel. The first use in each activity sets it up instead, so
            // that its events reach this activity.
            if (thread != null) {
                mTVCore.stop();
            } else {
                initTvbus();
            }
            // Only tvbus URLs go to the engine. Their playUrl arrives later through message 103.
            if (mUrl.startsWith("tvbus")) {
                mTVCore.start(mUrl);
            } else if (mUrl.startsWith("migu")) {
                // The id after the scheme is kept; only the scheme prefix is swapped for a relay
                // query URL. The hntv branch works the same way.
                playUrl = mUrl.replace("migu://", "http://relay.example/migu.php?id=");
                setVideoUri();
            } else if (mUrl.startsWith("hntv")) {
                playUrl = mUrl.replace("hntv://", "http://relay.example/hntv.php?id=");
                setVideoUri();
            } else {
                playUrl = mUrl;
                setVideoUri();
            }
        }
    }

    /**
     * rtmp and rtsp sources always use the ijk view, and so does every source when ijkisEnabled is
     * set; otherwise the other view plays. The view not in use is stopped and hidden. mCanSeek is
     * then recomputed for the current category.
     */
    private void setVideoUri() {
        showBufferText();
        if (mUrl.startsWith("rtmp") || mUrl.startsWith("rtsp") || ijkisEnabled) {
            mVideoView.stop();
            mVideoView.setVisibility(View.GONE);
            ijkVideoView.setVisibility(View.VISIBLE);
            ijkVideoView.setVideoURI(playUrl);
            mVideoView.stop();
        } else {
            ijkVideoView.stop();
            ijkVideoView.setVisibility(View.GONE);
            mVideoView.setVisibility(View.VISIBLE);
            mVideoView.setVideoURI(playUrl);
        }
        mCanSeek = false;
        // The category name alone decides whether playback is treated as seekable.
        if (getcurrentCategory().equals("华语流行") || getcurrentCategory().equals("央视栏目") || getcurrentCategory().equals("成人频道")) {
            mCanSeek = true;
        }
    }

    /**
     * Each engine callback becomes a Handler message from 101 to 106 that carries its info string,
     * so engine callbacks don't touch views directly. The engine thread is created once per
     * activity instance. It sets fixed play and service ports and calls run only when init returns
     * 0.
     */
    private void initTvbus() {
        mTVCore = TVCore.getInstance();
        mTVCore.setTVListener(new TVListener() {

            @Override
            public void onInfo(String info) {
                PlayerActivity.this.sendMessage(101, info);
            }

            @Override
            public void onInited(String info) {
                PlayerActivity.this.sendMessage(102, info);
            }

            @Override
            public void onPrepared(String info) {
                PlayerActivity.this.sendMessage(103, info);
            }

            @Override
            public void onQuit(String info) {
                PlayerActivity.this.sendMessage(104, info);
            }

            @Override
            public void onStart(String info) {
                PlayerActivity.this.sendMessage(105, info);
            }

            @Override
            public void onStop(String info) {
                PlayerActivity.this.sendMessage(106, info);
            }

        });

        if (thread == null) {
            thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // A local reference to the same singleton that the field holds.
                    TVCore mTVCore = TVCore.getInstance();
                    mTVCore.setPlayPort(8902);
                    mTVCore.setServPort(4010);
                    if (mTVCore.init(PlayerActivity.context) == 0) {
                        mTVCore.run();
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Builds a command URL for the local engine port. The source's host and port go into server,
     * and the last path segment up to its first dot becomes id; a path ending in 123.ts gives
     * id=123. Any query string is appended. A last segment without a dot makes substring throw.
     */
    private String getUrl(String mUrl, String port) {
        Uri uri = Uri.parse(mUrl);
        StringBuilder sb = new StringBuilder();
        sb.append("http://127.0.0.1:");
        sb.append(port);
        sb.append("/cmd.xml?cmd=switch_chan&server=");
        sb.append(uri.getHost());
        sb.append(":");
        sb.append(uri.getPort());
        sb.append("&id=");
        String idString = uri.getLastPathSegment();
        sb.append(idString.substring(0, idString.indexOf(".")));
        if (uri.getQuery() != null)
            sb.append("&" + uri.getQuery());
        return sb.toString();
    }

    /**
     * Re-arms one shared timeout, removing any pending run first, so only the latest call counts.
     * With three sources, timeouts step 0→1→2, wrap once to 0 and set bufferCount to 1; after
     * another pass, the timeout on the last source moves to the next channel. With one source, the
     * first timeout only counts, and the next buffering-start timeout changes channel.
     */
    private void changeSourceOnBuffering(int timeout) {
        showBufferText();
        if (rChangeSource != null) {
            // 清空
            handler.removeCallbacks(rChangeSource);
        } else {
            // 切源
            rChangeSource = new Runnable() {
                @Override
                public void run() {
                    if (channelSourceArrayList.size() > 1) {
                        if (curSourceIndex == channelSourceArrayList.size() - 1) {
                            if (bufferCount > 0) {
                                moveNext();
                            } else {
                                moveRight();
                                bufferCount++;
                            }
                        } else {
                            moveRight();
                        }
                    } else {
                        if (bufferCount > 0) {
                            moveNext();
                        } else {
                            bufferCount++;
                        }
                    }
                }
            };
        }
        handler.postDelayed(rChangeSource, timeout);
    }

    // 返回当前频道的最后一个观看的源
    private int getCurrentSource() {
        // Each channel's source index is stored under the channel name itself, in the same
        // preferences file as the settings; a channel with no entry gives 0.
        SharedPreferences sp = getSharedPreferences("xctv", Context.MODE_PRIVATE);
        return sp.getInt(getCurrentChannelName(), 0);
    }

    /**
     * An index past the end of the list sets curType to the id of category 网络频道 minus one and
     * returns a fixed placeholder name. Callers therefore always get a string, and curType may
     * change as a side effect.
     */
    private String getCurrentChannelName() {
        String channelName;
        if (channelNameArrayList.size() > curChannelIndex) {
            channelName = channelNameArrayList.get(curChannelIndex);
        } else {
            //防止程序卡在错误频道上
            curType = sqlUtils.getCategoryID("网络频道") - 1;
            channelName = "扫码天天领红包";
        }
        return channelName;
    }

    /**
     * Turns the zero-based curType into the one-based id that SQLUtils expects; getTmpCategory
     * does the same for tmpType.
     */
    private String getcurrentCategory() {
        return sqlUtils.getCategory(curType + 1);
    }

    private String getTmpCategory() {
        return sqlUtils.getCategory(tmpType + 1);
    }

    // 获取频道信息，每次切换频道获取一次，调用SQL语句
    private void getChannels() {
        // Loads the names for curType, which curChannelIndex indexes.
        channelNameArrayList = new ArrayList<>();
        channelNameArrayList.addAll(sqlUtils.getChannels(curType));
    }

    /**
     * Defaults apply on first run: category index 1, the first channel, a 10 s timeout, scale 0
     * and every switch off.
     */
    private void getSettings() {
        SharedPreferences sp = getSharedPreferences("xctv", Context.MODE_PRIVATE);
        curType = sp.getInt("Typeindex", 1);
        curChannelIndex = sp.getInt("curChannel", 0);
        ijkisEnabled = sp.getBoolean("ijkisEnabled", false);
        autoStart = sp.getBoolean("autoStart", false);
        screenScale = sp.getInt("screenScale", 0);
        reverseLR = sp.getBoolean("reverseLR", false);
        reverseUD = sp.getBoolean("reverseUD", false);
        bufferTimeOut = sp.getInt("bufferTimeOut", 10000);
    }

    // 保存设置
    private void saveSetting() {
        // Writes navigation state, the current channel's source index under its name, and every
        // setting in one commit, which writes synchronously. Called after each settings change and
        // 5 s after a channel's info panel appears.
        SharedPreferences sharedPreferences = getSharedPreferences("xctv", Context.MODE_PRIVATE);
        // 创建编辑对象
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // 存储
        editor.putInt("Typeindex", curType);
        editor.putInt("curChannel", curChannelIndex);
        editor.putInt(getCurrentChannelName(), curSourceIndex);
        editor.putBoolean("ijkisEnabled", ijkisEnabled);
        editor.putBoolean("autoStart", autoStart);
        editor.putInt("screenScale", screenScale);
        editor.putBoolean("reverseLR", reverseLR);
        editor.putBoolean("reverseUD", reverseUD);
        editor.putInt("bufferTimeOut", bufferTimeOut);
        // 保存数据
        editor.commit();
    }

    /**
     * Binds the views by id and registers this activity for both views' callbacks; the MediaPlayer
     * and IMediaPlayer overloads below receive them.
     */
    private void initViews() {
        //控件声明
        tip_chname = findViewById(R.id.tip_control_chname);
        tip_num = findViewById(R.id.tip_control_tipnum);
        ll_epg = findViewById(R.id.ll_epg);
        tip_epg1 = findViewById(R.id.tip_control_epg1);
        tip_epg2 = findViewById(R.id.tip_control_epg2);
        mVideoView = findViewById(R.id.xcplayer);
        ijkVideoView = findViewById(R.id.ijkplayer);
        //全局设置提示和时间显示
        ll_buffering = findViewById(R.id.ll_info);
        tv_bufferingText = findViewById(R.id.tv_info);
        tvTime = findViewById(R.id.channelnum);
        //添加回调
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnErrorListener(this);
        mVideoView.setOnInfoListener(this);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnBufferingUpdateListener(this);
        ijkVideoView.setOnPreparedListener(this);
        ijkVideoView.setOnErrorListener(this);
        ijkVideoView.setOnInfoListener(this);
        ijkVideoView.setOnCompletionListener(this);
        ijkVideoView.setOnBufferingUpdateListener(this);

    }

    // 播放内核回调系列*********************************************
    // IjkPlayer
    // 播放缓存更新
    @Override
    public void onBufferingUpdate(IMediaPlayer mp, int percent) {
    }

    // 播放结束
    @Override
    public void onCompletion(IMediaPlayer mp) {
        // ijk completion advances only in category 华语流行. The MediaPlayer path uses mCanSeek, which
        // also covers two more categories.
        if (getcurrentCategory().equals("华语流行")) {
            moveNext();
        }
    }

    /**
     * Returns false and cancels nothing, so the timeout that setVideo armed still runs and can
     * switch source.
     */
    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        return false;
    }

    /**
     * Buffering start re-arms the source-switch timeout with the current setting, and buffering
     * end cancels it. A stall shorter than bufferTimeOut therefore never changes source.
     */
    @Override
    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
        switch (what) {
            case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                showBufferText();
                // 缓冲等待超时切源
                changeSourceOnBuffering(bufferTimeOut);
                break;
            case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                ll_buffering.setVisibility(View.GONE);
                // 结束时候，清空缓冲等待进程
                handler.removeCallbacks(rChangeSource);
                break;
            default:
                break;
        }
        return false;
    }

    // 播放准备完成
    @Override
    public void onPrepared(IMediaPlayer mp) {
        // Applies the current scale setting to the prepared view. Cancelling the timeout
        // afterwards keeps the working source.
        ijkVideoView.setScreenScale(screenScale);
        // 影藏缓冲提示
        ll_buffering.setVisibility(View.GONE);
        // 关闭切源线程
        handler.removeCallbacks(rChangeSource);
    }

    // MediaPlayer内核
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    // 播放结束
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Same role as the ijk overload, but gated by mCanSeek instead of a single category.
        if (mCanSeek) {
            moveNext();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    /**
     * Same timeout handling as the ijk overload, for MediaPlayer info codes.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {

        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                showBufferText();
                // 缓冲等待超时切源
                changeSourceOnBuffering(bufferTimeOut);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                ll_buffering.setVisibility(View.GONE);
                // 结束时候，清空缓冲等待进程
                handler.removeCallbacks(rChangeSource);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Shows 源(2/5) for the second of five sources, while category 华语流行 shows a loading text
     * instead. It reads channelSourceArrayList, so setVideo must have filled it first.
     */
    private void showBufferText() {
        if (getcurrentCategory().equals("华语流行")) {
            tv_bufferingText.setText("视频加载中...");
        } else {
            tv_bufferingText.setText("源(" + (curSourceIndex + 1) + "/" + channelSourceArrayList.size() + ")");
        }
        ll_buffering.setVisibility(View.VISIBLE);
    }

    // 播放准备完成
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Mirrors the ijk onPrepared: it applies the scale, hides the buffering hint and cancels
        // the pending switch.
        mVideoView.setScreenScale(screenScale);
        // 影藏缓冲提示
        ll_buffering.setVisibility(View.GONE);
        // 关闭切源线程
        handler.removeCallbacks(rChangeSource);
    }

    /**
     * Rebuilds every settings label from current state. A bufferTimeOut other than 5000, 10000 or
     * 15000 leaves timeOutText as it was. The codec label follows which view is visible, not
     * ijkisEnabled, so an rtmp source shows the built-in label even with the switch off.
     */
    private void setSettingText() {
        verSettingText = "版本：" + verName;
        // 0:全屏显示 1:16:9显示 2：4:3显示,3:原始比例
        switch (screenScale) {
            case 0:
                screenScaleText = "比例：〈  全屏显示  〉";
                break;
            case 1:
                screenScaleText = "比例：〈  16:9 显示  〉";
                break;
            case 2:
                screenScaleText = "比例：〈   4:3  显示 〉";
                break;
            case 3:
                screenScaleText = "比例：〈  原始比例  〉";
            default:
                break;
        }

        switch (bufferTimeOut) {
            case 5000:
                timeOutText = "超时：〈  05秒换源  〉";
                break;
            case 10000:
                timeOutText = "超时：〈  10秒换源  〉";
                break;
            case 15000:
                timeOutText = "超时：〈  15秒换源  〉";
                break;
            default:
                break;
        }

        if (ijkVideoView.getVisibility() == View.VISIBLE) {
            codecText = "解码：〈  内置解码  〉";
        } else {
            codecText = "解码：〈  智能解码  〉";
        }

        if (reverseLR) {
            reverseLRText = "换源：〈  左右反转  〉";
        } else {
            reverseLRText = "换源：〈  正常换源  〉";
        }

        if (reverseUD) {
            reverseUDText = "换台：〈  上下反转  〉";
        } else {
            reverseUDText = "换台：〈  传统换台  〉";
        }

        if (autoStart) {
            autoStartText = "开机：〈  开机自启  〉";
        } else {
            autoStartText = "开机：〈    不自启    〉";
        }

    }

    // 设置界面************************************************************************************************
    private void showSetting() {
        // The order of this list fixes the positions used in the click switch: 0 codec, 1 scale, 2
        // source direction, 3 channel direction, 4 autostart, 5 timeout, 6 version and update.
        // Each call builds a new list and a new popup.
        ArrayList<String> settingArrayList = new ArrayList<>();
        setSettingText();
        settingArrayList.add(codecText);
        settingArrayList.add(screenScaleText);
        settingArrayList.add(reverseLRText);
        settingArrayList.add(reverseUDText);
        settingArrayList.add(autoStartText);
        settingArrayList.add(timeOutText);
        settingArrayList.add(verSettingText);
        settingView = getLayoutInflater().inflate(R.layout.setting, null);
        mSettingList = settingView.findViewById(R.id.lv_setting);
        mAdapterSetting = new ListViewAdapterSetting(this, settingArrayList, -1);
        mSettingList.setAdapter(mAdapterSetting);
        mSettingList.requestFocus();
        // Moving the selection only pushes the auto-hide back.
        mSettingList.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (rHideSetting != null) {
                    // 移除之前的监听器
                    handler.removeCallbacks(rHideSetting);
                    // 延时10秒后执行pop界面的隐藏
                    handler.postDelayed(rHideSetting, 10000);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        mSettingList.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int pos, long id) {
                // Each branch updates state and refreshes the clicked row's text. All branches
                // then reach saveSetting, so every change is stored at once.
                TextView view = (TextView) v;
                switch (pos) {
                    case 0:
                        // 内置/智能解码
                        if (mUrl.startsWith("rtmp") || mUrl.startsWith("rtsp")) {
                            //rtmp/rtsp 地址固定使用内置解码
                        } else {
                            // Replays the current URL on the other view with the new choice.
                            ijkisEnabled = !ijkisEnabled;
                            setVideoUri();
                            setSettingText();
                            view.setText(codecText);
                        }
                        break;
                    case 1:
                        // 缩放比例：默认，16:9，4：3，原始比例
                        screenScale++;
                        if (screenScale > 3) {
                            screenScale = 0;
                        }
                        setSettingText();
                        view.setText(screenScaleText);
                        if (mVideoView.getVisibility() == View.VISIBLE) {
                            mVideoView.setScreenScale(screenScale);
                        }
                        if (ijkVideoView.getVisibility() == View.VISIBLE) {
                            ijkVideoView.setScreenScale(screenScale);
                        }
                        break;
                    case 2:
                        // 换源
                        reverseLR = !reverseLR;
                        setSettingText();
                        view.setText(reverseLRText);
                        break;
                    case 3:
                        // 换台
                        reverseUD = !reverseUD;
                        setSettingText();
                        view.setText(reverseUDText);
                        break;
                    case 4:
                        // 是否自启动
                        autoStart = !autoStart;
                        setSettingText();
                        view.setText(autoStartText);
                        break;
                    case 5:
                        // Cycles 5000 → 10000 → 15000 → 5000. The new value applies from the next
                        // timeout that gets armed.
                        bufferTimeOut += 5000;
                        if (bufferTimeOut > 15000) {
                            bufferTimeOut = 5000;
                        }
                        setSettingText();
                        view.setText(timeOutText);
                        break;
                    case 6:
                        // An empty version name only shows a toast. On API 23 and later without
                        // the write permission, the download waits for the permission answer with
                        // request code 1; otherwise it starts now.
                        if (verName.equals("")) {
                            Toast.makeText(getApplicationContext(), "已是最新版本，无需更新!", Toast.LENGTH_SHORT).show();
                        } else if (Build.VERSION.SDK_INT >= 23
                                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            String[] mPermissionList = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            requestPermissions(mPermissionList, 1);
                        } else {
                            downloadfile();
                        }
                        break;
                    default:
                        break;
                }
                saveSetting();
                if (rHideSetting != null) {
                    // 移除之前的监听器
                    handler.removeCallbacks(rHideSetting);
                    // 延时10秒后执行pop界面的隐藏
                    handler.postDelayed(rHideSetting, 10000);
                }
            }
        });

        // 根据第一项的字号计算弹窗宽度
        TextView itemView = (TextView) mSettingList.getAdapter().getView(0, null, mSettingList);
        // The width is the measured width of a fixed sample string at the first item's text size.
        TextView textView = new TextView(getApplicationContext());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemView.getTextSize());
        float textPaintWidth = textView.getPaint().measureText("   收藏频道：是  确定收藏　否　   ");
        int pWidth = (int) textPaintWidth;
        // 按列表项高度计算弹窗高度
        itemView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int itemHeight = itemView.getMeasuredHeight();
        // The height fits the item count plus two spare rows: items 40 px tall with 2 px dividers
        // and 7 entries give 42 × 9 = 378 px.
        int pHeight = (itemHeight + mSettingList.getDividerHeight()) * (mSettingList.getCount() + 2);
        mSettingWindow = new PopupWindow(settingView, pWidth, pHeight);
        mSettingWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mSettingWindow.setFocusable(true);
        mSettingWindow.setOutsideTouchable(true);
        mSettingWindow.update();
        mSettingWindow.showAtLocation(mVideoView, Gravity.CENTER, 0, 0);
        // The hide runnable is created once. Later calls only cancel its pending run before
        // re-posting it 10 s ahead.
        if (rHideSetting != null) {
            // 移除之前的监听器
            handler.removeCallbacks(rHideSetting);
        } else {
            // 消失
            rHideSetting = new Runnable() {
                @Override
                public void run() {
                    mSettingWindow.dismiss();
                }
            };
        }
        handler.postDelayed(rHideSetting, 10000);

    }

    // 频道选看列表管理********************************************************************************************************
    // Handler控制是否隐藏菜单栏,并且接受事件
    private void showChannelList() {
        // Opens with the playing category and channel highlighted. Browsing categories on the left
        // changes only tmpType and the right list, and playback changes only when a channel on the
        // right is clicked. Selections, clicks and scrolls each push the 10 s auto-hide back.
        tmpType = curType;
        tmpNameArrayList = new ArrayList<>();
        tmpNameArrayList.addAll(sqlUtils.getChannelsWithNum(curType));
        categoryNameArrayList = new ArrayList<>();
        categoryNameArrayList.addAll(sqlUtils.getCategorys());
        menuView = getLayoutInflater().inflate(R.layout.channel_list, null);
        mLeftList = menuView.findViewById(R.id.lv_left);
        mRightList = menuView.findViewById(R.id.lv_right);
        mAdapterLeft = new ListViewAdapter(this, categoryNameArrayList, curType);
        mLeftList.setAdapter(mAdapterLeft);
        mLeftList.setSelection(curType);
        mAdapterRight = new ListViewAdapter(this, tmpNameArrayList, curChannelIndex);
        mRightList.setAdapter(mAdapterRight);
        mRightList.setSelection(curChannelIndex);
        mRightList.requestFocus();
        mLeftList.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                // Clicking and selecting a category do the same thing: they reload the right list
                // for that category without touching playback.
                tmpType = pos;
                mAdapterLeft.setSelection(pos);
                setTempChannelList(pos);
                if (rHideMenu != null) {
                    // 移除之前的监听器
                    handler.removeCallbacks(rHideMenu);
                    // 延时10秒后执行pop界面的隐藏
                    handler.postDelayed(rHideMenu, 10000);
                }
            }

        });
        mLeftList.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                tmpType = pos;
                mAdapterLeft.setSelection(pos);
                setTempChannelList(pos);
                if (rHideMenu != null) {
                    // 移除之前的监听器
                    handler.removeCallbacks(rHideMenu);
                    // 延时10秒后执行pop界面的隐藏
                    handler.postDelayed(rHideMenu, 10000);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // A long press toggles the favourite and consumes the event, so no click follows.
        mRightList.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) {
                // 收藏频道
                favorChannel(pos);
                return true;
            }
        });
        mRightList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                // 换台
                curChannelIndex = pos;
                // Commits the browsed category and rebuilds channelNameArrayList for it, so
                // curChannelIndex points into the list just clicked. playVideo then reloads the
                // saved source for that channel.
                curType = tmpType;
                channelNameArrayList = new ArrayList<>();
                channelNameArrayList.addAll(sqlUtils.getChannels(tmpType));
                mAdapterRight.setSelection(pos);
                curSourceIndex = getCurrentSource();
                playVideo();
                if (rHideMenu != null) {
                    // 移除之前的监听器
                    handler.removeCallbacks(rHideMenu);
                    // 延时10秒后执行pop界面的隐藏
                    handler.postDelayed(rHideMenu, 10000);
                }
            }
        });
        mRightList.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                if (rHideMenu != null) {
                    // 移除之前的监听器
                    handler.removeCallbacks(rHideMenu);
                    // 延时10秒后执行pop界面的隐藏
                    handler.postDelayed(rHideMenu, 10000);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mRightList.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (rHideMenu != null) {
                    // 移除之前的监听器
                    handler.removeCallbacks(rHideMenu);
                    // 延时10秒后执行pop界面的隐藏
                    handler.postDelayed(rHideMenu, 10000);
                }
            }

            @Override
            public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
            }

        });
        // 根据第一项的字号计算弹窗宽度
        TextView itemView = (TextView) mLeftList.getAdapter().getView(0, null, mLeftList);
        TextView textView = new TextView(getApplicationContext());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemView.getTextSize());
        // The sample string sets the popup width. The height is 96% of the display height; 1080 px
        // gives 1036 px after integer division.
        float textPaintWidth = textView.getPaint().measureText("收藏频道    999999  确定取消收藏频道取消");
        int pWidth = (int) textPaintWidth;
        mChannelSelectWindow = new PopupWindow(menuView, pWidth, getScreenHeight() * 96 / 100);
        mChannelSelectWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mChannelSelectWindow.setFocusable(true);
        mChannelSelectWindow.setOutsideTouchable(true);
        mChannelSelectWindow.update();
        mChannelSelectWindow.showAtLocation(mVideoView, Gravity.START, 5, 0);
        if (rHideMenu != null) {
            // 移除之前的监听器
            handler.removeCallbacks(rHideMenu);
        } else {
            rHideMenu = new Runnable() {
                @Override
                public void run() {
                    mChannelSelectWindow.dismiss();
                }
            };
        }
        handler.postDelayed(rHideMenu, 10000);
    }

    /**
     * Highlights the playing channel only when the browsed category is the playing one; in any
     * other category the position is -1.
     */
    protected void setTempChannelList(int pos) {
        int tmpPos = -1;
        if (curType == pos) {
            tmpPos = curChannelIndex;
        }
        tmpNameArrayList = new ArrayList<>();
        tmpNameArrayList.addAll(sqlUtils.getChannelsWithNum(pos));
        mAdapterRight = new ListViewAdapter(this, tmpNameArrayList, tmpPos);
        mRightList.setAdapter(mAdapterRight);
        mRightList.setSelection(tmpPos);
    }

    /**
     * Returns the default display's height in pixels.
     */
    private int getScreenHeight() {
        WindowManager wm = this.getWindowManager();
        Display display = wm.getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
        return outSize.y;
    }

    /**
     * Toggles the channel at pos in the browsed list as a favourite under the browsed category,
     * and refuses category 央视栏目. The name is the text after the first two-space separator in the
     * numbered entry. Positions past the end of the list are ignored.
     */
    protected void favorChannel(int pos) {
        if (tmpNameArrayList.size() > pos) {
            if (getTmpCategory().equals("央视栏目")) {
                Toast.makeText(getApplicationContext(), "该分类不支持收藏！", Toast.LENGTH_LONG).show();
            } else {
                String channelName = tmpNameArrayList.get(pos).split("  ")[1];
                if (sqlUtils.isChannelFavored(channelName)) {
                    sqlUtils.delFavorChannel(channelName);
                    Toast.makeText(getApplicationContext(), "取消收藏" + channelName, Toast.LENGTH_LONG).show();
                } else {
                    sqlUtils.favorChannel(channelName, "", getTmpCategory());
                    Toast.makeText(getApplicationContext(), channelName + "收藏成功", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Clears the typed number first, so the next entry starts from zero. Numbers from 1 to
     * getAllChannelCount pick a channel by its global number: SQLUtils gives its category, whose
     * id minus one becomes curType, and its index there. Any other number, including 0, is dropped
     * without playing.
     */
    private void enterChannel(int num) {
        mCount = 0;
        mNum = 0;
        tvTime.setVisibility(View.INVISIBLE);
        if (num <= sqlUtils.getAllChannelCount() && num > 0) {
            channelNameArrayList.clear();
            String category = sqlUtils.getChannelCategory(num);
            curType = sqlUtils.getCategoryID(category) - 1;
            curChannelIndex = sqlUtils.getChannelIndexInCategory(num, category);
            channelNameArrayList.addAll(sqlUtils.getChannels(curType));
            playVideo();
        }
    }

    // 监听所有按键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key except BACK also goes on to super.onKeyDown after it has been acted on.
        switch (keyCode) {
            // 返回退出操作
            case KeyEvent.KEYCODE_BACK:
                // 退出菜单(带窗口管理)
                showExitDialog();
                // Handled here, so Activity does not also finish on the key up.
                return true;
            // 向左键
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // 可拖动时显示播放控制条，否则切源
                if (mCanSeek) {
                    if (mVideoView.getVisibility() == View.VISIBLE) {
                        // Attaches a new controller to whichever view is visible; the same happens
                        // for the right key and for horizontal swipes.
                        mVideoView.setMediaController(new MediaController(this));
                    }
                    if (ijkVideoView.getVisibility() == View.VISIBLE) {
                        ijkVideoView.setMediaController(new MediaController(this));
                    }
                } else {
                    // 向右换源
                    if (reverseLR) {
                        moveRight();
                    } else {
                        // 向左换源
                        moveLeft();
                    }
                }
                break;
            // 向右键
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // 可拖动时显示播放控制条，否则切源
                if (mCanSeek) {
                    if (mVideoView.getVisibility() == View.VISIBLE) {
                        mVideoView.setMediaController(new MediaController(this));
                    }
                    if (ijkVideoView.getVisibility() == View.VISIBLE) {
                        ijkVideoView.setMediaController(new MediaController(this));
                    }
                } else {
                    // 向左换源
                    if (reverseLR) {
                        moveLeft();
                    } else {
                        // 向右换源
                        moveRight();
                    }
                }
                break;
            // 向上键
            case KeyEvent.KEYCODE_DPAD_UP:
                if (reverseUD) {
                    // 向下换台
                    movePre();
                } else {
                    // 向上换台
                    moveNext();
                }
                break;
            // 向下键
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (reverseUD) {
                    // 向上换台
                    moveNext();
                } else {
                    // 向下换台
                    movePre();
                }
                break;
            // 确定键：确认输入的频道号或打开频道列表
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // A number that is still waiting is entered at once; otherwise the key opens the
                // channel list and shows the clock.
                if (mCount > 0) {
                    // 和换台一样
                    sendMessage(8);
                } else {
                    // 打开选择频道页面
                    showChannelList();
                    showTimeNow();
                }
                break;
            // 打开设置页面
            case KeyEvent.KEYCODE_MENU:
                showSetting();
                break;
            // 数字键输入频道号
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
                if (mCount < 4) {
                    // KEYCODE_0..KEYCODE_9 are consecutive codes, so subtracting KEYCODE_0 gives
                    // the digit. Pressing 1 then 2 gives mNum 1, then 12. At most 4 digits are
                    // taken.
                    mNum = mNum * 10 + keyCode - KeyEvent.KEYCODE_0;
                    ++mCount;
                }
                tvTime.setVisibility(View.VISIBLE);
                // 显示频道数字
                tvTime.setText(String.format("%0" + mCount + "d", mNum));
                // Each digit restarts a 2 s wait before the number is entered, and the fourth
                // digit enters it at once.
                if (rEnterChannel != null) {
                    // 移除之前的监听器
                    handler.removeCallbacks(rEnterChannel);
                } else {
                    rEnterChannel = new Runnable() {
                        @Override
                        public void run() {
                            sendMessage(8);
                        }
                    };
                }
                if (mCount >= 4) {
                    handler.removeCallbacks(rEnterChannel);
                    sendMessage(8);
                } else {
                    handler.postDelayed(rEnterChannel, 2 * 1000);
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 监听移动设备上的触屏操作
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A swipe needs more than 100 px along its main axis, and that distance must exceed the
        // movement on the other axis. 150 px up with 30 px sideways counts as up, while 80 px in
        // any direction counts as no swipe. Vertical swipes change channel and horizontal swipes
        // change source, both following the reverse settings.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                x1 = event.getX();
                y1 = event.getY();
                showTimeNow();
                break;
            case MotionEvent.ACTION_UP:
                x2 = event.getX();
                y2 = event.getY();

                if (y1 - y2 > 100 && (y1 - y2) > Math.abs(x1 - x2)) { // 最小刷动距离を 100ドット

                    if (reverseUD) {
                        movePre();
                    } else {
                        moveNext();
                    }
                    hasMoved = true;
                } else if (y2 - y1 > 100 && (y2 - y1) > Math.abs(x1 - x2)) {
                    if (reverseUD) {
                        moveNext();
                    } else {
                        movePre();
                    }
                    hasMoved = true;
                } else if (x1 - x2 > 100 && (x1 - x2) > Math.abs(y1 - y2)) {
                    if (mCanSeek) {
                        if (mVideoView.getVisibility() == View.VISIBLE) {
                            mVideoView.setMediaController(new MediaController(this));
                        }
                        if (ijkVideoView.getVisibility() == View.VISIBLE) {
                            ijkVideoView.setMediaController(new MediaController(this));
                        }
                    } else {
                        // 向右换源
                        if (reverseLR) {
                            moveRight();
                        } else {
                            // 向左换源
                            moveLeft();
                        }
                    }
                    hasMoved = true;
                } else if (x2 - x1 > 100 && (x2 - x1) > Math.abs(y1 - y2)) {
                    if (mCanSeek) {
                        if (mVideoView.getVisibility() == View.VISIBLE) {
                            mVideoView.setMediaController(new MediaController(this));
                        }
                        if (ijkVideoView.getVisibility() == View.VISIBLE) {
                            ijkVideoView.setMediaController(new MediaController(this));
                        }
                    } else {
                        // 向左换源
                        if (reverseLR) {
                            moveLeft();
                        } else {
                            // 向右换源
                            moveRight();
                        }
                    }
                    hasMoved = true;
                }
                // A tap, or a move too short to be a swipe, opens the channel list.
                if (!hasMoved) {
                    showChannelList();
                }
                hasMoved = false;
                break;

        }
        return super.onTouchEvent(event);
    }

    // 退出程序对话框************************************************************************************************
    // 退出程序
    private void showExitDialog() {
        // 确定 finishes the activity and then ends the whole process, including the engine thread.
        // 设置 opens the settings popup instead.
        View convertView = getLayoutInflater().inflate(R.layout.dialog_message, null);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("系统提示---退出直播").setView(convertView)
                .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        System.exit(0);
                    }
                }).setPositiveButton("设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showSetting();
                    }
                }).create();
        dialog.show();
    }

    //获得上一个源
    private void moveLeft() {
        // Steps back one source and wraps from the first to the last, so index 0 of three becomes
        // 2. A channel with one source only gets a toast. setVideo replays without resetting
        // bufferCount.
        if (channelSourceArrayList.size() > 1) {
            if (curSourceIndex > 0) {
                curSourceIndex--;
            } else {
                curSourceIndex = channelSourceArrayList.size() - 1;
            }
            setVideo();
        } else {
            Toast.makeText(getApplicationContext(), "当前频道没有更多源！", Toast.LENGTH_SHORT).show();
        }
    }

    // 获得下一个源
    private void moveRight() {
        // Steps forward one source and wraps from the last to 0, so index 2 of three becomes 0.
        // This is also the step the buffering timeout takes.
        if (channelSourceArrayList.size() > 1) {
            if (curSourceIndex < (channelSourceArrayList.size() - 1)) {
                curSourceIndex++;
            } else {
                curSourceIndex = 0;
            }
            setVideo();
        } else {
            Toast.makeText(getApplicationContext(), "当前频道没有更多源！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Before the first channel of a category, it moves to the last channel of the previous
     * category. Category index 0 is never entered this way: from 1, it wraps to the last index,
     * which is the size of getCategorys minus one.
     */
    private void movePre() {
        // 上一个频道
        if (curChannelIndex > 0) {
            curChannelIndex--;
        } else {
            if (curType > 1) {
                curType--;
            } else {
                curType = sqlUtils.getCategorys().size() - 1;
            }
            channelNameArrayList.clear();
            channelNameArrayList.addAll(sqlUtils.getChannels(curType));
            curChannelIndex = channelNameArrayList.size() - 1;
        }
        playVideo();
    }

    /**
     * After the last channel of the last category, it wraps to category 1, channel 0; like
     * movePre, it never lands on category index 0.
     */
    private void moveNext() {
        // 下一个频道
        if (curChannelIndex < channelNameArrayList.size() - 1) {
            curChannelIndex++;
        } else {
            if (curType < sqlUtils.getCategorys().size() - 1) {
                curType++;
            } else {
                curType = 1;
            }
            channelNameArrayList.clear();
            channelNameArrayList.addAll(sqlUtils.getChannels(curType));
            curChannelIndex = 0;
        }
        playVideo();
    }

    /**
     * Shows the clock now and hides it 3 s after the latest call, because each call cancels the
     * hide that was pending.
     */
    private void showTimeNow() {
        // 显示时间
        sendMessage(9);
        if (showtimeRunnable != null) {
            handler.removeCallbacks(showtimeRunnable);
        } else {
            showtimeRunnable = new Runnable() {
                @Override
                public void run() {
                    sendMessage(10);
                }
            };
        }
        handler.postDelayed(showtimeRunnable, 3000);
    }

    // handler********************************************************************************************************
    private void sendMessage(int what) {
        // Posts to the main-thread handler. The EPG and download threads reach the views through
        // these overloads.
        Message msg = new Message();
        msg.what = what;
        handler.sendMessage(msg);
    }

    private void sendMessage(int what, String obj) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        handler.sendMessage(msg);
    }


    private void sendMessage(int what, int arg1) {
        Message msg = new Message();
        msg.arg1 = arg1;
        msg.what = what;
        handler.sendMessage(msg);
    }

    // 后台线程获取当前频道的节目单
    private void getEPG() {
        // Runs the lookup and the HTTP request on a new thread for each call. It then asks the
        // handler to show the info panel and, 5 s later, to save settings and hide it. Each call
        // cancels the earlier pending hide, so quick channel changes keep the panel up.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String epgCode = sqlUtils.getEpgCode(getCurrentChannelName());
                epgData = getEPG(epgCode);
                sendMessage(14);
                if (rPrepared != null) {
                    handler.removeCallbacks(rPrepared);
                } else {
                    rPrepared = new Runnable() {
                        @Override
                        public void run() {
                            sendMessage(11);
                        }
                    };
                }
                handler.postDelayed(rPrepared, 5 * 1000);
            }
        }).start();
    }

    /**
     * Expects a JSON array whose element at index 2 is the programme list. The first entry with
     * status 0 goes under key 0, and the entry after it under key 1, or a no-data text when it is
     * the last one. An empty array, or any failure such as the empty body httpget returns on
     * errors, puts the no-data text under both keys. If no entry has status 0, the map stays
     * empty.
     */
    private HashMap<Integer, String> getEPG(String epgCode) {

        HashMap<Integer, String> epgHashMap = new HashMap<>();
        String jsonString = httpget("https://www.tvmao.com/servlet/wechat?day=-1&op=getProgramByChnid&epgCode=" + epgCode);
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            if (jsonArray.length() > 0) {
                JSONArray epgArray = jsonArray.getJSONArray(2);
                for (int i = 0; i < epgArray.length(); i++) {
                    JSONObject epgJson = epgArray.getJSONObject(i);
                    int status = epgJson.getInt("status");
                    if (status == 0) {
                        epgHashMap.put(0, epgJson.getString("time") + "  " + epgJson.getString("name"));
                        if (i < epgArray.length() - 1) {
                            epgJson = epgArray.getJSONObject(i + 1);
                            epgHashMap.put(1, epgJson.getString("time") + "  " + epgJson.getString("name"));
                        } else {
                            epgHashMap.put(1, "暂无节目数据");
                        }
                        break;
                    }
                }
            } else {
                epgHashMap.put(0, "暂无节目数据");
                epgHashMap.put(1, "暂无节目数据");
            }
        } catch (Exception e) {
            epgHashMap.put(0, "暂无节目数据");
            epgHashMap.put(1, "暂无节目数据");
        }


        return epgHashMap;
    }

    /**
     * Returns the hash code of the first signature. It gives 0 when the lookup fails or the array
     * is empty, since both cases land in the catch.
     */
    private int getSignatrue() {
        PackageManager pm = getPackageManager();
        Signature[] signs = null;
        int sig = 0;
        try {
            signs = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            sig = signs[0].hashCode();
        } catch (Exception e) {
        }
        return sig;
    }


    /**
     * Reads the whole body as UTF-8 and adds a newline after each line. Any failure returns an
     * empty string rather than throwing.
     */
    private String httpget(String geturl) {
        String result = "";
        try {
            URL realUrl = new URL(geturl);
            // 打开连接
            URLConnection connection = realUrl.openConnection();
            // 设置通用的请求属性
            connection.setRequestProperty("accept", "*/*");
            connection.setRequestProperty("connection", "Keep-Alive");
            connection.setRequestProperty("user-agent", "XCTV");
            // 建立实际的连接
            connection.connect();
            // 定义 BufferedReader输入流来读取URL的响应
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                result += line + "\n";
            }
            in.close();
        } catch (Exception e) {
            result = "";
        }
        return result;
    }

    /**
     * Request code 1 comes from the update item, and the answer leads straight to downloadfile.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            downloadfile();
        }
    }

    /**
     * A second call while a download runs only shows the dialog again. Back and outside touches
     * can't dismiss the dialog. 取消 only hides it while DownloadThread keeps going, and 安装 works
     * only after the thread has cleared isDownLoading.
     */
    private void downloadfile() {
        if (isDownLoading) {
            if (progressDialog != null) {
                progressDialog.show();
            }
        } else {
            isDownLoading = true;
            progressDialog = new ProgressDialog(this);
            progressDialog.setMax(100);
            progressDialog.setTitle("文件下载");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage("正在下载星辰直播，请等待！");
            progressDialog.incrementProgressBy(0);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    progressDialog.dismiss();
                }
            });
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "安装", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Installs only a file whose package name and signatures match this app, and
                    // deletes a file that fails the check. The install screen opens with a file
                    // Uri, and the activity finishes.
                    if (!isDownLoading) {
                        File apkFile = new File(Environment.getExternalStorageDirectory(), "xctv.apk");
                        if (!isSignedLikeThisApp(apkFile)) {
                            apkFile.delete();
                            Toast.makeText(getApplicationContext(), "安装包校验失败，请重新下载！", Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        String type = "application/vnd.android.package-archive";
                        Uri apkPath = Uri.fromFile(apkFile);
                        intent.setDataAndType(apkPath, type);
                        startActivity(intent);
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), "下载中，请等待下载完成！", Toast.LENGTH_LONG).show();
                    }
                }
            });
            progressDialog.show();
            new DownloadThread().start();
        }
    }

    /**
     * The archive must parse, carry at least one signature and declare this app's package name.
     * The two signature arrays must then be equal element by element, in the same order. Any
     * exception counts as no match.
     */
    private boolean isSignedLikeThisApp(File apk) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            Signature[] own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            return Arrays.equals(own, archive.signatures);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Streams the update in 1024-byte chunks into xctv.apk at the root of external storage,
     * updating the dialog's percentage after each chunk. Success and failure both post message 7
     * with a status text and clear isDownLoading.
     */
    class DownloadThread extends Thread {
        @Override
        public void run() {
            HttpURLConnection connection = null;
            OutputStream output = null;
            InputStream is = null;
            try {
                URL url = new URL("https://downloads.example/update.apk");
                connection = (HttpURLConnection) url.openConnection();
                // Requests an unencoded body, so Content-Length matches the bytes actually read
                // for the percentage.
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.connect();
                File file = new File(Environment.getExternalStorageDirectory(), "xctv.apk");
                is = connection.getInputStream();
                output = new FileOutputStream(file);
                byte data[] = new byte[1024];
                int total = 0;
                int count;
                int fileLength = connection.getContentLength();
                while ((count = is.read(data)) != -1) {
                    output.write(data, 0, count);
                    total += count;
                    // 100L widens the product to long. 30,000,000 bytes times 100 would overflow
                    // an int, while the long result divided by a length of 40,000,000 gives 75.
                    progressDialog.setProgress ((int) (total * 100L / fileLength));
                }
                sendMessage( 7, "下载完成！");
                isDownLoading = false;
            } catch (Exception e) {
                sendMessage( 7, "下载失败！");
                isDownLoading = false;
            } finally {
                // The output stream is closed before the input stream, and the connection is
                // released last, even when closing throws.
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException ignored) {
                }

                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}

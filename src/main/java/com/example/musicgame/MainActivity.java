/*
 * Main menu screen for a rhythm game: it shows the song library as a horizontal or vertical strip,
 * plays looping menu music, handles login and registration, and drives every import and
 * chart-creation flow. The shared list App.songs is loaded on a background thread under sSongsLock
 * and saved as JSON to SharedPreferences after each change. Imports start from a document picker
 * and come back through onActivityResult, which uses pending URI fields to join audio and chart
 * files picked in either order. Archives are opened and parsed on worker threads, but App.songs is
 * only changed inside runOnUiThread blocks. Chart creation runs from a BPM prompt to a mode picker
 * and then to an editor.
 */
package com.example.musicgame;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.musicgame.osu.OsuEditorActivity;
import com.example.musicgame.osu.OsuParser;
import com.example.musicgame.osu.OszImporter;
import com.example.musicgame.taiko.TaikoEditorActivity;
import com.example.musicgame.taiko.TjaParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single entry screen; every import and creation path ends by adding a Song to App.songs, calling
 * saveSongs, and refreshing the strip.
 */
public class MainActivity extends BaseActivity {
    /**
     * Request codes passed to startActivityForResult; onActivityResult branches on them. REQ_PKG
     * is the general picker, while REQ_AUDIO and REQ_CHART also complete imports that are only
     * half finished.
     */
    private static final int REQ_AUDIO = 1;
    private static final int REQ_CHART = 2;
    private static final int REQ_OSZ   = 3;
    private static final int REQ_COVER = 5;
    private static final int REQ_CREATE_AUDIO = 6;
    private static final int REQ_SELECT_MODE = 7;
    private static final int REQ_PKG = 8;

    /** 当前存活的主界面实例（销毁时清空）。 */
    public static MainActivity instance = null;

    // ---- 智能包导入（音频/谱面可乱序分批导入）----
    private Uri pendingAudioUri = null;
    /**
     * A chart picked before its audio; it is used together with pendingChartKind once REQ_AUDIO
     * returns.
     */
    private Uri pendingChartUri = null;

    /**
     * A Malody-style archive that had no audio inside; the next REQ_AUDIO result finishes
     * importing it through importMalodyPack with the picked audio URI.
     */
    private Uri pendingPackUri = null;
    /**
     * Format of pendingChartUri: 0 none, 1 .tja, 2 .osu, 3 any other single chart handled by
     * importCustom.
     */
    private int pendingChartKind = 0;
    /**
     * Trimmed search text, read by the strip controllers through stripHost.searchQuery(); the
     * TextWatcher updates it on every keystroke.
     */
    private String searchQuery = "";

    // BPM/Offset 检测结果（传递给编辑器用）
    private double pendingDetectedBpm = -1;
    /**
     * Offset in seconds paired with pendingDetectedBpm; a BPM of -1 means no detection was
     * accepted, and finishCreate then leaves the chart BPM alone.
     */
    private double pendingDetectedOffset = 0;
    // 创建流程中等待选择模式的音频 URI。
    private Uri pendingCreateAudioUri = null;

    /**
     * Archive kinds returned by sniffArchive; importArchive uses them to pick the osu! or Malody
     * import path.
     */
    private static final int PKG_NONE   = 0;
    private static final int PKG_OSU    = 1;
    private static final int PKG_MALODY = 2;
    /**
     * Toggled by btnFav and exposed to the strips through stripHost.favoritesOnly().
     */
    private boolean favoritesOnly = false;

    /** 当前登录用户名（null = 未登录）。 */
    private String currentUser = null;

    /** 歌曲列表是否已加载完成；saveSongs 据此避免用未加载的列表覆盖已有数据。 */
    private boolean songsLoaded = false;

    /** 保护 App.songs 加载与保存的同步锁。 */
    private static final Object sSongsLock = new Object();
    /**
     * Every loadSongs call takes a new number before it waits for the lock. A call that finds a
     * higher number once inside has been overtaken and returns without touching App.songs.
     */
    private static int sLoadGen = 0; // loadSongs() 代际号——较旧的加载请求直接跳过

    // ---- 首页控件 ----
    private SongStripController stripH; // 横向歌曲画廊
    /**
     * Both controllers share the same stripHost. rebuildStrip refreshes only the one that matches
     * the main_layout preference.
     */
    private SongStripController stripV; // 竖向歌曲列表
    private ScrollView stripScrollV;
    private Button btnActivity, btnStore, btnSort, btnFav;
    private Button btnLogin;
    private ImageView ivAvatar;
    private TextView tvUserName, tvUserRating;
    /** 目录底栏滚动位置记忆（横/竖切换时不被 rebuildStrip 重置）。 */
    private static int savedStripScrollX = 0;
    /**
     * These are static, so the positions outlive this Activity object and can be restored when a
     * new instance is built in the same process.
     */
    private static int savedStripScrollY = 0;

    /** 歌曲条目（横/竖画廊）的宿主回调，负责把动作接到 Activity。谱面点击 → 独立的选谱页。 */
    private final SongStripController.Host stripHost = new SongStripController.Host() {
        // songIndex is a position in App.songs, so it becomes stale if the list is reordered or
        // shortened before the chart screen reads it.
        @Override public void openSong(int songIndex) { openCharts(songIndex); }
        @Override public void showSongOptions(int songIndex) { MainActivity.this.showSongOptions(songIndex); }
        // Bounds are checked because the strip may send an index from a list that changed since it
        // was last drawn.
        @Override public void toggleFavorite(int songIndex) {
            if (songIndex < 0 || songIndex >= App.songs.size()) return;
            Song s = App.songs.get(songIndex);
            s.favorite = !s.favorite;
            // The change is saved before the strip is rebuilt, so a favourites-only view drops the
            // song at once when it is unfavourited.
            saveSongs();
            rebuildStrip();
            Toast.makeText(MainActivity.this, s.favorite ? R.string.favorite_added : R.string.favorite_removed, Toast.LENGTH_SHORT).show();
        }
        @Override public String searchQuery() { return searchQuery; }
        @Override public boolean favoritesOnly() { return favoritesOnly; }
    };

    /**
     * At most one player exists at a time: releaseBgm is called before every new player is made,
     * and error listeners release a player that fails.
     */
    MediaPlayer menuBgm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // instance is set before the UI is built, so it points at this screen even if buildMainUi
        // fails and showFatal takes over.
        super.onCreate(savedInstanceState);
        instance = this;
        try {
            buildMainUi();
        } catch (Throwable t) {
            // 任何初始化错误都截住，显示错误页并写日志，不闪退。
            showFatal(t);
        }
    }

    /**
     * 主界面真正的初始化体。任何异常由 onCreate 捕获并降级显示。
     */
    private void buildMainUi() {
        // The settings migration runs before any view reads speed or slant preferences.
        setContentView(R.layout.activity_main);
        // 一次性迁移旧版速度与轨道斜度设置。
        migrateSettings();

        // ---- 初始化首页控件 ----
        stripScrollV = findViewById(R.id.stripScrollV);
        VirtualStrip stripH = findViewById(R.id.songStrip);
        VirtualStrip stripV = findViewById(R.id.songStripV);
        // The horizontal controller gets the HorizontalScrollView and the vertical one gets
        // stripScrollV; the last argument says which orientation each one draws.
        this.stripH = new SongStripController(this, stripHost, stripH, findViewById(R.id.stripScroll), false);
        this.stripV = new SongStripController(this, stripHost, stripV, stripScrollV, true);

        Button btnImport = findViewById(R.id.btnImport);
        Button btnCreate = findViewById(R.id.btnCreate);
        Button btnSettings = findViewById(R.id.btnSettings);
        btnActivity = findViewById(R.id.btnActivity);
        btnStore = findViewById(R.id.btnStore);
        btnSort = findViewById(R.id.btnSort);
        btnFav = findViewById(R.id.btnFav);
        EditText searchInput = findViewById(R.id.searchInput);
        btnLogin = findViewById(R.id.btnLogin);
        ivAvatar = findViewById(R.id.ivAvatar);
        tvUserName = findViewById(R.id.tvUserName);
        tvUserRating = findViewById(R.id.tvUserRating);

        // ---- 初始化登录状态 ----
        try {
            // If account state cannot be read, the error screen replaces the layout and no
            // listeners are attached, because the method returns here.
            currentUser = AccountApi.getCurrentUser(this);
            updateLoginButton();
            loadAvatar();
        } catch (Throwable t) {
            showFatal(t);
            return;
        }

        // The previous crash message is shown only after login state has loaded, so a broken
        // account store shows the fatal screen instead.
        showLastCrashOnce();
        // 启动意图要求自动弹出登录框
        if (getIntent().getBooleanExtra("autoLogin", false)) {
            // The extra is removed so that later reads of this Intent do not open the login dialog
            // again.
            getIntent().removeExtra("autoLogin");
            if (!AccountApi.isLoggedIn(this)) showLoginDialog();
        }

        // An empty shared list means this is the first load in the process. Loading runs off the
        // UI thread, and rebuildStrip is posted back only if the Activity is still alive.
        if (App.songs.isEmpty()) {
            new Thread(() -> {
                try {
                    loadSongs();
                    runOnUiThread(() -> {
                        if (isFinishing() || isDestroyed()) return;
                        rebuildStrip();
                    });
                } catch (Throwable t) {
                    runOnUiThread(() -> {
                        if (isFinishing() || isDestroyed()) return;
                        showFatal(t);
                    });
                }
            }).start();
        } else {
            // Songs already in memory from an earlier instance count as loaded, so saveSongs may
            // write them. The rebuild is posted so it runs after the first layout pass.
            songsLoaded = true;
            findViewById(android.R.id.content).post(this::rebuildStrip);
        }

        btnImport.setOnClickListener(v -> showImportPicker());
        btnCreate.setOnClickListener(v -> pickAudioForCreate());
        // 活动页
        btnActivity.setOnClickListener(v -> startActivity(new Intent(this, EventActivity.class)));
        // 商店页
        btnStore.setOnClickListener(v -> startActivity(new Intent(this, StoreActivity.class)));
        btnSort.setOnClickListener(v -> showSortDialog());
        btnFav.setOnClickListener(v -> {
            favoritesOnly = !favoritesOnly;
            // The label gets a prefix and the button turns orange while the filter is on. Both go
            // back to the plain label and blue when it is off.
            btnFav.setText(favoritesOnly ? getString(R.string.favorite_on) + " " + getString(R.string.favorites_only) : getString(R.string.favorites_only));
            btnFav.setBackgroundResource(favoritesOnly ? R.drawable.btn_3d_orange : R.drawable.btn_3d_blue);
            rebuildStrip();
        });
        btnSettings.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));

        btnLogin.setOnClickListener(v -> showLoginDialog());
        // The avatar opens the profile when someone is logged in and the login dialog otherwise.
        ivAvatar.setOnClickListener(v -> {
            if (currentUser != null) {
                startActivity(new Intent(this, ProfileActivity.class));
            } else {
                showLoginDialog();
            }
        });

        // 搜索实时过滤
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every text change rebuilds the strip at once; there is no debounce, so each
                // keystroke filters the list again.
                searchQuery = s.toString().trim();
                rebuildStrip();
            }
            @Override public void afterTextChanged(Editable s) {}
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start picks the music again, so coming back to this screen can play a different
        // random song instead of resuming.
        startMenuBgm();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping only pauses; the player is freed in onDestroy or when startMenuBgm replaces it
        // on the next start.
        pauseMenuBgm();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Login state is read again on every resume, because the profile or another screen may
            // have logged in or out.
            currentUser = AccountApi.getCurrentUser(this);
            updateLoginButton();
            loadAvatar();
            // Rebuilding before songsLoaded would show an empty or half-filled list while the
            // background load is still running.
            if (songsLoaded) {
                rebuildStrip();
            }
        } catch (Throwable t) {
            showFatal(t);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 保存目录底栏滚动位置（横/竖均记）。
        try {
            // Both scroll positions are saved whichever layout is showing, so switching
            // orientation later can restore either one.
            HorizontalScrollView hs = findViewById(R.id.stripScroll);
            if (hs != null) savedStripScrollX = hs.getScrollX();
            if (stripScrollV != null) savedStripScrollY = stripScrollV.getScrollY();
        } catch (Exception ignored) {}
    }

    @Override
    protected boolean handlesConfigChanges() { return true; }

    private void showLastCrashOnce() {
        try {
            // The crash store is separate from the settings store, and the message is deleted
            // before the toast is shown.
            SharedPreferences sp = getSharedPreferences("flariance_crash", MODE_PRIVATE);
            String err = sp.getString("last_error", null);
            if (err == null || err.isEmpty()) return;
            // Removing the key first means that if showing the toast fails, the same error is not
            // shown on the next launch.
            sp.edit().remove("last_error").apply();   // 只提示一次
            // 用 toast 提示（不阻塞启动）。
            Toast.makeText(this, getString(R.string.crash_last) + "\n" + err, Toast.LENGTH_LONG).show();
        } catch (Throwable ignored) {}
    }

    /**
     * 初始化出错时的降级处理：
     *  ① 把异常信息追加到外部文件目录的 crash_log.txt；
     *  ② 把错误详情显示在主界面上；
     *  ③ 暂停 BGM。
     */
    private void showFatal(Throwable t) {
        // Every step is wrapped so that failing to report an error can never throw back out of
        // onCreate.
        try {
            StringBuilder sb = new StringBuilder();
            // The header text says the error was caught and the app did not crash.
            sb.append("主界面初始化出错（已捕获，未闪退）：\n\n");
            sb.append(t.getClass().getName()).append(": ").append(t.getMessage()).append("\n\n");
            for (StackTraceElement ste : t.getStackTrace()) {
                sb.append(ste.toString()).append("\n");
            }
            // ① 写日志
            try {
                // The log file is opened in append mode, so each fatal error adds a marked block
                // after earlier ones. getExternalFilesDir may return null when storage is not
                // available, and then the log step is skipped.
                File dir = getExternalFilesDir(null);
                if (dir != null) {
                    try (FileWriter w = new FileWriter(
                            new File(dir, "crash_log.txt"), true)) {
                        w.write("==== on-screen fatal " + new Date() + " ====\n" + sb + "\n");
                    }
                }
            } catch (Exception ignored) {}
            // ② 错误详情贴在界面上
            ScrollView sv = new ScrollView(this);
            TextView tv = new TextView(this);
            tv.setText(sb.toString());
            tv.setTextColor(0xFF1B1B24);
            tv.setTextSize(12);
            tv.setPadding(24, 24, 24, 24);
            sv.addView(tv);
            // The whole layout is replaced by the scrollable error text, so none of the normal
            // views remain on screen.
            setContentView(sv);
            // The music is paused so it does not keep playing behind the error screen.
            if (menuBgm != null) try { menuBgm.pause(); } catch (Exception ignored) {}
            Toast.makeText(this, "初始化失败，详见屏幕内容", Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {}
    }

    @Override
    public void onBackPressed() {
        // Back does not close the screen straight away; finish runs only after the user confirms.
        new AlertDialog.Builder(this)
                .setTitle(R.string.exit_app_title)
                .setMessage(R.string.exit_app_msg)
                .setPositiveButton(R.string.confirm, (d, w) -> finish())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Songs are saved before the player is freed. instance is cleared only if it still points
     * here, because a newer MainActivity may already have replaced it.
     */
    @Override protected void onDestroy() { saveSongs(); releaseBgm(); if (instance == this) instance = null; super.onDestroy(); }

    private void startMenuBgm() {
        try {
            // 首次启动（尚未标记） → 播放包内 menu_bgm。
            // 之后 → 随机播放任意歌曲的音频。
            SharedPreferences sp = getSharedPreferences("flariance_settings", MODE_PRIVATE);
            // The flag is written before playback starts, so only the very first start plays the
            // bundled track, even if that start fails.
            boolean ever = sp.getBoolean("menu_bgm_ever_started", false);
            if (!ever) {
                sp.edit().putBoolean("menu_bgm_ever_started", true).apply();
                playLoopBgm(R.raw.menu_bgm);   // 首次：包内菜单音乐
            } else {
                playRandomSongBgm();            // 之后：随机歌曲
            }
        } catch (Exception ignored) {}
    }

    /** 循环播放包内音频资源；出错时释放播放器。 */
    private void playLoopBgm(int resId) {
        try {
            // The old player is released first so that two tracks never play at once.
            releaseBgm();
            menuBgm = MediaPlayer.create(this, resId);
            if (menuBgm != null) {
                // Returning true marks the error as handled; without it the player would also call
                // its completion listener.
                menuBgm.setOnErrorListener((mp, what, extra) -> { releaseBgm(); return true; });
                menuBgm.setLooping(true);
                // Volume comes from the music_volume setting, with 1 meaning full volume on both
                // channels.
                float v = Prefs.getFloat(this, "music_volume", 1f);
                menuBgm.setVolume(v, v);
                menuBgm.start();
            }
        } catch (Exception ignored) {}
    }

    /** 随机选一首未隐藏的歌循环播放其音频；无法播放时回退到包内菜单音乐。 */
    private void playRandomSongBgm() {
        // With no songs, or with every song hidden, the bundled menu track plays instead.
        if (App.songs == null || App.songs.isEmpty()) {
            playLoopBgm(R.raw.menu_bgm);   // 包内 fallback
            return;
        }
        // 收集未隐藏的歌曲
        List<Song> pool = new ArrayList<>();
        for (Song x : App.songs) if (!x.hidden) pool.add(x);
        if (pool.isEmpty()) { playLoopBgm(R.raw.menu_bgm); return; }
        // A new Random is made on each call; every visible song has the same chance.
        Song s = pool.get(new Random().nextInt(pool.size()));
        try {
            releaseBgm();
            menuBgm = new MediaPlayer();
            menuBgm.setLooping(true);
            menuBgm.setAudioStreamType(android.media.AudioManager.STREAM_MUSIC);
            // An error while preparing or playing the song's audio switches to the bundled track.
            // playLoopBgm releases the failed player first.
            menuBgm.setOnErrorListener((mp, what, extra) -> {
                releaseBgm();
                playLoopBgm(R.raw.menu_bgm);   // 音频错误 → 包内菜单音乐
                return true;
            });
            // 准备是异步的：准备完成后再设音量并启动（仅当播放器未被替换时）。
            MediaPlayer.OnPreparedListener startWhenReady = p -> {
                float v = Prefs.getFloat(this, "music_volume", 1f);
                p.setVolume(v, v);
                if (menuBgm == p) p.start();
            };
            String src = s.audioSource;
            // The source prefix picks how the audio is opened. For example, "asset:" is six
            // characters, so an asset: source yields an asset path, "uri:" (4) a content URI, and
            // "file:" (5) a filesystem path.
            if (src.startsWith("asset:")) {
                AssetFileDescriptor afd = getAssets().openFd(src.substring(6));
                menuBgm.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The asset descriptor must stay open until preparation finishes, so it is closed
                // in the prepared callback and not right after setDataSource.
                menuBgm.setOnPreparedListener(p -> { try { afd.close(); } catch (Exception ig) {} startWhenReady.onPrepared(p); });
                menuBgm.prepareAsync();
            } else if (src.startsWith("uri:")) {
                menuBgm.setDataSource(this, Uri.parse(src.substring(4)));
                menuBgm.setOnPreparedListener(startWhenReady);
                menuBgm.prepareAsync();
            } else if (src.startsWith("file:")) {
                menuBgm.setDataSource(src.substring(5));
                menuBgm.setOnPreparedListener(startWhenReady);
                menuBgm.prepareAsync();
            } else {
                playLoopBgm(R.raw.menu_bgm);   // 未知来源 → 包内菜单音乐
                return;
            }
            // The now-playing toast is shown once preparation has been requested, before the track
            // actually starts.
            Toast.makeText(this, getString(R.string.now_playing, s.title), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            playLoopBgm(R.raw.menu_bgm);   // 准备/启动错误 → 包内菜单音乐
        }
    }

    private void releaseBgm() {
        if (menuBgm != null) {
            // stop throws in some player states, such as a player that was never prepared. It is
            // guarded so that release and clearing the field always run.
            try { menuBgm.stop(); } catch (Exception ignored) {}
            menuBgm.release();
            menuBgm = null;
        }
    }

    private void pauseMenuBgm() {
        // isPlaying is checked first because pause is not valid in every player state.
        if (menuBgm != null && menuBgm.isPlaying()) {
            try { menuBgm.pause(); } catch (Exception ignored) {}
        }
    }

    // ---------------- storage ----------------
    /**
     * 保存歌曲列表到 SharedPreferences（在 sSongsLock 内序列化）。
     * 未加载完成或列表为空时不写，避免覆盖已保存的数据。
     */
    private void saveSongs() {
        // The same lock as loadSongs is used, so a save can never write a list that is halfway
        // through being loaded.
        synchronized (sSongsLock) {
            if (!songsLoaded && !App.songs.isEmpty()) return;
            // 列表为空时不写入。
            if (App.songs.isEmpty()) return;
            try {
                JSONArray arr = new JSONArray();
                for (Song s : App.songs) {
                    JSONObject o = new JSONObject();
                    // Null text fields are stored as empty strings. loadSongs turns an empty cover
                    // back into null, but leaves other empty strings as they are.
                    o.put("title", s.title == null ? "" : s.title);
                    o.put("artist", s.artist == null ? "" : s.artist);
                    o.put("cover", s.coverSource == null ? "" : s.coverSource);
                    o.put("audio", s.audioSource == null ? "" : s.audioSource);
                    o.put("favorite", s.favorite);
                    o.put("addedAt", s.addedAt);
                    JSONArray charts = new JSONArray();
                    for (Chart c : s.charts) {
                        JSONObject co = new JSONObject();
                        co.put("source", c.source == null ? "" : c.source);
                        co.put("title", c.title == null ? "" : c.title);
                        co.put("artist", c.artist == null ? "" : c.artist);
                        co.put("creator", c.creator == null ? "" : c.creator);
                        co.put("version", c.version == null ? "" : c.version);
                        co.put("name", c.name == null ? "" : c.name);
                        co.put("bpm", c.bpm);
                        // Short keys keep the stored JSON small; loadSongs reads the same keys
                        // with matching defaults.
                        co.put("diff", c.difficulty);
                        co.put("cols", c.columnCount);
                        co.put("ff", c.freeFall);
                        // A playMode below zero is not written, so when loaded it falls back to
                        // the -1 default.
                        if (c.playMode >= 0) co.put("pm", c.playMode);
                        co.put("dur", c.durationSec);
                        // The stored count comes from noteCountOrMeta, and loadSongs reads it back
                        // into noteCount.
                        co.put("n", c.noteCountOrMeta());
                        charts.put(co);
                    }
                    o.put("charts", charts);
                    arr.put(o);
                }
                // The whole library is one JSON string under "list". apply writes it
                // asynchronously and replaces the earlier copy.
                getSharedPreferences("flariance_songs_v2", MODE_PRIVATE).edit().putString("list", arr.toString()).apply();
            } catch (Exception ignored) {}
        }
    }

    /**
     * 一次性迁移（标志 migrated_v174）：速度按 {@code oldSpeed / 0.4} 换算并夹到 [0.4, 5.0]，
     * 轨道斜度取 {@code 1.1 - oldSlant} 并夹到 [0.1, 1.0]。
     */
    private void migrateSettings() {
        // The flag makes the conversion run only once; running it twice would convert values that
        // are already converted.
        if (Prefs.getBoolean(this, "migrated_v174", false)) return;
        float oldSpeed = Prefs.getFloat(this, "speed", 1.0f);
        float oldSlant = Prefs.getFloat(this, "track_slant", 0.354f);
        // For example, the default old speed 1.0 becomes 2.5. An old speed of 0.1 would give 0.25,
        // which is raised to the 0.4 floor.
        float newSpeed = oldSpeed / 0.4f;
        if (newSpeed < 0.4f) newSpeed = 0.4f;
        if (newSpeed > 5.0f) newSpeed = 5.0f;
        // For example, the default old slant 0.354 becomes 0.746. An old slant of 1.05 would give
        // 0.05, which is raised to 0.1.
        float newSlant = 1.1f - oldSlant;
        if (newSlant < 0.1f) newSlant = 0.1f;
        if (newSlant > 1.0f) newSlant = 1.0f;
        Prefs.setFloat(this, "speed", newSpeed);
        Prefs.setFloat(this, "track_slant", newSlant);
        Prefs.setBoolean(this, "migrated_v174", true);
    }

    /** 默认谱面名：当前时间 yyyyMMdd-HHmm。 */
    private static String stampName() {
        // Locale.US keeps the digits ASCII whatever the device language. The fixed-width
        // year-month-day-hour-minute pattern sorts in time order when compared as text.
        return new SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(new Date());
    }

    /**
     * 从 SharedPreferences 加载歌曲列表（在后台线程调用，持有 sSongsLock）。
     * 无存档时生成预设歌曲；解析失败时补上预设歌曲。
     */
    private void loadSongs() {
        // The number is taken before the lock is entered, so a call that has to wait can see that
        // a newer call started while it waited.
        int myGen = ++sLoadGen;
        synchronized (sSongsLock) {
            // 已有更新的加载请求：跳过本次。
            if (myGen != sLoadGen) return;
            // The list is cleared inside the lock, so other code that takes the lock never sees a
            // mix of old and new songs.
            App.songs.clear();
            String json = getSharedPreferences("flariance_songs_v2", MODE_PRIVATE).getString("list", null);
            // No saved list at all means a first run, and the preset songs are built in its place.
            if (json == null) {
                SongLibrary.buildPresetSongs(this, App.songs);
            } else {
                try {
                    JSONArray arr = new JSONArray(json);
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.optJSONObject(i);
                        // optJSONObject returns null for items that are not objects, so bad
                        // entries are skipped and the rest still load.
                        if (o == null) continue; // 跳过空或损坏的条目
                        Song s = new Song(o.optString("title", ""), o.optString("artist", ""), o.optString("audio", ""));
                        String cover = o.optString("cover", "");
                        s.coverSource = cover.isEmpty() ? null : cover;
                        s.favorite = o.optBoolean("favorite", false);
                        // Zero or missing addedAt leaves the Song's own default in place.
                        long added = o.optLong("addedAt", 0);
                        if (added > 0) s.addedAt = added;
                        JSONArray charts = o.optJSONArray("charts");
                        if (charts != null) for (int j = 0; j < charts.length(); j++) {
                            JSONObject co = charts.optJSONObject(j);
                            if (co == null) continue; // 跳过空或损坏的谱面
                            Chart c = new Chart();
                            c.source = co.optString("source", "");
                            c.title = co.optString("title", "");
                            c.artist = co.optString("artist", "");
                            c.creator = co.optString("creator", "");
                            c.version = co.optString("version", "");
                            c.name = co.optString("name", "");
                            // The defaults here, such as 120 BPM and 4 columns, are used for
                            // charts saved before those fields existed.
                            c.bpm = co.optDouble("bpm", 120);
                            c.difficulty = co.optInt("diff", 0);
                            c.columnCount = co.optInt("cols", 4);
                            c.freeFall = co.optBoolean("ff", false);
                            c.playMode = co.optInt("pm", -1);
                            c.durationSec = co.optDouble("dur", 0);
                            c.noteCount = co.optInt("n", 0);
                            // 缺少物量/时长时，从谱面源文件补全元数据。
                            if (c.noteCount <= 0 || c.durationSec <= 0) {
                                try {
                                    Chart meta = ChartParser.parseMeta(readSourceText(c.source));
                                    if (c.noteCount <= 0) c.noteCount = meta.noteCount;
                                    if (c.durationSec <= 0) c.durationSec = meta.durationSec;
                                    if (c.columnCount < 1) c.columnCount = meta.columnCount;
                                    // freeFall is only ever set to true here; a stored true is
                                    // never cleared by the parsed data.
                                    if (!c.freeFall) c.freeFall = meta.freeFall;
                                    if (c.playMode < 0) c.playMode = meta.playMode;
                                    if ((c.version == null || c.version.isEmpty()) && meta.version != null)
                                        c.version = meta.version;
                                    if ((c.name == null || c.name.isEmpty()) && meta.name != null)
                                        c.name = meta.name;
                                    // Difficulty is worked out only when it is still missing,
                                    // after the note count and duration have been filled.
                                    if (c.difficulty <= 0)
                                        c.difficulty = Chart.computeDifficulty(c.noteCount, c.durationSec);
                                    // The song artist is filled only when it is an empty string,
                                    // not when it is null, and only from a non-empty chart artist.
                                    if (s.artist != null && s.artist.isEmpty() && meta.artist != null && !meta.artist.isEmpty())
                                        s.artist = meta.artist;
                                } catch (Exception ignored) {}
                            }
                            s.charts.add(c);
                        }
                        App.songs.add(s);
                    }
                } catch (Exception e) { SongLibrary.buildPresetSongs(this, App.songs); }

                // 确保预设歌曲存在于已有歌库中。
                SongLibrary.ensurePresetSongs(this, App.songs);
            }

            // Set once the list is complete and before the saves below, which skip an unloaded
            // list.
            songsLoaded = true;
            saveSongs();

            // 去重：清理重复条目。
            if (SongLibrary.dedupSongs(App.songs)) saveSongs();

            SongStore.markLoaded();
        }
    }

    /** 按当前设置（横版/竖版）重建目录画廊。
     *  切换可见性前先记下滚动位置，重建后再恢复。 */
    private void rebuildStrip() {
        // The main_layout preference "v" picks the vertical list; anything else, including the
        // default "h", picks the horizontal gallery.
        boolean vertical = "v".equals(Prefs.getString(this, "main_layout", "h"));
        View hScroll = findViewById(R.id.stripScroll);
        View stripFrame = findViewById(R.id.stripFrameH);
        // 优先使用当前实际滚动位置；为 0 时回退到 onPause 记下的位置。
        int liveH = hScroll != null ? hScroll.getScrollX() : 0;
        int liveV = stripScrollV != null ? stripScrollV.getScrollY() : 0;
        // A live offset of 0 can mean the view was just re-inflated. For example, with live X 0
        // and a saved X of 340, 340 is restored; with live X 120, 120 is kept.
        int savedH = (liveH != 0) ? liveH : (savedStripScrollX > 0 ? savedStripScrollX : 0);
        int savedV = (liveV != 0) ? liveV : (savedStripScrollY > 0 ? savedStripScrollY : 0);
        if (stripFrame != null) stripFrame.setVisibility(vertical ? View.GONE : View.VISIBLE);
        if (hScroll != null) hScroll.setVisibility(vertical ? View.GONE : View.VISIBLE);
        if (stripScrollV != null) stripScrollV.setVisibility(vertical ? View.VISIBLE : View.GONE);
        // Only the visible controller is refreshed; the hidden one keeps its old contents until
        // the layout is switched.
        if (vertical && stripV != null) stripV.refresh();
        else if (!vertical && stripH != null) stripH.refresh();
        // 重建后恢复滚动位置。
        final int fH = savedH, fV = savedV;
        // Scrolling is posted so it runs after the refreshed strip has been measured; setting it
        // right away could be clamped to the old content width.
        if (hScroll != null) hScroll.post(() -> hScroll.setScrollX(fH));
        if (stripScrollV != null) stripScrollV.post(() -> stripScrollV.setScrollY(fV));
    }

    /** 歌曲排序方式：名称/时长/BPM/加入时间，存于 `song_sort`。 */
    private void showSortDialog() {
        String[] labels = {
            getString(R.string.sort_by_name),
            getString(R.string.sort_by_length),
            getString(R.string.sort_by_bpm),
            getString(R.string.sort_by_added)
        };
        // values lines up with labels by position, and the chosen value is what gets stored under
        // song_sort.
        String[] values = {"name", "length", "bpm", "added"};
        String cur = Prefs.getString(this, "song_sort", "name");
        int checked = 0;
        // An unknown stored value leaves the first option, name, checked.
        for (int i = 0; i < values.length; i++) if (values[i].equals(cur)) checked = i;
        new AlertDialog.Builder(this)
                .setTitle(R.string.sort)
                .setSingleChoiceItems(labels, checked, (d, which) -> {
                    Prefs.setString(this, "song_sort", values[which]);
                    d.dismiss();
                    rebuildStrip();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void showSongOptions(final int pos) {
        // The position is checked because the dialog can be asked for after the list has shrunk.
        if (pos < 0 || pos >= App.songs.size()) return;
        final Song s = App.songs.get(pos);
        new AlertDialog.Builder(this).setTitle(s.title)
                .setPositiveButton(R.string.edit_info, (d, w) -> editSongInfo(pos))
                .setNegativeButton(R.string.delete, (d, w) -> confirmDeleteSong(pos))
                .setNeutralButton(R.string.cancel, null).show();
    }

    /** 编辑曲名/艺术家（同步到该歌曲的所有谱面）。 */
    private void editSongInfo(final int pos) {
        if (pos < 0 || pos >= App.songs.size()) return;
        final Song s = App.songs.get(pos);
        LinearLayout lay = new LinearLayout(this);
        lay.setOrientation(LinearLayout.VERTICAL);
        // 16 dp is converted to pixels with the screen density so the padding looks the same on
        // every screen.
        int p = (int) (16 * getResources().getDisplayMetrics().density);
        lay.setPadding(p, p, p, p);
        final EditText etTitle = new EditText(this);
        etTitle.setHint(R.string.edit_title_hint);
        etTitle.setText(s.title);
        lay.addView(etTitle);
        final EditText etArtist = new EditText(this);
        etArtist.setHint(R.string.edit_artist_hint);
        etArtist.setText(s.artist);
        lay.addView(etArtist);
        new AlertDialog.Builder(this)
                .setTitle(R.string.edit_info)
                .setView(lay)
                .setPositiveButton(R.string.confirm, (d, w) -> {
                    String newTitle = etTitle.getText().toString().trim();
                    // A blank title keeps the old name, but a blank artist is accepted and cleared
                    // on the song and on every chart.
                    if (!newTitle.isEmpty()) {
                        s.title = newTitle;
                        for (Chart c : s.charts) c.title = newTitle;
                    }
                    String newArtist = etArtist.getText().toString().trim();
                    s.artist = newArtist;
                    for (Chart c : s.charts) c.artist = newArtist;
                    saveSongs();
                    rebuildStrip();
                    Toast.makeText(this, R.string.settings_saved, Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** 点击歌曲条目 → 打开「选谱」独立页。 */
    private void openCharts(int pos) {
        // Only the position is passed; the chart screen looks the song up in App.songs itself.
        Intent i = new Intent(this, SongChartsActivity.class);
        i.putExtra("songIndex", pos);
        startActivity(i);
    }

    private void confirmDeleteSong(final int pos) {
        if (pos < 0 || pos >= App.songs.size()) return;
        final Song s = App.songs.get(pos);
        new AlertDialog.Builder(this).setTitle(R.string.delete_song_title)
                .setMessage(getString(R.string.delete_song_msg, s.title))
                .setPositiveButton(R.string.delete, (d, w) -> {
                    // The position captured when the dialog opened is removed by index. s still
                    // holds the removed song, so the toast can name it.
                    App.songs.remove(pos);
                    saveSongs(); rebuildStrip();
                    Toast.makeText(this, getString(R.string.deleted_toast, s.title), Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    // ============ 账号系统 ============

    /** 更新登录按钮显示 */
    private void updateLoginButton() {
        // tvUserName and tvUserRating are checked for null because only btnLogin is used without a
        // check.
        if (currentUser == null) {
            btnLogin.setText(R.string.login);
            btnLogin.setVisibility(View.VISIBLE);
            if (tvUserName != null) tvUserName.setVisibility(View.GONE);
            if (tvUserRating != null) tvUserRating.setVisibility(View.GONE);
        } else {
            btnLogin.setVisibility(View.GONE);
            if (tvUserName != null) {
                tvUserName.setText(AccountApi.getCurrentDisplayName(this));
                tvUserName.setVisibility(View.VISIBLE);
            }
            if (tvUserRating != null) {
                // The rating is worked out again each time the button updates, for example on
                // every resume.
                int rating = RatingManager.computeRating(this);
                tvUserRating.setText(getString(R.string.rating_label, rating));
                tvUserRating.setVisibility(View.VISIBLE);
            }
        }
    }

    /** 刷新头像：有本地头像则显示，否则显示默认头像。 */
    private void loadAvatar() {
        // A missing local avatar falls back to the bundled default image.
        Bitmap bmp = AccountApi.getAvatarBitmap(this);
        if (bmp != null) {
            ivAvatar.setImageBitmap(bmp);
        } else {
            ivAvatar.setImageResource(R.drawable.default_avatar);
        }
    }

    /** 登录后刷新个人资料（头像、昵称） */
    private void refreshProfileAfterLogin() {
        // The profile is fetched off the UI thread. A missing "user" wrapper is handled by reading
        // the fields from the top-level reply instead.
        new Thread(() -> {
            try {
                JSONObject me = AccountApi.getMe(this);
                JSONObject userObj = me.optJSONObject("user");
                if (userObj == null) userObj = me;
                String dn = userObj.optString("displayName", "");
                String avatar = userObj.optString("avatar", "");
                // Empty values are not stored, so a reply without an avatar or display name keeps
                // what the login step saved.
                if (!avatar.isEmpty()) AccountApi.saveAvatarLocal(this, avatar);
                if (!dn.isEmpty()) AccountApi.setCurrentDisplayName(this, dn);
                runOnUiThread(() -> {
                    // currentUser is read back from storage, not copied from the reply, so the UI
                    // matches what AccountApi holds.
                    currentUser = AccountApi.getCurrentUser(this);
                    updateLoginButton();
                    loadAvatar();
                });
            } catch (Exception ignored) {}
        }).start();
    }

    /** 显示登录/注册弹窗 */
    private void showLoginDialog() {
        // The same entry point serves as the logout prompt while someone is logged in.
        if (currentUser != null) {
            // 已登录 → 显示用户信息和登出选项
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.logged_in_as, currentUser))
                    .setMessage(R.string.logout_confirm)
                    .setPositiveButton(R.string.logout, (d, w) -> {
                        // The session is cleared, but the avatar view is not reloaded here;
                        // onResume or the next login refreshes it.
                        AccountApi.clearSession(this);
                        currentUser = null;
                        updateLoginButton();
                        Toast.makeText(this, R.string.logged_out, Toast.LENGTH_SHORT).show();
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
            return;
        }

        // 未登录 → 显示登录/注册表单
        LinearLayout lay = new LinearLayout(this);
        lay.setOrientation(LinearLayout.VERTICAL);
        // 20 dp of padding is converted to pixels with the screen density.
        int p = (int) (20 * getResources().getDisplayMetrics().density);
        lay.setPadding(p, p, p, p);

        EditText etUser = new EditText(this);
        etUser.setHint(R.string.username);
        lay.addView(etUser);

        EditText etPass = new EditText(this);
        etPass.setHint(R.string.password);
        // The password type hides the typed characters.
        etPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        lay.addView(etPass);

        // Null button listeners stop AlertDialog from closing on its own, so empty fields or a
        // failed request leave the form open with its text kept.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.login)
                .setView(lay)
                .setPositiveButton(R.string.login, null)      // 设置为 null，拦截点击
                .setNeutralButton(R.string.register, null)     // 设置为 null，拦截点击
                .setNegativeButton(R.string.cancel, null)
                .create();

        // getButton only returns the buttons once the dialog is shown, so the real click handlers
        // are attached in the show listener.
        dialog.setOnShowListener(d -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v ->
                    doLogin(etUser, etPass, dialog));
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v ->
                    doRegister(etUser, etPass, dialog));
        });

        dialog.show();
    }

    /** 执行登录 */
    private void doLogin(EditText etUser, EditText etPass, AlertDialog dialog) {
        String u = etUser.getText().toString().trim();
        // The password is not trimmed, so spaces at either end are sent as typed; only the
        // username is trimmed.
        String p = etPass.getText().toString();
        if (u.isEmpty() || p.isEmpty()) {
            Toast.makeText(this, R.string.empty_username_password, Toast.LENGTH_SHORT).show();
            return;
        }

        // 禁用按钮，防止重复提交
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);

        new Thread(() -> {
            try {
                // The network call runs on this worker thread, and any exception it throws lands
                // in the catch below.
                JSONObject res = AccountApi.login(this, u, p);
                String token = res.optString("token", "");
                JSONObject userObj = res.optJSONObject("user");
                String displayName = userObj != null ? userObj.optString("displayName", "") : "";
                // When the server gives no display name, the username is shown in its place.
                if (displayName.isEmpty()) displayName = u;
                final String finalDisplayName = displayName;

                runOnUiThread(() -> {
                    // The session and the UI fields are written on the UI thread, after the
                    // network thread has finished.
                    AccountApi.saveSession(this, token, u, finalDisplayName);
                    if (userObj != null) {
                        String avatar = userObj.optString("avatar", "");
                        if (!avatar.isEmpty()) AccountApi.saveAvatarLocal(this, avatar);
                    }
                    currentUser = u;
                    updateLoginButton();
                    loadAvatar();
                    dialog.dismiss();
                    Toast.makeText(this, R.string.login_success, Toast.LENGTH_SHORT).show();
                    // A fuller profile fetch follows the login reply, which may not contain every
                    // field.
                    refreshProfileAfterLogin();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
                    Toast.makeText(this,
                            getString(R.string.login_error, e.getMessage()),
                            Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    /** 执行注册 */
    private void doRegister(EditText etUser, EditText etPass, AlertDialog dialog) {
        String u = etUser.getText().toString().trim();
        String p = etPass.getText().toString();
        if (u.isEmpty() || p.isEmpty()) {
            Toast.makeText(this, R.string.empty_username_password, Toast.LENGTH_SHORT).show();
            return;
        }

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);

        new Thread(() -> {
            try {
                // The username is also sent as the first display name.
                JSONObject res = AccountApi.register(this, u, p, u);
                String token = res.optString("token", "");
                JSONObject userObj = res.optJSONObject("user");
                String displayName = userObj != null ? userObj.optString("displayName", "") : "";
                if (displayName.isEmpty()) displayName = u;
                final String finalDisplayName = displayName;

                runOnUiThread(() -> {
                    AccountApi.saveSession(this, token, u, finalDisplayName);
                    if (userObj != null) {
                        String avatar = userObj.optString("avatar", "");
                        if (!avatar.isEmpty()) AccountApi.saveAvatarLocal(this, avatar);
                    }
                    currentUser = u;
                    updateLoginButton();
                    loadAvatar();
                    dialog.dismiss();
                    Toast.makeText(this, R.string.register_success, Toast.LENGTH_SHORT).show();
                    refreshProfileAfterLogin();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
                    Toast.makeText(this,
                            getString(R.string.register_error, e.getMessage()),
                            Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    private void openAuthorLink() {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://author.example/"));
            startActivity(i);
        } catch (Exception e) {
            Toast.makeText(this, R.string.open_link_failed, Toast.LENGTH_SHORT).show();
        }
    }

    // ---------------- import ----------------
    private void showImportPicker() {
        // All pending state is reset, so a half-finished earlier import cannot be paired with the
        // new file.
        pendingAudioUri = null;
        pendingChartUri = null;
        pendingPackUri = null;
        pendingChartKind = 0;
        // 智能包导入：选择任意文件，按扩展名/内容自动识别（osu!/Malody/Taiko/音频/单谱面）。
        Toast.makeText(this, R.string.import_pick_toast, Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any type can be picked here; handlePickedAny sorts the file by name and content.
        intent.setType("*/*");
        startActivityForResult(intent, REQ_PKG);
    }

    private void pickOsz() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, REQ_OSZ);
    }

    /**
     * The audio picker; its result finishes a waiting chart or pack, or starts a chart pick when
     * none is waiting.
     */
    private void pickAudio()         { Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("audio/*"); startActivityForResult(i, REQ_AUDIO); }
    private void pickChart()         {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        // 限定为文本与压缩包类 MIME 类型。
        try {
            i.putExtra(Intent.EXTRA_MIME_TYPES,
                    new String[]{"text/plain", "application/zip", "application/octet-stream"});
        } catch (Exception ignored) {}
        startActivityForResult(i, REQ_CHART);
    }
    private void pickCover()         { Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("image/*"); startActivityForResult(i, REQ_COVER); }
    private void pickAudioForCreate() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("audio/*");
        startActivityForResult(i, REQ_CREATE_AUDIO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or mode screen does nothing. The pending URIs stay set until the next
        // import starts.
        if (resultCode != RESULT_OK) return;

        // 模式选择结果：轨道数与玩法模式。
        if (requestCode == REQ_SELECT_MODE) {
            // The mode screen returns extras instead of a URI, so it is handled before the data
            // check below. A missing lane count means 4 and a missing play mode means -1.
            if (data != null && pendingCreateAudioUri != null) {
                int laneCount = data.getIntExtra("laneCount", 4);
                int playMode  = data.getIntExtra("playMode", -1);
                finishCreate(pendingCreateAudioUri, pendingDetectedBpm, pendingDetectedOffset, laneCount, playMode);
                pendingCreateAudioUri = null;
            } else {
                pendingCreateAudioUri = null;
            }
            return;
        }

        if (data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // Persisting read access matters because songs store "uri:" sources that are read again
        // after restarts. Providers that do not allow it throw, and that is ignored.
        try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); }
        catch (Exception ignored) {}

        if (requestCode == REQ_PKG) {
            // 统一选择器：按文件类型分发。
            handlePickedAny(uri);
            return;
        }
        if (requestCode == REQ_OSZ) {
            importOsz(uri);
            return;
        }

        if (requestCode == REQ_AUDIO) {
            // 等待音频的包导入，继续导入该包
            if (pendingPackUri != null) {
                Uri pkg = pendingPackUri; pendingPackUri = null;
                importMalodyPack(pkg, uri);
                return;
            }
            // 先选了单谱面，现在补上音频
            if (pendingChartUri != null && pendingChartKind != 0) {
                Uri cu = pendingChartUri; int kind = pendingChartKind;
                pendingChartUri = null; pendingChartKind = 0;
                if (kind == 1)      importTja(cu, uri);
                else if (kind == 2) importOsu(cu, uri);
                else                importCustom(uri, cu, null);
                return;
            }
            // 选到的是压缩包则直接导入；否则记住音频，继续选择谱面。
            String fn = queryName(uri);
            String low = fn == null ? "" : fn.toLowerCase();
            // If the user picks an archive in the audio picker, it is imported as an archive
            // instead of being treated as audio.
            if (low.endsWith(".osz")) { importOsz(uri); return; }
            if (low.endsWith(".mcz") || low.endsWith(".zip")) { importArchive(uri); return; }
            pendingAudioUri = uri;
            pickChart();
        }
        else if (requestCode == REQ_CHART) {
            // 压缩包直接按包导入。
            String fn = queryName(uri);
            String low = fn == null ? "" : fn.toLowerCase();
            if (low.endsWith(".mcz") || low.endsWith(".zip")) { importArchive(uri); return; }
            // TJA：配合之前选择的音频导入。
            if (low.endsWith(".tja")) {
                importTja(uri, pendingAudioUri);
                pendingAudioUri = null;
                return;
            }
            // osu!：同样配合之前选择的音频导入。
            if (low.endsWith(".osu")) {
                importOsu(uri, pendingAudioUri);
                pendingAudioUri = null;
                return;
            }
            // Any other name is treated as a chart for the general parser.
            importCustom(pendingAudioUri, uri, null);
            pendingAudioUri = null;
        }
        else if (requestCode == REQ_COVER) {
            // The cover result finishes a custom import using both pending URIs, which are then
            // cleared.
            importCustom(pendingAudioUri, pendingChartUri, uri);
            pendingChartUri = null; pendingAudioUri = null;
        } else if (requestCode == REQ_CREATE_AUDIO) {
            // 创建谱面：选择音频后进入创建流程
            createSongFromAudio(uri);
        }
    }

    /**
     * 智能包导入选择后的统一分发（PKG）。压缩包 → {@link #importArchive(Uri)}；
     * 音频 → 记住后选择谱面；单一谱面（.tja/.osu/.mc/.txt/.json）→ 有音频则直接导入，否则先补选音频。
     */
    private void handlePickedAny(Uri uri) {
        String fn = queryName(uri);
        String low = fn == null ? "" : fn.toLowerCase();
        // 压缩包（扩展名或内容嗅探）
        if (low.endsWith(".osz") || low.endsWith(".mcz") || low.endsWith(".zip") || looksLikeZip(uri)) {
            importArchive(uri);
            return;
        }
        // 音频先选：存音频，随后选谱面。
        if (isAudioName(low)) {
            pendingAudioUri = uri;
            pickChart();
            return;
        }
        // 单谱面：已记住音频则直接导入，否则补选音频。
        if (low.endsWith(".tja")) {
            // Each chart type either uses audio already kept from an earlier pick, or stores
            // itself and its kind and asks for audio next.
            if (pendingAudioUri == null) { pendingChartUri = uri; pendingChartKind = 1; pickAudio(); return; }
            importTja(uri, pendingAudioUri); pendingAudioUri = null; return;
        }
        if (low.endsWith(".osu")) {
            if (pendingAudioUri == null) { pendingChartUri = uri; pendingChartKind = 2; pickAudio(); return; }
            importOsu(uri, pendingAudioUri); pendingAudioUri = null; return;
        }
        // .mc, .txt and .json files all go to the general chart parser through importCustom.
        if (low.endsWith(".mc") || low.endsWith(".txt") || low.endsWith(".json")) {
            if (pendingAudioUri == null) { pendingChartUri = uri; pendingChartKind = 3; pickAudio(); return; }
            importCustom(pendingAudioUri, uri, null); pendingAudioUri = null; return;
        }
        // 不支持的文件类型
        Toast.makeText(this, getString(R.string.import_pkg_unsupported, fn == null ? "?" : fn), Toast.LENGTH_LONG).show();
    }

    private static boolean isAudioName(String low) {
        // Only the file name extension is checked, and the caller has already lowercased it.
        return low.endsWith(".mp3") || low.endsWith(".ogg") || low.endsWith(".wav") || low.endsWith(".flac") || low.endsWith(".m4a") || low.endsWith(".aac") || low.endsWith(".opus");
    }

    /** 文件开头是否为 ZIP 魔数（PK\x03\x04 / \x05 / \x07）。只读前 4 字节。 */
    private boolean looksLikeZip(Uri uri) {
        InputStream is = null;
        try {
            is = getContentResolver().openInputStream(uri);
            if (is == null) return false;
            byte[] h = new byte[4];
            // read may return fewer than 4 bytes, for example for a tiny file, and that counts as
            // not an archive.
            int n = is.read(h);
            return n == 4 && h[0] == 0x50 && h[1] == 0x4B && (h[2] == 0x03 || h[2] == 0x05 || h[2] == 0x07);
        } catch (Exception e) {
            return false;
        } finally {
            // The stream is always closed in finally, even after an early return.
            if (is != null) try { is.close(); } catch (Exception ig) {}
        }
    }

    private void askCover() {
        new AlertDialog.Builder(this).setTitle(R.string.choose_cover_title)
                .setPositiveButton(R.string.import_cover, (d, w) -> pickCover())
                .setNegativeButton(R.string.skip_cover, (d, w) -> {
                    importCustom(pendingAudioUri, pendingChartUri, null);
                    pendingChartUri = null; pendingAudioUri = null;
                }).show();
    }

    /** 获取内容 URI 的显示名称；查询失败时回退为路径最后一段。 */
    private String queryName(Uri uri) {
        try {
            // DISPLAY_NAME is the name the user sees, which a content URI path often does not
            // contain.
            Cursor c = getContentResolver().query(uri, new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (c != null) {
                // The cursor is closed in finally even when the first row returns a name.
                try { if (c.moveToFirst()) return c.getString(0); } finally { c.close(); }
            }
        } catch (Exception ignored) {}
        String p = uri.getPath();
        // For a path ending in "songs/pack.zip", the fallback returns "pack.zip"; a path with no
        // slash returns null.
        if (p != null) { int i = p.lastIndexOf('/'); if (i >= 0) return p.substring(i + 1); }
        return null;
    }

    /**
     * 压缩包统一导入：
     * <ul>
     *   <li>.osz → {@link #importOsz(Uri)}。</li>
     *   <li>其他 → 扫描内容：含 .osu 按 osu 包导入；含 .mc/.tja 按
     *       {@link #importMalodyPack(Uri, Uri)} 导入；否则提示无谱面。</li>
     * </ul>
     */
    private void importArchive(Uri uri) {
        String fn = queryName(uri);
        String low = fn == null ? "" : fn.toLowerCase();
        // .osz files skip sniffing, because OszImporter reads them directly.
        if (low.endsWith(".osz")) { importOsz(uri); return; }
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.import_pkg_scanning));
        // The dialog cannot be cancelled, so the user cannot start a second import while the
        // archive is scanned.
        pd.setCancelable(false);
        pd.show();
        new Thread(() -> {
            int kind = PKG_NONE;
            // An error while scanning counts as PKG_NONE, so unreadable archives end with the
            // no-chart message.
            try { kind = sniffArchive(uri); } catch (Exception ignored) {}
            final int k = kind;
            runOnUiThread(() -> {
                pd.dismiss();
                if (k == PKG_OSU) { importOsz(uri); }
                else if (k == PKG_MALODY) { importMalodyPack(uri, null); }
                else { Toast.makeText(this, R.string.import_pkg_no_chart, Toast.LENGTH_LONG).show(); }
            });
        }).start();
    }

    /**
     * 扫描 ZIP 中的文件名：.osu → PKG_OSU，.mc/.tja → PKG_MALODY。
     * osu 优先（发现 .osu 即停止扫描）。
     */
    private int sniffArchive(Uri uri) throws Exception {
        // The archive is opened as a fresh stream just for scanning; the chosen importer opens it
        // again from the start.
        InputStream is = getContentResolver().openInputStream(uri);
        if (is == null) return PKG_NONE;
        boolean osu = false, malody = false;
        ZipInputStream zis = new ZipInputStream(is);
        try {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                String n = e.getName().toLowerCase();
                if (n.endsWith(".osu")) osu = true;
                else if (n.endsWith(".mc") || n.endsWith(".tja")) malody = true;
                // Each entry is closed without reading its data, so only names are inspected.
                zis.closeEntry();
                // Scanning stops at the first .osu, so a mixed archive is always imported as osu!.
                if (osu) break;  // osu 优先
            }
        } finally {
            try { zis.close(); } catch (Exception ig) {}
            try { is.close(); } catch (Exception ig) {}
        }
        return osu ? PKG_OSU : (malody ? PKG_MALODY : PKG_NONE);
    }

    private static boolean isImageName(String lower) {
        // Checks the lowercased name for png, jpg, jpeg and webp extensions.
        return lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".webp");
    }

    /**
     * Malody 类包导入（.zip/.mcz）。解压出 .mc/.tja 谱面（最多 16 个）、最合适的音频与封面，
     * 解析并保存各谱面后作为一首歌导入。包内无音频且未提供 audioUri 时，先让用户补选音频。
     */
    private void importMalodyPack(Uri pkgUri, Uri audioUri) {
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.import_pkg_importing));
        pd.setCancelable(false);
        pd.show();
        new Thread(() -> {
            try {
                // ① 解压 ZIP 内容：谱面 + 音频 + 封面
                LinkedHashMap<String, byte[]> chartFiles = new LinkedHashMap<>();
                // Each asset keeps only its best-scoring entry. A score of -1 means none has been
                // seen yet.
                byte[] audioBytes = null; String audioExt = ".mp3"; int audioScore = -1;
                byte[] coverBytes = null; String coverExt = ".jpg"; int coverScore = -1;
                InputStream is = getContentResolver().openInputStream(pkgUri);
                if (is == null) throw new Exception("open failed");
                try (ZipInputStream zis = new ZipInputStream(is)) {
                    ZipEntry entry;
                    while ((entry = zis.getNextEntry()) != null) {
                        // Directory entries have no data; they are closed and skipped.
                        if (entry.isDirectory()) { zis.closeEntry(); continue; }
                        String name = entry.getName();
                        String lower = name.toLowerCase();
                        int slash = lower.lastIndexOf('/');
                        String base = lower.substring(slash + 1);
                        // macOS metadata folders and hidden dot-files are skipped, so their copies
                        // of real names are not taken as charts or audio.
                        if (lower.startsWith("__macosx") || base.startsWith(".")) { zis.closeEntry(); continue; }
                        boolean chart = lower.endsWith(".mc") || lower.endsWith(".tja");
                        boolean audio = isAudioName(lower);
                        boolean img = isImageName(lower);
                        // Only charts, audio and images are read into memory; everything else is
                        // skipped without reading its data.
                        if (!chart && !audio && !img) { zis.closeEntry(); continue; }
                        byte[] data = drain(zis);
                        if (chart) {
                            // 限制谱面文件数量。
                            if (chartFiles.size() < 16) chartFiles.put(name, data);
                        } else if (audio) {
                            // 音频评分：名以 audio 开头 +2；mp3 +3，ogg +2，其他 +1。
                            int sc = (base.startsWith("audio") ? 2 : 0) + (lower.endsWith(".mp3") ? 3 : (lower.endsWith(".ogg") ? 2 : 1));
                            // For example, "audio.mp3" scores 2+3=5 and "track.ogg" scores 0+2=2.
                            // The comparison is strict, so the first file among equal scores is
                            // kept.
                            if (sc > audioScore) { audioScore = sc; audioBytes = data; audioExt = extOf(base, ".mp3"); }
                        } else {
                            // 封面评分：名含 cover 或以 bg 开头 +2；jpg/jpeg +1。
                            int sc = ((base.contains("cover") || base.startsWith("bg")) ? 2 : 0) + ((lower.endsWith(".jpg") || lower.endsWith(".jpeg")) ? 1 : 0);
                            // For example, "cover.jpg" scores 3, "bg.png" scores 2 and "art.webp"
                            // scores 0.
                            if (sc > coverScore) { coverScore = sc; coverBytes = data; coverExt = extOf(base, ".jpg"); }
                        }
                        zis.closeEntry();
                    }
                }
                if (chartFiles.isEmpty()) {
                    runOnUiThread(() -> { pd.dismiss(); Toast.makeText(this, R.string.import_pkg_no_chart, Toast.LENGTH_LONG).show(); });
                    return;
                }
                // 包内无音频且未提供音频：记住包，让用户补选音频。
                if (audioBytes == null && audioUri == null) {
                    runOnUiThread(() -> {
                        pd.dismiss();
                        pendingPackUri = pkgUri;
                        Toast.makeText(this, R.string.import_pkg_need_audio, Toast.LENGTH_LONG).show();
                        pickAudio();
                    });
                    return;
                }
                // ② 解析各谱面：.tja 用 TjaParser.decode 解码；其他先按 UTF-8，出现替换字符再回退。
                List<Chart> parsed = new ArrayList<>();
                String songTitle = null, songArtist = null;
                for (Map.Entry<String, byte[]> en : chartFiles.entrySet()) {
                    String name = en.getKey().toLowerCase();
                    byte[] raw = en.getValue();
                    try {
                        String text;
                        if (name.endsWith(".tja")) {
                            text = TjaParser.decode(raw);
                        } else {
                            text = new String(raw, StandardCharsets.UTF_8);
                            // A U+FFFD in the decoded text shows the bytes were not valid UTF-8,
                            // so the data is decoded again with TjaParser.decode.
                            if (text.indexOf('\uFFFD') >= 0) text = TjaParser.decode(raw);
                        }
                        Chart c = ChartParser.parseAuto(text);
                        // A chart that parses to no notes is skipped like a failed one.
                        if (c == null || c.notes == null || c.notes.isEmpty()) continue;
                        parsed.add(c);
                        // The first usable chart title becomes the song title, except the fixed
                        // placeholder title, which is ignored.
                        if (songTitle == null && c.title != null && !c.title.trim().isEmpty()
                                && !"\u672a\u547d\u540d".equals(c.title.trim())) songTitle = c.title.trim();
                        if (songArtist == null && c.artist != null && !c.artist.trim().isEmpty()) songArtist = c.artist.trim();
                    } catch (Exception ignored) {  // 单个谱面解析失败不影响其他谱面
                    }
                }
                if (parsed.isEmpty()) {
                    runOnUiThread(() -> { pd.dismiss(); Toast.makeText(this, R.string.import_pkg_no_chart, Toast.LENGTH_LONG).show(); });
                    return;
                }
                // ③ 落盘：谱面 → 音频/封面 → 歌曲
                long ts = System.currentTimeMillis();
                File chartDir = new File(getFilesDir(), "charts");
                if (!chartDir.exists()) chartDir.mkdirs();
                List<Chart> ok = new ArrayList<>();
                for (int i = 0; i < parsed.size(); i++) {
                    Chart c = parsed.get(i);
                    // A target path is set before saving, then replaced with what the store
                    // returns. A null return drops the chart.
                    c.source = "file:" + new File(chartDir, "chart_" + ts + "_" + i + ".json").getAbsolutePath();
                    String saved = SongStore.saveChartToFile(this, c);
                    if (saved == null) { c.source = null; continue; }
                    c.source = saved;
                    // The note count and difficulty come from the parsed notes, so stored values
                    // match what was imported.
                    c.noteCount = c.notes.size();
                    c.difficulty = Chart.computeDifficulty(c.noteCount, c.durationSec);
                    if (c.name == null || c.name.trim().isEmpty()) c.name = stampName();
                    ok.add(c);
                }
                if (ok.isEmpty()) {
                    runOnUiThread(() -> { pd.dismiss(); Toast.makeText(this, getString(R.string.import_failed, "save failed"), Toast.LENGTH_LONG).show(); });
                    return;
                }
                final String fAudio, fCover, fTitle, fArtist;
                final List<Chart> fOk = ok;
                if (audioBytes != null) {
                    fAudio = writeInternal("audio", "audio_" + ts + audioExt, audioBytes);
                } else {
                    // With no audio in the archive, the song points at the picked content URI
                    // instead of a copied file.
                    fAudio = "uri:" + audioUri;  // 使用用户补选的音频
                }
                if (coverBytes != null) {
                    fCover = writeInternal("covers", "pkg_" + ts + coverExt, coverBytes);
                } else {
                    fCover = null;
                }
                // 歌名：谱面标题 → 包文件名；艺术家来自谱面。
                String title = songTitle != null ? songTitle : stripExt(queryName(pkgUri));
                if (title == null || title.trim().isEmpty()) title = getString(R.string.unnamed);
                fTitle = title;
                fArtist = (songArtist == null) ? "" : songArtist;
                runOnUiThread(() -> {
                    pd.dismiss();
                    try {
                        Song s = new Song(fTitle, fArtist, fAudio);
                        s.artist = fArtist;
                        s.coverSource = fCover;
                        s.charts.addAll(fOk);
                        // The song is added on the UI thread, so App.songs is never changed by the
                        // worker thread.
                        App.songs.add(s);
                        saveSongs();
                        afterSongImported(s);
                        Toast.makeText(this, getString(R.string.import_pkg_imported, fTitle, fOk.size()), Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        Toast.makeText(this, getString(R.string.import_failed, String.valueOf(ex.getMessage())), Toast.LENGTH_LONG).show();
                    }
                });
            } catch (final Exception e) {
                final String msg = String.valueOf(e.getMessage());
                // Any failure while extracting or writing ends with one toast that carries the
                // exception message.
                runOnUiThread(() -> { pd.dismiss(); Toast.makeText(this, getString(R.string.import_failed, msg), Toast.LENGTH_LONG).show(); });
            }
        }).start();
    }

    /** 读完输入流 → byte[]。 */
    private static byte[] drain(InputStream is) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Reads in 16 KB chunks until read returns 0 or -1 and gives back every byte read.
        byte[] buf = new byte[16384]; int n;
        while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    /** 写入内部存储 subDir/fileName（文件名中的非法字符替换为 _），成功返回 "file:<绝对路径>"，
     *  失败返回 null。 */
    private String writeInternal(String subDir, String fileName, byte[] data) {
        try {
            File dir = new File(getFilesDir(), subDir);
            if (!dir.exists()) dir.mkdirs();
            // Every character outside letters, digits, dot, underscore and hyphen becomes "_"; for
            // example, "audio 1.mp3" is written as "audio_1.mp3".
            File f = new File(dir, fileName.replaceAll("[^a-zA-Z0-9._-]", "_"));
            try (FileOutputStream fos = new FileOutputStream(f)) {
                fos.write(data);
            }
            return "file:" + f.getAbsolutePath();
        } catch (Exception e) { return null; }
    }

    /** 从 base 取扩展名（带点，最长 6 个字符）；取不到返回 fallback。 */
    private static String extOf(String base, String fallback) {
        int dot = base.lastIndexOf('.');
        // For example, "audio.mp3" gives ".mp3". "name." has nothing after the dot, and
        // "file.backup1" has an 8-character suffix, so both return the fallback.
        if (dot >= 0 && dot < base.length() - 1 && base.length() - dot <= 6) return base.substring(dot);
        return fallback;
    }

    private static String stripExt(String name) {
        if (name == null) return null;
        int dot = name.lastIndexOf('.');
        // The dot must come after the first character, so ".hidden" comes back unchanged and
        // "pack.zip" becomes "pack".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** 导入 .osz（osu! 谱面包）。 */
    private void importOsz(final Uri uri) {
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.osz_importing));
        pd.setCancelable(false);
        pd.show();
        new Thread(() -> {
            OszImporter.Import res = null;
            // The stream is closed by try-with-resources. Any read or import error leaves res
            // null, which is reported as "read error".
            try (InputStream is = getContentResolver().openInputStream(uri)) {
                res = OszImporter.importFrom(this, is, null);
            } catch (Exception ignored) {}
            final OszImporter.Import r = res;
            runOnUiThread(() -> {
                pd.dismiss();
                if (r == null || r.song == null || r.entries.isEmpty()) {
                    // The error text falls back to "empty" when the importer returned no entries
                    // and gave no reason.
                    String err = r == null ? "read error" : (r.error == null ? "empty" : r.error);
                    Toast.makeText(this, getString(R.string.osz_import_failed, err), Toast.LENGTH_LONG).show();
                    return;
                }
                // 逐个难度保存谱面文件。
                int ok = 0;
                try {
                    // Charts are saved on the UI thread. Only entries saved successfully get a new
                    // source, and ok counts them.
                    for (OszImporter.Entry e : r.entries) {
                        String src = SongStore.saveChartToFile(this, e.chart);
                        if (src != null) { e.chart.source = src; ok++; }
                    }
                    if (ok == 0) {
                        Toast.makeText(this, getString(R.string.osz_import_failed, "save failed"), Toast.LENGTH_LONG).show();
                        return;
                    }
                    App.songs.add(r.song);
                    saveSongs();
                    afterSongImported(r.song);
                    // The skip count from the importer picks which success message is shown.
                    String msg = r.skipped > 0
                            ? getString(R.string.osz_imported_skip, r.song.title, ok, r.skipped)
                            : getString(R.string.osz_imported, r.song.title, ok);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(this, getString(R.string.osz_import_failed, String.valueOf(e.getMessage())), Toast.LENGTH_LONG).show();
                }
            });
        }).start();
    }

    /**
     * 导入成功后刷新曲库：清空搜索框，重建画廊并滚动到新导入的 {@code added}。
     */
    private void afterSongImported(Song added) {
        try {
            EditText search = findViewById(R.id.searchInput);
            // A non-empty search box is cleared, which also fires the TextWatcher and rebuilds the
            // strip.
            if (search != null && search.getText().length() > 0) {
                search.setText("");   // 清除搜索过滤，否则新歌可能不显示
            }
            rebuildStrip();
            boolean vertical = "v".equals(Prefs.getString(this, "main_layout", "h"));
            SongStripController ctl = vertical ? stripV : stripH;
            if (ctl != null && added != null) {
                // The index is looked up after the rebuild; a song that is not in the list is not
                // scrolled to.
                int idx = App.songs.indexOf(added);
                if (idx >= 0) ctl.scrollToSong(idx);
            }
        } catch (Exception ignored) {}
    }

    /** 导入太鼓 .tja + 音频。 */
    private void importTja(Uri chartUri, Uri audioUri) {
        try {
            byte[] data;
            // The whole chart file is read into memory on the UI thread before it is decoded.
            try (InputStream is = getContentResolver().openInputStream(chartUri)) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[8192]; int n;
                while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
                data = bos.toByteArray();
            }
            String text = TjaParser.decode(data);
            Chart c = TjaParser.parse(text);
            // A chart with no notes is refused before anything is saved.
            if (c.notes == null || c.notes.isEmpty()) {
                Toast.makeText(this, R.string.taiko_chart_empty, Toast.LENGTH_LONG).show();
                return;
            }
            // 读取音频元数据（标题/艺术家），失败则忽略
            String metaTitle = null, metaArtist = null;
            if (audioUri != null) {
                try {
                    // Title and artist are read from the audio's metadata, and any failure here
                    // just leaves them unset.
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    String t, ar;
                    try {
                        mmr.setDataSource(this, audioUri);
                        t = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                        ar = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    } finally { mmr.release(); }
                    if (t != null && !t.trim().isEmpty()) metaTitle = t.trim();
                    if (ar != null && !ar.trim().isEmpty()) metaArtist = ar.trim();
                } catch (Exception ignored) {}
            }
            // 歌名：音频元数据 → 谱面标题 → 未命名
            String songTitle = metaTitle != null ? metaTitle
                    : (c.title != null && !c.title.trim().isEmpty() ? c.title : getString(R.string.unnamed));
            String src = SongStore.saveChartToFile(this, c);
            if (src == null) {
                Toast.makeText(this, getString(R.string.import_failed, "save failed"), Toast.LENGTH_LONG).show();
                return;
            }
            c.source = src;
            // A chart with no name is named after the current time.
            if (c.name == null || c.name.isEmpty()) c.name = stampName();
            c.title = songTitle;
            if (metaArtist != null) c.artist = metaArtist;
            // The audio metadata artist, when present, is written to both the chart and the song.
            Song s = new Song(songTitle, metaArtist != null ? metaArtist : (c.artist == null ? "" : c.artist), "uri:" + audioUri);
            s.artist = metaArtist != null ? metaArtist : c.artist;
            s.charts.add(c);
            App.songs.add(s); saveSongs(); afterSongImported(s);
            Toast.makeText(this, getString(R.string.imported_toast, s.title), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.import_failed, String.valueOf(e.getMessage())), Toast.LENGTH_LONG).show();
        }
    }

    /** 导入 osu! .osu + 音频（仅支持模式 0）。 */
    private void importOsu(Uri chartUri, Uri audioUri) {
        try {
            byte[] data;
            try (InputStream is = getContentResolver().openInputStream(chartUri)) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[8192]; int n;
                while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
                data = bos.toByteArray();
            }
            // 先按 UTF-8 解码；出现替换字符 U+FFFD 时改用 TjaParser.decode。
            String text = new String(data, StandardCharsets.UTF_8);
            // Same decoding rule as archive charts: try UTF-8 first, and decode again when U+FFFD
            // shows up.
            if (text.indexOf('\uFFFD') >= 0) text = TjaParser.decode(data);
            OsuParser.Result r = OsuParser.parse(text);
            // Any osu! mode other than 0 is refused with a toast before the chart is checked.
            if (r.mode != 0) {
                Toast.makeText(this, R.string.osu_mode_unsupported, Toast.LENGTH_LONG).show();
                return;
            }
            Chart c = r.chart;
            if (c.notes == null || c.notes.isEmpty()) {
                Toast.makeText(this, R.string.osu_chart_empty, Toast.LENGTH_LONG).show();
                return;
            }
            String metaTitle = null, metaArtist = null;
            if (audioUri != null) {
                try {
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    String t, ar;
                    try {
                        mmr.setDataSource(this, audioUri);
                        t = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                        ar = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    } finally { mmr.release(); }
                    if (t != null && !t.trim().isEmpty()) metaTitle = t.trim();
                    if (ar != null && !ar.trim().isEmpty()) metaArtist = ar.trim();
                } catch (Exception ignored) {}
            }
            // The title order is the same as for TJA: audio metadata, then chart title, then the
            // unnamed string.
            String songTitle = metaTitle != null ? metaTitle
                    : (c.title != null && !c.title.trim().isEmpty() ? c.title : getString(R.string.unnamed));
            String src = SongStore.saveChartToFile(this, c);
            if (src == null) {
                Toast.makeText(this, getString(R.string.import_failed, "save failed"), Toast.LENGTH_LONG).show();
                return;
            }
            c.source = src;
            if (c.name == null || c.name.isEmpty()) c.name = stampName();
            c.title = songTitle;
            if (metaArtist != null) c.artist = metaArtist;
            Song s = new Song(songTitle, metaArtist != null ? metaArtist : (c.artist == null ? "" : c.artist), "uri:" + audioUri);
            s.artist = metaArtist != null ? metaArtist : c.artist;
            s.charts.add(c);
            App.songs.add(s); saveSongs(); afterSongImported(s);
            Toast.makeText(this, getString(R.string.imported_toast, s.title), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.import_failed, String.valueOf(e.getMessage())), Toast.LENGTH_LONG).show();
        }
    }

    private void importCustom(Uri audioUri, Uri chartUri, Uri coverUri) {
        String metaTitle = null; String metaArtist = null;
        // Reads title and artist from the audio's metadata; blank values and any failure leave
        // them null.
        try { MediaMetadataRetriever mmr = new MediaMetadataRetriever(); String t, a; try { mmr.setDataSource(this, audioUri); t = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE); a = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST); } finally { mmr.release(); } if (t != null) t = t.trim(); if (a != null) a = a.trim(); if (t != null && !t.isEmpty()) metaTitle = t; if (a != null && !a.isEmpty()) metaArtist = a; } catch (Exception ignored) {}
        try {
            // The chart is read through the store's "uri:" reader and parsed by format. The
            // content URI is kept as its source instead of a copied file.
            Chart c = ChartParser.parseAuto(readSourceText("uri:" + chartUri.toString()));
            c.source = "uri:" + chartUri.toString();
            if (c.name == null || c.name.isEmpty()) c.name = stampName();  // 缺省谱面名
            String chartTitle = c.title != null ? c.title.trim() : "";
            // Here the chart title wins for the song. When both titles exist, the chart title
            // becomes the metadata title while the song keeps the chart's.
            String songTitle = !chartTitle.isEmpty() ? chartTitle : (metaTitle != null ? metaTitle : getString(R.string.unnamed));
            if (chartTitle.isEmpty()) c.title = songTitle; else if (metaTitle != null) c.title = metaTitle;
            if (metaArtist != null) c.artist = metaArtist;
            Song s = new Song(songTitle, metaArtist != null ? metaArtist : (c.artist == null ? "" : c.artist), "uri:" + audioUri.toString());
            // A cover is stored only as a content URI reference; a null cover leaves the song
            // without one.
            s.coverSource = coverUri != null ? "uri:" + coverUri.toString() : null;
            s.artist = metaArtist != null && !metaArtist.isEmpty() ? metaArtist : c.artist;
            s.charts.add(c); App.songs.add(s); saveSongs(); afterSongImported(s);
            Toast.makeText(this, getString(R.string.imported_toast, s.title), Toast.LENGTH_SHORT).show();
        } catch (Exception e) { Toast.makeText(this, getString(R.string.import_failed, e.getMessage()), Toast.LENGTH_LONG).show(); }
    }

    /**
     * 以选中的音频创建新歌曲与空谱面：先询问是否检测 BPM，再选择模式，最后打开编辑器。
     */
    private void createSongFromAudio(Uri audioUri) {
        // 询问是否检测 BPM
        showCreateOptions(audioUri);
    }

    /** 询问用户是否检测 BPM。 */
    private void showCreateOptions(final Uri audioUri) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.btn_create_chart)
                .setMessage(R.string.bpm_detect_prompt)
                .setPositiveButton(R.string.bpm_detect_measure, (d, w) -> runBpmDetect(audioUri, audioUri))
                .setNegativeButton(R.string.skip, (d, w) -> launchSelectMode(audioUri, -1, 0))
                .show();
    }

    /** 在后台线程分析 analyzeUri 的 BPM，完成后显示结果。 */
    private void runBpmDetect(final Uri songAudioUri, final Uri analyzeUri) {
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.bpm_detecting));
        pd.setCancelable(false);
        pd.show();
        new Thread(() -> {
            // Detection blocks this worker thread, and the result is shown on the UI thread after
            // the progress dialog closes.
            BpmDetector.BpmResult res = BpmDetector.detectDetailed(this, analyzeUri);
            runOnUiThread(() -> {
                pd.dismiss();
                showBpmResult(songAudioUri, res);
            });
        }).start();
    }

    /** 显示检测到的 BPM / Offset / 不稳定度，让用户选择「使用」或「跳过」。 */
    private void showBpmResult(final Uri songAudioUri, final BpmDetector.BpmResult res) {
        // A failed or non-positive detection goes straight to the mode picker with no BPM, after a
        // short toast.
        if (!res.ok || res.bpm <= 0) {
            Toast.makeText(this, R.string.bpm_detect_failed, Toast.LENGTH_SHORT).show();
            launchSelectMode(songAudioUri, -1, 0);
            return;
        }
        // 构建结果对话框
        LinearLayout lay = new LinearLayout(this);
        lay.setOrientation(LinearLayout.VERTICAL);
        int p = (int) (18 * getResources().getDisplayMetrics().density);
        lay.setPadding(p, p, p, p);

        TextView bpmTv = new TextView(this);
        bpmTv.setTextColor(0xFF1B1B24);
        bpmTv.setTextSize(18);
        bpmTv.setText(getString(R.string.bpm_label_result) + "\uff1a" + String.format(Locale.US, "%.1f", res.bpm));
        lay.addView(bpmTv);

        TextView offTv = new TextView(this);
        offTv.setTextColor(0xFF1B1B24);
        offTv.setTextSize(18);
        offTv.setPadding(0, (int) (10 * getResources().getDisplayMetrics().density), 0, 0);
        // The offset is held in seconds and shown in whole milliseconds; for example, 0.1234 is
        // shown as "123 ms".
        offTv.setText(getString(R.string.offset_label) + "\uff1a" + String.format(Locale.US, "%.0f ms", res.offset * 1000));
        lay.addView(offTv);

        TextView insTv = new TextView(this);
        insTv.setTextColor(0xFF1B1B24);
        insTv.setTextSize(18);
        insTv.setPadding(0, (int) (10 * getResources().getDisplayMetrics().density), 0, 0);
        // The instability value is shown with one decimal and a percent sign.
        insTv.setText(getString(R.string.instability_label) + "\uff1a" + String.format(Locale.US, "%.1f%%", res.instability));
        lay.addView(insTv);

        new AlertDialog.Builder(this)
                .setTitle(R.string.bpm_result_title)
                .setView(lay)
                .setPositiveButton(R.string.use, (d, w) ->
                        launchSelectMode(songAudioUri, res.bpm, res.offset))
                .setNegativeButton(R.string.skip, (d, w) ->
                        launchSelectMode(songAudioUri, -1, 0))
                .show();
    }

    /** 记下音频与检测结果，打开模式选择页；结果回到 onActivityResult 后调用 {@link #finishCreate}。 */
    private void launchSelectMode(Uri audioUri, double detectedBpm, double detectedOffset) {
        // Fields carry the audio and BPM data across the mode screen, because the Activity result
        // only returns the lane count and play mode.
        pendingCreateAudioUri = audioUri;
        pendingDetectedBpm = detectedBpm;
        pendingDetectedOffset = detectedOffset;
        startActivityForResult(new Intent(this, SelectModeActivity.class), REQ_SELECT_MODE);
    }

    /** 不指定玩法模式的创建。 */
    private void finishCreate(Uri audioUri, double detectedBpm, double detectedOffset, int laneCount) {
        finishCreate(audioUri, detectedBpm, detectedOffset, laneCount, -1);
    }

    /**
     * 创建歌曲与空谱面并打开对应编辑器。
     * <ul>
     *   <li>laneCount &lt; 0：自由下落，4 轨。</li>
     *   <li>playMode 为 2/3/4：单轨，非自由下落。</li>
     * </ul>
     */
    private void finishCreate(Uri audioUri, double detectedBpm, double detectedOffset, int laneCount, int playMode) {
        try {
            // The temporary title uses whole seconds, so two songs created in the same second get
            // the same name.
            String tempName = "temp_" + (System.currentTimeMillis() / 1000L);
            Song s = new Song(tempName, "", "uri:" + audioUri.toString());
            Chart c = new Chart();
            c.title = tempName;
            c.name = stampName();
            c.notes = new ArrayList<>();
            c.difficulty = 0;
            // For example, 4 lanes give 4 columns. -1 lanes first gives max(1, -1) = 1 column,
            // then the free-fall branch sets 4.
            c.columnCount = Math.max(1, laneCount);
            if (laneCount < 0) { c.freeFall = true; c.columnCount = 4; }
            if (playMode >= 0) {
                c.playMode = playMode;
                // Play modes 2, 3 and 4 use one column and turn off free fall, whatever lane count
                // was picked.
                if (playMode == 2 || playMode == 3 || playMode == 4) { c.columnCount = 1; c.freeFall = false; }
            }
            // 先保存谱面文件，得到 source。
            c.source = SongStore.saveChartToFile(this, c);
            if (detectedBpm > 0) c.bpm = detectedBpm; // 使用检测到的 BPM
            s.charts.add(c);
            App.songs.add(s);
            saveSongs();
            rebuildStrip();
            // The editor is chosen by the chart's isTaiko, isOsu and isCatch checks, with
            // ChartEditorActivity for everything else.
            Intent i = new Intent(this, c.isTaiko() ? TaikoEditorActivity.class : ((c.isOsu() || c.isCatch()) ? OsuEditorActivity.class : ChartEditorActivity.class));
            i.putExtra("editorPlayMode", c.playMode());
            // The new song is the last entry, so its index is size - 1 and its only chart is index
            // 0.
            i.putExtra("songIndex", App.songs.size() - 1);
            i.putExtra("chartIndex", 0);
            i.putExtra("freshChart", true);
            if (detectedBpm > 0) i.putExtra("detectedBpm", detectedBpm);
            // The offset is always passed, as 0 when no detection was accepted; the BPM extra is
            // passed only when it is positive.
            i.putExtra("detectedOffset", detectedOffset);
            startActivity(i);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.import_failed, e.getMessage()), Toast.LENGTH_LONG).show();
            try {
                // After a failure, the last song in the list is opened in ChartEditorActivity if
                // any song exists.
                if (App.songs.size() > 0) {
                    Intent i = new Intent(this, ChartEditorActivity.class);
                    i.putExtra("songIndex", App.songs.size() - 1);
                    i.putExtra("chartIndex", 0);
                    startActivity(i);
                }
            } catch (Exception ignored) {}
        }
    }
    /** 委托给 SongStore 读取谱面源文本。 */
    private String readSourceText(String source) throws Exception {
        // Every chart source, whether file:, uri: or another prefix, is read through SongStore.
        return SongStore.readSourceText(this, source);
    }


} // end MainActivity

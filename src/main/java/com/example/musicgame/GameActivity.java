/*
 * Runs one chart of the lane-based game. onCreate loads the chart, using the cached scan object or
 * reparsing its source, and hands taiko, osu and catch charts to their own activities. For the
 * rest it prepares the PcmPlayer and wires the player, the chart and this listener into GameView.
 * GameView drives play and reports back through the GameListener callbacks: onGameStart starts the
 * audio, and onGameEnd either finishes (debug or practice runs) or builds the result overlay.
 * Pause, the countdown resume, restart and the settings dialog switch overlays over the game,
 * sharing the counting and pausedDuringOpening flags. The result screen saves the high score and
 * history, may upload the score, plays its own BGM, and onDestroy releases both players.
 */
package com.example.musicgame;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.musicgame.catchgame.CatchActivity;
import com.example.musicgame.osu.OsuActivity;
import com.example.musicgame.taiko.TaikoActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * GameView reports score, start and end events through GameView.GameListener. The activity owns
 * both players and all overlay state, so every lifecycle callback below must keep them consistent.
 */
public class GameActivity extends BaseActivity implements GameView.GameListener {
    /**
     * Intent extra keys for the practice loop. Start and end are read as doubles and speed as a
     * float; a missing extra reads as -1, which turns that part off.
     */
    public static final String EXTRA_LOOP_END = "loopEnd";
    public static final String EXTRA_LOOP_SPEED = "loopSpeed";
    public static final String EXTRA_LOOP_START = "loopStart";
    private GameView gameView;
    private TextView scoreText, comboText, accText, countdown, bpmInfo, songTitleView;
    private View pauseOverlay, resultOverlay;
    private AuroraBackgroundView resultAurora;
    private Button btnPause, btnResume, btnRestart, btnQuit, btnSettings, btnResultRestart, btnResultHome, btnResultReplay;
    private HpBarView hpBar;
    /**
     * Chart audio. It is built in setupMediaPlayer, handed to GameView through setAudioPlayer, and
     * stopped and released in onDestroy.
     */
    private PcmPlayer mediaPlayer;
    /**
     * Result-screen music. playResultBgm creates it lazily; Restart and Replay on the result and
     * onDestroy release and null it, so the next result plays it again.
     */
    private MediaPlayer resultBgm;
    /**
     * Copied from prefs in applyGlobalSettings and used again as the result BGM volume.
     */
    private float musicVolume = 1.0f;
    private boolean uiSoundEnabled = true;
    private Chart chart;
    /**
     * A startTime extra or a practice loop sets debugStart; only the loop sets practiceStart.
     * Either flag makes onGameStart keep the playback position and makes onGameEnd finish the
     * activity instead of showing results.
     */
    private boolean debugStart = false, practiceStart = false;
    private TextView songMetaView;
    private String songTitle = "", songArtist = "", songCreator = "", chartName = "";
    private int difficulty = 1;
    private TextView resultSongTitle, resultSongArtist, resultSongDifficulty, resultSongMode,
            resultUsername, resultTime;
    private ImageView resultAvatar;
    private View resultRightPanel;
    private View resultSongBox;
    private ScrollView resultBottomScroll;
    private TextView resultPerfect, resultGreat, resultGood, resultBad, resultMiss, resultMaxCombo, resultFullCombo, resultNewRecord, resultNewRecordSolo;
    private TextView resultScore, resultAcc, resultRating;
    private ImageView resultCover;
    /**
     * Prefixed source string (asset:, uri: or file:). It is also the key for high scores and score
     * history, and the songId in cloud uploads.
     */
    private String chartSource;
    /**
     * True only while the resume countdown runs. It blocks every pause path and the pause-panel
     * restore in onResume.
     */
    private volatile boolean counting = false;
    /** The running resume countdown; onPause cancels it and onResume starts it again. */
    private CountDownTimer countdownTimer;
    /**
     * Set in pauseGame and read then cleared exactly once by the countdown's onFinish.
     */
    private boolean pausedDuringOpening = false;

    @Override protected boolean useAuroraBackground() { return false; }

    @Override protected boolean usePressFx() { return false; }

    // Badge with the chart meta ("Chart  ·  Difficulty") placed in the bottom-end
    // corner of songTitleView's parent.
    private void setupSongMetaView() {
        // The badge is added to the title view's parent, so nothing happens if the title view is
        // missing or detached.
        if (songTitleView == null) return;
        ViewParent parent = songTitleView.getParent();
        if (!(parent instanceof ViewGroup)) return;
        float d = getResources().getDisplayMetrics().density;
        songMetaView = new TextView(this);
        // Prefer the selected difficulty's chart name, then the chart's display
        // name, then the song's main title.
        String meta = (chartName != null && !chartName.isEmpty()) ? chartName : null;
        if (meta == null && chart != null) {
            String dn = chart.displayName();
            if (!dn.isEmpty()) meta = dn;
        }
        // If chartName is null or empty and the chart's display name is empty too, the text
        // becomes the song title followed by "  ·  " and the difficulty string.
        if (meta == null || meta.isEmpty()) meta = songTitle;
        String diff = getString(R.string.difficulty_value, difficulty);
        songMetaView.setText(meta + "  ·  " + diff);
        songMetaView.setTextSize(13);
        songMetaView.setTextColor(0xFF9EC1FF);
        songMetaView.setShadowLayer(6, 0, 0, 0xFF000000);
        // Anchored bottom-end by gravity, with 16dp end and 12dp bottom margins; at density 2.0
        // those are 32 px and 24 px.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.BOTTOM);
        lp.setMargins(0, 0, (int)(16*d), (int)(12*d));
        ((ViewGroup)parent).addView(songMetaView, lp);
        // Applies the visibility rule right away instead of leaving the new view at its default
        // visibility.
        showSongMetaIfEnabled();
    }

    /**
     * The only place that decides badge visibility. It is GONE while the result overlay shows,
     * otherwise VISIBLE or INVISIBLE by the HUD pref. INVISIBLE keeps the badge's layout space.
     * onResume calls this again, so pref changes made elsewhere apply on return.
     */
    private void showSongMetaIfEnabled() {
        if (songMetaView == null) return;
        if (resultOverlay != null && resultOverlay.getVisibility() == View.VISIBLE) {
            songMetaView.setVisibility(View.GONE);
            return;
        }
        songMetaView.setVisibility(Prefs.hudOn(this, Prefs.HUD_CHART) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Keep the screen awake while this activity is shown.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_game);

        gameView = findViewById(R.id.gameView);
        Sfx.prepare(this);
        scoreText = findViewById(R.id.score);
        comboText = findViewById(R.id.combo);
        accText = findViewById(R.id.acc);
        songTitleView = findViewById(R.id.songTitleView);
        bpmInfo = findViewById(R.id.bpmInfo);
        // bpmInfo is never made visible anywhere in this activity.
        bpmInfo.setVisibility(View.GONE);
        // Runs before hpBar and songMetaView are assigned, so those branches do nothing at this
        // point. The HP bar is set just below, and setupSongMetaView applies the badge rule later.
        applyHudVisibility();
        countdown = findViewById(R.id.countdown);
        pauseOverlay = findViewById(R.id.pauseOverlay);
        resultOverlay = findViewById(R.id.resultOverlay);
        resultAurora = findViewById(R.id.resultAurora);
        // The aurora only animates while the result overlay is up; showResult, onResume, onPause
        // and the result buttons toggle it.
        if (resultAurora != null) resultAurora.setRunning(false);
        btnPause = findViewById(R.id.btnPause);
        btnResume = findViewById(R.id.btnResume);
        btnRestart = findViewById(R.id.btnRestart);
        btnQuit = findViewById(R.id.btnQuit);
        btnSettings = findViewById(R.id.btnSettings);
        hpBar = findViewById(R.id.hpBar);
        // The HP bar follows the life_mode pref directly, because applyHudVisibility ran while
        // hpBar was still null.
        if (hpBar != null) hpBar.setVisibility(Prefs.getBoolean(this, "life_mode", false) ? View.VISIBLE : View.GONE);
        btnResultRestart = findViewById(R.id.btnResultRestart);
        btnResultHome = findViewById(R.id.btnResultHome);
        btnResultReplay = findViewById(R.id.btnResultReplay);
        resultPerfect = findViewById(R.id.resultPerfect);
        resultGreat = findViewById(R.id.resultGreat);
        resultGood = findViewById(R.id.resultGood);
        resultBad = findViewById(R.id.resultBad);
        resultMiss = findViewById(R.id.resultMiss);
        resultMaxCombo = findViewById(R.id.resultMaxCombo);
        resultFullCombo = findViewById(R.id.resultFullCombo);
        resultNewRecord = findViewById(R.id.resultNewRecord);
        resultNewRecordSolo = findViewById(R.id.resultNewRecordSolo);
        resultScore = findViewById(R.id.resultScore);
        resultAcc = findViewById(R.id.resultAcc);
        resultRating = findViewById(R.id.resultRating);
        resultCover = findViewById(R.id.resultCover);
        resultAvatar = findViewById(R.id.resultAvatar);
        // Clips the avatar to the outline its background defines.
        resultAvatar.setClipToOutline(true);
        resultSongTitle = findViewById(R.id.resultSongTitle);
        resultSongArtist = findViewById(R.id.resultSongArtist);
        resultSongDifficulty = findViewById(R.id.resultSongDifficulty);
        resultSongMode = findViewById(R.id.resultSongMode);
        resultUsername = findViewById(R.id.resultUsername);
        resultTime = findViewById(R.id.resultTime);
        resultRightPanel = findViewById(R.id.resultRightPanel);
        resultSongBox = findViewById(R.id.resultSongBox);
        resultBottomScroll = findViewById(R.id.resultBottomScroll);

        // All song info comes from the launching intent. Missing strings stay null and are checked
        // before they are displayed.
        chartSource = getIntent().getStringExtra("chartSource");
        String audioSource = getIntent().getStringExtra("audioSource");
        songTitle = getIntent().getStringExtra("songTitle");
        songArtist = getIntent().getStringExtra("songArtist");
        songCreator = getIntent().getStringExtra("songCreator");
        chartName = getIntent().getStringExtra("chartName");
        difficulty = getIntent().getIntExtra("difficulty", 0);
        // A missing, zero or negative difficulty is treated as 1.
        if (difficulty <= 0) difficulty = 1;

        try {
            // 优先用扫描时缓存的谱面对象，否则读取谱面源重新解析。
            Chart cached = findCachedChart(chartSource);
            // Reparses from the source when no cached chart matches or its notes fail to load. Any
            // exception, including a null or unknown source, shows the parse-failed toast and
            // closes the activity.
            if (cached == null || !cached.loadNotes(this)) {
                cached = ChartParser.parse(readSource(chartSource));
            }
            chart = cached;
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.parse_failed, e.getMessage()), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Taiko / osu-std / catch charts route to their specialised activities.
        try {
            // The target activity gets every extra from this intent unchanged, and this activity
            // then finishes. None of the setup below runs for these modes.
            if (chart != null && (chart.isTaiko() || chart.isOsu() || chart.isCatch())) {
                Class<?> target = chart.isTaiko()
                        ? TaikoActivity.class
                        : chart.isCatch()
                                ? CatchActivity.class
                                : OsuActivity.class;
                Intent ti = new Intent(this, target);
                ti.putExtras(getIntent());
                startActivity(ti);
                finish();
                return;
            }
            // A null audioSource throws on startsWith and is caught below like any other audio
            // failure, closing the activity.
            setupMediaPlayer(audioSource);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.audio_failed, e.getMessage()), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // GameView needs the player, the chart and this listener before the start-position, loop
        // and settings calls that follow.
        gameView.setAudioPlayer(mediaPlayer);
        gameView.setChart(chart, chart.bpm);
        gameView.setListener(this);
        setupSongMetaView();

        // debug: start position
        double startTime = getIntent().getDoubleExtra("startTime", -1);
        // Any non-negative startTime, including 0.0, counts as a debug start.
        debugStart = (startTime >= 0);
        if (debugStart) gameView.setStartFrom(startTime);
        // Practice AB loop — loop between the chosen A/B points, optionally at
        // the practice speed.
        double loopStart = getIntent().getDoubleExtra(EXTRA_LOOP_START, -1);
        double loopEnd = getIntent().getDoubleExtra(EXTRA_LOOP_END, -1);
        // Both bounds are required. For example, 10.0 and 25.0 enable the loop, while an end of
        // 8.0 with a start of 10.0, or either value left at -1, does nothing. A loop also sets
        // debugStart, so onGameStart doesn't rewind the song to 0.
        if (loopStart >= 0 && loopEnd > loopStart) {
            practiceStart = true;
            debugStart = true;
            gameView.setPracticeLoop(loopStart, loopEnd);
            gameView.setStartFrom(loopStart);
        }
        // Pushes every saved preference into GameView and the player; before the practice speed,
        // which would otherwise be overwritten by the speed and tempo preferences.
        applyGlobalSettings();
        float loopSpeed = getIntent().getFloatExtra(EXTRA_LOOP_SPEED, -1f);
        // A missing or non-positive speed leaves speed alone. Pitch is held at 1.0 so only tempo
        // changes, and errors from the player are ignored.
        if (loopSpeed > 0f) {
            gameView.setSpeedMultiplier(loopSpeed);
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(loopSpeed).setPitch(1.0f));
                } catch (Exception ignored) {}
            }
        }

        // Runs on a background thread; nothing in this activity reads its result.
        detectBpmAsync(audioSource);

        String at = getIntent().getStringExtra("songArtist");
        // The title line reads "Title  -  Artist" when an artist is given. The chart's own title
        // fills in when the intent has no title.
        String displayTitle = (songTitle != null && !songTitle.isEmpty()) ? songTitle : chart.title;
        if (at != null && !at.isEmpty()) displayTitle = displayTitle + "  -  " + at;
        songTitleView.setText(displayTitle);
        // Cover for gameplay and the result page; falls back to the default cover.
        String coverSrc = getIntent().getStringExtra("coverSource");
        // Loaded with a 2048 limit. If that returns null, the bundled default cover is loaded at
        // 720, and the same bitmap is kept for the result card.
        Bitmap gameCover = CoverLoader.load(this, coverSrc, 2048);
        if (gameCover == null) gameCover = CoverLoader.load(this, "drawable:default_cover", 720);
        gameView.setCover(gameCover);
        resultCoverBitmap = gameCover;

        // Resume goes through the three-second countdown; restart and quit act at once.
        btnPause.setOnClickListener(v -> onPauseClicked());
        btnResume.setOnClickListener(v -> startCountdownThenResume());
        btnRestart.setOnClickListener(v -> restartGame());
        btnQuit.setOnClickListener(v -> finish());
        btnSettings.setOnClickListener(v -> showSettingsDialog());
        // Hides the result, stops its aurora and music, restores the badge rule, rewinds the song
        // and lets GameView start a fresh run.
        btnResultRestart.setOnClickListener(v -> {
            resultOverlay.setVisibility(View.GONE);
            if (resultAurora != null) resultAurora.setRunning(false);
            releaseResultBgm();
            showSongMetaIfEnabled();
            if (mediaPlayer != null) { try { mediaPlayer.seekTo(0); } catch (Exception ignored) {} }
            gameView.restartGame();
        });
        // Reruns the recorded input events with the same auto flag, after the same reset steps as
        // restart.
        btnResultReplay.setOnClickListener(v -> {
            resultOverlay.setVisibility(View.GONE);
            if (resultAurora != null) resultAurora.setRunning(false);
            releaseResultBgm();
            showSongMetaIfEnabled();
            if (mediaPlayer != null) { try { mediaPlayer.seekTo(0); } catch (Exception ignored) {} }
            gameView.startReplay(gameView.getReplayEvents(), gameView.isAutoMode());
        });
        btnResultHome.setOnClickListener(v -> finish());
    }

    /**
     * Cover for the result card, set once in onCreate to whatever cover was loaded.
     */
    private Bitmap resultCoverBitmap;
    /**
     * Text colour for every label and checkbox in the settings dialog.
     */
    private static final int DIALOG_TEXT = 0xFF1B1B24;

    /** 按来源查找扫描时缓存的谱面对象。找不到返回 null。 */
    private Chart findCachedChart(String source) {
        // Searches every loaded song's charts in order; the first chart whose source equals the
        // given string wins. A null source skips the search.
        if (source == null) return null;
        for (Song s : App.songs) {
            for (Chart c : s.charts) if (source.equals(c.source)) return c;
        }
        return null;
    }

    /**
     * Called once from onCreate; missing prefs fall back to the defaults shown. Volume and tempo
     * only reach the player if it exists.
     */
    private void applyGlobalSettings() {
        float spd = Prefs.getFloat(this, "speed", 1.0f);
        // Saved speeds above 5.0 are clamped to 5.0, the top of the in-game speed slider; lower
        // values pass through unchanged.
        gameView.setSpeedMultiplier(spd > 5.0f ? 5.0f : spd);
        gameView.setOffset(Prefs.getFloat(this, "offset", 0.0f));
        gameView.setShieldFrac(Prefs.getFloat(this, "shield", 0.0f));
        gameView.setTrackWidth(Prefs.getFloat(this, "track_width", 1.0f));
        gameView.setTrackSlant(Prefs.getFloat(this, "track_slant", 0.354f));
        gameView.setAutoMode(Prefs.getBoolean(this, "auto_mode", false));
        gameView.setMirror(Prefs.getBoolean(this, "mirror", false));
        gameView.setJudgeLevel(Prefs.getString(this, "judge_level", "normal"));
        gameView.applySkinStyle();
        gameView.setShowFps(Prefs.getBoolean(this, "show_fps", false));
        gameView.setUpsideDown(Prefs.getBoolean(this, "upside_down", false));
        gameView.setLifeMode(Prefs.getBoolean(this, "life_mode", false));
        gameView.setHidden(Prefs.getBoolean(this, "hidden_mode", false));
        gameView.setSlideKeySize(Prefs.getFloat(this, "slide_key_size", 1.0f));
        musicVolume = Prefs.getFloat(this, "music_volume", 1.0f);
        uiSoundEnabled = Prefs.getBoolean(this, "ui_sound_enabled", true);
        if (mediaPlayer != null) {
            try { mediaPlayer.setVolume(musicVolume, musicVolume); } catch (Exception ignored) {}
            float tempo = Prefs.getFloat(this, "game_tempo", 1.0f);
            // Tempo is applied with pitch fixed at 1.0. If the player rejects the params, the
            // exception is ignored and the previous params stay.
            try { mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(tempo).setPitch(1.0f)); } catch (Exception ignored) {}
        }
    }

    /**
     * Returns the whole source as UTF-8 text, chosen by prefix: asset: reads a packaged asset,
     * uri: goes through the content resolver, and file: opens a path. A null source or any other
     * prefix throws with a localised message.
     */
    private String readSource(String source) throws Exception {
        if (source == null) throw new Exception(getString(R.string.empty_chart_source));
        if (source.startsWith("asset:")) {
            String name = source.substring("asset:".length());
            InputStream is = getAssets().open(name);
            return new String(readAll(is), StandardCharsets.UTF_8);
        } else if (source.startsWith("uri:")) {
            Uri u = Uri.parse(source.substring("uri:".length()));
            InputStream is = getContentResolver().openInputStream(u);
            return new String(readAll(is), StandardCharsets.UTF_8);
        } else if (source.startsWith("file:")) {
            InputStream is = new FileInputStream(new File(source.substring("file:".length())));
            return new String(readAll(is), StandardCharsets.UTF_8);
        }
        throw new Exception(getString(R.string.unknown_source, source));
    }

    /**
     * Copies the stream in 8 KB chunks until read signals the end, then closes it and returns the
     * collected bytes.
     */
    private byte[] readAll(InputStream is) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
        is.close();
        return bos.toByteArray();
    }

    /**
     * Uses the same prefix dispatch as readSource, but for audio; asset: is opened as a file
     * descriptor. prepare() runs synchronously, so the player is ready before GameView receives
     * it.
     */
    private void setupMediaPlayer(String audioSource) throws Exception {
        mediaPlayer = new PcmPlayer(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (audioSource.startsWith("asset:")) {
            String name = audioSource.substring("asset:".length());
            AssetFileDescriptor afd = getAssets().openFd(name);
            mediaPlayer.setDataSource(afd);
        } else if (audioSource.startsWith("uri:")) {
            Uri u = Uri.parse(audioSource.substring("uri:".length()));
            mediaPlayer.setDataSource(this, u);
        } else if (audioSource.startsWith("file:")) {
            mediaPlayer.setDataSource(audioSource.substring("file:".length()));
        } else {
            throw new Exception(getString(R.string.unknown_audio_source));
        }
        mediaPlayer.prepare();
    }

    /**
     * Only asset: and uri: sources are analysed. A file: source and every failure do nothing. The
     * work runs on a new thread and touches no views.
     */
    private void detectBpmAsync(String audioSource) {
        new Thread(() -> {
            try {
                if (audioSource.startsWith("asset:")) {
                    String name = audioSource.substring("asset:".length());
                    AssetFileDescriptor afd = getAssets().openFd(name);
                    BpmDetector.detect(afd);
                } else if (audioSource.startsWith("uri:")) {
                    Uri u = Uri.parse(audioSource.substring("uri:".length()));
                    BpmDetector.detect(this, u);
                }
            } catch (Exception e) {
                // BPM 检测失败只丢显示（bpmInfo 恒隐藏），静默即可。
            }
        }).start();
    }

    // ---- Pause ----
    private long lastPauseClickTime = 0;

    /**
     * With double_tap_pause on, the first tap shows a hint and a second tap within 400 ms pauses.
     * For example, taps at 1000 and 1300 ms pause, but a tap at 1500 after one at 1000 just starts
     * a new window. Resetting to 0 makes a third tap count as a fresh first tap.
     */
    private void onPauseClicked() {
        boolean dbl = Prefs.getBoolean(this, "double_tap_pause", false);
        if (!dbl) { pauseGame(); return; }
        long now = System.currentTimeMillis();
        if (now - lastPauseClickTime < 400) { lastPauseClickTime = 0; pauseGame(); }
        else { lastPauseClickTime = now; Toast.makeText(this, R.string.pause_confirm_hint, Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Ignored while the countdown runs or when the game is already paused. The player pauses
     * before GameView, then all four pause buttons appear and the overlay is brought above the
     * game.
     */
    private void pauseGame() {
        if (counting) return;
        if (gameView.isPaused()) return;
        // Remember whether we paused during the opening pre-roll so the matching
        // resume doesn't start the track early.
        pausedDuringOpening = gameView.isOpening();
        if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.pause();
        gameView.pauseGame();
        countdown.setVisibility(View.GONE);
        btnSettings.setVisibility(View.VISIBLE);
        btnResume.setVisibility(View.VISIBLE);
        btnRestart.setVisibility(View.VISIBLE);
        btnQuit.setVisibility(View.VISIBLE);
        pauseOverlay.setVisibility(View.VISIBLE);
        pauseOverlay.bringToFront();
    }

    /**
     * Hides the pause buttons and counts 3, 2, 1 over three seconds before resuming. counting is
     * set first, so focus loss, leaving the app or BACK during the countdown can't reopen the
     * pause panel.
     */
    private void startCountdownThenResume() {
        counting = true;
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            try { mediaPlayer.pause(); } catch (Exception ignored) {}
        }
        btnSettings.setVisibility(View.GONE);
        btnResume.setVisibility(View.GONE);
        btnRestart.setVisibility(View.GONE);
        btnQuit.setVisibility(View.GONE);
        countdown.setVisibility(View.VISIBLE);
        countdown.bringToFront();
        countdown.setAlpha(1f);
        countdown.setText("3");
        // Ticks every 100 ms, and each tick pauses the player again if it is playing, so no audio
        // plays during the countdown.
        countdownTimer = new CountDownTimer(3000, 100) {
            @Override public void onTick(long m) {
                // With 2350 ms left, v = 3 and alpha = 0.35. At 2050 ms alpha would be 0.05, which
                // is raised to the 0.15 floor, so each digit fades but stays visible.
                int v = (int) Math.ceil(m / 1000.0);
                if (v < 1) v = 1;
                countdown.setText(String.valueOf(v));
                float alpha = (float) ((m - (v-1) * 1000) / 1000.0);
                countdown.setAlpha(Math.max(0.15f, alpha));
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    try { mediaPlayer.pause(); } catch (Exception ignored) {}
                }
            }
            @Override public void onFinish() {
                // counting is cleared before resuming so the pause paths work again.
                // pausedDuringOpening is read and reset, so it affects only this resume.
                counting = false;
                countdown.setAlpha(1f); countdown.setVisibility(View.GONE);
                pauseOverlay.setVisibility(View.GONE);
                boolean wasOpening = pausedDuringOpening;
                pausedDuringOpening = false;
                gameView.resumeGame();
                // Don't start the track if we were still in the opening pre-roll.
                if (!wasOpening && mediaPlayer != null && !mediaPlayer.isPlaying()) mediaPlayer.start();
            }
        }.start();
    }

    /**
     * Restart from the pause panel. It clears counting and both overlays without a countdown and
     * leaves the reset itself to GameView.
     */
    private void restartGame() {
        counting = false;
        pauseOverlay.setVisibility(View.GONE);
        countdown.setVisibility(View.GONE);
        gameView.restartGame();
    }

    // While the result overlay is up the score is already finalised — pausing on
    // focus/leave-hint there would flip isPaused() and resurrect the pause panel
    // behind the result. Guard every auto-pause path with this.
    private boolean isResultShowing() { return resultOverlay != null && resultOverlay.getVisibility() == View.VISIBLE; }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing window focus auto-pauses unless a countdown is running, the result is showing or
        // the game is already paused.
        if (!hasFocus && !counting && !isResultShowing() && !gameView.isPaused()) pauseGame();
    }
    @Override protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving the app (for example, pressing home) triggers the same guarded pause.
        if (!counting && !isResultShowing() && !gameView.isPaused()) pauseGame();
    }
    // BACK opens the pause panel (continue / restart / quit / settings) instead of
    // quitting the chart outright — except on the result screen, where BACK leaves.
    @Override public void onBackPressed() {
        if (resultOverlay != null && resultOverlay.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
        } else if (!counting && !gameView.isPaused()) {
            pauseGame();
        }
    }
    /**
     * The badge rule is re-run to pick up pref changes, and the aurora restarts only when the
     * result overlay is visible. A countdown that onPause cancelled counts 3-2-1 again.
     */
    @Override protected void onResume() {
        super.onResume();
        showSongMetaIfEnabled();
        if (counting) startCountdownThenResume();
        if (resultAurora != null && resultOverlay != null && resultOverlay.getVisibility() == View.VISIBLE) resultAurora.setRunning(true);
        // If we were paused and there's no result, re-show the pause panel so the
        // user never lands on a frozen, control-less screen after an app switch.
        if (gameView != null && gameView.isPaused() && !counting && !isResultShowing()
                && pauseOverlay != null && pauseOverlay.getVisibility() != View.VISIBLE) {
            pauseOverlay.setVisibility(View.VISIBLE);
            btnSettings.setVisibility(View.VISIBLE);
            btnResume.setVisibility(View.VISIBLE);
            btnRestart.setVisibility(View.VISIBLE);
            btnQuit.setVisibility(View.VISIBLE);
            countdown.setVisibility(View.GONE);
        }
    }
    @Override protected void onPause() {
        super.onPause();
        // Stop the result aurora and halt the result BGM and the song while
        // the app is backgrounded.
        if (resultAurora != null) resultAurora.setRunning(false);
        if (resultBgm != null && resultBgm.isPlaying()) { try { resultBgm.pause(); } catch (Exception ignored) {} }
        if (mediaPlayer != null && mediaPlayer.isPlaying()) { try { mediaPlayer.pause(); } catch (Exception ignored) {} }
        // The countdown would resume the run in the background; onResume starts it again.
        if (counting) countdownTimer.cancel();
    }

    /** This activity handles configuration changes itself instead of being recreated. */
    @Override protected boolean handlesConfigChanges() { return true; }

    /** Refit the result cards when the configuration changes while the result is shown. */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (resultOverlay != null && resultOverlay.getVisibility() == View.VISIBLE) {
            positionResultChrome();
        }
    }

    // ---- Settings dialog ----
    private void showSettingsDialog() {
        // Builds a scrolling form of sliders and one checkbox. Every change is applied to GameView
        // and saved to prefs immediately, so Close only dismisses the dialog. Each slider step is
        // 0.01 of its setting.
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.settings);
        float dens = getResources().getDisplayMetrics().density;
        LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); l.setPadding((int)(24*dens),(int)(16*dens),(int)(24*dens),(int)(16*dens));
        final TextView tvSpeed = new TextView(this); tvSpeed.setTextColor(DIALOG_TEXT); l.addView(tvSpeed);
        // Progress 0..460 maps to 0.4x..5.0x, so 60 is 1.00x. The int cast truncates, so the thumb
        // can start one step below the exact value.
        final SeekBar sbSpeed = new SeekBar(this); sbSpeed.setMax(460); sbSpeed.setProgress((int)((gameView.getSpeedMultiplier()-0.4f)*100));
        tvSpeed.setText(getString(R.string.speed) + "  " + String.format("%.2fx", gameView.getSpeedMultiplier()));
        sbSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean u) { float v=0.4f+p/100f; gameView.setSpeedMultiplier(v); Prefs.setFloat(GameActivity.this, "speed", v); tvSpeed.setText(getString(R.string.speed) + "  " + String.format("%.2fx", v)); }
            public void onStartTrackingTouch(SeekBar s) {} public void onStopTrackingTouch(SeekBar s) {}
        });
        l.addView(sbSpeed);

        final TextView tvOffset = new TextView(this); tvOffset.setTextColor(DIALOG_TEXT); tvOffset.setPadding(0, (int)(16*dens), 0, 0); l.addView(tvOffset);
        // Progress 0..400 maps to -2.00 s..+2.00 s, with 200 meaning no offset.
        final SeekBar sbOffset = new SeekBar(this); sbOffset.setMax(400); sbOffset.setProgress((int)((gameView.getOffset()+2.0)*100));
        tvOffset.setText(getString(R.string.offset) + "  " + String.format("%.2fs", gameView.getOffset()));
        sbOffset.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean u) { double v=p/100.0-2.0; gameView.setOffset(v); Prefs.setFloat(GameActivity.this, "offset", (float)v); tvOffset.setText(getString(R.string.offset) + "  " + String.format("%.2fs", v)); }
            public void onStartTrackingTouch(SeekBar s) {} public void onStopTrackingTouch(SeekBar s) {}
        });
        l.addView(sbOffset);

        final TextView tvShield = new TextView(this); tvShield.setTextColor(DIALOG_TEXT); tvShield.setPadding(0, (int)(16*dens), 0, 0); l.addView(tvShield);
        // The shield fraction runs from 0 to 1 in 1% steps and is shown as a whole percentage.
        final SeekBar sbShield = new SeekBar(this); sbShield.setMax(100); sbShield.setProgress((int)(gameView.getShieldFrac()*100));
        tvShield.setText(getString(R.string.shield) + "  " + String.format("%.0f%%", gameView.getShieldFrac()*100));
        sbShield.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean u) { float v=p/100f; gameView.setShieldFrac(v); Prefs.setFloat(GameActivity.this, "shield", v); tvShield.setText(getString(R.string.shield) + "  " + String.format("%.0f%%", v*100)); }
            public void onStartTrackingTouch(SeekBar s) {} public void onStopTrackingTouch(SeekBar s) {}
        });
        l.addView(sbShield);

        final TextView tvW = new TextView(this); tvW.setTextColor(DIALOG_TEXT); tvW.setPadding(0, (int)(16*dens), 0, 0); l.addView(tvW);
        // Progress 0..70 maps to a track width of 0.50..1.20, shown as 50%..120%.
        final SeekBar sbW = new SeekBar(this); sbW.setMax(70); sbW.setProgress((int)((gameView.getTrackWidth()-0.5f)*100));
        tvW.setText(getString(R.string.track_width) + "  " + String.format("%.0f%%", gameView.getTrackWidth()*100));
        sbW.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean u) { float v=0.5f+p/100f; gameView.setTrackWidth(v); Prefs.setFloat(GameActivity.this, "track_width", v); tvW.setText(getString(R.string.track_width) + "  " + String.format("%.0f%%", v*100)); }
            public void onStartTrackingTouch(SeekBar s) {} public void onStopTrackingTouch(SeekBar s) {}
        });
        l.addView(sbW);

        final TextView tvSk = new TextView(this); tvSk.setTextColor(DIALOG_TEXT); tvSk.setPadding(0, (int)(16*dens), 0, 0); l.addView(tvSk);
        // Progress 0..90 maps to a slant of 0.10..1.00. The 0.354 default starts the thumb at 25,
        // and any move snaps the value to a 0.01 step.
        final SeekBar sbSk = new SeekBar(this); sbSk.setMax(90); sbSk.setProgress((int)((gameView.getTrackSlant()-0.1f)*100));
        tvSk.setText(getString(R.string.track_slant) + "  " + String.format("%.0f%%", gameView.getTrackSlant()*100));
        sbSk.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean u) { float v=0.1f+p/100f; gameView.setTrackSlant(v); Prefs.setFloat(GameActivity.this, "track_slant", v); tvSk.setText(getString(R.string.track_slant) + "  " + String.format("%.0f%%", v*100)); }
            public void onStartTrackingTouch(SeekBar s) {} public void onStopTrackingTouch(SeekBar s) {}
        });
        l.addView(sbSk);

        // Toggles auto mode live and persists it; showResult reads it from GameView for the
        // rating, badges and record rules.
        CheckBox cb = new CheckBox(this); cb.setText(R.string.auto_mode); cb.setTextColor(DIALOG_TEXT); cb.setChecked(gameView.isAutoMode());
        cb.setOnCheckedChangeListener((btn, chk) -> { gameView.setAutoMode(chk); Prefs.setBoolean(this, "auto_mode", chk); });
        l.addView(cb);

        // The ScrollView keeps every control reachable when the dialog is taller than the screen.
        ScrollView sv = new ScrollView(this); sv.setFillViewport(true); sv.setClipToPadding(false); sv.addView(l);
        b.setView(sv);
        b.setPositiveButton(R.string.close, (d, i) -> { d.dismiss(); });
        b.create().show();
    }

    // ---- Result ----
    private void showResult() {
        int perfect = gameView.getPerfectCount(), great = gameView.getGreatCount();
        int good = gameView.getGoodCount(), bad = gameView.getBadCount(), miss = gameView.getMissCount();
        int mc = gameView.getMaxCombo(), sc = gameView.getScore();
        int total = perfect + great + good + bad + miss;
        // Weights are Perfect 1, Great 0.8, Good 0.5, Bad 0.2 and Miss 0. For example, 8 Perfect,
        // 1 Great and 1 Good give 9.3 / 10 = 93.0%, which rates A. With zero judged notes,
        // accuracy is 0.
        double acc = total > 0 ? (perfect + great * 0.8 + good * 0.5 + bad * 0.2) / total * 100 : 0;
        boolean isAuto = gameView.isAutoMode();
        boolean isReplay = gameView.isReplayMode();
        String jl = gameView.getJudgeLevel();
        float tempo = Prefs.getFloat(this, "game_tempo", 1.0f);
        // Auto plays always rate S+, whatever the accuracy.
        String rating = isAuto ? "S+" : ratingOf(acc);
        // AP = accuracy 100% (every note Perfect); FC = cleared with no Bad/Miss.
        boolean isAllPerfect = !isAuto && total > 0 && acc >= 100.0;
        // isFullCombo doesn't exclude auto plays, but the badge chain below checks AUTO first.
        boolean isFullCombo = total > 0 && bad == 0 && miss == 0;

        // 逐项显示：完美 / Great / 好 / 尚可 / 失误 / 最大连击。
        resultPerfect.setText(getString(R.string.result_perfect, perfect));
        resultGreat.setText(getString(R.string.result_great, great));
        resultGood.setText(getString(R.string.result_good, good));
        resultBad.setText(getString(R.string.result_bad, bad));
        resultMiss.setText(getString(R.string.result_miss, miss));
        resultMaxCombo.setText(getString(R.string.result_max_combo, mc));

        // 新纪录：不是自动/回放且分数破了最高。先判定好以便 FULL COMBO / 新纪录互斥显示。
        int prevBest = Prefs.getHighScore(this, chartSource, jl, tempo);
        boolean newRecord = !isAuto && !isReplay && sc > prevBest;

        // FULL COMBO / AUTO / ALL PERFECT 只显示其中一个；都不达标则隐藏。
        if (resultFullCombo != null) {
            String fc = null;
            if (isAuto) fc = "AUTO";
            else if (isAllPerfect) fc = "ALL PERFECT";
            else if (isFullCombo) fc = getString(R.string.result_full_combo);
            if (fc != null) popText(resultFullCombo, fc); else resultFullCombo.setVisibility(View.GONE);
        }

        // 「新纪录」在全连或全 Perfect 时用 resultNewRecord，否则用 resultNewRecordSolo；
        // 都不是则隐藏。两处互斥，结果只出现其中之一。
        if (resultNewRecord != null) {
            if (newRecord && !isAuto && (isAllPerfect || isFullCombo)) popText(resultNewRecord, getString(R.string.new_record));
            else resultNewRecord.setVisibility(View.GONE);
        }
        if (resultNewRecordSolo != null) {
            if (newRecord && !isAuto && !isAllPerfect && !isFullCombo) popText(resultNewRecordSolo, getString(R.string.new_record));
            else resultNewRecordSolo.setVisibility(View.GONE);
        }

        resultRating.setText(rating);
        resultScore.setText(getString(R.string.result_score, sc));
        // Accuracy stats — show the user-selected metrics.
        int[] sel = AccuracyStats.selected(this);
        AccuracyStats st = gameView != null ? gameView.getStats() : null;
        TextView accLabel = findViewById(R.id.resultAccLabel);
        TextView stat2    = findViewById(R.id.resultStat2);
        if (accLabel != null) {
            if (sel.length == 0) accLabel.setVisibility(View.GONE);
            else {
                accLabel.setVisibility(View.VISIBLE);
                accLabel.setText(AccuracyStats.shortLabel(sel[0]));
            }
        }
        // Reuse resultAcc as the primary stat slot; render secondary stats into
        // resultStat2 if more than one is selected.
        if (sel.length == 0 || st == null) resultAcc.setVisibility(View.GONE);
        else { resultAcc.setVisibility(View.VISIBLE); resultAcc.setText(st.text(sel[0])); }
        // Extra metrics share one line separated by three spaces; the line is hidden when only one
        // metric is chosen or there are no stats.
        if (stat2 != null) {
            if (sel.length > 1 && st != null) {
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i < sel.length; i++) {
                    if (i > 1) sb.append("   ");
                    sb.append(st.text(sel[i]));
                }
                stat2.setVisibility(View.VISIBLE);
                stat2.setText(sb.toString());
            } else stat2.setVisibility(View.GONE);
        }

        // Colorblind-friendly palette on result labels.
        boolean cb = Prefs.getBoolean(this, "colorblind_mode", false);
        // Recolours the judgement labels and rating only when the mode is on; otherwise the layout
        // colours stay.
        if (cb) {
            int cp   = Color.parseColor("#0072B2");
            int cg   = Color.parseColor("#56B4E9");
            int ccGood = Color.parseColor("#009E73");
            int cb2  = Color.parseColor("#E69F00");
            int cm   = Color.parseColor("#CC79A7");
            resultPerfect.setTextColor(cp); resultGreat.setTextColor(cg);
            resultGood.setTextColor(ccGood); resultBad.setTextColor(cb2);
            resultMiss.setTextColor(cm); resultRating.setTextColor(cp);
        }

        // Right panel — cover + song meta + username/time
        if (resultCoverBitmap != null) {
            resultCover.setImageBitmap(resultCoverBitmap);
        }
        // Uses the same title fallback as the in-game title. A null artist leaves the artist view
        // empty.
        resultSongTitle.setText(songTitle != null && !songTitle.isEmpty() ? songTitle : chart.title);
        resultSongArtist.setText(songArtist);
        // A missing creator is shown as a dash after the difficulty.
        String creatorStr = (songCreator != null && !songCreator.isEmpty()) ? songCreator : "—";
        resultSongDifficulty.setText(getString(R.string.difficulty_value, difficulty) + "  " + creatorStr);
        // Build mode badge: chain together all non-default modifiers.
        StringBuilder mode = new StringBuilder();
        // Only hard and easy judge levels are named. Tempo matches within 0.01 of 1.25, 0.75 or
        // 0.5; other tempos add nothing. For example, hard judging at 1.25 in auto gives three
        // parts joined by " · ". With no parts, the normal-tempo label is shown.
        if ("hard".equals(jl)) mode.append(getString(R.string.judge_hard));
        else if ("easy".equals(jl)) mode.append(getString(R.string.judge_easy));
        if (Math.abs(tempo - 1.25f) < 0.01f) { if (mode.length()>0) mode.append(" · "); mode.append(getString(R.string.tempo_fast)); }
        else if (Math.abs(tempo - 0.75f) < 0.01f) { if (mode.length()>0) mode.append(" · "); mode.append(getString(R.string.tempo_slow)); }
        else if (Math.abs(tempo - 0.5f) < 0.01f) { if (mode.length()>0) mode.append(" · "); mode.append(getString(R.string.tempo_practice)); }
        if (isAuto) { if (mode.length()>0) mode.append(" · "); mode.append(getString(R.string.auto_mode)); }
        // SLIDE is a literal label, not a string resource.
        if (gameView.isFreeFall()) { if (mode.length()>0) mode.append(" · "); mode.append("SLIDE"); }
        resultSongMode.setText(mode.length()>0 ? mode.toString() : getString(R.string.tempo_normal));
        boolean loggedIn = AccountApi.isLoggedIn(this);
        resultUsername.setText(loggedIn ? AccountApi.getCurrentDisplayName(this) : getString(R.string.guest));
        // Timestamp of when the result was built, formatted in the device locale.
        resultTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date()));
        // Avatar — the account's avatar, or the default avatar.
        Bitmap avatarBmp = AccountApi.getAvatarBitmap(this);
        if (avatarBmp != null) resultAvatar.setImageBitmap(avatarBmp);
        else resultAvatar.setImageResource(R.drawable.default_avatar);

        // The song is paused before the result BGM starts.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.pause();
        // Saved only for manual plays that beat the stored best; the stored value is read again at
        // this point.
        if (!isAuto && !isReplay && sc > Prefs.getHighScore(this, chartSource, jl, tempo)) {
            Prefs.setHighScore(this, chartSource, jl, tempo, sc);
        }
        // Local score history (per chart + judge level + tempo)
        if (!isAuto && !isReplay && chartSource != null) {
            // The history entry is keyed by the current judge-level and tempo prefs.
            ScoreStore.record(this, chartSource, Prefs.getString(this, "judge_level", "normal"),
                    Prefs.getFloat(this, "game_tempo", 1.0f), sc, acc);
        }
        // Cloud: only when manual play (not auto / replay)
        if (!isAuto && !isReplay) {
            // Skipped for auto and replay runs; the upload itself returns early when not logged
            // in.
            uploadScoreToCloud(perfect, good, miss, mc, sc, acc, rating);
        }
        playResultBgm();
        // The cards are positioned before the overlay is made visible and faded in.
        positionResultChrome();

        resultOverlay.setVisibility(View.VISIBLE);
        if (songMetaView != null) songMetaView.setVisibility(View.GONE);
        // Any pause panel or countdown still on screen is hidden so only the result remains.
        if (pauseOverlay != null && pauseOverlay.getVisibility() == View.VISIBLE) { pauseOverlay.setVisibility(View.GONE); countdown.setVisibility(View.GONE); }
        // Start the aurora and scroll the bottom panel to its end after layout.
        if (resultAurora != null) resultAurora.setRunning(true);
        // Posted so the scroll runs after the newly visible overlay has been laid out.
        if (resultBottomScroll != null) resultBottomScroll.post(() -> resultBottomScroll.fullScroll(View.FOCUS_DOWN));
        // The overlay fades in over 400 ms while the rating scales from 40% to full size with an
        // overshoot.
        AlphaAnimation a = new AlphaAnimation(0f, 1f); a.setDuration(400);
        resultOverlay.startAnimation(a);
        View ratingView = findViewById(R.id.resultRating);
        if (ratingView != null) {
            ratingView.setScaleX(0.4f); ratingView.setScaleY(0.4f);
            ratingView.animate().scaleX(1f).scaleY(1f).setDuration(450)
                    .setInterpolator(new OvershootInterpolator(1.5f)).start();
        }
    }

    /** Show/hide the in-play HUD elements: score and title follow the HUD mask,
     *  combo is always hidden, accuracy always shown, and the HP bar is hidden
     *  outside Life mode. */
    private void applyHudVisibility() {
        // Bit 1 of the mask shows the score and bit 0x10 the title. Unset bits use INVISIBLE, so
        // the rest of the HUD doesn't shift.
        int m = Prefs.hudMask(this);
        if (scoreText != null) scoreText.setVisibility((m & Prefs.HUD_SCORE) != 0 ? View.VISIBLE : View.INVISIBLE);
        if (comboText != null) comboText.setVisibility(View.GONE);
        if (accText != null) accText.setVisibility(View.VISIBLE);
        if (hpBar != null && !gameView.isLifeMode()) hpBar.setVisibility(View.GONE);
        if (songTitleView != null) songTitleView.setVisibility((m & Prefs.HUD_INFO) != 0 ? View.VISIBLE : View.INVISIBLE);
        showSongMetaIfEnabled();
    }

    /** Lays out the result cards; delegated to ResultBinder. */
    private void positionResultChrome() {
        ResultBinder.positionChrome(this);
    }

    // ---- Cloud upload ----
    private void uploadScoreToCloud(int perfect, int good, int miss, int mc, int sc, double acc, String rating) {
        if (!AccountApi.isLoggedIn(this)) return;
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("songId", chartSource == null ? "" : chartSource);
                body.put("score", sc);
                body.put("accuracy", Math.round(acc * 100) / 100.0);
                body.put("level", difficulty);
                body.put("difficulty", rating);
                body.put("perfect", perfect);
                body.put("good", good);
                body.put("miss", miss);
                body.put("maxCombo", mc);
                body.put("time", System.currentTimeMillis());
                JSONObject res = AccountApi.uploadScore(this, body);
                runOnUiThread(() -> {
                    boolean isBest = res.optBoolean("isBest", false);
                    Toast.makeText(this, isBest ? R.string.cloud_best_uploaded : R.string.cloud_uploaded, Toast.LENGTH_SHORT).show();
                });
            } catch (Exception ignored) {}
        }).start();
    }

    // ---- Result BGM ----
    private void playResultBgm() {
        try {
            if (resultBgm != null) return;
            resultBgm = MediaPlayer.create(this, R.raw.result_bgm);
            if (resultBgm != null) {
                resultBgm.setVolume(musicVolume, musicVolume);
                resultBgm.start();
            }
        } catch (Exception ignored) {}
    }

    /** Stops and releases the result music, so the next result plays it again. */
    private void releaseResultBgm() {
        if (resultBgm != null) { try { resultBgm.stop(); } catch (Exception ignored) {} resultBgm.release(); resultBgm = null; }
    }

    /**
     * Makes the view visible, sets its text and scales it from 40% to full size over 450 ms, with
     * a stronger overshoot than the rating.
     */
    private void popText(TextView v, String text) {
        v.setVisibility(View.VISIBLE);
        v.setText(text);
        v.setScaleX(0.4f); v.setScaleY(0.4f);
        v.animate().scaleX(1f).scaleY(1f).setDuration(450)
                .setInterpolator(new OvershootInterpolator(1.8f)).start();
    }

    /**
     * Thresholds are strict: exactly 95.0 rates A and anything just above rates S. Anything at
     * 65.0 or below is D.
     */
    private static String ratingOf(double acc) {
        if (acc >= 100.0) return "S+";
        if (acc > 99.0) return "S+";
        if (acc > 95.0) return "S";
        if (acc > 90.0) return "A";
        if (acc > 80.0) return "B";
        if (acc > 65.0) return "C";
        return "D";
    }

    // ---- GameListener ----
    @Override public void onScore(int s, int c, int m) {
        // Keep the HP bar in sync in Life mode.
        if (hpBar != null && gameView != null && gameView.isLifeMode()) hpBar.setHp(gameView.getHp());
        runOnUiThread(() -> { scoreText.setText(String.valueOf(s)); comboText.setText(c>1?getString(R.string.hud_combo, c):""); double a=gameView.getLiveAccuracy(); accText.setText(getString(R.string.hud_acc, String.format("%.1f%%", a))); });
    }
    /**
     * The activity needs no handling for judgement or hit events.
     */
    @Override public void onJudge(String t, int c) { }
    @Override public void onHit(boolean p, int col) { }
    /**
     * Starts the song from 0 unless a debug or practice start chose the position. After 80 ms,
     * GameView takes its timing from the audio clock.
     */
    @Override public void onGameStart() {
        if (mediaPlayer != null) {
            if (!debugStart) { try { mediaPlayer.seekTo(0); } catch (Exception ignored) {} }
            if (!mediaPlayer.isPlaying()) try { mediaPlayer.start(); } catch (Exception ignored) {}
        }
        // Switch the game loop to the audio clock shortly after playback starts.
        gameView.postDelayed(() -> gameView.enableAudioClock(), 80);
    }
    /**
     * Practice and debug runs close instead of showing results, so they never save, record or
     * upload a score. showResult touches views, so it is posted to the UI thread.
     */
    @Override public void onGameEnd() {
        if (practiceStart) { finish(); return; }
        if (debugStart) { finish(); return; }
        runOnUiThread(this::showResult);
    }

    /**
     * GameView is stopped before the player it holds is released. Both players are stopped,
     * released and nulled, and stop errors are ignored.
     */
    @Override protected void onDestroy() {
        gameView.stopGame();
        if (mediaPlayer != null) { try { mediaPlayer.stop(); } catch (Exception ignored) {} mediaPlayer.release(); mediaPlayer = null; }
        releaseResultBgm();
        super.onDestroy();
    }
}

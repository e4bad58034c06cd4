/*
 * Runs one Catch the Beat play session from intent extras: it resolves the chart, prepares a
 * PcmPlayer, configures CatchPlayView from preferences, and starts play. Startup ends with a toast
 * and finish() when the chart is missing, has no notes, or the audio cannot be prepared. Back
 * presses, lifecycle callbacks, focus loss and the HUD's pause button all route through
 * pauseGame(), gated by the resultShowing and finishing flags. The view reports back through the
 * Listener methods: onScore refreshes the HUD, and onFinish stops the music, fills the result
 * screen and stores a new best score. hudHost connects the HUD to the view and preferences.
 */
package com.example.musicgame.catchgame;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.example.musicgame.AccuracyStats;
import com.example.musicgame.App;
import com.example.musicgame.BaseActivity;
import com.example.musicgame.Chart;
import com.example.musicgame.ChartParser;
import com.example.musicgame.CoverLoader;
import com.example.musicgame.PcmPlayer;
import com.example.musicgame.PlayHudBinder;
import com.example.musicgame.PlaybackRate;
import com.example.musicgame.Prefs;
import com.example.musicgame.R;
import com.example.musicgame.ResultBinder;
import com.example.musicgame.Sfx;
import com.example.musicgame.Song;
import com.example.musicgame.SongStore;

import java.util.ArrayList;
import java.util.List;

/**
 * CatchActivity — hosts the Catch the Beat gameplay screen.
 */
public class CatchActivity extends BaseActivity implements CatchPlayView.Listener {

    /** Background blur pref key. */
    private static final String PREF_BLUR = "bg_blur";

    private CatchPlayView view;
    private PcmPlayer player;
    private Chart chart;
    private String songTitle = "";
    private String songArtist = "";
    /** The chart's cover (loaded for the play background), reused as the result hero. */
    private Bitmap resultCover;
    /**
     * True from onFinish until restart(); while it is set, pause requests are ignored and back
     * quits.
     */
    private boolean resultShowing = false;
    /**
     * Set only by quit(), so the onPause and onUserLeaveHint that follow finish() do not open the
     * pause overlay.
     */
    private boolean finishing = false;
    private ResultBinder resultBinder;
    private PlayHudBinder hud;

    @Override
    protected boolean useAuroraBackground() { return false; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_catch);

        String chartSource = getIntent().getStringExtra("chartSource");
        String audioSource = getIntent().getStringExtra("audioSource");
        String title = getIntent().getStringExtra("songTitle");
        String chartName = getIntent().getStringExtra("chartName");

        chart = findChart(chartSource);
        if (chart == null) {
            Toast.makeText(this, R.string.taiko_chart_missing, Toast.LENGTH_LONG).show();
            finish(); return;
        }
        // A chart without notes can't be played.
        if (chart.notes == null || chart.notes.isEmpty()) {
            Toast.makeText(this, R.string.catch_chart_empty, Toast.LENGTH_LONG).show();
            finish(); return;
        }

        try {
            // Any failure, including a null or unknown audio source, lands here. String.valueOf
            // turns a null exception message into readable text instead of failing again.
            setupMediaPlayer(audioSource);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.audio_failed,
                    String.valueOf(e.getMessage())), Toast.LENGTH_LONG).show();
            finish(); return;
        }
        Sfx.prepare(this);
        // The rate mod is applied to the player before the view receives it.
        PlaybackRate.apply(player, PlaybackRate.rateOf(PlaybackRate.modFromPrefs(this)));

        view = findViewById(R.id.catchView);
        view.setChart(chart, player);
        view.setListener(this);
        // Apply the user's preferences.
        view.setOffset(Prefs.getFloat(this, "offset", 0f));
        // A per-mode speed takes priority, then the shared "speed" preference, then 1.0.
        view.setSpeed(Prefs.getFloat(this, "speed_catch",
                Prefs.getFloat(this, "speed", 1.0f)));
        applyPlayOptions();

        // Title visibility follows the HUD options (flag 16).
        View ti = findViewById(R.id.catchTitle);
        if (ti != null) ti.setVisibility(Prefs.hudOn(this, Prefs.HUD_INFO) ? View.VISIBLE : View.GONE);


        view.setCatcherSensitivity(Prefs.getFloat(this, "catch_sensitivity", 1.0f));

        songTitle = title == null ? "" : title;
        songArtist = chart.artist != null ? chart.artist : "";
        TextView tv = findViewById(R.id.catchTitle);
        // Joins title and chart name with a separator; if either is missing or empty, only the
        // other is shown without a separator.
        StringBuilder sb = new StringBuilder();
        if (title != null && !title.isEmpty()) sb.append(title);
        if (chartName != null && !chartName.isEmpty()) {
            if (sb.length() > 0) sb.append("  ·  ");
            sb.append(chartName);
        }
        tv.setText(sb.toString());

        // Blurred album art background
        String coverSource = getIntent().getStringExtra("coverSource");
        if (coverSource != null && !coverSource.isEmpty()) {
            // The loader thread captures the view through this local, and the result is applied
            // through v.post so the background and resultCover are only touched on the UI thread.
            CatchPlayView v = view;
            new Thread(() -> {
                Bitmap bg = CoverLoader.load(this, coverSource, 2048);
                if (bg != null) {
                    v.post(() -> {
                        // The blur amount is read when the bitmap is applied, not when loading
                        // begins.
                        float blur = Prefs.getFloat(this, PREF_BLUR, 0f);   // 0 = sharp by default
                        v.setBackground(CoverLoader.blur(this, bg, blur, 0f));
                        resultCover = bg;
                    });
                }
            }).start();
        }

        // hudHost is a field initialiser, so it already exists when onCreate reaches this point.
        hud = PlayHudBinder.bind(this, hudHost);

        resultBinder = new ResultBinder(this);
        // Play starts only after the chart, player, options and HUD are all in place.
        view.startGame();
    }

    /** Find the Chart object for a given source, parsing it if it isn't in the library. */
    private Chart findChart(String source) {
        // Library songs are searched first by exact source string. Otherwise the source text is
        // parsed; any parse or read exception returns null, which makes onCreate finish.
        if (source == null) return null;
        for (Song s : App.songs) {
            if (s.charts == null) continue;
            for (Chart c : s.charts) {
                if (source.equals(c.source)) { c.loadNotes(this); return c; }
            }
        }
        try {
            Chart c = ChartParser.parse(SongStore.readSourceText(this, source));
            c.source = source; c.loadNotes(this); return c;
        } catch (Exception e) { return null; }
    }

    private void setupMediaPlayer(String audioSource) throws Exception {
        // PcmPlayer so playback-rate mods can be applied.
        player = new PcmPlayer(this);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The prefix selects how the data source is opened and is stripped first, e.g.
        // "file:/x.ogg" → "/x.ogg".
        if (audioSource.startsWith("asset:")) {
            AssetFileDescriptor afd = getAssets().openFd(audioSource.substring(6));
            player.setDataSource(afd);
        } else if (audioSource.startsWith("uri:")) {
            player.setDataSource(this, Uri.parse(audioSource.substring(4)));
        } else if (audioSource.startsWith("file:")) {
            player.setDataSource(audioSource.substring(5));
        } else throw new Exception(getString(R.string.unknown_audio_source));
        // Called synchronously on the UI thread in onCreate.
        player.prepare();
    }

    private void pauseGame() {
        // Does nothing once results are showing; otherwise it pauses the view and reveals the
        // pause overlay.
        if (resultShowing || view == null) return;
        view.pauseGame();
        if (hud != null) hud.setPauseVisible(true);
    }
    private void resumeGame() {
        if (hud != null) hud.hidePause();
        view.resumeGame();
    }
    private void restart() {
        // Clearing the flag lets a later onFinish build the result screen again.
        resultShowing = false;
        if (resultBinder != null) resultBinder.hide();
        if (hud != null) hud.hidePause();
        view.startGame();
    }
    private void quit() { finishing = true; finish(); }

    @Override
    public void onBackPressed() {
        // The first back press pauses; a second press, or one on the results screen, quits.
        if (resultShowing || (hud != null && hud.isPauseShowing())) quit(); else pauseGame();
    }
    @Override protected void onPause() {
        super.onPause();
        if (!finishing && !resultShowing && view != null) pauseGame();
    }
    @Override protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (!finishing && !resultShowing && view != null) pauseGame();
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Skipped when the view is already paused, so repeated focus changes do not pause twice.
        if (!hasFocus && !isFinishing() && !resultShowing
                && view != null && !view.isPaused()) pauseGame();
    }

    /** Read the play options from prefs and push them into the view. */
    private void applyPlayOptions() {
        if (view == null) return;
        // Auto mode is on if either the preference or the launch extra asks for it.
        view.setAutoMode(Prefs.getBoolean(this, "auto_mode", false)
                || getIntent().getBooleanExtra("autoPlay", false));
        view.setMirror(Prefs.getBoolean(this, "mirror", false));
        view.setUpsideDown(Prefs.getBoolean(this, "upside_down", false));
        view.setLifeMode(Prefs.getBoolean(this, "life_mode", false));
        view.setHidden(Prefs.getBoolean(this, "hidden_mode", false));
    }

    private void stopMusicForResult() {
        // Each step has its own try, so a failure in one does not skip the rest; the player is
        // rewound to the start.
        if (view != null) { try { view.pauseGame(); } catch (Exception ignored) {} }
        if (player != null) {
            try { if (player.isPlaying()) player.pause(); } catch (Exception ignored) {}
            try { player.seekTo(0); } catch (Exception ignored) {}
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (view != null) view.stopGame();
        if (player != null) {
            try { player.stop(); } catch (Exception ignored) {}
            try { player.release(); } catch (Exception ignored) {}
            // Cleared after release, so stopMusicForResult and later callbacks skip the player.
            player = null;
        }
    }

    // ----- CatchPlayView.Listener -----

    @Override public void onScore(int s, int c, int mc) { if (hud != null) hud.refresh(); }
    @Override public void onFinish() {
        // The flag is set before posting, so repeated onFinish calls build the result screen only
        // once.
        if (resultShowing) return;
        resultShowing = true;
        runOnUiThread(() -> {
            stopMusicForResult();
            if (hud != null) hud.hidePause();
            double acc = view.getAccuracy();
            List<ResultBinder.Row> rows = new ArrayList<>();
            rows.add(new ResultBinder.Row(getString(R.string.catch_fruit),
                    String.valueOf(view.getCountFruit()), 0xFF0F9D58));
            rows.add(new ResultBinder.Row(getString(R.string.catch_drop),
                    String.valueOf(view.getCountDrop()),  0xFF65A30D));
            rows.add(new ResultBinder.Row(getString(R.string.catch_tiny),
                    String.valueOf(view.getCountTiny()),  0xFFB45309));
            rows.add(new ResultBinder.Row(getString(R.string.result_miss_label),
                    String.valueOf(view.getCountMiss()),  0xFFDC2626));
            int sc = view.getScore();
            resultBinder.bind(Prefs.rankOf(acc), sc, rows, view.getMaxCombo(),
                    view.getStats(), songTitle, songArtist,
                    chart != null ? getString(R.string.difficulty_value,
                            chart.autoDifficulty()) : "",
                    chart != null ? chart.creator : "",
                    "Catch" + (chart != null && chart.version != null
                            && !chart.version.isEmpty()
                                    ? " · " + chart.version : ""),
                    resultCover, view.isFailed());
            resultBinder.buttons(v -> restart(), null, v -> quit());
            // Keep only the best score per chart; an auto-played run is not the player's.
            if (chart != null && chart.source != null && !view.isAutoMode()) {
                // The best score is keyed by chart source and the "catch" mode, always with a
                // fixed 1.0f rather than the active rate mod.
                int old = Prefs.getHighScore(this, chart.source, "catch", 1.0f);
                if (sc > old) Prefs.setHighScore(this, chart.source, "catch", 1.0f, sc);
            }
        });
    }

    /**
     * Reports defaults (speed 1, score 0, accuracy 1.0, full HP) while the view is absent. The
     * offset getter reads the stored preference rather than the view.
     */
    private final PlayHudBinder.Host hudHost = new PlayHudBinder.Host() {
        @Override public float speed() { return view == null ? 1f : view.getSpeed(); }
        @Override public String speedPrefKey() { return "speed_catch"; }
        @Override public void speed(float s) { if (view != null) view.setSpeed(s); }
        @Override public double offset() { return Prefs.getFloat(CatchActivity.this, "offset", 0f); }
        @Override public void offset(double s) { if (view != null) view.setOffset(s); }
        @Override public boolean auto() { return view != null && view.isAutoMode(); }
        @Override public void auto(boolean on) { if (view != null) view.setAutoMode(on); }
        @Override public int score() { return view == null ? 0 : view.getScore(); }
        @Override public int combo() { return view == null ? 0 : view.getCombo(); }
        @Override public double accuracy() { return view == null ? 1.0 : view.getAccuracy(); }
        @Override public AccuracyStats stats() { return view == null ? null : view.getStats(); }
        // Unlike the other getters, this one does not check whether getStats() returns null.
        @Override public String statText(int key) { return view == null ? "--" : view.getStats().text(key); }
        @Override public float hp() { return view == null ? 1f : view.getHp(); }
        @Override public boolean lifeMode() { return Prefs.getBoolean(CatchActivity.this, "life_mode", false); }
        @Override public boolean supportsStatChoice() { return true; }
        @Override public boolean supportsCatcherSensitivity() { return true; }
        @Override public void catcherSensitivity(float s) { if (view != null) view.setCatcherSensitivity(s); }
        @Override public void onPausePressed() { pauseGame(); }
        @Override public void onResumePressed() { resumeGame(); }
        @Override public void onRestartPressed() { restart(); }
        @Override public void onQuitPressed() { quit(); }
        @Override public int timeMod() { return PlaybackRate.modFromPrefs(CatchActivity.this); }
        @Override public void timeMod(int mod) {
            boolean ok = PlaybackRate.apply(player, PlaybackRate.rateOf(mod));
            // Only a failed non-zero mod gets a toast; failing to reset to the normal rate stays
            // silent.
            if (!ok && mod != 0)
                Toast.makeText(CatchActivity.this, R.string.mod_unsupported, Toast.LENGTH_SHORT).show();
        }
        @Override public boolean isResultShowing() { return resultShowing; }
    };
}

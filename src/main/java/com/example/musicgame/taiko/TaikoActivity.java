/*
 * Plays one Taiko chart chosen by intent extras and shows its result. onCreate finds the chart in
 * the loaded library or parses its source, prepares a PcmPlayer from the audio source prefix, and
 * hands both to the TaikoPlayView. It then applies speed, offset and mode options from prefs and
 * starts the game. The HUD reads and changes the run through the hudHost adapter, and lifecycle
 * callbacks pause the run unless the player is leaving or the result is up. onFinish stops the
 * music, fills the result panel and saves a new high score for runs that were not auto-played.
 */
package com.example.musicgame.taiko;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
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
 * 鼓点节奏对战的标准暂停 + 通关结算流程。
 */
public class TaikoActivity extends BaseActivity implements TaikoPlayView.Listener {
    /**
     * Null until onCreate reaches findViewById, so every hudHost method and lifecycle hook checks
     * it and falls back to a default.
     */
    private TaikoPlayView view;
    /**
     * Created in setupMediaPlayer and stopped, released and set to null in onDestroy.
     */
    private PcmPlayer player;
    private Chart chart;
    /**
     * Set on the UI thread by the cover-loading thread once loading succeeds; it stays null with
     * no cover, and the result panel then gets null.
     */
    private Bitmap resultCover;
    private String songTitle = "";
    private String songArtist = "";
    /**
     * Set in onFinish and cleared only by restart; while true, pause requests from the HUD, back
     * key and lifecycle are ignored.
     */
    private boolean resultShowing = false;
    /**
     * Set only by quit, so onPause and onUserLeaveHint do not pause a run the user is leaving.
     */
    private boolean finishing = false;

    private PlayHudBinder hud;
    private ResultBinder resultBinder;

    /** No ambient background for Taiko. */
    @Override protected boolean useAuroraBackground() { return false; }

    @Override protected boolean usePressFx() { return true; }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep the screen on for the whole play session.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_taiko);
        String chartSource = getIntent().getStringExtra("chartSource");
        String audioSource = getIntent().getStringExtra("audioSource");
        String songTitle0 = getIntent().getStringExtra("songTitle");
        String chartName = getIntent().getStringExtra("chartName");

        // A null chart means the source was missing or failed to parse; finishing early leaves
        // view and player null, which onDestroy tolerates.
        chart = findChart(chartSource);
        if (chart == null) { Toast.makeText(this, R.string.taiko_chart_missing, Toast.LENGTH_LONG).show(); finish(); return; }
        if (chart.notes == null || chart.notes.isEmpty()) { Toast.makeText(this, R.string.taiko_chart_empty, Toast.LENGTH_LONG).show(); finish(); return; }

        // The player must be prepared before view.setChart receives it. A null audioSource makes
        // startsWith throw, so it is caught here like an unknown prefix and the activity closes.
        try { setupMediaPlayer(audioSource); } catch (Exception e) { Toast.makeText(this, getString(R.string.audio_failed, String.valueOf(e.getMessage())), Toast.LENGTH_LONG).show(); finish(); return; }
        com.example.musicgame.Sfx.prepare(this);
        // The rate from the prefs mod is applied once the player is prepared; unlike timeMod, a
        // false return is ignored here.
        PlaybackRate.apply(player, PlaybackRate.rateOf(PlaybackRate.modFromPrefs(this)));

        view = findViewById(R.id.taikoView);
        view.setChart(chart, player);
        view.setListener(this);
        view.setOffset(Prefs.getFloat(this, "offset", 0f));
        // Speed falls back from "speed_taiko" to the shared "speed" pref, then to 1.0.
        view.setSpeed(Prefs.getFloat(this, "speed_taiko", Prefs.getFloat(this, "speed", 1.0f)));
        applyPlayOptions();

        View ti = findViewById(R.id.taikoTitle); if (ti != null) ti.setVisibility(Prefs.hudOn(this, Prefs.HUD_INFO) ? View.VISIBLE : View.GONE);

        songTitle = songTitle0 == null ? "" : songTitle0;
        songArtist = chart.artist != null ? chart.artist : "";

        // Use the chart's background (blurred) on the play surface.
        final String coverSource = getIntent().getStringExtra("coverSource");
        if (coverSource != null && !coverSource.isEmpty()) {
            final TaikoPlayView target = view;
            // The cover is decoded off the UI thread; view is captured as target so the background
            // and resultCover are set through target.post on its UI thread.
            new Thread(() -> {
                Bitmap bg = CoverLoader.load(this, coverSource, 2048);
                if (bg != null) target.post(() -> {
                    // Only the play surface gets the blurred copy, by the "bg_blur" pref (default
                    // 0); resultCover keeps the unblurred bitmap.
                    target.setBackground(CoverLoader.blur(this, bg, Prefs.getFloat(this, "bg_blur", 0f), 0f));
                    resultCover = bg;
                });
            }).start();
        }

        TextView tv = findViewById(R.id.taikoTitle);
        StringBuilder sb = new StringBuilder();
        if (songTitle0 != null && !songTitle0.isEmpty()) sb.append(songTitle0);
        // With title "Song" and chart name "Hard" the text is "Song  ·  Hard"; when the title is
        // empty it is just "Hard".
        if (chartName != null && !chartName.isEmpty()) { if (sb.length() > 0) sb.append("  ·  "); sb.append(chartName); }
        tv.setText(sb.toString());

        // The HUD is bound after the view exists so host calls reach it, and startGame runs last
        // once every option is set.
        hud = PlayHudBinder.bind(this, hudHost);
        resultBinder = new ResultBinder(this);
        view.startGame();
    }

    /**
     * A library chart with an equal source wins and has its notes loaded. Otherwise the source
     * text is read and parsed, and any exception there yields null.
     */
    private Chart findChart(String source) {
        if (source == null) return null;
        for (Song s : App.songs) {
            if (s.charts == null) continue;
            for (Chart c : s.charts)
                if (source.equals(c.source)) { c.loadNotes(this); return c; }
        }
        try {
            Chart c = ChartParser.parse(com.example.musicgame.SongStore.readSourceText(this, source));
            c.source = source; c.loadNotes(this); return c;
        } catch (Exception e) { return null; }
    }

    /**
     * The source prefix picks the data source: an asset file descriptor, a content Uri or a file
     * path, with the prefix removed first.
     */
    private void setupMediaPlayer(String audioSource) throws Exception {
        player = new PcmPlayer(this);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (audioSource.startsWith("asset:")) {
            player.setDataSource(getAssets().openFd(audioSource.substring("asset:".length())));
        } else if (audioSource.startsWith("uri:")) {
            player.setDataSource(this, Uri.parse(audioSource.substring("uri:".length())));
        } else if (audioSource.startsWith("file:")) {
            player.setDataSource(audioSource.substring("file:".length()));
        } else throw new Exception(getString(R.string.unknown_audio_source));
        player.prepare();
    }

    /** Hud = {@link PlayHudBinder}. */
    private final PlayHudBinder.Host hudHost = new PlayHudBinder.Host() {
        @Override public float speed() { return view == null ? 1f : view.getSpeed(); }
        @Override public String speedPrefKey() { return "speed_taiko"; }
        @Override public void speed(float v) { if (view != null) view.setSpeed(v); }
        @Override public double offset() { return Prefs.getFloat(TaikoActivity.this, "offset", 0f); }
        @Override public void offset(double v) { if (view != null) view.setOffset(v); }
        @Override public boolean auto() { return view != null && view.isAutoMode(); }
        @Override public void auto(boolean a) { if (view != null) view.setAutoMode(a); }
        @Override public int score() { return view == null ? 0 : view.getScore(); }
        @Override public int combo() { return view == null ? 0 : view.getCombo(); }
        @Override public boolean supportsStatChoice() { return true; }
        @Override public boolean comboInCanvas() { return true; }     // combo drawn by the play view
        @Override public double accuracy() { return view == null ? 1.0 : view.getAccuracy(); }
        @Override public com.example.musicgame.AccuracyStats stats() { return view == null ? null : view.getStats(); }
        @Override public String statText(int w) { return view == null ? "--" : view.getStats().text(w); }
        @Override public float hp() { return view == null ? 1f : view.getHp(); }
        // Life mode is read from prefs each time, not from the view's current state.
        @Override public boolean lifeMode() { return Prefs.getBoolean(TaikoActivity.this, "life_mode", false); }
        @Override public void onPausePressed() { pauseGame(); }
        @Override public void onResumePressed() { resumeGame(); }
        @Override public void onRestartPressed() { restart(); }
        @Override public void onQuitPressed() { quit(); }
        /** Playback-rate mod stored in prefs. */
        @Override public int timeMod() { return PlaybackRate.modFromPrefs(TaikoActivity.this); }
        // PlaybackRate.apply returns false when the rate cannot be applied; the toast is shown
        // only when m is non-zero.
        @Override public void timeMod(int m) {
            boolean ok = PlaybackRate.apply(player, PlaybackRate.rateOf(m));
            if (!ok && m != 0)
                Toast.makeText(TaikoActivity.this, R.string.mod_unsupported, Toast.LENGTH_SHORT).show();
        }
        @Override public boolean isResultShowing() { return resultShowing; }
    };

    /* ===== pause / resume / restart / quit ===== */

    private void pauseGame() {
        // No pause while the result is shown, so the pause panel never opens over it.
        if (resultShowing || view == null) return;
        view.pauseGame();
        if (hud != null) hud.setPauseVisible(true);
    }

    private void resumeGame() {
        if (hud != null) hud.hidePause();
        view.resumeGame();
    }

    /**
     * Clearing resultShowing lets pausing work again, and startGame serves both a first start and
     * a restart.
     */
    private void restart() {
        // Hide whichever overlays are visible (pause panel or result overlay).
        resultShowing = false;
        if (resultBinder != null) resultBinder.hide();
        if (hud != null) hud.hidePause();
        view.startGame();
    }

    private void quit() {
        // User deliberately leaving — don't auto-pause on the way out.
        finishing = true;
        finish();
    }

    @Override public void onBackPressed() {
        // Three-state behaviour:
        //  - result visible: back = quit.
        //  - pause panel visible: back = quit.
        //  - running: back = PAUSE.
        if (resultShowing) { quit(); return; }
        if (hud != null && hud.isPauseShowing()) { quit(); return; }
        pauseGame();
    }

    /** Losing focus must pause the realtime chart, not merely hide it. */
    @Override protected void onPause() {
        super.onPause();
        // A leave that is not a quit pauses the run, so it does not keep going while hidden.
        if (!finishing && !resultShowing && view != null) pauseGame();
    }

    @Override protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (!finishing && !resultShowing && view != null) pauseGame();
    }

    /** Losing window focus also pauses a running game. */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // isPaused and isFinishing stop a second pause request when focus is lost during a pause
        // or while closing.
        if (!hasFocus && !isFinishing() && !resultShowing && view != null && !view.isPaused()) pauseGame();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        if (view != null) view.stopGame();
        // stop and release each have their own try, so a failure in stop does not skip release.
        if (player != null) { try { player.stop(); } catch (Exception ignored) {} try { player.release(); } catch (Exception ignored) {} player = null; }
    }

    private void applyPlayOptions() {
        if (view == null) return;
        // Auto play is on if either the pref or the "autoPlay" intent extra asks for it.
        boolean auto = Prefs.getBoolean(this, "auto_mode", false)
                || getIntent().getBooleanExtra("autoPlay", false);
        view.setAutoMode(auto);
        view.setMirror(Prefs.getBoolean(this, "mirror", false));
        view.setUpsideDown(Prefs.getBoolean(this, "upside_down", false));
        view.setLifeMode(Prefs.getBoolean(this, "life_mode", false));
        view.setHidden(Prefs.getBoolean(this, "hidden_mode", false));
    }

    /** Stop playback before showing the result, keeping the play
     *  `view` alive. onDestroy still tears it down. */
    private void stopMusicForResult() {
        // Pausing the view freezes judging but keeps it alive for a restart; the audio is paused
        // and rewound to 0.
        if (view != null) { try { view.pauseGame(); } catch (Exception ignored) {} }
        if (player != null) {
            try { if (player.isPlaying()) player.pause(); } catch (Exception ignored) {}
            try { player.seekTo(0); } catch (Exception ignored) {}
        }
    }

    @Override public void onScore(int score, int combo, int maxCombo) {
        if (hud != null) hud.refresh();
    }

    @Override public void onHit(boolean good) { }

    /** Finish (gameplay over). Freeze the surface and reveal the result panel. */
    @Override public void onFinish() {
        // The flag is set at once, before the posted UI work, so a second onFinish returns early
        // even if the first has not run yet.
        if (resultShowing) return;
        resultShowing = true;
        runOnUiThread(() -> {
            stopMusicForResult();

            if (hud != null) hud.hidePause();
            double acc = view.getAccuracy();
            // The first row adds perfect and great hits together; good and miss counts get their
            // own rows.
            int great = view.getPerfectCount() + view.getGreatCount();
            java.util.List<ResultBinder.Row> rows = new java.util.ArrayList<>();
            rows.add(new ResultBinder.Row("\u826f", String.valueOf(great), -15753896));
            rows.add(new ResultBinder.Row("\u53ef", String.valueOf(view.getGoodCount()), -4959479));
            rows.add(new ResultBinder.Row("\u4e0d\u53ef", String.valueOf(view.getMissCount()), -2349530));
            int sc = view.getScore();
            // The rank comes from accuracy through Prefs.rankOf. Difficulty, creator and version
            // text fall back to empty when chart or version is missing.
            resultBinder.bind(Prefs.rankOf(acc), sc, rows, view.getMaxCombo(), view.getStats(),
                    songTitle, songArtist,
                    chart != null ? getString(R.string.difficulty_value, chart.autoDifficulty()) : "",
                    chart != null ? chart.creator : "",
                    "Taiko" + (chart != null && chart.version != null && !chart.version.isEmpty()
                            ? " · " + chart.version : ""),
                    resultCover,
                    view.isFailed());
            // The middle button gets no handler; the others restart or quit.
            resultBinder.buttons(v -> restart(), null, v -> quit());

            // An auto-played run is not the player's and is not kept as the best.
            if (chart != null && chart.source != null && !view.isAutoMode()) {
                // Best scores are keyed by chart source, the "taiko" mode and a rate of 1f, and
                // are replaced only by a strictly higher score.
                int old = Prefs.getHighScore(this, chart.source, "taiko", 1f);
                if (sc > old) Prefs.setHighScore(this, chart.source, "taiko", 1f, sc);
            }
        });
    }
}

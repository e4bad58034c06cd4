/*
 * Runs one play session of a hit-circle chart: it resolves the chart and audio from the launching
 * intent, prepares a PcmPlayer, hands both to OsuPlayView and starts the game. The view drives
 * play and reports back through the Listener callbacks, which refresh the HUD and finally bring up
 * the result screen. PlayHudBinder reads and changes the view's settings through hudHost, and
 * several settings are also read from Prefs here at startup. The resultShowing and finishing flags
 * are shared by the lifecycle callbacks so that they stop pausing the game once results are up or
 * a quit is under way.
 */
package com.example.musicgame.osu;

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

/** Plays an osu! chart.
 *  Intent extras: "chartSource", "audioSource", "songTitle", "chartName", "coverSource", "autoPlay". */
public class OsuActivity extends BaseActivity implements OsuPlayView.Listener {

    private OsuPlayView view;
    private PcmPlayer player;
    private Chart chart;
    private String songTitle = "";
    private String songArtist = "";
    private Bitmap resultCover;
    private PlayHudBinder hud;
    private ResultBinder resultBinder;
    /**
     * Set in onFinish before the UI work is posted and cleared only by restart, so every pause
     * path is blocked while results are shown.
     */
    private boolean resultShowing = false;                    // result screen is up; no more pausing
    /**
     * Set only by quit so that onPause and onUserLeaveHint, which run while the activity closes,
     * do not open the pause overlay.
     */
    private boolean finishing = false;                        // quit was requested
    /**
     * Bridge the HUD uses to query and adjust the running game; most getters return a fixed
     * default while view is still null.
     */
    private final PlayHudBinder.Host hudHost = new PlayHudBinder.Host() {
        public float speed() { return view == null ? 1f : view.getSpeed(); }
        public void speed(float v) { if (view != null) view.setSpeed(v); }
        public double offset() { return Prefs.getFloat(OsuActivity.this, "offset", 0f); }
        public void offset(double ms) { if (view != null) view.setOffset(ms); }
        public boolean auto() { return view != null && view.isAutoMode(); }
        public void auto(boolean on) { if (view != null) view.setAutoMode(on); }
        public int score() { return view == null ? 0 : view.getScore(); }
        public int combo() { return view == null ? 0 : view.getCombo(); }
        public double accuracy() { return view == null ? 1.0 : view.getAccuracy(); }
        public AccuracyStats stats() { return view == null ? null : view.getStats(); }
        public String statText(int line) {
            if (view == null) return "--";
            return view.getStats().text(line);
        }
        public float hp() { return view == null ? 1f : view.getHp(); }
        public boolean lifeMode() { return Prefs.getBoolean(OsuActivity.this, "life_mode", false); }
        public void onPausePressed() { pauseGame(); }
        public void onResumePressed() { resumeGame(); }
        public void onRestartPressed() { restart(); }
        public void onQuitPressed() { quit(); }
        public int timeMod() { return PlaybackRate.modFromPrefs(OsuActivity.this); }
        public boolean comboInCanvas() { return true; }
        public boolean supportsStatChoice() { return true; }
        public boolean supportsOsuJudgeMode() { return true; }
        public void osuJudgeMode(int m) { if (view != null) view.setJudgeMode(m); }
        public String speedPrefKey() { return "speed_osu"; }
        public boolean supportsOsuDifficulty() { return true; }
        // A non-negative override wins; the default of -1 from overrideAr means the view's value
        // is null-free fallback to the chart's own AR, e.g. override -1 with chart AR 9 reports 9.
        public float osuAr() {
            if (view == null) return 8f;
            return view.getOverrideAr() >= 0f ? view.getOverrideAr() : view.chartAr();
        }
        public float osuCs() {
            if (view == null) return 4f;
            return view.getOverrideCs() >= 0f ? view.getOverrideCs() : view.chartCs();
        }
        public float chartAr() { return view == null ? 8f : view.chartAr(); }
        public float chartCs() { return view == null ? 4f : view.chartCs(); }
        public float overrideAr() { return Prefs.getFloat(OsuActivity.this, "osu_ar_override", -1f); }
        public float overrideCs() { return Prefs.getFloat(OsuActivity.this, "osu_cs_override", -1f); }
        // Both overrides are saved before applyOsuDifficulty rereads Prefs, so the view picks up
        // the new values together with the stored OD override.
        public void osuArCs(float ar, float cs) {
            Prefs.setFloat(OsuActivity.this, "osu_ar_override", ar);
            Prefs.setFloat(OsuActivity.this, "osu_cs_override", cs);
            applyOsuDifficulty();
        }
        public void timeMod(int m) {
            // The toast appears only when applying a non-zero mod fails; a failure while resetting
            // to mod 0 stays silent.
            boolean ok = PlaybackRate.apply(player, PlaybackRate.rateOf(m));
            if (!ok && m != 0) Toast.makeText(OsuActivity.this, R.string.mod_unsupported, Toast.LENGTH_SHORT).show();
        }
        public boolean isResultShowing() { return resultShowing; }
    };

    @Override protected boolean useAuroraBackground() { return false; }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for the length of play, since the player may not touch the
        // screen for a while.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_osu);

        String chartSource = getIntent().getStringExtra("chartSource");
        String audioSource = getIntent().getStringExtra("audioSource");
        String title = getIntent().getStringExtra("songTitle");
        String cover = getIntent().getStringExtra("coverSource");
        String chartName = getIntent().getStringExtra("chartName");

        // A null chart or one without notes ends the activity at once, before any audio is opened.
        chart = findChart(chartSource);
        if (chart == null) {
            Toast.makeText(this, R.string.taiko_chart_missing, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if (chart.notes == null || chart.notes.isEmpty()) {
            Toast.makeText(this, R.string.osu_chart_empty, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Any exception from opening the audio, including a missing audioSource extra that makes
        // startsWith throw, is shown with its message and closes the activity.
        try {
            setupMediaPlayer(audioSource);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.audio_failed, String.valueOf(e.getMessage())), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        Sfx.prepare(this);
        // Applies the saved time mod before the view receives the player, so play starts at that
        // rate.
        PlaybackRate.apply(player, PlaybackRate.rateOf(PlaybackRate.modFromPrefs(this)));

        view = findViewById(R.id.osuView);
        view.setChart(chart, player);
        view.setListener(this);
        view.setOffset(Prefs.getFloat(this, "offset", 0f));
        // The mode-specific speed falls back to the general "speed" pref and then to 1, e.g. with
        // no "speed_osu" saved and "speed" = 1.5 the view gets 1.5.
        view.setSpeed(Prefs.getFloat(this, "speed_osu", Prefs.getFloat(this, "speed", 1f)));
        applyPlayOptions();

        android.view.View ti = findViewById(R.id.osuTitle);
        if (ti != null) ti.setVisibility(Prefs.hudOn(this, 16) ? View.VISIBLE : View.GONE);

        // Difficulty overrides, practice and judge mode are set after setChart, so they apply to
        // the chart the view already holds.
        applyOsuDifficulty();
        view.setPractice(Prefs.getInt(this, "osu_practice", 0));
        view.setJudgeMode(Prefs.getInt(this, "osu_judge_mode", 1));

        if (cover != null && !cover.isEmpty()) {
            OsuPlayView v = view;
            // The cover is decoded off the UI thread; the blurred copy becomes the background and
            // the unblurred bitmap is kept for the result screen, both assigned inside post on the
            // UI thread.
            new Thread(() -> {
                Bitmap b = CoverLoader.load(this, cover, 2048);
                if (b != null)
                    v.post(() -> {
                        v.setBackground(CoverLoader.blur(this, b, Prefs.getFloat(this, "bg_blur", 0f), 0f));
                        resultCover = b;
                    });
            }).start();
        }

        songTitle = title == null ? "" : title;
        songArtist = chart.artist != null ? chart.artist : "";
        TextView tv = findViewById(R.id.osuTitle);
        // Joins title and chart name with a spaced dot only when both exist, e.g. "Song" and
        // "Hard" give "Song  ·  Hard", while only "Hard" gives "Hard".
        StringBuilder sb = new StringBuilder();
        if (title != null && !title.isEmpty()) sb.append(title);
        if (chartName != null && !chartName.isEmpty()) {
            if (sb.length() > 0) sb.append("  \u00b7  ");
            sb.append(chartName);
        }
        tv.setText(sb.toString());

        // The HUD and result binder are created before startGame, so callbacks from the view
        // always find them set.
        hud = PlayHudBinder.bind(this, hudHost);
        resultBinder = new ResultBinder(this);
        view.startGame();
    }

    /**
     * Looks in App.songs first so an already known Chart object is reused; otherwise the source
     * text is parsed directly, and any parse or read failure yields null, which onCreate reports.
     */
    private Chart findChart(String source) {
        if (source == null) return null;
        // Prefer a chart already known in the song library
        for (Song s : App.songs)
            if (s.charts != null)
                for (Chart c : s.charts)
                    if (source.equals(c.source)) { c.loadNotes(this); return c; }
        // Fallback: parse the source directly
        try {
            Chart c = ChartParser.parse(SongStore.readSourceText(this, source));
            c.source = source;
            c.loadNotes(this);
            return c;
        } catch (Exception e) { return null; }
    }

    /**
     * The audio source carries a scheme prefix that picks the loader, e.g. "file:/music/a.ogg"
     * opens the path "/music/a.ogg"; an unknown prefix throws, which onCreate turns into a toast
     * and finish.
     */
    private void setupMediaPlayer(String audioSource) throws Exception {
        player = new PcmPlayer(this);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (audioSource.startsWith("asset:")) {
            AssetFileDescriptor afd = getAssets().openFd(audioSource.substring("asset:".length()));
            player.setDataSource(afd);
        } else if (audioSource.startsWith("uri:")) {
            player.setDataSource(this, Uri.parse(audioSource.substring("uri:".length())));
        } else if (audioSource.startsWith("file:")) {
            player.setDataSource(audioSource.substring("file:".length()));
        } else {
            throw new Exception(getString(R.string.unknown_audio_source));
        }
        player.prepare();
    }

    private void pauseGame() {
        // Ignored once results are up, so back presses and lifecycle events cannot lay the pause
        // overlay over the result screen.
        if (resultShowing || view == null) return;
        view.pauseGame();
        if (hud != null) hud.setPauseVisible(true);
    }

    private void resumeGame() {
        if (hud != null) hud.hidePause();
        view.resumeGame();
    }

    private void restart() {
        // Clearing the flag first lets pausing work again in the new run, and both overlays are
        // hidden before the view restarts.
        resultShowing = false;
        if (resultBinder != null) resultBinder.hide();
        if (hud != null) hud.hidePause();
        view.startGame();
    }

    private void quit() { finishing = true; finish(); }

    @SuppressWarnings("deprecation")
    @Override public void onBackPressed() {
        // The first back press pauses; a back press while paused or on the result screen leaves.
        if (resultShowing || (hud != null && hud.isPauseShowing())) quit();
        else pauseGame();
    }

    @Override protected void onPause() {
        super.onPause();
        if (!finishing && !resultShowing && view != null) pauseGame();
    }

    @Override protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (!finishing && !resultShowing && view != null) pauseGame();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The isPaused check keeps a focus loss while already paused from calling pauseGame again.
        if (!hasFocus && !isFinishing() && !resultShowing && view != null && !view.isPaused())
            pauseGame();
    }

    private void applyOsuDifficulty() {
        if (view == null) return;
        // A negative value means "use the chart's own value"
        view.setDifficultyOverride(
                Prefs.getFloat(this, "osu_ar_override", -1f),
                Prefs.getFloat(this, "osu_od_override", -1f),
                Prefs.getFloat(this, "osu_cs_override", -1f));
    }

    /**
     * Auto mode is on if either the saved pref or the "autoPlay" intent extra asks for it.
     */
    private void applyPlayOptions() {
        if (view == null) return;
        view.setAutoMode(Prefs.getBoolean(this, "auto_mode", false)
                || getIntent().getBooleanExtra("autoPlay", false));
        view.setMirror(Prefs.getBoolean(this, "mirror", false));
        view.setUpsideDown(Prefs.getBoolean(this, "upside_down", false));
        view.setLifeMode(Prefs.getBoolean(this, "life_mode", false));
        view.setHidden(Prefs.getBoolean(this, "hidden_mode", false));
    }

    /**
     * Each step is wrapped separately so a player error on pause cannot stop the rewind to the
     * start.
     */
    private void stopMusicForResult() {
        if (view != null) {
            try { view.pauseGame(); } catch (Exception ignored) {}
        }
        if (player != null) {
            try { if (player.isPlaying()) player.pause(); } catch (Exception ignored) {}
            try { player.seekTo(0); } catch (Exception ignored) {}
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // The game is stopped before the player is stopped and released; clearing player
        // afterwards makes later null checks skip it.
        if (view != null) view.stopGame();
        if (player != null) {
            try { player.stop(); } catch (Exception ignored) {}
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
    }

    // ---- OsuPlayView.Listener ----

    @Override public void onScore(int score, int combo, int maxCombo) {
        // Only triggers a HUD refresh; the HUD reads score and combo back through hudHost instead
        // of using these arguments.
        if (hud != null) hud.refresh();
    }

    @Override public void onFinish() {
        // The flag is set on the calling thread before posting, so a second finish report returns
        // here instead of showing results twice.
        if (resultShowing) return;                          // show the result only once
        resultShowing = true;
        runOnUiThread(() -> {
            stopMusicForResult();
            if (hud != null) hud.hidePause();

            // Hit counts, max combo, stats and score are read from the view after the music is
            // stopped, and the grade comes from accuracy through Prefs.rankOf.
            double acc = view.getAccuracy();
            List<ResultBinder.Row> rows = new ArrayList<>();
            rows.add(new ResultBinder.Row("300", String.valueOf(view.getCount300()), 0xFF0F9D58));
            rows.add(new ResultBinder.Row("100", String.valueOf(view.getCount100()), 0xFF65A30D));
            rows.add(new ResultBinder.Row("50", String.valueOf(view.getCount50()), 0xFFB45309));
            rows.add(new ResultBinder.Row("MISS", String.valueOf(view.getCountMiss()), 0xFFDC2626));

            int sc = view.getScore();
            resultBinder.bind(Prefs.rankOf(acc),
                    sc,
                    rows,
                    view.getMaxCombo(), view.getStats(),
                    songTitle, songArtist,
                    chart != null ? getString(R.string.difficulty_value, chart.autoDifficulty()) : "",
                    chart != null ? chart.creator : "",
                    "osu!" + (chart != null && chart.version != null && !chart.version.isEmpty()
                            ? " \u00b7 " + chart.version : ""),
                    resultCover, view.isFailed());
            // Restart and quit reuse the activity's own handlers; the middle button is given no
            // action.
            resultBinder.buttons(btn -> restart(), null, btn -> quit());
            // High score per chart; an auto-played run is not the player's and is not kept.
            if (chart != null && chart.source != null && !view.isAutoMode()) {
                // The best score is kept per chart source under the "osu" key with a fixed 1f, and
                // it is written only when the new score is strictly higher.
                int old = Prefs.getHighScore(this, chart.source, "osu", 1f);
                if (sc > old) Prefs.setHighScore(this, chart.source, "osu", 1f, sc);
            }
        });
    }
}

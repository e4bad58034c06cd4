package com.example.musicgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.media.PlaybackParams;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * Issue 3 jobs 1–9: lane and slide play in GameActivity. Robolectric's audio track reports the
 * whole registered track as played at once, so GameView keeps to its wall clock, which runs on
 * Robolectric's SystemClock: the tests move song time by idling the main looper. The opening
 * counts in 4 beats (2 s at 120 BPM), so song time s comes 2 + s seconds after the run begins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameActivityTest.TempoTrack.class)
public class GameActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private GameActivity game;
    private GameView view;
    /** Uptime at which the current run's opening began. */
    private long runStart;

    /** Keeps the playback speed last given to any audio track. */
    @Implements(AudioTrack.class)
    public static class TempoTrack extends ShadowAudioTrack {
        static float speed;
        @Implementation @Override public void setPlaybackParams(PlaybackParams p) { super.setPlaybackParams(p); speed = p.getSpeed(); }
    }

    // ---------------------------------------------------------------- helpers

    /** A 120 BPM .mc chart; notes are JSON objects such as {"beat":[2,0,1],"column":0}. */
    private String chart(String name, int columns, String... notes) throws Exception {
        String json = "{\"meta\":{\"version\":\"Hard\",\"mode\":0,\"mode_ext\":{\"column\":" + columns + "},"
                + "\"song\":{\"title\":\"T\",\"artist\":\"A\"}},\"time\":[{\"beat\":[0,0,1],\"bpm\":120}],"
                + "\"note\":[" + String.join(",", notes) + "]}";
        File f = new File(ctx.getFilesDir(), name + ".mc");
        try (FileOutputStream os = new FileOutputStream(f)) { os.write(json.getBytes(StandardCharsets.UTF_8)); }
        return "file:" + f.getPath();
    }

    /** Taps at beat 2, 3, … in the given lanes (one second apart is two beats). */
    private static String[] taps(int... lanes) {
        String[] out = new String[lanes.length];
        for (int i = 0; i < lanes.length; i++) out[i] = "{\"beat\":[" + (2 + 2 * i) + ",0,1],\"column\":" + lanes[i] + "}";
        return out;
    }

    /** Registers seconds of silent PCM for a file path the player opens. */
    private String audio(String name, int seconds) {
        String path = new File(ctx.getFilesDir(), name + ".wav").getPath();
        MediaFormat f = MediaFormat.createAudioFormat("audio/raw", 44100, 1);
        f.setLong(MediaFormat.KEY_DURATION, seconds * 1_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), f, new byte[44100 * 2 * seconds]);
        return "file:" + path;
    }

    /** The intent SongDetailActivity sends into the game. */
    private static Intent playIntent(Context c, String chart, String audio) {
        return new Intent(c, GameActivity.class).putExtra("chartSource", chart).putExtra("audioSource", audio)
                .putExtra("songTitle", "T").putExtra("songArtist", "A").putExtra("songCreator", "C")
                .putExtra("chartName", "Hard").putExtra("bpm", 120.0).putExtra("difficulty", 3);
    }

    private void launch(Intent in) {
        game = Robolectric.buildActivity(GameActivity.class, in).setup().get();
        view = game.findViewById(R.id.gameView);
        assertTrue("the game starts its own opening", view.isOpening());
        runStart = SystemClock.uptimeMillis();
    }

    private static void idle(long ms) { ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); }

    /** Runs the main looper until song time reaches s. */
    private void until(double s) {
        long target = runStart + Math.round((s + 2.0) * 1000);
        idle(Math.max(0, target - SystemClock.uptimeMillis()));
    }

    /** Runs until the result shows or the activity finishes. */
    private void toEnd() {
        for (int i = 0; i < 1000 && !resultShowing() && !game.isFinishing(); i++) idle(20);
    }

    private boolean resultShowing() { return game.findViewById(R.id.resultOverlay).getVisibility() == View.VISIBLE; }

    private String text(int id) { return ((TextView) game.findViewById(id)).getText().toString(); }

    /** Touches lane (0-based, of cols) at the judge line; raw screen coordinates. */
    private void touch(int action, int lane, int cols) {
        float w = view.getWidth();
        float x = w / 2f + ((lane + 0.5f) / cols - 0.5f) * 0.96f * w;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() * 0.9f, 0));
    }

    private void tap(int lane, int cols) { touch(MotionEvent.ACTION_DOWN, lane, cols); touch(MotionEvent.ACTION_UP, lane, cols); }

    // ---------------------------------------------------------------- jobs

    /** Job 1: auto play of a 4-key chart reaches the result, all PERFECT, and saves nothing. */
    @Test
    public void autoRunReachesResultAndSavesNothing() throws Exception {
        Prefs.setBoolean(ctx, "auto_mode", true);
        String src = chart("auto4k", 4, taps(0, 1, 2, 3));
        launch(playIntent(ctx, src, audio("auto4k", 6)));
        toEnd();
        assertTrue(resultShowing());
        assertEquals(ctx.getString(R.string.result_perfect, 4), text(R.id.resultPerfect));
        assertEquals(ctx.getString(R.string.result_miss, 0), text(R.id.resultMiss));
        assertEquals(ctx.getString(R.string.result_max_combo, 4), text(R.id.resultMaxCombo));
        Chart c = ChartParser.parse(SongStore.readSourceText(ctx, src));
        long demoScore = new DemoRenderer(ctx, c, "T", "A", null, 800, 480).scoreAt(c.durationSec);
        assertEquals(ctx.getString(R.string.result_score, (int) demoScore), text(R.id.resultScore));
        assertEquals("S+", text(R.id.resultRating));
        assertEquals(0, Prefs.getHighScore(ctx, src, "normal", 1.0f));
        assertTrue(ScoreStore.history(ctx, src).isEmpty());
    }

    /** Job 2: touches are judged by timing, a missed note breaks combo, the result is saved. */
    @Test
    public void touchesAreJudgedAndTheResultIsSaved() throws Exception {
        String src = chart("touch", 4, taps(0, 1, 2, 3, 0));
        launch(playIntent(ctx, src, audio("touch", 8)));
        until(1.0); tap(0, 4);            // on time
        until(2.07); tap(1, 4);           // 70 ms late
        until(2.89); tap(2, 4);           // 110 ms early
        until(4.0); tap(3, 4);            // on time
        until(5.4); tap(0, 4);            // 400 ms late: too late for the note at 5.0 s
        toEnd();
        assertEquals(2, view.getPerfectCount());
        assertEquals(1, view.getGreatCount());
        assertEquals(1, view.getGoodCount());
        assertEquals(1, view.getMissCount());
        assertEquals(4, view.getMaxCombo());
        int score = view.getScore();
        assertEquals(score, Prefs.getHighScore(ctx, src, "normal", 1.0f));
        List<ScoreStore.Entry> h = ScoreStore.history(ctx, src);
        assertEquals(1, h.size());
    }

    /** Job 2: mirror and upside-down move the lanes a touch hits. */
    @Test
    public void mirrorAndUpsideDownMoveTheLanes() throws Exception {
        String a = audio("flip", 4);
        Prefs.setBoolean(ctx, "mirror", true);
        launch(playIntent(ctx, chart("mirror", 4, taps(0)), a));
        until(1.0); tap(3, 4);
        assertEquals(1, view.getPerfectCount());
        game.finish();
        Prefs.setBoolean(ctx, "mirror", false);
        Prefs.setBoolean(ctx, "upside_down", true);
        launch(playIntent(ctx, chart("upside", 4, taps(0)), a));
        until(1.0); tap(3, 4);
        assertEquals(1, view.getPerfectCount());
    }

    /** Job 3: in life mode misses drain HP and the run ends failed. */
    @Test
    public void lifeModeMissesEndTheRun() throws Exception {
        Prefs.setBoolean(ctx, "life_mode", true);
        String[] notes = new String[20];
        for (int i = 0; i < notes.length; i++) notes[i] = "{\"beat\":[" + (2 + i) + ",0,1],\"column\":" + (i % 4) + "}";
        launch(playIntent(ctx, chart("life", 4, notes), audio("life", 14)));
        toEnd();
        assertTrue(resultShowing());
        assertEquals(0f, view.getHp(), 0f);
        assertEquals(12, view.getMissCount());    // 12 × 0.085 empties the bar, 8 notes never come
    }
}

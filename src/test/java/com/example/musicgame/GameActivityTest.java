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
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.AudioTrack;
import android.media.MediaPlayer;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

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
    private ActivityController<GameActivity> run;
    private GameActivity game;
    private GameView view;
    /** Uptime at which the current run's opening began. */
    private long runStart;

    /** Keeps the playback speed and pitch last given to any audio track. */
    @Implements(AudioTrack.class)
    public static class TempoTrack extends ShadowAudioTrack {
        static float speed, pitch;
        @Implementation @Override public void setPlaybackParams(PlaybackParams p) { super.setPlaybackParams(p); speed = p.getSpeed(); pitch = p.getPitch(); }
    }

    /**
     * A track whose played position follows SystemClock, starting 110 ms after play (Robolectric's
     * own reports everything written as played at once).
     */
    @Implements(AudioTrack.class)
    public static class LateTrack extends TempoTrack {
        private long soundsAt = -1;
        @Implementation protected void native_start() { if (soundsAt < 0) soundsAt = SystemClock.uptimeMillis() + 110; }
        @Implementation protected int native_get_timestamp(long[] out) {
            long ms = soundsAt < 0 ? 0 : Math.max(0, SystemClock.uptimeMillis() - soundsAt);
            out[0] = Math.min(getPlaybackHeadPosition(), ms * 44100 / 1000);
            out[1] = System.nanoTime();
            return 0;
        }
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
        run = Robolectric.buildActivity(GameActivity.class, in).setup();
        game = run.get();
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

    /** Touches at fraction u across the track (0 left edge, 1 right edge), on the judge line. */
    private void touch(int action, float u) {
        float w = view.getWidth();
        float x = w / 2f + (u - 0.5f) * 0.96f * w;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() * 0.9f, 0));
    }

    private void tap(int lane, int cols) {
        touch(MotionEvent.ACTION_DOWN, (lane + 0.5f) / cols);
        touch(MotionEvent.ACTION_UP, (lane + 0.5f) / cols);
    }

    private void click(int id) { game.findViewById(id).performClick(); }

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

    /** After enableAudioClock song time follows the player: audio that starts 110 ms late moves the judgement as much. */
    @Test
    @Config(shadows = LateTrack.class)
    public void songTimeFollowsThePlayer() throws Exception {
        launch(playIntent(ctx, chart("late", 4, taps(0)), audio("late", 4)));
        until(-0.1);
        for (int i = 0; i < 60; i++) { idle(10); Thread.sleep(2); }    // lets the player's thread decode
        until(1.11); tap(0, 4);          // on time by the audio, 110 ms late (GOOD) by the wall clock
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

    /** Job 4: pause freezes play, resume counts 3-2-1, the settings dialog changes speed and offset, restart and quit. */
    @Test
    public void pauseResumeSettingsRestartAndQuit() throws Exception {
        launch(playIntent(ctx, chart("pause", 4, taps(0, 1, 2, 3)), audio("pause", 8)));
        until(0.5);
        click(R.id.btnPause);
        assertTrue(view.isPaused());
        assertEquals(View.VISIBLE, game.findViewById(R.id.pauseOverlay).getVisibility());
        idle(3000);
        assertEquals("nothing is missed while paused", 0, view.getMissCount());

        click(R.id.btnSettings);
        List<SeekBar> bars = MainScreenSupport.inDialog(SeekBar.class);
        bars.get(0).setProgress(160);     // speed 0.4 + 1.60
        bars.get(1).setProgress(250);     // offset −2.00 + 2.50 s
        assertEquals(2.0f, view.getSpeedMultiplier(), 1e-4f);
        assertEquals(0.5, view.getOffset(), 1e-6);
        assertEquals(0.5f, Prefs.getFloat(ctx, "offset", 0f), 1e-6f);
        ShadowDialog.getLatestDialog().dismiss();

        click(R.id.btnResume);
        assertEquals("3", text(R.id.countdown));
        idle(1500);
        assertEquals("2", text(R.id.countdown));
        assertTrue(view.isPaused());
        idle(1600);
        assertFalse(view.isPaused());
        assertEquals(View.GONE, game.findViewById(R.id.pauseOverlay).getVisibility());
        idle(2000);
        assertTrue(view.getMissCount() > 0);

        click(R.id.btnPause);
        click(R.id.btnRestart);
        assertFalse(view.isPaused());
        assertTrue(view.isOpening());
        assertEquals(0, view.getMissCount());
        click(R.id.btnPause);
        click(R.id.btnQuit);
        assertTrue(game.isFinishing());
    }

    /** Job 4: leaving the app during the 3-2-1 holds the run; back in the app it counts again, then resumes. */
    @Test
    public void leavingDuringTheCountdownHoldsTheRun() throws Exception {
        launch(playIntent(ctx, chart("leave", 4, taps(0, 1, 2, 3)), audio("leave", 8)));
        until(0.5);
        click(R.id.btnPause);
        click(R.id.btnResume);
        idle(1000);
        run.userLeaving().pause().stop();
        idle(4000);
        assertTrue("the run resumed in the background", view.isPaused());
        run.restart().resume();
        assertEquals("3", text(R.id.countdown));
        idle(3100);
        assertFalse(view.isPaused());
        assertEquals(0, view.getMissCount());
    }

    /** Job 5: replay after a result plays the recorded run again and saves nothing. */
    @Test
    public void replayRerunsTheRecordedRunAndSavesNothing() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60_000, 0));   // the result music
        String src = chart("replay", 4, taps(0, 1));
        launch(playIntent(ctx, src, audio("replay", 5)));
        until(1.0); tap(0, 4);
        until(2.07); tap(1, 4);
        toEnd();
        int score = view.getScore();
        MediaPlayer bgm = ReflectionHelpers.getField(game, "resultBgm");
        assertTrue(bgm.isPlaying());
        click(R.id.btnResultReplay);
        assertFalse(resultShowing());
        assertTrue("the result music plays on into the replay", shadowOf(bgm).getState() != ShadowMediaPlayer.State.STARTED);
        toEnd();
        assertTrue(resultShowing());
        MediaPlayer again = ReflectionHelpers.getField(game, "resultBgm");
        assertTrue("the replay's result has no music", again != bgm && again.isPlaying());
        assertTrue(view.isReplayMode());
        assertEquals(1, view.getPerfectCount());
        assertEquals(1, view.getGreatCount());
        assertEquals(score, view.getScore());
        assertEquals(1, ScoreStore.history(ctx, src).size());
    }

    /** Job 6: a slide (free-fall) chart plays by touch: a tap, a hold and a drag at their x. */
    @Test
    public void slideChartPlaysByPosition() throws Exception {
        String src = chart("slide", 4, "{\"beat\":[2,0,1],\"x\":20}",
                "{\"beat\":[4,0,1],\"x\":180,\"endbeat\":[6,0,1]}", "{\"beat\":[8,0,1],\"x\":100,\"type\":3}");
        launch(playIntent(ctx, src, audio("slide", 6)));
        assertTrue(view.isFreeFall());
        until(1.0); touch(MotionEvent.ACTION_DOWN, 0.1f); touch(MotionEvent.ACTION_UP, 0.1f);   // x 20 → 10 % across
        until(2.0); touch(MotionEvent.ACTION_DOWN, 0.9f);
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        until(3.05); touch(MotionEvent.ACTION_UP, 0.9f);
        until(3.9); touch(MotionEvent.ACTION_DOWN, 0.5f);
        until(4.1); touch(MotionEvent.ACTION_UP, 0.5f);
        toEnd();
        assertEquals(3, view.getPerfectCount());
        assertTrue(text(R.id.resultSongMode).contains("SLIDE"));
    }

    /** Job 2: with hidden on, a note shows as it enters the track and is gone before the judge line. */
    @Test
    public void hiddenNotesShowOnEntryAndVanishBeforeTheLine() throws Exception {
        Prefs.setBoolean(ctx, "hidden_mode", true);
        launch(playIntent(ctx, chart("hidden", 4, taps(0)), audio("hidden", 4)));
        int[] noteRects = new int[1];                 // only notes are drawn as RectF rectangles
        Canvas frame = new Canvas() { @Override public void drawRect(RectF r, Paint p) { noteRects[0]++; } };
        until(0.7); view.draw(frame);                 // 0.3 s before the hit: high on the track
        assertEquals(2, noteRects[0]);                // fill and edge
        until(0.9); view.draw(frame);                 // 0.1 s before: near the line
        assertEquals(2, noteRects[0]);
    }

    /** Job 6: a 7-key chart with taps in every lane, a lane slide and a hold plays in auto. */
    @Test
    public void sevenKeyChartPlays() throws Exception {
        Prefs.setBoolean(ctx, "auto_mode", true);
        String[] notes = new String[9];
        System.arraycopy(taps(0, 1, 2, 3, 4, 5, 6), 0, notes, 0, 7);
        notes[7] = "{\"beat\":[16,0,1],\"column\":0,\"endbeat\":[18,0,1],\"index\":[3,6]}";
        notes[8] = "{\"beat\":[20,0,1],\"column\":6,\"endbeat\":[21,0,1]}";
        launch(playIntent(ctx, chart("seven", 7, notes), audio("seven", 12)));
        toEnd();
        assertTrue(resultShowing());
        assertEquals(9, view.getPerfectCount());
    }

    /** Job 7 and the practice-speed question: the loop replays the chosen segment at the chosen speed. */
    @Test
    public void practiceLoopsTheSegmentAtItsSpeed() throws Exception {
        Prefs.setBoolean(ctx, "auto_mode", true);
        String[] notes = new String[12];     // 1.5 s … 12.5 s, one a second
        for (int i = 0; i < notes.length; i++) notes[i] = "{\"beat\":[" + (3 + 2 * i) + ",0,1],\"column\":" + (i % 4) + "}";
        String src = chart("practice", 4, notes);
        Song song = new Song("T", "A", audio("practice", 14));
        Chart c = ChartParser.parse(SongStore.readSourceText(ctx, src));
        c.source = src;
        song.charts.add(c);
        App.songs.add(song);
        idle(200);
        PracticeSetupActivity setup = Robolectric.buildActivity(PracticeSetupActivity.class,
                new Intent(ctx, PracticeSetupActivity.class).putExtra("songIndex", App.songs.size() - 1).putExtra("chartIndex", 0))
                .setup().get();
        ((LinearLayout) setup.findViewById(R.id.segmentList)).getChildAt(1).performClick();   // 8.0–12.5 s
        setup.findViewById(R.id.btnSpeedMinus).performClick();
        setup.findViewById(R.id.btnSpeedMinus).performClick();
        setup.findViewById(R.id.btnPlaySegment).performClick();
        Intent in = shadowOf(setup).getNextStartedActivity();
        assertEquals(8.0, in.getDoubleExtra(GameActivity.EXTRA_LOOP_START, -1), 1e-9);
        launch(in);
        assertEquals(0.9f, view.getSpeedMultiplier(), 1e-4f);
        assertEquals(0.9f, TempoTrack.speed, 1e-4f);
        idle(2000 + 4500 + 4500 + 1000);     // opening, two loops of 8.0–12.5 s, then one more second
        assertEquals(5 + 5 + 1, view.getPerfectCount());
        assertEquals(0, view.getMissCount());
        click(R.id.btnPause);
        click(R.id.btnQuit);
        assertTrue(game.isFinishing());
        assertFalse(setup.isFinishing());
    }

    /** Double and half time change the tempo and keep the pitch, also on the track a seek rebuilds. */
    @Test
    public void timeModsKeepThePitch() throws Exception {
        PcmPlayer p = new PcmPlayer(ctx);
        p.setDataSource(audio("pitch", 4).substring(5));
        p.prepare();
        p.start();
        assertTrue(PlaybackRate.apply(p, PlaybackRate.RATE_DT));
        assertEquals(1.5f, TempoTrack.speed, 1e-4f);
        assertEquals(1f, TempoTrack.pitch, 1e-4f);
        TempoTrack.pitch = 0;
        p.seekTo(1000);
        p.start();
        for (int i = 0; i < 300 && TempoTrack.pitch == 0; i++) Thread.sleep(10);
        assertEquals(1.5f, TempoTrack.speed, 1e-4f);
        assertEquals(1f, TempoTrack.pitch, 1e-4f);
        p.release();
    }

    /** After the song's end seekTo and start play it again, and it completes again. */
    @Test
    public void playerPlaysAgainAfterItsEnd() throws Exception {
        PcmPlayer p = new PcmPlayer(ctx);
        p.setDataSource(audio("again", 2).substring(5));
        p.prepare();
        p.start();
        for (int i = 0; i < 300 && !p.isCompletion(); i++) Thread.sleep(10);
        assertTrue(p.isCompletion());
        p.seekTo(0);
        assertFalse(p.isCompletion());
        p.start();
        for (int i = 0; i < 300 && !p.isCompletion(); i++) Thread.sleep(10);
        assertTrue("the player decoded to its end again", p.isCompletion());
        p.release();
    }

    /** Job 8: start-from, as the editor's test play sends it, skips earlier notes and ends without a result. */
    @Test
    public void startFromEndsWithoutResult() throws Exception {
        Prefs.setBoolean(ctx, "auto_mode", true);
        Intent in = playIntent(ctx, chart("from", 4, taps(0, 1, 2, 3, 0)), audio("from", 7))
                .putExtra("startTime", 2.5).putExtra("debug", true);
        launch(in);
        toEnd();
        assertTrue(game.isFinishing());
        assertFalse(resultShowing());
        assertEquals(3, view.getPerfectCount());
        assertEquals(0, view.getMissCount());
    }

    /** Job 9: the detail screen shows the chart and opens the game after its pre-roll; leaving early cancels it. */
    @Test
    public void songDetailOpensTheGameAfterItsPreRoll() throws Exception {
        String src = chart("detail", 4, taps(0));
        Intent in = new Intent(ctx, SongDetailActivity.class).putExtra("chartSource", src)
                .putExtra("audioSource", audio("detail", 4)).putExtra("songTitle", "T").putExtra("songArtist", "A")
                .putExtra("songCreator", "C").putExtra("chartName", "Hard").putExtra("bpm", 120.0).putExtra("difficulty", 3);
        SongDetailActivity d = Robolectric.buildActivity(SongDetailActivity.class, in).setup().get();
        assertEquals("T", ((TextView) d.findViewById(R.id.dTitle)).getText().toString());
        assertEquals(ctx.getString(R.string.bpm_label, "120.0"), ((TextView) d.findViewById(R.id.dBpm)).getText().toString());
        idle(3000);
        Intent g = shadowOf(d).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), g.getComponent().getClassName());
        assertTrue(d.isFinishing());
        launch(g);

        ActivityController<SongDetailActivity> early = Robolectric.buildActivity(SongDetailActivity.class, in).setup();
        idle(1000);
        early.pause().stop().destroy();
        idle(3000);
        assertEquals(null, shadowOf(early.get()).getNextStartedActivity());
    }
}

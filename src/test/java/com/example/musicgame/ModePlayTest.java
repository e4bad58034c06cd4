package com.example.musicgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.musicgame.catchgame.CatchActivity;
import com.example.musicgame.osu.OsuActivity;
import com.example.musicgame.osu.OsuPlayView;
import com.example.musicgame.taiko.TaikoActivity;
import com.example.musicgame.taiko.TaikoPlayView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * Issue 3 job 10: taiko, osu! and catch charts sent to GameActivity go to their own screens, whose
 * HUD, pause panel and settings dialog work, and play in auto to a result with their rows. The
 * play views redraw on every animation frame, so the choreographer is paused and each frame comes
 * from idling the main looper; the audio track reports playback at the pace of that clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ModePlayTest.PacedTrack.class)
public class ModePlayTest {

    /** An audio track whose head moves with Robolectric's clock while it plays. */
    @Implements(AudioTrack.class)
    public static class PacedTrack extends ShadowAudioTrack {
        private long playedMs, since = -1;
        @Implementation @Override protected void play() { super.play(); since = SystemClock.uptimeMillis(); }
        @Implementation protected void native_pause() { playedMs = ms(); since = -1; }
        /** The stock shadow stamps frames at time 0, which puts playback at the end of the song. */
        @Implementation protected boolean getTimestamp(AudioTimestamp t) { return false; }
        @Implementation @Override protected void flush() { super.flush(); playedMs = 0; if (since >= 0) since = SystemClock.uptimeMillis(); }
        private long ms() { return playedMs + (since >= 0 ? SystemClock.uptimeMillis() - since : 0); }
        @Implementation @Override protected int getPlaybackHeadPosition() {
            return (int) Math.min(ms() * 44100 / 1000, super.getPlaybackHeadPosition());
        }
    }

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** A 120 BPM .mc chart of a mode (8 taiko, 9 osu!, 10 catch) with four plain notes, 0.5 s apart. */
    private String chart(int mode) throws Exception {
        StringBuilder notes = new StringBuilder();
        for (int b = 1; b <= 4; b++)
            notes.append(b > 1 ? "," : "").append("{\"beat\":[").append(b).append(",0,1],\"kind\":0,\"x\":")
                    .append(64 * b).append(",\"y\":192}");
        return chart(mode, notes.toString());
    }

    /** The same chart with the given notes. */
    private String chart(int mode, String notes) throws Exception {
        String json = "{\"meta\":{\"version\":\"Hard\",\"mode\":" + mode + ",\"song\":{\"title\":\"T\",\"artist\":\"A\"}},"
                + "\"time\":[{\"beat\":[0,0,1],\"bpm\":120}],\"note\":[" + notes + "]}";
        File f = new File(ctx.getFilesDir(), "mode" + mode + ".mc");
        try (FileOutputStream os = new FileOutputStream(f)) { os.write(json.getBytes(StandardCharsets.UTF_8)); }
        return "file:" + f.getPath();
    }

    /** Sends the chart to GameActivity as SongDetailActivity does and opens the screen it goes to. */
    private Activity launch(int mode, Class<? extends Activity> screen) throws Exception {
        return launch(mode, screen, chart(mode));
    }

    private Activity launch(int mode, Class<? extends Activity> screen, String chart) throws Exception {
        String audio = new File(ctx.getFilesDir(), "song" + mode + ".wav").getPath();
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(audio),
                MediaFormat.createAudioFormat("audio/raw", 44100, 1), new byte[44100 * 2 * 4]);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);   // past BaseActivity's launch throttle
        Intent in = new Intent(ctx, GameActivity.class).putExtra("chartSource", chart)
                .putExtra("audioSource", "file:" + audio).putExtra("songTitle", "T").putExtra("chartName", "Hard")
                .putExtra("difficulty", 3);
        GameActivity game = Robolectric.buildActivity(GameActivity.class, in).setup().get();
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertTrue(game.isFinishing());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static boolean shown(Activity a, int id) { return a.findViewById(id).getVisibility() == View.VISIBLE; }

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    private static SeekBar firstSeekBar(View v) {
        if (v instanceof SeekBar) return (SeekBar) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                SeekBar s = firstSeekBar(((ViewGroup) v).getChildAt(i));
                if (s != null) return s;
            }
        return null;
    }

    @Test @SuppressWarnings("unchecked")
    public void taikoOsuAndCatchPlayOnTheirScreens() throws Exception {
        ShadowChoreographer.setPaused(true);
        Prefs.setBoolean(ctx, "auto_mode", true);
        Object[][] modes = {
                {8, TaikoActivity.class, R.id.taikoView, "speed_taiko", "\u826f  4", "taiko"},
                {9, OsuActivity.class, R.id.osuView, "speed_osu", "300  4", "osu"},
                {10, CatchActivity.class, R.id.catchView, "speed_catch", ctx.getString(R.string.catch_fruit) + "  4", "catch"}};
        for (Object[] m : modes) {
            Activity a = launch((Integer) m[0], (Class<? extends Activity>) m[1]);
            View play = a.findViewById((Integer) m[2]);

            // Pause panel and the settings dialog: speed goes to the view and its own preference.
            a.findViewById(R.id.hudPause).performClick();
            assertTrue(shown(a, R.id.pauseOverlay));
            a.findViewById(R.id.btnPlaySettings).performClick();
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            firstSeekBar(d.getWindow().getDecorView()).setProgress(110);   // 0.4 + 1.10 = 1.5x
            assertEquals(1.5f, Prefs.getFloat(ctx, (String) m[3], 0f), 1e-4);
            assertEquals(1.5f, (Float) play.getClass().getMethod("getSpeed").invoke(play), 1e-4);
            d.dismiss();
            a.findViewById(R.id.btnPlayResume).performClick();
            assertFalse(shown(a, R.id.pauseOverlay));

            // Auto play to the result: 16 ms of clock per frame; Robolectric doesn't draw, so the
            // test draws each frame (the play views advance in onDraw).
            Bitmap frame = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
            for (int i = 0; i < 600 && !shown(a, R.id.resultOverlay); i++) {
                ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
                play.draw(new Canvas(frame));
            }
            assertTrue(shown(a, R.id.resultOverlay));
            assertEquals(m[4], text(a, R.id.resultPerfect));
            assertEquals(text(a, R.id.hudScore), text(a, R.id.resultScore).replaceAll("\\D", ""));
            assertEquals("T", text(a, R.id.resultSongTitle));
            assertEquals(0, Prefs.getHighScore(ctx, chart((Integer) m[0]), (String) m[5], 1f));   // auto keeps no best
            MainScreenSupport.assertDarkButtonText(a);                  // HUD, pause and result buttons
            a.findViewById(R.id.btnResultHome).performClick();
            assertTrue(a.isFinishing());
        }
    }

    /**
     * Taiko: a roll from 0.5 s to 2 s takes taps and auto ticks past its first half second and is
     * still drawn past its first second, and a mirrored note enters from the far edge as it does
     * unmirrored. (Under the test the player reports the end of the song from 2 s on.)
     */
    @Test
    public void taikoRollLastsToItsEndAndMirroredNotesEnterFromTheEdge() throws Exception {
        ShadowChoreographer.setPaused(true);
        String notes = "{\"beat\":[1,0,1],\"endbeat\":[4,0,1],\"kind\":4},{\"beat\":[5,0,1],\"kind\":0}";
        TaikoPlayView play = launch(8, TaikoActivity.class, chart(8, notes)).findViewById(R.id.taikoView);
        frames(play, 75);                                                // to about 1.2 s
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, play.getWidth() / 4f, play.getHeight() / 2f, 0);
        play.dispatchTouchEvent(down);
        assertEquals(1, play.getCombo());                                // a roll hit 0.7 s into the roll
        play.setAutoMode(true);
        frames(play, 34);                                                // to about 1.75 s
        assertTrue(play.getCombo() >= 4);                                // auto ticks the roll about every 0.1 s

        int[] rolls = new int[1];
        List<Float> dons = new ArrayList<>();
        Canvas frame = new Canvas() {
            @Override public void drawRoundRect(RectF r, float rx, float ry, Paint p) { if (p.getColor() == 0xFFE8A33D) rolls[0]++; }
            @Override public void drawCircle(float cx, float cy, float r, Paint p) { if (p.getColor() == 0xFFE8433F) dons.add(cx); }
        };
        play.draw(frame);
        assertEquals(1, rolls[0]);                                       // the roll is still drawn
        play.setMirror(true);
        play.draw(frame);
        assertEquals(2, dons.size());                                    // the don 0.75 s ahead, both ways
        assertEquals(play.getWidth() - dons.get(0), dons.get(1), 2f);
    }

    /** A catch banana shower (1 s to 1.75 s) stays drawn until its end, not only for its first 0.4 s. */
    @Test
    public void catchBananaShowerIsDrawnForItsWholeSpan() throws Exception {
        ShadowChoreographer.setPaused(true);
        Prefs.setBoolean(ctx, "auto_mode", true);
        Activity a = launch(10, CatchActivity.class, chart(10, "{\"beat\":[2,0,1],\"endbeat\":[3,1,2],\"kind\":2,\"x\":256,\"y\":192}"));
        View play = a.findViewById(R.id.catchView);
        int[] fruits = {0};
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888)) {
            @Override public void drawBitmap(Bitmap b, Rect src, RectF dst, Paint p) { fruits[0]++; }
            @Override public void drawCircle(float cx, float cy, float r, Paint p) { fruits[0]++; }
        };
        int showerFrames = 0;
        for (int i = 0; i < 200; i++) {                 // 3.2 s of 16 ms frames
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            fruits[0] = 0;
            play.draw(canvas);
            if (fruits[0] >= 8) showerFrames++;        // the shower's eight orbiting fruits
        }
        assertTrue("shower frames " + showerFrames, showerFrames * 16 > 1300);   // shown 0.4 s to 1.95 s
    }

    /** Frames of 16 ms, each drawn (the play views advance in onDraw). */
    private static void frames(View play, int n) {
        Bitmap frame = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < n; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            play.draw(new Canvas(frame));
        }
    }

    private static void touch(View v, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * osu! by hand with mirror on: the slider (0.5-1 s, x 20 to 60, drawn at 180 to 140) is held
     * where it is drawn and keeps the combo; the spinner (1-2 s) first pressed 0.7 s in still counts;
     * every sprite comes from its own drawable; an auto run afterwards leaves the player's best alone.
     */
    @Test
    public void osuMirroredSliderLateSpinnerSpritesAndAutoKeepsBest() throws Exception {
        ShadowChoreographer.setPaused(true);
        Prefs.setBoolean(ctx, "mirror", true);
        String source = chart(9, "{\"beat\":[1,0,1],\"endbeat\":[2,0,1],\"kind\":1,\"x\":20,\"y\":100,\"px\":[20,60],\"py\":[100,100]},"
                + "{\"beat\":[2,0,1],\"endbeat\":[4,0,1],\"kind\":2}");
        String audio = new File(ctx.getFilesDir(), "mirror.wav").getPath();
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(audio),
                MediaFormat.createAudioFormat("audio/raw", 44100, 1), new byte[44100 * 2 * 4]);
        Intent in = new Intent(ctx, OsuActivity.class).putExtra("chartSource", source)
                .putExtra("audioSource", "file:" + audio).putExtra("songTitle", "T");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Activity a = Robolectric.buildActivity(OsuActivity.class, in).setup().get();
        OsuPlayView v = a.findViewById(R.id.osuView);
        // Records the sprites drawn and the song time that the progress bar (green, over 2 s) shows.
        StringBuilder sprites = new StringBuilder();
        double[] songSec = {0};
        Canvas frame = new Canvas(Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888)) {
            @Override public void drawBitmap(Bitmap b, Rect src, RectF dst, Paint p) {
                sprites.append(shadowOf(b).getDescription()).append('\n');
            }
            @Override public void drawRect(float l, float t, float r, float b, Paint p) {
                if (p.getColor() == 0xFF7FE3A0) songSec[0] = 2.0 * r / v.getWidth();
            }
        };
        Runnable step = () -> { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS); v.draw(frame); };
        step.run();                                                    // lays the view out
        float fw = Math.min(v.getWidth() * 0.96f, v.getHeight() * 0.94f * 4 / 3f), fh = fw * 3 / 4f;
        float fl = (v.getWidth() - fw) / 2f, y = (v.getHeight() - fh) / 2f + fh / 2f;

        // Tap the mirrored slider head until it is hit, then hold the middle of the drawn path.
        for (int i = 0; i < 150 && v.getScore() == 0; i++) {
            step.run();
            touch(v, MotionEvent.ACTION_DOWN, fl + fw * 0.9f, y);
            if (v.getScore() == 0) touch(v, MotionEvent.ACTION_UP, fl + fw * 0.9f, y);
        }
        assertEquals(1, v.getCombo());
        int head = v.getScore();
        touch(v, MotionEvent.ACTION_MOVE, fl + fw * 0.8f, y);
        for (int i = 0; i < 150 && v.getScore() < head + 300; i++) step.run();   // to the slider's end
        assertEquals(1, v.getCombo());
        touch(v, MotionEvent.ACTION_UP, fl + fw * 0.8f, y);

        for (int i = 0; i < 150 && songSec[0] < 1.7; i++) step.run();   // 0.7 s into the spinner
        touch(v, MotionEvent.ACTION_DOWN, fl + fw / 2, y);
        for (int i = 0; i < 400 && !shown(a, R.id.resultOverlay); i++) step.run();
        assertTrue(shown(a, R.id.resultOverlay));
        assertEquals(2, v.getMaxCombo());
        assertEquals(0, v.getCountMiss());
        Set<String> drawables = new TreeSet<>();
        for (Matcher d = Pattern.compile("drawable/(\\w+)").matcher(sprites); d.find(); ) drawables.add(d.group(1));
        assertEquals(new TreeSet<>(Arrays.asList("osu_approachcircle", "osu_hitcircle", "osu_hitcircle_overlay",
                "osu_hitlight", "osu_sliderball", "osu_spinner")), drawables);
        assertEquals(v.getScore(), Prefs.getHighScore(ctx, source, "osu", 1f));

        // The auto run's score depends on timing, so the stored best is set below any score it makes.
        int best = 1;
        Prefs.setHighScore(ctx, source, "osu", 1f, best);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Activity auto = Robolectric.buildActivity(OsuActivity.class, new Intent(in).putExtra("autoPlay", true)).setup().get();
        OsuPlayView play = auto.findViewById(R.id.osuView);
        for (int i = 0; i < 600 && !shown(auto, R.id.resultOverlay); i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            play.draw(frame);
        }
        assertTrue(shown(auto, R.id.resultOverlay));
        assertTrue(play.getScore() > best);
        assertEquals(best, Prefs.getHighScore(ctx, source, "osu", 1f));
    }
}

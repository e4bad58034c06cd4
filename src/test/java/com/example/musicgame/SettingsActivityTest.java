/*
 * Issue 6, job 9 (settings): every control writes its preference under the key and in the type its
 * reader uses, and the screens that read them follow: the lane play screen (GameView) and the main
 * screen's strip layout. The language switch through this screen is LanguagesTest's.
 */
package com.example.musicgame;

import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Map;

import static com.example.musicgame.MainScreenSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class SettingsActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * The static library is emptied before and after each test so songs loaded by the main screen
     * do not leak between tests.
     */
    @Before public void setUp() {
        App.songs.clear();
        // Every MediaPlayer source reports a 60 000 ms duration, so the main screen and the game
        // can prepare audio under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
    }

    @After public void tearDown() { App.songs.clear(); }

    /**
     * Buttons are matched on their full label; the first match is clicked and the main looper
     * idled so the click's posted work runs, and no match fails the test.
     */
    private static void click(View root, String text) {
        for (Button b : find(root, Button.class)) {
            if (text.contentEquals(b.getText())) { b.performClick(); ShadowLooper.idleMainLooper(); return; }
        }
        throw new AssertionError("no button " + text);
    }

    @Test public void everyControlWritesItsReadersKeyAndTypeAndThePlayScreenFollows() {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View root = s.findViewById(android.R.id.content);
        // Stepping to max − 1 first guarantees a change when a bar already sits at its maximum,
        // since setting an unchanged progress does not notify the listener; every bar ends on its
        // maximum.
        for (SeekBar sb : find(root, SeekBar.class)) { sb.setProgress(sb.getMax() - 1); sb.setProgress(sb.getMax()); }
        // Each checkbox is toggled once from whatever state it started in.
        for (CheckBox cb : find(root, CheckBox.class)) cb.performClick();
        // Each button row: pick its last choice (the language row is LanguagesTest's).
        for (LinearLayout row : find(root, LinearLayout.class)) {
            // Only horizontal rows whose first child is a Button count as choice rows.
            if (row.getOrientation() != LinearLayout.HORIZONTAL || !(row.getChildAt(0) instanceof Button)) continue;
            if (s.getString(R.string.language_zh).contentEquals(((Button) row.getChildAt(0)).getText())) continue;
            // Clicking the last child picks the final option of the row.
            row.getChildAt(row.getChildCount() - 1).performClick();
        }

        // getAll returns boxed values, so each value's simple class name shows the type its key
        // was written with.
        Map<String, ?> all = ctx.getSharedPreferences(Prefs.SETTINGS, Context.MODE_PRIVATE).getAll();
        String[][] typed = {
                {"Float", "speed", "speed_taiko", "speed_osu", "speed_catch", "offset", "game_tempo", "track_width",
                        "track_slant", "shield", "slide_key_size", "catch_sensitivity", "osu_ar_override",
                        "osu_cs_override", "osu_od_override", "music_volume", "sfx_volume", "bg_blur"},
                {"Integer", "osu_practice", "osu_judge_mode", "sfx_delay", "hit_sfx", "skin_color_set", "hud_mask"},
                {"String", "judge_level", "main_layout"},
                {"Boolean", "mirror", "hidden_mode", "upside_down", "life_mode", "auto_mode", "double_tap_pause",
                        "ui_sound_enabled", "show_fps", "simplify_fx", "colorblind_mode"}};
        // t[0] is the expected type name and the rest are keys; a missing key fails with its own
        // name.
        for (String[] t : typed) {
            for (int i = 1; i < t.length; i++) {
                assertNotNull(t[i] + " not written", all.get(t[i]));
                assertEquals(t[i], t[0], all.get(t[i]).getClass().getSimpleName());
            }
        }
        // Read back through Prefs, these are the values left by the extreme choices above: bars at
        // their top, rows at their last option, the UI sound checkbox toggled off.
        assertEquals(5f, Prefs.getFloat(ctx, "speed", 0), 1e-4);
        assertEquals(1.25f, Prefs.getFloat(ctx, "game_tempo", 0), 1e-4);
        assertEquals(10f, Prefs.getFloat(ctx, "osu_od_override", 0), 1e-4);
        assertEquals(300, Prefs.getInt(ctx, "sfx_delay", 0));
        assertEquals(3, Prefs.getInt(ctx, "hit_sfx", 0));
        assertEquals(0, Prefs.hudMask(ctx));
        assertEquals("hard", Prefs.getString(ctx, "judge_level", ""));
        assertFalse(Prefs.getBoolean(ctx, "ui_sound_enabled", true));

        // The lane play screen reads them into its GameView.
        String audio = new File(ctx.getFilesDir(), "beat.wav").getPath();
        // clickTrack's bytes are registered as the one track at that path, so GameActivity can
        // read the audio it is handed.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(audio),
                MediaFormat.createAudioFormat("audio/raw", 44100, 1), clickTrack(120, 5, 44100));
        Intent play = new Intent(ctx, GameActivity.class).putExtra("chartSource", "asset:kyubibi_4k.mc")
                .putExtra("audioSource", "file:" + audio).putExtra("songTitle", "T");
        // The preset asset chart is opened with the settings written above; the GameView getters
        // show they were read: hard judging, width 1.2 and life mode on.
        GameView gv = Robolectric.buildActivity(GameActivity.class, play).setup().get().findViewById(R.id.gameView);
        assertEquals("hard", gv.getJudgeLevel());
        assertEquals(1.2f, gv.getTrackWidth(), 1e-4);
        assertTrue(gv.isLifeMode());
    }

    @Test public void layoutChosenInSettingsReachesTheMainScreen() {
        // MainActivity is kept in a controller so its lifecycle can be stepped by hand.
        ActivityController<MainActivity> mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainCtl.get();
        // The horizontal strip must be filled before settings opens, so the later count compares
        // the same loaded library in the new layout.
        await("library", () -> titles(main.findViewById(R.id.songStrip)).size() >= 3);
        main.findViewById(R.id.btnSettings).performClick();
        Intent toSettings = shadowOf(main).getNextStartedActivity();
        // Pausing and stopping main mirrors leaving it for settings; bringing it back later is
        // what lets it pick up the changed layout.
        mainCtl.pause().stop();

        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, toSettings).setup().get();
        // Picks the vertical layout by its button label, then leaves through the Back button,
        // which must finish settings.
        click(s.findViewById(android.R.id.content), s.getString(R.string.layout_vertical));
        click(s.findViewById(android.R.id.content), s.getString(R.string.back));
        assertTrue(s.isFinishing());

        // restart, start and resume bring main back as returning from settings would; idling runs
        // any layout work posted on resume.
        mainCtl.restart().start().resume();
        ShadowLooper.idleMainLooper();
        // The horizontal strip is hidden and the vertical one shows the same three songs.
        assertEquals(View.GONE, main.findViewById(R.id.stripScroll).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.stripScrollV).getVisibility());
        assertEquals(3, titles(main.findViewById(R.id.songStripV)).size());
    }
}

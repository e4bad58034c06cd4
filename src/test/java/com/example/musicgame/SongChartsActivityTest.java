/*
 * Job 8: the chart screen lists a song's charts, its buttons open the right screens with the right
 * extras (Play through SongDetailActivity's pre-roll, which shows the chart's best as the list
 * does for a lane and a taiko chart and hands chartName on to the game), and the selected chart's
 * history shows the recorded scores.
 */
package com.example.musicgame;

import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class SongChartsActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * The library is rebuilt from the preset songs before each test, so index 2 names the same
     * song on every run.
     */
    @Before public void setUp() {
        App.songs.clear();
        SongLibrary.buildPresetSongs(ctx, App.songs);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
    }

    @After public void tearDown() { App.songs.clear(); }

    /**
     * Checks the class of the last started activity, then advances main-looper time by 1 s so the
     * next button press is not dropped by the launch throttle.
     */
    private static Intent next(SongChartsActivity a, Class<?> expected) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);      // past the launch throttle
        return i;
    }

    /**
     * Reads the best-score label on the pre-roll screen.
     */
    private static String best(SongDetailActivity d) {
        return ((TextView) d.findViewById(R.id.dHighScore)).getText().toString();
    }

    @Test public void listsChartsOpensEachScreenAndShowsHistory() {
        int songIndex = 2;                                      // slide, taiko and catch charts
        Song song = App.songs.get(songIndex);
        Chart lane = song.charts.get(0);
        // The history record and the best use the same source, "normal" and 1f keys; the best
        // feeds the row and the pre-roll, the record feeds the history list.
        ScoreStore.record(ctx, lane.source, "normal", 1f, 876543, 91.25);
        Prefs.setHighScore(ctx, lane.source, "normal", 1f, 876543);

        ActivityController<SongChartsActivity> ctl = Robolectric.buildActivity(SongChartsActivity.class,
                new Intent(ctx, SongChartsActivity.class).putExtra("songIndex", songIndex)).setup();
        SongChartsActivity a = ctl.get();
        LinearLayout rows = a.findViewById(R.id.chartList);
        // One row per chart; the first starts with the chart's display name and includes its best.
        assertEquals(song.charts.size(), rows.getChildCount());
        String row0 = ((TextView) rows.getChildAt(0)).getText().toString();
        assertTrue(row0, row0.startsWith(lane.displayName()) && row0.contains("876543"));
        assertTrue(((TextView) rows.getChildAt(1)).getText().toString().contains(ctx.getString(R.string.taiko_lane_label)));

        a.findViewById(R.id.btnStart).performClick();
        // Start before any row is selected only shows a toast.
        assertEquals(ctx.getString(R.string.select_chart_first), ShadowToast.getTextOfLatestToast());

        // Selecting a row fills the score list with that chart's history: score plus accuracy with
        // two decimals and a percent sign.
        rows.getChildAt(0).performClick();
        String history = ((TextView) ((LinearLayout) a.findViewById(R.id.scoreList)).getChildAt(0)).getText().toString();
        assertTrue(history, history.contains("876543") && history.contains("91.25%"));

        a.findViewById(R.id.btnStart).performClick();
        // Play goes to the pre-roll screen rather than straight to the game, carrying the source,
        // audio, chart name and the chart's automatic difficulty.
        Intent play = next(a, SongDetailActivity.class);
        assertEquals(lane.source, play.getStringExtra("chartSource"));
        assertEquals(song.audioSource, play.getStringExtra("audioSource"));
        assertEquals(lane.displayName(), play.getStringExtra("chartName"));
        assertEquals(lane.autoDifficulty(), play.getIntExtra("difficulty", 0));
        SongDetailActivity detail = Robolectric.buildActivity(SongDetailActivity.class, play).setup().get();
        assertEquals(ctx.getString(R.string.history_best, "876543"), best(detail));
        // Three seconds of looper time carry the pre-roll through to starting GameActivity, which
        // must still receive chartName.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent game = shadowOf(detail).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(lane.displayName(), game.getStringExtra("chartName"));

        // Practice, demo and editor each receive the selected chart's index; the editor opens from
        // a long press, which here targets row 1.
        a.findViewById(R.id.btnPractice).performClick();
        Intent practice = next(a, PracticeSetupActivity.class);
        assertEquals(songIndex, practice.getIntExtra("songIndex", -1));
        assertEquals(0, practice.getIntExtra("chartIndex", -1));
        a.findViewById(R.id.btnDemo).performClick();
        assertEquals(0, next(a, DemoExportActivity.class).getIntExtra("chartIndex", -1));
        rows.getChildAt(1).performLongClick();
        assertEquals(1, next(a, ChartEditorActivity.class).getIntExtra("chartIndex", -1));

        rows.getChildAt(1).performClick();                     // taiko: no practice loop
        assertFalse(a.findViewById(R.id.btnPractice).isEnabled());
        // A best stored under the taiko judge key is what the taiko pre-roll must show.
        Prefs.setHighScore(ctx, song.charts.get(1).source, "taiko", 1f, 1905);
        a.findViewById(R.id.btnStart).performClick();          // the pre-roll shows the taiko best
        Intent taiko = next(a, SongDetailActivity.class);
        assertEquals(ctx.getString(R.string.history_best, "1905"),
                best(Robolectric.buildActivity(SongDetailActivity.class, taiko).setup().get()));
        // The taiko chart has no recorded history, so its list shows the none text.
        assertEquals(ctx.getString(R.string.score_none),
                ((TextView) ((LinearLayout) a.findViewById(R.id.scoreList)).getChildAt(0)).getText().toString());

        song.charts.remove(2);                                 // e.g. an editor discarded a chart
        // Pause and resume rebuild the rows from the song's current charts, leaving two.
        ctl.pause().resume();
        assertEquals(2, rows.getChildCount());
    }
}

/*
 * Issue 6, jobs 9 and 10: settings open More, and More opens the changelog, the server config
 * (from=more), the server guide and, on the fifth tap, the egg screen whose cards open the chart
 * screen; the event screen opens the story, whose choices add their replies.
 */
package com.example.musicgame;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static com.example.musicgame.MainScreenSupport.find;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs on an 800x400 dp landscape screen. No activity starts another here: each step reads the
 * intent a tap produced and builds the next screen from it, so every screen is tested on its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class MoreAndStoryTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * The first test fills the static App.songs with preset songs and changes one of them, so
     * clearing it keeps that state out of later tests.
     */
    @After public void tearDown() { App.songs.clear(); }

    /** Clicks v after the launch throttle's window, as a user's next tap; returns what it started. */
    private static Intent tap(android.app.Activity a, View v) {
        // Moving the clock one second past the launch throttle's window lets each click count as a
        // new tap. Without it, a quick second tap may start nothing.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        v.performClick();
        // This returns null when the click started nothing, and the four early Fenfu taps rely on
        // that.
        return shadowOf(a).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> cls, Intent i) {
        // Checking for null first makes a failure name the missing screen instead of throwing a
        // NullPointerException.
        assertNotNull(cls.getSimpleName() + " not opened", i);
        assertEquals(cls.getName(), i.getComponent().getClassName());
    }

    private static void sleep(long ms) {
        // This waits on the real clock, for code timed by wall-clock time that idling the looper
        // can't move.
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    private static boolean shows(View root, String text) {
        // Matches substrings of visible TextViews, so a Button's label counts too, since Button
        // extends TextView.
        for (TextView t : find(root, TextView.class)) if (t.getText().toString().contains(text)) return true;
        return false;
    }

    @Test public void settingsOpenMoreAndMoreOpensItsScreens() {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Button moreBtn = null;
        // The More button is found by its label from resources. If no label matches, moreBtn stays
        // null and tap throws a NullPointerException.
        for (Button b : find(s.findViewById(android.R.id.content), Button.class)) {
            if (s.getString(R.string.settings_more).contentEquals(b.getText())) moreBtn = b;
        }
        Intent toMore = tap(s, moreBtn);
        assertOpens(MoreActivity.class, toMore);
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class, toMore).setup().get();

        Intent toLog = tap(more, more.findViewById(R.id.btnChangelog));
        assertOpens(ChangelogActivity.class, toLog);
        ChangelogActivity log = Robolectric.buildActivity(ChangelogActivity.class, toLog).setup().get();
        assertTrue(shows(log.findViewById(android.R.id.content), log.getString(R.string.cl_1_0)));
        assertTrue(shows(log.findViewById(android.R.id.content), "v1.0"));

        Intent toServer = tap(more, more.findViewById(R.id.btnServer));
        assertOpens(ServerConfigActivity.class, toServer);
        assertEquals("more", toServer.getStringExtra("from"));
        assertOpens(ServerGuideActivity.class, tap(more, more.findViewById(R.id.btnLocalServerHelp)));

        View fenfu = more.findViewById(R.id.btnFenfu);
        // Taps one to four start nothing, and the fourth leaves the egg hint as the latest toast.
        // Only the fifth tap opens EggActivity.
        for (int i = 1; i < 5; i++) assertNull(tap(more, fenfu));
        assertEquals(more.getString(R.string.fenfu_egg_hint), ShadowToast.getTextOfLatestToast());
        Intent toEgg = tap(more, fenfu);
        assertOpens(EggActivity.class, toEgg);

        // A song with one of the egg's audio sources gets a real card.
        SongLibrary.buildPresetSongs(ctx, App.songs);
        // Only song 1 gets an audio source the egg screen knows, so the first card belongs to it
        // and the intent must carry songIndex 1.
        App.songs.get(1).audioSource = "asset:zeroflare.mp3";
        EggActivity egg = Robolectric.buildActivity(EggActivity.class, toEgg).setup().get();
        SongCardView card = find(egg.findViewById(R.id.cardRow), SongCardView.class).get(0);
        Intent toCharts = tap(egg, card);
        assertOpens(SongChartsActivity.class, toCharts);
        assertEquals(1, toCharts.getIntExtra("songIndex", -1));
    }

    @Test public void eventOpensTheStoryWhoseChoicesAddTheirReplies() {
        EventActivity event = Robolectric.buildActivity(EventActivity.class).setup().get();
        Intent toStory = tap(event, event.findViewById(R.id.btnStoryStart));
        assertOpens(StoryActivity.class, toStory);
        StoryActivity story = Robolectric.buildActivity(StoryActivity.class, toStory).setup().get();
        View content = story.findViewById(android.R.id.content);
        android.view.ViewGroup frame = (android.view.ViewGroup) content;
        // The story's top child takes the taps that move its lines along.
        View root = frame.getChildAt(frame.getChildCount() - 1);   // under it: the aurora background
        StoryData.Choice pick = StoryData.act1Choices()[1];
        Button choice = null;
        // Each pass gives two seconds of looper time and 230 ms of real time, then taps. It stops
        // once a button with the picked choice's label appears, or after 40 taps.
        for (int taps = 0; choice == null && taps < 40; taps++) {
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);   // the line finishes typing
            sleep(230);   // the story's 220 ms tap gap runs on wall-clock time
            root.performClick();
            for (Button b : find(content, Button.class)) if (pick.label.contentEquals(b.getText())) choice = b;
        }
        assertNotNull("act 1's choices never showed", choice);
        choice.performClick();
        // Five seconds of looper time let the reply finish typing before its text is looked for.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(shows(content, pick.reply[0].text));
        assertFalse(story.isFinishing());
    }
}

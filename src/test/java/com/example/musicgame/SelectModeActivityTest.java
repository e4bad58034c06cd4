/*
 * Issue 4, job 7: the mode picker of chart creation returns laneCount and playMode as
 * MainActivity.onActivityResult reads them, and back returns nothing.
 */
package com.example.musicgame;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each pick below builds its own picker, so no state carries from one pick to the next; setup()
 * takes each one through create, start and resume.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectModeActivityTest {

    /** Clicks a mode button on a fresh picker (started as MainActivity does, without extras); {laneCount, playMode}. */
    private static int[] pick(int button, int laneItem) {
        SelectModeActivity a = Robolectric.buildActivity(SelectModeActivity.class).setup().get();
        a.findViewById(button).performClick();
        // A negative laneItem means the mode button finishes the picker at once; otherwise the
        // click opened a lane-count list dialog, whose item is clicked and whose posted work is
        // drained by idling the main looper before the result is read.
        if (laneItem >= 0) {
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(laneItem);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent r = shadowOf(a).getResultIntent();
        // Missing extras read as 0, so a returned -1 shows the activity wrote the value itself;
        // the slide button, for example, yields {-1, -1}.
        return new int[]{r.getIntExtra("laneCount", 0), r.getIntExtra("playMode", 0)};
    }

    @Test public void returnsEachModeAndBackReturnsNothing() {
        // Lane item 0 gives 4 lanes and item 3 gives 7, both with playMode -1; the taiko, osu and
        // catch buttons are checked only for their playMode of 2, 3 and 4.
        assertArrayEquals(new int[]{4, -1}, pick(R.id.btnKey, 0));
        assertArrayEquals(new int[]{7, -1}, pick(R.id.btnKey, 3));
        assertArrayEquals(new int[]{-1, -1}, pick(R.id.btnSlide, -1));
        assertEquals(2, pick(R.id.btnTaiko, -1)[1]);
        assertEquals(3, pick(R.id.btnOsu, -1)[1]);
        assertEquals(4, pick(R.id.btnCatch, -1)[1]);

        // Back is checked on a fresh picker: it must finish with a canceled code and set no result
        // intent at all.
        SelectModeActivity a = Robolectric.buildActivity(SelectModeActivity.class).setup().get();
        a.findViewById(R.id.btnSelectModeBack).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertNull(shadowOf(a).getResultIntent());
    }
}

/*
 * Checks the preset song library and how it is stored. SongLibrary.buildPresetSongs fills a list
 * from the asset charts, and the counts it stores must agree with a full ChartParser parse.
 * ensurePresetSongs repairs a stale list in place. SongStore.save followed by load brings a song
 * back with its charts, with the presets merged in after it. The static App.songs list is shared
 * by these calls and by every test, so it is emptied before each one.
 */
package com.example.musicgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 2, jobs 1 and 2: the preset library, and the library saved and loaded. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * App.songs is static, so songs left by another test would change the counts asserted below.
     */
    @Before
    public void emptyLibrary() { App.songs.clear(); }

    @Test
    public void presetSongsComeFromTheAssetCharts() throws Exception {
        List<Song> songs = new ArrayList<>();
        SongLibrary.buildPresetSongs(ctx, songs);
        assertEquals(3, songs.size());
        // Expected playMode() of each chart, per preset song in list order: four charts, then one
        // chart, then three.
        int[][] modes = {{0, 0, 0, 0}, {0}, {1, 2, 4}};
        for (int i = 0; i < 3; i++) {
            Song s = songs.get(i);
            assertEquals(modes[i].length, s.charts.size());
            for (int j = 0; j < modes[i].length; j++) {
                Chart c = s.charts.get(j);
                assertEquals(modes[i][j], c.playMode());
                // The library holds metadata only; its counts match a full parse of the asset.
                Chart full = ChartParser.parse(SongStore.readSourceText(ctx, c.source));
                assertTrue(c.noteCount > 0);
                assertEquals(full.notes.size(), c.noteCount);
                // Duration may differ from the full parse by up to 0.3 seconds; the note and
                // column counts must match exactly.
                assertEquals(full.durationSec, c.durationSec, 0.3);
                assertEquals(full.columnCount, c.columnCount);
                assertTrue(c.difficulty >= 1);
            }
        }
        // The first preset's four charts hold 4, 5, 6 and 7 columns in that order: k = 4 checks
        // index 0 and k = 7 checks index 3.
        for (int k = 4; k <= 7; k++) assertEquals(k, songs.get(0).charts.get(k - 4).columnCount);
        assertEquals("asset:kyubibi.jpg", songs.get(0).coverSource);

        // A stale library: kyubibi with one outdated chart and a retired song. Repair adds the
        // missing charts and songs, refreshes the stale counts and drops the retired song.
        List<Song> stale = new ArrayList<>();
        // Titled "old", yet kept as the preset song below, so matching it to the preset does not
        // depend on the title.
        Song kyu = new Song("old", "", "asset:kyubibi.mp3");
        Chart old = new Chart();
        old.source = "asset:kyubibi_4k.mc";
        // A count that the repair must replace with the preset's real count.
        old.noteCount = 999;
        kyu.charts.add(old);
        stale.add(new Song("retired", "", "asset:audio1.mp3"));
        stale.add(kyu);
        SongLibrary.ensurePresetSongs(ctx, stale);
        // Three songs remain: the retired one is gone and the two missing presets were added, with
        // the repaired song first.
        assertEquals(3, stale.size());
        assertSame(kyu, stale.get(0));
        assertEquals(4, kyu.charts.size());
        // The outdated chart object is updated in place and stays first, with the three missing
        // charts added after it.
        assertSame(old, kyu.charts.get(0));
        assertEquals(songs.get(0).charts.get(0).noteCount, old.noteCount);
    }

    @Test
    public void libraryRoundTripsThroughSave() {
        Song s = new Song("Mine", "Me", "uri:content://media/1");
        s.favorite = true;
        s.addedAt = 12345L;
        Chart c = new Chart();
        c.source = "file:/data/mine.json";
        c.name = "20260101-1200";
        c.bpm = 174.5;
        c.columnCount = 6;
        c.durationSec = 90;
        c.noteCount = 10;
        // Loaded notes are what is saved as the count, not the stale field.
        c.notes = new ArrayList<>();
        for (int i = 0; i < 3; i++) c.notes.add(new Note(i, 0, i, i));
        Chart slide = new Chart();
        slide.source = "file:/data/slide.json";
        slide.freeFall = true;
        slide.noteCount = 5;
        slide.durationSec = 30;
        s.charts.add(c);
        s.charts.add(slide);
        App.songs.add(s);
        SongStore.save(ctx);

        // Emptying the list first means everything checked next comes from what save wrote.
        App.songs.clear();
        SongStore.load(ctx);
        // The presets are merged in after the saved songs.
        assertEquals(4, App.songs.size());
        Song back = App.songs.get(0);
        assertTrue(back.favorite);
        assertEquals(12345L, back.addedAt);
        assertEquals("Me", back.artist);
        Chart bc = back.charts.get(0);
        assertEquals("20260101-1200", bc.name);
        assertEquals(174.5, bc.bpm, 0);
        assertEquals(6, bc.columnCount);
        assertEquals(3, bc.noteCount);
        // The stored playMode field is still -1 after loading, while playMode() derives 0 for the
        // plain chart and 1 for the freeFall one.
        assertEquals(-1, bc.playMode);
        assertEquals(0, bc.playMode());
        assertEquals(1, back.charts.get(1).playMode());
    }
}

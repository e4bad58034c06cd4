package com.example.musicgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.example.musicgame.osu.OszImporter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 2, jobs 3 and 4: every chart format parses, and every mode saves and reloads. */
@RunWith(RobolectricTestRunner.class)
public class ChartFormatsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** A .mc chart at 120 BPM (one beat = 0.5 s). */
    private static String mc(int mode, int cols, String notes) {
        return "{\"meta\":{\"version\":\"Hard\",\"mode\":" + mode + ",\"song\":{\"title\":\"T\",\"artist\":\"A\"},"
                + "\"mode_ext\":{\"column\":" + cols + ",\"ar\":9.5}},"
                + "\"time\":[{\"beat\":[0,0,1],\"bpm\":120}],\"note\":[" + notes + "]}";
    }

    private static final String OSU = "osu file format v14\n[General]\nAudioFilename: a.mp3\nMode: %d\n"
            + "[Metadata]\nTitle:Osu Song\nArtist:B\nVersion:Insane\n[Difficulty]\nApproachRate:9\n"
            + "[TimingPoints]\n0,500,4,2,0,100,1,0\n[HitObjects]\n256,192,1000,1,0\n256,192,1500,5,8\n";

    @Test
    public void everyFormatParses() throws Exception {
        for (int k = 4; k <= 7; k++) {
            Chart c = ChartParser.parseAuto(mc(0, k, "{\"beat\":[1,0,1],\"column\":" + (k - 1) + "},"
                    + "{\"beat\":[0,0,1],\"endbeat\":[2,0,1],\"column\":0}"));
            assertEquals(k, c.columnCount);
            assertEquals(0, c.playMode());
            assertEquals("Hard", c.displayName());
            // Sorted by time: the hold at beat 0 comes first and sets the duration.
            assertEquals(1, c.notes.get(0).type);
            assertEquals(k - 1, c.notes.get(1).column);
            assertEquals(1.0, c.durationSec, 1e-9);
        }
        Chart slide = ChartParser.parseAuto(mc(0, 4, "{\"beat\":[1,0,1],\"x\":50}"));
        assertTrue(slide.freeFall);
        assertEquals(1, slide.playMode());

        Chart taiko = ChartParser.parseAuto(mc(8, 4, "{\"beat\":[1,0,1],\"kind\":1},{\"beat\":[2,0,1],\"kind\":4}"));
        assertTrue(taiko.isTaiko());
        assertEquals(1, taiko.columnCount);
        assertEquals(1.25, taiko.notes.get(1).endTime, 1e-9);   // a roll without endbeat lasts 0.25 s

        String slider = "{\"beat\":[1,0,1],\"endbeat\":[3,0,1],\"kind\":1,\"x\":20,\"y\":40,\"ci\":2,"
                + "\"px\":[20,60],\"py\":[40,40]}";
        Chart osu = ChartParser.parseAuto(mc(9, 4, slider));
        assertTrue(osu.isOsu());
        assertEquals(2, osu.notes.get(0).type);
        assertEquals(9.5f, osu.osuAR, 0f);
        assertTrue(ChartParser.parseAuto(mc(10, 4, slider)).isCatch());

        // Two courses: the one with more notes is kept, under its own name and level.
        Chart tja = ChartParser.parseAuto("TITLE:Drum\nBPM:120\nCOURSE:Oni\nLEVEL:7\n#START\n1020,\n#END\n"
                + "COURSE:Easy\nLEVEL:2\n#START\n1000,\n#END\n");
        assertTrue(tja.isTaiko());
        assertEquals("Oni Lv.7", tja.displayName());
        assertEquals(7, tja.difficulty);
        assertEquals(2, tja.notes.size());
        assertEquals(1.0, tja.notes.get(1).hitTime, 1e-9);
        // The usual negative OFFSET starts the chart that far into the audio.
        Chart late = ChartParser.parseAuto("TITLE:Drum\nBPM:120\nOFFSET:-1.5\n#START\n1020,\n#END\n");
        assertEquals(1.5, late.notes.get(0).hitTime, 1e-9);
        assertEquals(2.5, late.notes.get(1).hitTime, 1e-9);

        Chart osuText = ChartParser.parseAuto(String.format(OSU, 0));
        assertTrue(osuText.isOsu());
        assertEquals(2, osuText.notes.size());
        assertEquals(1, osuText.notes.get(1).comboIndex);
        // A linear slider bent at (256,0) keeps its corner: 100 + 200 field units long, not 224.
        Note bent = ChartParser.parseAuto(String.format(OSU, 0) + "0,0,2000,2,0,L|256:0|256:384,1,896\n").notes.get(2);
        double len = 0;
        for (int i = 1; i < bent.sliderX.length; i++)
            len += Math.hypot(bent.sliderX[i] - bent.sliderX[i - 1], bent.sliderY[i] - bent.sliderY[i - 1]);
        assertEquals(300, len, 2);

        // .osz: an osu! standard and an osu!taiko difficulty with their audio become one song.
        OszImporter.Import imp = OszImporter.importFrom(ctx, new ByteArrayInputStream(zip(
                "std.osu", String.format(OSU, 0), "taiko.osu", String.format(OSU, 1), "a.mp3", "ID3")), "pack");
        assertNull(imp.error);
        assertEquals("Osu Song", imp.song.title);
        assertEquals(2, imp.song.charts.size());
        assertTrue(imp.song.charts.get(0).isOsu());
        assertTrue(imp.song.charts.get(1).isTaiko());
        assertEquals(1, imp.song.charts.get(1).notes.get(1).kind);   // clap → katsu
        assertTrue(new File(imp.song.audioSource.substring("file:".length())).isFile());
    }

    @Test
    public void loadNotesReadsTheSourceOnceAndKeepsLibraryMetadata() throws Exception {
        File f = File.createTempFile("chart", ".mc");
        Files.write(f.toPath(), mc(10, 4, "{\"beat\":[4,0,1],\"x\":20}").getBytes(StandardCharsets.UTF_8));
        Chart c = new Chart();
        c.source = "file:" + f.getAbsolutePath();
        c.title = "Renamed";
        c.bpm = 150;
        assertTrue(c.loadNotes(ctx));
        assertEquals(1, c.notes.size());
        assertEquals(2.0, c.durationSec, 1e-9);
        assertTrue(c.isCatch());
        assertEquals(9.5f, c.osuAR, 0f);
        assertEquals("Renamed", c.title);
        assertEquals(150, c.bpm, 0);
        List<Note> loaded = c.notes;
        assertTrue(c.loadNotes(ctx));
        assertSame(loaded, c.notes);
    }

    @Test
    public void brokenChartsFailAsTheirCallersExpect() throws Exception {
        try {
            ChartParser.parse("{\"meta\":");
            fail("GameActivity relies on parse throwing");
        } catch (JSONException expected) { }
        Chart meta = ChartParser.parseMeta("not a chart");
        assertEquals("未命名", meta.title);
        assertEquals(0, meta.noteCount);

        Chart missing = new Chart();
        missing.source = "file:/no/such/chart.mc";
        assertFalse(missing.loadNotes(ctx));
        assertNull(missing.notes);
        assertFalse(new Chart().loadNotes(ctx));

        // An .osz whose only difficulty has no hit objects imports nothing.
        OszImporter.Import imp = OszImporter.importFrom(ctx, new ByteArrayInputStream(
                zip("empty.osu", "osu file format v14\n[General]\nMode: 0\n[HitObjects]\n")), "x");
        assertEquals("no playable chart", imp.error);
        assertNull(imp.song);
    }

    @Test
    public void everyModeSavesAndReloads() throws Exception {
        Chart lanes = chart(-1, 5);
        lanes.notes.add(new Note(3, 0, 0.5, 0.5));
        lanes.notes.add(new Note(1, 1, 1.0, 2.25));
        Note path = new Note(0, 2, 2.5, 3.5); path.slidePath = Arrays.asList(2, 4);
        lanes.notes.add(path);

        Chart slide = chart(-1, 4);
        slide.freeFall = true;
        Note tap = new Note(0, 0, 0.5, 0.5); tap.x = 30; tap.size = 2f;
        Note drag = new Note(0, 3, 0.75, 0.75); drag.x = 80.5f;
        Note hold = new Note(0, 1, 1.0, 1.5); hold.x = 50;
        hold.holdX = new float[]{50, 70}; hold.holdT = new double[]{1.0, 1.5};
        slide.notes.addAll(Arrays.asList(tap, drag, hold));

        Chart taiko = chart(2, 1);
        taiko.notes.add(drum(0.5, 0.5, Note.KIND_DON));
        taiko.notes.add(drum(1.0, 1.0, Note.KIND_BIG_KATSU));
        taiko.notes.add(drum(1.5, 2.5, Note.KIND_ROLL));

        for (Chart c : new Chart[]{lanes, slide, taiko, osuLike(3), osuLike(4)}) {
            c.refreshDerived();
            String src = SongStore.saveChartToFile(ctx, c);
            assertTrue(src.startsWith("file:"));
            Chart back = ChartParser.parse(SongStore.readSourceText(ctx, src));
            assertEquals(c.playMode(), back.playMode());
            assertEquals(c.columnCount, back.columnCount);
            assertEquals(c.durationSec, back.durationSec, 1e-6);
            assertEquals(describe(c.notes), describe(back.notes));
            if (c.isOsu() || c.isCatch()) assertEquals(c.comboColors, back.comboColors);
        }
    }

    private static Chart chart(int playMode, int cols) {
        Chart c = new Chart();
        c.title = "Saved";
        c.artist = "A";
        c.playMode = playMode;
        c.columnCount = cols;
        c.notes = new ArrayList<>();
        return c;
    }

    private static Note drum(double t, double end, int kind) {
        Note n = new Note(0, kind == Note.KIND_ROLL ? 1 : 0, t, end);
        n.kind = kind;
        return n;
    }

    /** Circle, slider with repeats and nodes, and spinner (osu! playMode 3, catch 4). */
    private static Chart osuLike(int playMode) {
        Chart c = chart(playMode, 1);
        c.comboColors = Arrays.asList(0xFF336699, 0xFFFFFFFF);
        Note circle = new Note(0, 0, 0.5, 0.5);
        circle.x = 20; circle.y = 150; circle.comboIndex = 1;
        Note slider = new Note(0, 2, 1.0, 2.0);
        slider.kind = Note.OSU_SLIDER; slider.x = 40; slider.y = 60; slider.comboIndex = 2; slider.repeats = 2;
        slider.sliderX = new float[]{40, 120}; slider.sliderY = new float[]{60, 90};
        Note spinner = new Note(0, 1, 2.5, 3.5);
        spinner.kind = Note.OSU_SPINNER; spinner.x = 100; spinner.y = 100; spinner.comboIndex = 2;
        c.notes.addAll(Arrays.asList(circle, slider, spinner));
        return c;
    }

    private static String describe(List<Note> notes) {
        StringBuilder sb = new StringBuilder();
        for (Note n : notes) {
            sb.append(String.format(java.util.Locale.ROOT, "t%d c%d k%d %.4f-%.4f x%.2f y%.2f s%.2f ci%d r%d %s %s %s %s%n",
                    n.type, n.column, n.kind, n.hitTime, n.endTime, n.x, n.y, n.size, n.comboIndex, n.repeats,
                    Arrays.toString(n.sliderX), Arrays.toString(n.sliderY), Arrays.toString(n.holdX), n.slidePath));
        }
        return sb.toString();
    }

    /** A zip of name/text pairs. */
    static byte[] zip(String... entries) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bos)) {
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry(entries[i]));
                z.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
        }
        return bos.toByteArray();
    }
}

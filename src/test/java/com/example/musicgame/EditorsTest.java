/*
 * Issue 4, jobs 1-6: the lane, taiko and osu!/catch editors, opened with the extras MainActivity's
 * chart creation (and the chart screen) send, edited by touching their views and toolbar buttons.
 */
package com.example.musicgame;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.musicgame.osu.OsuEditorActivity;
import com.example.musicgame.osu.OsuEditorView;
import com.example.musicgame.taiko.TaikoEditorActivity;
import com.example.musicgame.taiko.TaikoEditorView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Landscape 800x400 dp, like the other screen tests. Editors find songs and charts in the static
 * App.songs by index, so it is cleared around each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class EditorsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before public void setUp() {
        App.songs.clear();
        // Every MediaPlayer reports a 60 000 ms track, so an editor that sizes its slider from the
        // audio length sees 60 s.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
    }

    @After public void tearDown() { App.songs.clear(); }

    /** A new song with one empty chart as MainActivity.finishCreate builds it, and the intent it sends. */
    private Intent created(Class<?> editor, int columns, int playMode) {
        // The title temp_1 later names the export zip. Tests that need real audio overwrite this
        // uri: source.
        Song s = new Song("temp_1", "", "uri:content://editors.test/song.ogg");
        Chart c = new Chart();
        c.title = s.title;
        c.name = "20250101-1200";
        c.notes = new ArrayList<>();
        c.columnCount = columns;
        c.playMode = playMode;
        // The chart is written out before the editor opens, so c.source is a file: path that
        // reparsed and the failed-save checks can reach.
        c.source = SongStore.saveChartToFile(ctx, c);
        s.charts.add(c);
        App.songs.add(s);
        // freshChart, a detected BPM of 120 and an offset of 0 describe a newly created chart.
        // Tests pass playMode -1 for the lane editor, 2 for taiko, 3 for osu and 4 for catch.
        return new Intent(ctx, editor).putExtra("editorPlayMode", c.playMode())
                .putExtra("songIndex", App.songs.size() - 1).putExtra("chartIndex", 0)
                .putExtra("freshChart", true).putExtra("detectedBpm", 120.0).putExtra("detectedOffset", 0.0);
    }

    private static void touch(View v, int action, float x, float y) {
        // downTime, eventTime and metaState are all 0. The event goes through dispatchTouchEvent,
        // so the view's listeners and onTouchEvent run as for a real touch, and it is then
        // recycled to the pool.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * A down and an up at one point with no move between, so no drag distance builds up.
     */
    private static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    /** Clicks the button the editor put on its toolbar with this text. */
    private static void click(ViewGroup bar, String text) {
        // Only direct children of the bar are searched; contentEquals compares the button's
        // CharSequence text with the string.
        for (int i = 0; i < bar.getChildCount(); i++) {
            View v = bar.getChildAt(i);
            // Idling after the click lets posted work, such as a dialog the button opens, run
            // before the next step.
            if (v instanceof Button && text.contentEquals(((Button) v).getText())) { v.performClick(); ShadowLooper.idleMainLooper(); return; }
        }
        // A missing button fails the test here instead of the click being silently skipped.
        throw new AssertionError("no toolbar button " + text);
    }

    private static void chooseItem(int index) {
        // Picks a row in the latest AlertDialog's item list, then idles so the row's effects are
        // in place.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        ShadowLooper.idleMainLooper();
    }

    private Chart reparsed(Chart c) throws Exception {
        // Reads the saved text back through the chart's source and parses it, so asserts check
        // what is on disk rather than the chart in memory.
        return ChartParser.parseAuto(SongStore.readSourceText(ctx, c.source));
    }

    // Job 1
    @Test public void laneEditorPlacesUndoesSavesAndDiscards() throws Exception {
        Intent intent = created(ChartEditorActivity.class, 4, -1);
        App.songs.get(0).audioSource = "file:" + new File(ctx.getFilesDir(), "packs/song.ogg");  // as a pack import stores it
        ChartEditorActivity a = Robolectric.buildActivity(ChartEditorActivity.class, intent).setup().visible().get();
        SeekBar slider = a.findViewById(R.id.positionSlider);
        MainScreenSupport.await("audio length", () -> slider.getMax() == 600);  // 60 s in tenths
        Chart chart = App.songs.get(0).charts.get(0);
        EditorView ed = a.findViewById(R.id.editorView);
        ViewGroup bar = a.findViewById(R.id.toolbar);
        click(bar, ctx.getString(R.string.editor_play));
        click(bar, ctx.getString(R.string.editor_pause));                       // the song plays and pauses
        float d = ctx.getResources().getDisplayMetrics().density;
        // The lane area is taken to start 84 dp from the left and to be tail wide, split into four
        // lanes of tail/4. So lane0 is the centre of lane 0 and lane2 the centre of lane 2, at 5/8
        // of tail. For an 800 px view at density 1: tail = max(160, 316) = 316, lane0 = 123.5,
        // lane2 = 281.5.
        float tail = Math.max(ed.getWidth() * 0.2f, ed.getWidth() / 2f - 84 * d);
        float lane0 = 84 * d + tail / 8, lane2 = lane0 + tail / 2;

        click(bar, ctx.getString(R.string.mode));
        chooseItem(0);                                                          // tap
        // Taps at 1.0, 1.5 and 2.0 s in lanes 0, 2 and 0; yForTime gives the view y of a time, so
        // each tap lands on that time.
        tap(ed, lane0, ed.yForTime(1.0));
        tap(ed, lane2, ed.yForTime(1.5));
        tap(ed, lane0, ed.yForTime(2.0));
        click(bar, ctx.getString(R.string.mode));
        chooseItem(1);                                                          // hold
        // In hold mode two taps make one note, head at 2.5 s and tail at 3.5 s, so the count is
        // four, not five.
        tap(ed, lane2, ed.yForTime(2.5));
        tap(ed, lane2, ed.yForTime(3.5));
        assertEquals(4, chart.notes.size());
        // Undo drops the hold, the last edit, so three taps are saved.
        click(bar, ctx.getString(R.string.editor_undo));
        click(bar, ctx.getString(R.string.editor_save));

        Chart saved = reparsed(chart);
        assertEquals(3, saved.notes.size());
        assertEquals(0, saved.notes.get(0).column);
        assertEquals(1.0, saved.notes.get(0).hitTime, 1e-6);
        assertEquals(2, saved.notes.get(1).column);
        assertEquals(2.0, saved.notes.get(2).hitTime, 1e-6);
        // The song list is stored as JSON under list in the flariance_songs_v2 preferences. The
        // first song's first chart there must point at the file the editor wrote.
        String list = ctx.getSharedPreferences("flariance_songs_v2", Context.MODE_PRIVATE).getString("list", "");
        assertEquals(chart.source, new JSONArray(list).getJSONObject(0).getJSONArray("charts").getJSONObject(0).getString("source"));

        // The lane button's text carries the current count, so it is found as 4. Its click changes
        // the file without a save click, which reparsed proves.
        click(bar, ctx.getString(R.string.lane_label, 4));                     // 4 -> 5 lanes, saved at once
        assertEquals(5, reparsed(chart).columnCount);
        // The four-key mode button also writes at once, turning the chart's freeFall on.
        click(bar, ctx.getString(R.string.editor_fourkey_mode));                // to slide
        assertTrue(reparsed(chart).freeFall);

        // A second fresh chart: one tap, undone, then back asks and discard drops the empty chart.
        Intent second = created(ChartEditorActivity.class, 4, -1);
        ChartEditorActivity b = Robolectric.buildActivity(ChartEditorActivity.class, second).setup().visible().get();
        ShadowLooper.idleMainLooper();
        EditorView ed2 = b.findViewById(R.id.editorView);
        ViewGroup bar2 = b.findViewById(R.id.toolbar);
        click(bar2, ctx.getString(R.string.mode));
        chooseItem(0);
        tap(ed2, lane0, ed2.yForTime(1.0));
        click(bar2, ctx.getString(R.string.editor_undo));
        // Back on a chart whose only note was undone asks through the exit dialog; its negative
        // button discards.
        b.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ctx.getString(R.string.exit_editor_title), shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(b.isFinishing());
        // Discarding a fresh chart that was left empty removes it from the second song altogether.
        assertTrue(App.songs.get(1).charts.isEmpty());
    }

    // Job 2
    @Test public void laneEditorSettingsTakeEffectAndExportZipsChartAudioCover() throws Exception {
        Intent intent = created(ChartEditorActivity.class, 4, -1);
        Song song = App.songs.get(0);
        // Three bytes of content-URI audio and a two-byte cover file, so export has something to
        // copy for each.
        song.audioSource = "uri:" + MainScreenSupport.content("song.ogg", new byte[]{1, 2, 3});
        File cover = new File(ctx.getCacheDir(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(cover)) { out.write(new byte[]{9, 9}); }
        song.coverSource = "file:" + cover.getPath();
        ChartEditorActivity a = Robolectric.buildActivity(ChartEditorActivity.class, intent).setup().visible().get();
        ShadowLooper.idleMainLooper();
        Chart chart = song.charts.get(0);
        EditorView ed = a.findViewById(R.id.editorView);
        ViewGroup bar = a.findViewById(R.id.toolbar);
        String settings = ctx.getString(R.string.settings);

        click(bar, settings);
        chooseItem(0);                                                          // edit info
        List<EditText> f = MainScreenSupport.inDialog(EditText.class);
        String[] values = {"Title", "Artist", "Me", "150", "7"};
        // Five fields in dialog order: title, artist, creator, BPM 150, and a fifth set to 7. Only
        // title, creator and BPM are checked below.
        for (int i = 0; i < values.length; i++) f.get(i).setText(values[i]);
        ((AlertDialog) MainScreenSupport.latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        click(bar, settings);
        chooseItem(1);                                                          // grid
        chooseItem(5);                                                          // 1/8
        click(bar, ctx.getString(R.string.mode));
        chooseItem(0);
        float d = ctx.getResources().getDisplayMetrics().density;
        // A beat at 150 BPM is 0.4 s, and an eighth of a beat is 0.05 s. 1.03 s lies 0.02 from
        // 1.05 and 0.03 from 1.00, so the note snaps to 1.05. An x of 90 dp is just past the 84 dp
        // where the lanes start.
        tap(ed, 90 * d, ed.yForTime(1.03));                                     // 150 BPM, 1/8: 0.05 s grid
        click(bar, ctx.getString(R.string.editor_save));
        Chart saved = reparsed(chart);
        assertEquals("Title", saved.title);
        assertEquals("Me", saved.creator);
        assertEquals(150, saved.bpm, 1e-6);
        assertEquals(1.05, saved.notes.get(0).hitTime, 1e-6);

        // Height before zooming, for the comparison below.
        int h = ed.getHeight();
        click(bar, settings);
        chooseItem(5);                                                          // zoom
        SeekBar zoom = MainScreenSupport.inDialog(SeekBar.class).get(0);
        // One DPAD-right step on the zoom bar raises zoom to 1.2, and the view grows taller with
        // it by more than 15 %.
        zoom.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Lets any delayed update from the seek bar run before the checks.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(1.2f, ed.getZoom(), 1e-4);
        assertTrue(ed.getHeight() > h * 1.15);

        click(bar, settings);
        chooseItem(4);                                                          // export
        ((AlertDialog) MainScreenSupport.latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The zip name joins temp_1 and Title, the names given above, and the file sits in
        // external files.
        File zip = new File(ctx.getExternalFilesDir(null), "temp_1_Title.zip");
        // Polls until the success toast names the zip's absolute path.
        MainScreenSupport.await("export", () -> ShadowToast.getTextOfLatestToast()
                .equals(ctx.getString(R.string.export_success, zip.getAbsolutePath())));
        List<String> names = new ArrayList<>();
        try (ZipFile z = new ZipFile(zip)) { z.stream().forEach(e -> names.add(e.getName())); }
        // Exactly three entries, in this order: the chart text, the audio, then the cover.
        assertEquals(Arrays.asList("chart.txt", "audio.ogg", "cover.png"), names);
    }

    // Job 3
    @Test public void testPlayFromStartOrCursorOpensGameAndComesBack() throws Exception {
        Intent intent = created(ChartEditorActivity.class, 4, -1);
        Uri audio = MainScreenSupport.content("play.wav", new byte[]{0});
        // Registers a 4 s, 120 BPM mono click track at 44.1 kHz for this URI, so reading it
        // through MediaExtractor finds a track.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(ctx, audio),
                MediaFormat.createAudioFormat("audio/raw", 44100, 1), MainScreenSupport.clickTrack(120, 4, 44100));
        App.songs.get(0).audioSource = "uri:" + audio;
        ActivityController<ChartEditorActivity> ctl = Robolectric.buildActivity(ChartEditorActivity.class, intent).setup().visible();
        ChartEditorActivity a = ctl.get();
        ShadowLooper.idleMainLooper();
        Chart chart = App.songs.get(0).charts.get(0);
        EditorView ed = a.findViewById(R.id.editorView);
        ViewGroup bar = a.findViewById(R.id.toolbar);
        click(bar, ctx.getString(R.string.mode));
        chooseItem(0);
        // A single tap at 1.0 s before test play.
        tap(ed, 90 * ctx.getResources().getDisplayMetrics().density, ed.yForTime(1.0));

        click(bar, ctx.getString(R.string.editor_debug));
        chooseItem(0);                                                          // from the start: saves first
        // Test play from the start launches GameActivity with startTime 0.
        Intent fromStart = shadowOf(a).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), fromStart.getComponent().getClassName());
        assertEquals(0.0, fromStart.getDoubleExtra("startTime", -1), 0);
        // Launching from the start saved first: the file on disk already holds the tap.
        assertEquals(1, reparsed(chart).notes.size());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);                      // past the launch throttle

        ScrollView scroll = a.findViewById(R.id.editorScroll);
        // Scrolls so the lock line sits at 2.0 s: scrollY is the view y of 2.0 s minus the lock
        // line's y on screen.
        scroll.scrollTo(0, (int) (ed.yForTime(2.0) - ed.getLockLineScreenY()));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        click(bar, ctx.getString(R.string.editor_debug));
        chooseItem(1);                                                          // from the cursor
        Intent fromCursor = shadowOf(a).getNextStartedActivity();
        assertEquals(2.0, fromCursor.getDoubleExtra("startTime", -1), 1e-6);
        // The game finds the chart by its source path, the same file the editor saves.
        assertEquals(chart.source, fromCursor.getStringExtra("chartSource"));

        // The editor is paused, as it would be under the game screen.
        ctl.pause();
        GameActivity game = Robolectric.buildActivity(GameActivity.class, fromCursor).setup().get();
        game.onGameEnd();                                                       // the game view's end of play
        assertTrue(game.isFinishing());
        // Test play finishes with no result and records no score history for the chart.
        assertNull(shadowOf(game).getResultIntent());
        assertTrue(ScoreStore.history(ctx, chart.source).isEmpty());
        // The lock time is moved away, and resume must bring back 2.0 s, where test play started.
        ed.setLockTime(0);
        ctl.resume();
        assertEquals(2.0, ed.getLockTime(), 1e-6);
    }

    // Issue 15: a paste lands at the playhead and undoes alone, a drag right of the track scrolls
    // with the finger, and a failed save on exit keeps the editor open.
    @Test public void laneEditorPasteUndoesAloneScrollDragFollowsFingerFailedExitSaveStays() throws Exception {
        Intent intent = created(ChartEditorActivity.class, 4, -1);
        ChartEditorActivity a = Robolectric.buildActivity(ChartEditorActivity.class, intent).setup().visible().get();
        ShadowLooper.idleMainLooper();
        Chart chart = App.songs.get(0).charts.get(0);
        EditorView ed = a.findViewById(R.id.editorView);
        ViewGroup bar = a.findViewById(R.id.toolbar);
        float lane0 = 90 * ctx.getResources().getDisplayMetrics().density;
        click(bar, ctx.getString(R.string.mode));
        chooseItem(0);
        // The note to copy, at 1.0 s in lane 0.
        tap(ed, lane0, ed.yForTime(1.0));
        click(bar, ctx.getString(R.string.mode));
        chooseItem(3);                                                          // select 0.5-1.5 and copy
        tap(ed, lane0, ed.yForTime(0.5));
        // The selection from 0.5 to 1.5 s holds only the 1.0 s note.
        tap(ed, lane0, ed.yForTime(1.5));
        click(bar, ctx.getString(R.string.editor_copy));
        click(bar, ctx.getString(R.string.mode));
        chooseItem(0);
        tap(ed, lane0, ed.yForTime(3.0));                                       // an edit before the paste
        ed.setLockTime(4.0);
        // Copied notes keep their offset from the selection start, 1.0 - 0.5 = 0.5. Pasting at the
        // 4.0 s playhead gives 4.5, third in time after 1.0 and 3.0.
        ed.pasteAtPlayhead();
        assertEquals(4.5, chart.notes.get(2).hitTime, 1e-6);
        // One undo removes the whole paste and nothing before it, so the 3.0 s tap stays.
        click(bar, ctx.getString(R.string.editor_undo));
        assertEquals(2, chart.notes.size());
        assertEquals(3.0, chart.notes.get(1).hitTime, 1e-6);
        ScrollView scroll = a.findViewById(R.id.editorScroll);
        // The lock line goes to 6.0 s as in test play, so the paste button puts the note at 6.0 +
        // 0.5 = 6.5.
        scroll.scrollTo(0, (int) (ed.yForTime(6.0) - ed.getLockLineScreenY()));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        click(bar, ctx.getString(R.string.editor_paste));                      // the same clipboard at the lock line
        assertEquals(6.5, chart.notes.get(2).hitTime, 1e-6);

        int y0 = scroll.getScrollY();
        float right = scroll.getWidth() - 10;
        // A drag 10 px in from the scroll view's right edge, 6 px down in two steps of 3 px.
        touch(scroll, MotionEvent.ACTION_DOWN, right, 100);
        touch(scroll, MotionEvent.ACTION_MOVE, right, 103);
        touch(scroll, MotionEvent.ACTION_MOVE, right, 106);                     // within the scroll's touch slop
        touch(scroll, MotionEvent.ACTION_UP, right, 106);
        // The content follows the finger from the first pixel: scrollY drops by the full 6 px.
        assertEquals(y0 - 6, scroll.getScrollY());

        File file = new File(chart.source.substring("file:".length()));
        // The chart file becomes a directory of the same name, so writing the chart there fails.
        assertTrue(file.delete() && file.mkdir());                             // the chart write fails
        a.onBackPressed();
        // Positive on the exit dialog saves.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ctx.getString(R.string.editor_save_failed), ShadowToast.getTextOfLatestToast());
        // A failed save shows the failure toast and leaves the editor open.
        assertFalse(a.isFinishing());
        // With the directory gone the same save succeeds and the editor finishes. The disk then
        // holds the taps at 1.0 and 3.0 s and the paste at 6.5 s.
        assertTrue(file.delete());
        a.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
        assertEquals(3, reparsed(chart).notes.size());
    }

    // Job 4
    @Test public void taikoEditorPlacesDonKatsuBigAndRollUndoesSavesReloads() throws Exception {
        TaikoEditorActivity a = Robolectric.buildActivity(TaikoEditorActivity.class,
                created(TaikoEditorActivity.class, 1, 2)).setup().visible().get();
        ShadowLooper.idleMainLooper();
        Chart chart = App.songs.get(0).charts.get(0);
        TaikoEditorView ed = a.findViewById(R.id.taikoEditor);
        ViewGroup bar = a.findViewById(R.id.taikoToolbar);
        float d = ctx.getResources().getDisplayMetrics().density;
        // A cell is at least 24 dp wide, and otherwise the smaller of half of (width - 56 dp) and
        // 17 % of width. left and right are the centres of the two cells, starting 40 dp in. For
        // an 800 px view at density 1: cell = max(24, min(372, 136)) = 136, left = 108, right =
        // 244.
        float cell = Math.max(24 * d, Math.min((ed.getWidth() - 56 * d) / 2f, ed.getWidth() * 0.17f));
        float left = 40 * d + cell / 2, right = left + cell;

        tap(ed, left, ed.yForTime(1.0));                                        // don is the first tool
        click(bar, ctx.getString(R.string.taiko_tool_katsu));
        tap(ed, right, ed.yForTime(1.5));
        click(bar, ctx.getString(R.string.taiko_tool_big));
        // Big and then don makes the next tap a big don, as the saved kinds show.
        click(bar, ctx.getString(R.string.taiko_tool_don));
        tap(ed, left, ed.yForTime(2.0));
        click(bar, ctx.getString(R.string.taiko_tool_roll));
        // In roll mode, a press at 3.0 s dragged to 4.0 s makes one roll that ends at 4.0 s.
        touch(ed, MotionEvent.ACTION_DOWN, left, ed.yForTime(3.0));
        touch(ed, MotionEvent.ACTION_MOVE, left, ed.yForTime(4.0));
        touch(ed, MotionEvent.ACTION_UP, left, ed.yForTime(4.0));
        click(bar, ctx.getString(R.string.taiko_tool_katsu));
        tap(ed, right, ed.yForTime(5.0));
        // Undo drops the 5.0 s katsu, so four notes are saved.
        click(bar, ctx.getString(R.string.editor_undo));
        click(bar, ctx.getString(R.string.editor_save));

        Chart saved = reparsed(chart);
        assertTrue(saved.isTaiko());
        int[] kinds = saved.notes.stream().mapToInt(n -> n.kind).toArray();
        assertArrayEquals(new int[]{Note.KIND_DON, Note.KIND_KATSU, Note.KIND_BIG_DON, Note.KIND_ROLL}, kinds);
        assertEquals(4.0, saved.notes.get(3).endTime, 1e-6);

        ScrollView scroll = a.findViewById(R.id.taikoEditorScroll);             // a drag in the right gutter scrolls all the way
        scroll.scrollTo(0, 1000);
        float gutter = ed.getWidth() - 10 * d;
        // A press at y 1200 and three moves of 30 px each in the right gutter, 10 dp in from the
        // edge.
        for (int i = 0; i <= 3; i++) touch(ed, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, gutter, 1200 + 30 * i);
        touch(ed, MotionEvent.ACTION_UP, gutter, 1290);
        // 1000 + 90: all 90 px of finger travel reach scrollY, with none held back as touch slop.
        assertEquals(1090, scroll.getScrollY());

        tap(ed, right, ed.yForTime(5.0));                                       // one more; saving it on exit fails
        File file = new File(chart.source.substring("file:".length()));
        // Kept so the file can be restored after the failing save.
        byte[] kept = Files.readAllBytes(file.toPath());
        assertTrue(file.delete() && file.mkdir());
        a.onBackPressed();
        MainScreenSupport.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(ctx.getString(R.string.editor_save_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());                                           // the editor stays open with the edit
        // The unsaved fifth note is still in memory.
        assertEquals(5, chart.notes.size());
        assertTrue(file.delete());
        // The saved four-note text is put back, and the discard below is checked against it.
        Files.write(file.toPath(), kept);

        a.onBackPressed();                                                      // then discarded
        MainScreenSupport.press(AlertDialog.BUTTON_NEGATIVE);
        // Discarding returns the chart to its four saved notes.
        assertEquals(4, chart.notes.size());
    }

    /**
     * Circle, slider (redrawn while dragged, lifted outside the field) and spinner at three playhead
     * times, given combo indices 1-3 as an imported chart has them, one more circle undone, then
     * save; a circle added after the save stays when saving it on exit fails, and is then discarded.
     */
    private Chart osuEdit(int playMode) throws Exception {
        OsuEditorActivity a = Robolectric.buildActivity(OsuEditorActivity.class,
                created(OsuEditorActivity.class, 1, playMode)).setup().visible().get();
        ShadowLooper.idleMainLooper();
        // The last song, since osuEdit runs once per mode and each run adds a song.
        Chart chart = App.songs.get(App.songs.size() - 1).charts.get(0);
        OsuEditorView ed = a.findViewById(R.id.osuEditor);
        ViewGroup bar = a.findViewById(R.id.osuToolbar);
        // The toolbar's first child is a title label naming osu or catch by mode.
        assertEquals(ctx.getString(playMode == 4 ? R.string.catch_editor_title : R.string.osu_editor_title),
                ((TextView) bar.getChildAt(0)).getText().toString());
        float d = ctx.getResources().getDisplayMetrics().density;
        // The field is 4:3, fit inside the view less 16 dp of width and 42 dp of height. It is
        // centred across and placed 8 dp plus half the spare height from the top, and the time
        // strip runs 13 dp above the bottom. For an 800x400 px view at density 1: availH = 358, fw
        // = min(477.3, 784) = 477.3, fh = 358, fl = 161.3, ft = 8.
        float availW = ed.getWidth() - 16 * d, availH = ed.getHeight() - 42 * d;
        float fw = Math.min(availH * 4 / 3f, availW), fh = fw * 3 / 4f;
        float fl = (ed.getWidth() - fw) / 2f, ft = 8 * d + (availH - fh) / 2f;
        float stripY = ed.getHeight() - 13 * d;

        tap(ed, fl + fw / 4, ft + fh / 4);                                      // circle at 0 s
        tap(ed, fl + fw * 2 / 60f, stripY);                                      // playhead to 2 s of 60
        click(bar, ctx.getString(R.string.osu_tool_slider));
        touch(ed, MotionEvent.ACTION_DOWN, fl + fw / 2, ft + fh / 2);
        // Cleared after the press, so the assert below sees only the invalidation the move caused.
        shadowOf(ed).clearWasInvalidated();
        touch(ed, MotionEvent.ACTION_MOVE, fl + fw * 0.7f, ft + fh / 2);
        assertTrue(shadowOf(ed).wasInvalidated());                              // the preview follows the finger
        touch(ed, MotionEvent.ACTION_UP, fl + fw + 4 * d, ft + fh / 2);           // lifted past the field's edge
        // The slider counts even though the finger left the field.
        assertEquals(2, chart.notes.size());
        // Playhead to 5 s of 60, where the spinner goes.
        tap(ed, fl + fw * 5 / 60f, stripY);
        click(bar, ctx.getString(R.string.osu_tool_spinner));
        tap(ed, fl + fw / 2, ft + fh / 2);
        // Combo indices are set straight on the notes, as an import leaves them; the job 5 test
        // checks that saving writes them out.
        for (int i = 0; i < 3; i++) chart.notes.get(i).comboIndex = i + 1;
        click(bar, ctx.getString(R.string.osu_tool_circle));
        tap(ed, fl + fw * 0.8f, ft + fh * 0.8f);
        // Undo removes only the fourth circle.
        click(bar, ctx.getString(R.string.editor_undo));
        click(bar, ctx.getString(R.string.editor_save));
        // A circle added after the save, so exit has something unsaved.
        tap(ed, fl + fw * 0.8f, ft + fh * 0.8f);
        File file = new File(chart.source.substring("file:".length()));         // saving it on exit fails
        byte[] kept = Files.readAllBytes(file.toPath());
        assertTrue(file.delete() && file.mkdir());
        a.onBackPressed();
        MainScreenSupport.press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(a.isFinishing());                                           // the editor stays open with the edit
        assertTrue(file.delete());
        Files.write(file.toPath(), kept);
        a.onBackPressed();
        MainScreenSupport.press(AlertDialog.BUTTON_NEGATIVE);
        // Discard leaves the three saved notes in memory.
        assertEquals(3, chart.notes.size());
        // Parsed from the restored file for the caller's checks.
        return reparsed(chart);
    }

    // Job 5
    @Test public void osuAndCatchEditorsPlaceCircleSliderSpinnerAndKeepTheirMode() throws Exception {
        // Osu and catch both run through osuEdit; each run adds a new song, which osuEdit reads as
        // the last one.
        for (int mode : new int[]{3, 4}) {
            Chart saved = osuEdit(mode);
            // The saved chart keeps its own mode, so the shared editor does not turn catch into
            // osu.
            assertEquals(mode, saved.playMode());
            int[] kinds = saved.notes.stream().mapToInt(n -> n.kind).toArray();
            assertArrayEquals(new int[]{Note.OSU_CIRCLE, Note.OSU_SLIDER, Note.OSU_SPINNER}, kinds);
            assertEquals(2.0, saved.notes.get(1).hitTime, 1e-6);
            assertTrue(saved.notes.get(1).sliderX.length >= 2);
            assertEquals(5.0, saved.notes.get(2).hitTime, 1e-6);
            // The combo indices 1-3 set in osuEdit survive the save.
            assertArrayEquals(new int[]{1, 2, 3}, saved.notes.stream().mapToInt(n -> n.comboIndex).toArray());
        }
    }

    // Job 6
    @Test public void laneEditorSendsTaikoOsuAndCatchChartsOnToTheirEditors() {
        Class<?>[] editors = {TaikoEditorActivity.class, OsuEditorActivity.class, OsuEditorActivity.class};
        for (int mode = 2; mode <= 4; mode++) {
            // The new song's chart carries the mode, but the intent below has no editorPlayMode,
            // as the chart screen's edit sends it.
            created(ChartEditorActivity.class, 1, mode);
            Intent fromChartScreen = new Intent(ctx, ChartEditorActivity.class)     // SongChartsActivity's edit
                    .putExtra("songIndex", App.songs.size() - 1).putExtra("chartIndex", 0);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);                  // a new screen's first launch, not a repeat
            ChartEditorActivity a = Robolectric.buildActivity(ChartEditorActivity.class, fromChartScreen).setup().get();
            // The lane editor forwards to the editor for the chart's mode, passing on the mode and
            // the song index.
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(editors[mode - 2].getName(), next.getComponent().getClassName());
            assertEquals(mode, next.getIntExtra("editorPlayMode", -1));
            assertEquals(App.songs.size() - 1, next.getIntExtra("songIndex", -1));
            // The lane editor finishes itself after forwarding.
            assertTrue(a.isFinishing());
        }
    }
}

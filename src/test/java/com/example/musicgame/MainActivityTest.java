/*
 * Jobs 1–6 of the main screen, each started the way the app starts it: the launcher, the song
 * strip (search, favourites, sort, a long strip's window and edge fade, vertical layout), a card's
 * long-press options, smart import through the picker results, chart creation from audio, and
 * login/register against the stand-in server.
 */
package com.example.musicgame;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import stubs.server.StandInServer;

import static com.example.musicgame.MainScreenSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs in a landscape 800 by 400 dp configuration; the strip's window, its edge fade and the
 * offset button row are checked at that size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class MainActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Set by openMain. Each test opens its own main screen, and helpers such as strip and picker
     * read this one.
     */
    private ActivityController<MainActivity> ctl;
    private MainActivity main;

    @Before public void setUp() {
        // App.songs is static and shared with every test, so it starts empty and the presets load
        // fresh.
        App.songs.clear();
        // Every media source reports a 60,000 ms duration with no preparation delay, so players
        // can prepare under Robolectric and the menu music can be playing.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
    }

    @After public void tearDown() { App.songs.clear(); }

    /** Opens the main screen and waits for the library to load into the strip. */
    private MainActivity openMain(Intent intent) {
        // setup runs create, start and resume. The await then polls until App.songs holds the
        // three presets and the strip shows three titles.
        ctl = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = ctl.get();
        await("library", () -> App.songs.size() >= 3 && titles(main.findViewById(R.id.songStrip)).size() >= 3);
        return main;
    }

    private View strip() { return main.findViewById(R.id.songStrip); }

    private SongCardView card(int songIndex) {
        // Fails when no inflated card carries that index.
        for (SongCardView c : find(strip(), SongCardView.class)) if (c.getSongIndex() == songIndex) return c;
        throw new AssertionError("no card for song " + songIndex);
    }

    /** Lets the launch throttle's window pass, as a user's next tap would. */
    private static void tick() { ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS); }

    private ShadowActivity.IntentForResult picker() {
        // Each call consumes the next activity started for a result, so every click that opens a
        // picker must be matched by one call.
        ShadowActivity.IntentForResult r = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull("no picker opened", r);
        return r;
    }

    private void pick(Uri uri) {
        // The tick first lets the launch throttle pass. Then RESULT_OK, with the uri as data, is
        // delivered against the picker's own intent, as when a file is chosen.
        tick();
        shadowOf(main).receiveResult(picker().intent, android.app.Activity.RESULT_OK, new Intent().setData(uri));
    }

    private void importFile(String name, byte[] data) {
        // The import button, then its picker, then the file. content() from MainScreenSupport
        // wraps the name and bytes as a Uri for the import to read.
        tick();
        main.findViewById(R.id.btnImport).performClick();
        pick(content(name, data));
    }

    // Job 1
    @Test public void launcherOfflineOpensLibraryWithMenuMusic() {
        // The launcher intent is resolved from the package, so the manifest decides which screen
        // opens first.
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(ctx.getString(R.string.online_play), ((TextView) splash.findViewById(R.id.btnOnline)).getText());
        splash.findViewById(R.id.btnOffline).performClick();
        // Choosing offline is stored as net_mode before the main screen is started.
        assertEquals("offline", Prefs.getString(ctx, "net_mode", ""));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        openMain(next);
        assertEquals(3, titles(strip()).size());
        // The music can play only because of the media info set in setUp.
        assertTrue(main.menuBgm != null && main.menuBgm.isPlaying());
    }

    // Job 2
    @Test public void searchFavouritesSortAndVerticalLayout() {
        openMain(new Intent(ctx, MainActivity.class));
        // The third preset's first two characters match only that title among the presets, so the
        // search leaves exactly one card.
        String lag = App.songs.get(2).title;
        EditText search = main.findViewById(R.id.searchInput);
        search.setText(lag.substring(0, 2));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(lag), titles(strip()));
        // The search is cleared before the favourites check, so both filters are not applied at
        // once.
        search.setText("");

        String star = ctx.getString(R.string.favorite_off);
        // The star on the second card that still shows favorite_off is clicked, marking that song.
        for (TextView t : find(card(1), TextView.class)) if (star.contentEquals(t.getText())) t.performClick();
        assertTrue(App.songs.get(1).favorite);
        // The favourites filter leaves only the starred song; the second click turns the filter
        // off again.
        main.findViewById(R.id.btnFav).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(App.songs.get(1).title), titles(strip()));
        main.findViewById(R.id.btnFav).performClick();

        // Distinct times give a strict order for the added sort: song 1 (3000), then song 2
        // (2000), then song 0 (1000).
        App.songs.get(0).addedAt = 1000; App.songs.get(1).addedAt = 3000; App.songs.get(2).addedAt = 2000;
        String[] sorts = {"name", "length", "bpm", "added"};
        for (int which = 0; which < 4; which++) {
            main.findViewById(R.id.btnSort).performClick();
            AlertDialog d = (AlertDialog) latestDialog();
            // The list index picks the sort option and must match the value saved in song_sort: 0
            // name, 1 length, 2 bpm, 3 added.
            d.getListView().performItemClick(null, which, which);
            ShadowLooper.idleMainLooper();
            assertEquals(sorts[which], Prefs.getString(ctx, "song_sort", ""));
            List<Song> shown = new ArrayList<>();
            // Cards show titles only, so each title is mapped back to its song. This relies on the
            // three titles being distinct.
            for (String t : titles(strip())) for (Song s : App.songs) if (s.title.equals(t)) shown.add(s);
            assertEquals(3, shown.size());
            // Adjacent pairs are checked: title ascending ignoring case, first chart's duration
            // and bpm ascending, and addedAt descending so the newest comes first.
            for (int i = 1; i < 3; i++) {
                Song a = shown.get(i - 1), b = shown.get(i);
                switch (which) {
                    case 0: assertTrue(a.title.compareToIgnoreCase(b.title) <= 0); break;
                    case 1: assertTrue(a.charts.get(0).durationSec <= b.charts.get(0).durationSec); break;
                    case 2: assertTrue(a.charts.get(0).bpm <= b.charts.get(0).bpm); break;
                    default: assertTrue(a.addedAt >= b.addedAt);
                }
            }
        }

        // The layout preference is read again on resume. Pause then resume swaps the horizontal
        // strip for the vertical one, which must hold the same three cards.
        Prefs.setString(ctx, "main_layout", "v");
        ctl.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, main.findViewById(R.id.stripScroll).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.stripScrollV).getVisibility());
        assertEquals(3, titles(main.findViewById(R.id.songStripV)).size());
    }

    @Test public void aLongStripKeepsCardsOnlyNearTheViewportAndFadesTheTrailingEdge() {
        openMain(new Intent(ctx, MainActivity.class));
        // Thirty extra songs all match the search, far more than fit an 800 dp width.
        for (int i = 0; i < 30; i++) App.songs.add(new Song("Extra " + i, "", "asset:audio1.mp3"));
        ((EditText) main.findViewById(R.id.searchInput)).setText("Extra");
        // A full second lets the filter and the strip's layout run.
        tick();
        List<SongCardView> cards = find(strip(), SongCardView.class);
        // Fewer than 10 cards for 30 matches shows that only cards near the viewport are kept;
        // more than 0 rules out an empty strip.
        assertTrue(cards.size() + " cards", cards.size() > 0 && cards.size() < 10);
        // Sorted by left edge, the last card is the rightmost one at the trailing edge, which must
        // be partly transparent.
        cards.sort(java.util.Comparator.comparingInt(View::getLeft));
        assertTrue(cards.get(cards.size() - 1).getAlpha() < 1f);
    }

    // Job 3
    @Test public void editAndDeleteSongFromLongPress() {
        openMain(new Intent(ctx, MainActivity.class));
        Song s = App.songs.get(0);
        // Runs twice. The first pass sets the new title and the second submits a blank one, and
        // both passes expect the same result because a blank title is ignored.
        for (String title : new String[]{"新标题", "  "}) {
            card(0).performLongClick();
            // The first positive button of the options dialog opens the edit dialog. Its fields
            // are title then artist, and the second positive press saves them.
            press(AlertDialog.BUTTON_POSITIVE);
            List<EditText> fields = inDialog(EditText.class);
            fields.get(0).setText(title);
            fields.get(1).setText("新艺人");
            press(AlertDialog.BUTTON_POSITIVE);
            assertEquals("新标题", s.title);                      // a blank title keeps the old one
            assertEquals("新艺人", s.artist);
            // The artist is copied to the song's first chart too.
            assertEquals("新艺人", s.charts.get(0).artist);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(titles(strip()).contains("新标题"));

        card(0).performLongClick();
        // Negative in the options dialog asks to delete; positive confirms it, leaving the two
        // other presets.
        press(AlertDialog.BUTTON_NEGATIVE);
        press(AlertDialog.BUTTON_POSITIVE);
        ShadowLooper.idleMainLooper();
        assertEquals(2, App.songs.size());
        assertFalse(titles(strip()).contains("新标题"));
        assertEquals(ctx.getString(R.string.deleted_toast, "新标题"), ShadowToast.getTextOfLatestToast());
    }

    private static byte[] zip(String[] names, byte[][] data) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bos)) {
            // Entries are written in the given order, so the caller controls what comes first in
            // the archive.
            for (int i = 0; i < names.length; i++) { z.putNextEntry(new ZipEntry(names[i])); z.write(data[i]); z.closeEntry(); }
        }
        return bos.toByteArray();
    }

    private Song last() { return App.songs.get(App.songs.size() - 1); }

    /**
     * Waits for an exact count, since each import here adds exactly one song.
     */
    private void awaitSongs(int n) { await(n + " songs", () -> App.songs.size() == n); }

    // Job 4
    @Test public void smartImportOfEveryKind() throws Exception {
        openMain(new Intent(ctx, MainActivity.class));
        // The sample bundle is unpacked and rebuilt so that five small hit-sound entries come
        // before its real files.
        byte[] osz = Files.readAllBytes(new File("stubs/server/store/sample.osz").toPath());
        byte[] osu = null, ogg = null;
        // The sample's entries after five hit sounds, as bundles often store them.
        List<String> names = new ArrayList<>();
        List<byte[]> data = new ArrayList<>();
        for (String hs : new String[]{"drum-hitclap.wav", "drum-hitnormal.wav", "normal-hitclap.wav", "soft-hitclap.wav", "soft-hitnormal.wav"}) {
            names.add(hs);
            data.add(hs.getBytes(StandardCharsets.UTF_8));
        }
        try (ZipInputStream z = new ZipInputStream(new java.io.ByteArrayInputStream(osz))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                byte[] b = z.readAllBytes();
                names.add(e.getName());
                data.add(b);
                // The .osu bytes and the .ogg audio are kept, to import on their own later and to
                // compare with the copied audio.
                if (e.getName().endsWith("_osu.osu")) osu = b;
                if (e.getName().endsWith(".ogg")) ogg = b;
            }
        }
        osz = zip(names.toArray(new String[0]), data.toArray(new byte[0][]));
        byte[] mc = Files.readAllBytes(new File("src/main/assets/lagtrain.mc").toPath());
        byte[] audio = "placeholder audio".getBytes(StandardCharsets.UTF_8);
        // A minimal drum chart: a header, one course, and two measures between #START and #END.
        byte[] tja = ("TITLE:Drum\nBPM:120\nOFFSET:0\nCOURSE:Oni\nLEVEL:5\n#START\n1020,\n1111,\n#END\n")
                .getBytes(StandardCharsets.UTF_8);

        importFile("sample.osz", osz);
        awaitSongs(4);
        // The bundle adds one song whose first chart reports playMode 3. Its audio is copied to a
        // file: path whose bytes must equal the bundle's .ogg.
        assertEquals(3, last().charts.get(0).playMode());
        assertArrayEquals(ogg, Files.readAllBytes(new File(last().audioSource.substring("file:".length())).toPath()));
        for (Chart c : last().charts)                // each difficulty keeps a file of its own
            assertEquals(c.playMode(), ChartParser.parseAuto(SongStore.readSourceText(ctx, c.source)).playMode());

        // A package with its audio inside needs no second picker.
        importFile("pack.mcz", zip(new String[]{"song/chart.mc", "song/audio.ogg"}, new byte[][]{mc, audio}));
        awaitSongs(5);
        assertTrue(last().audioSource.startsWith("file:"));

        importFile("noaudio.zip", zip(new String[]{"chart.mc"}, new byte[][]{mc}));
        // A package without audio asks for it with a toast, and the file from the next picker
        // completes the song.
        await("audio request", () -> ctx.getString(R.string.import_pkg_need_audio).equals(ShadowToast.getTextOfLatestToast()));
        pick(content("later.ogg", audio));
        awaitSongs(6);
        assertTrue(last().audioSource.endsWith("later.ogg"));

        importFile("drum.tja", tja);                 // chart first, then its audio
        pick(content("drum.ogg", audio));
        awaitSongs(7);
        assertTrue(last().charts.get(0).isTaiko());

        importFile("tune.mp3", audio);               // audio first, then its chart
        pick(content("tune.osu", osu));
        awaitSongs(8);
        assertTrue(last().audioSource.endsWith("tune.mp3"));

        // A bare .mc chart also asks for audio, and the chart keeps its own file name as its
        // source.
        importFile("keys.mc", mc);
        pick(content("keys.ogg", audio));
        awaitSongs(9);
        assertTrue(last().charts.get(0).source.endsWith("keys.mc"));
        ShadowLooper.idleMainLooper();
        assertTrue(titles(strip()).contains(last().title));

        importFile("notes.xyz", "hello".getBytes(StandardCharsets.UTF_8));
        // An unknown extension is refused with a toast naming the file, and the song count stays
        // at 9.
        assertEquals(ctx.getString(R.string.import_pkg_unsupported, "notes.xyz"), ShadowToast.getTextOfLatestToast());
        assertEquals(9, App.songs.size());
    }

    // Job 5
    @Test public void createFromAudioDetectsBpmAndOpensTheEditor() {
        openMain(new Intent(ctx, MainActivity.class));
        // The uri's single byte is never decoded. Instead, the extractor shadow is given a track
        // for this data source: raw mono audio at 44100 Hz, built by clickTrack from
        // MainScreenSupport at 120 bpm.
        Uri beat = content("beat.wav", new byte[]{0});
        MediaFormat fmt = MediaFormat.createAudioFormat("audio/raw", 44100, 1);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(ctx, beat), fmt, clickTrack(120, 20, 44100));

        main.findViewById(R.id.btnCreate).performClick();
        pick(beat);
        press(AlertDialog.BUTTON_POSITIVE);
        String bpmLabel = ctx.getString(R.string.bpm_label_result);
        // Detection finishes later, so the wait polls until the dialog shows a text starting with
        // the BPM result label.
        await("BPM result", () -> latestDialog().isShowing() && inDialog(TextView.class).stream()
                .anyMatch(t -> t.getText().toString().startsWith(bpmLabel)));
        String shown = inDialog(TextView.class).stream().map(t -> t.getText().toString())
                .filter(t -> t.startsWith(bpmLabel)).findFirst().get();
        // The text is the label, one separator character, then the number; 120 is required within
        // plus or minus 1.
        assertEquals(120, Double.parseDouble(shown.substring(bpmLabel.length() + 1)), 1.0);
        press(AlertDialog.BUTTON_POSITIVE);

        tick();
        // After a tick for the throttle, the next result request must open SelectModeActivity.
        ShadowActivity.IntentForResult modeReq = picker();
        assertEquals(SelectModeActivity.class.getName(), modeReq.intent.getComponent().getClassName());
        SelectModeActivity mode = Robolectric.buildActivity(SelectModeActivity.class, modeReq.intent).setup().get();
        mode.findViewById(R.id.btnTaiko).performClick();
        // The mode screen's own result code and intent are handed back to main, as happens when
        // that screen finishes.
        shadowOf(main).receiveResult(modeReq.intent, shadowOf(mode).getResultCode(), shadowOf(mode).getResultIntent());

        Intent editor = shadowOf(main).getNextStartedActivity();
        assertEquals(com.example.musicgame.taiko.TaikoEditorActivity.class.getName(), editor.getComponent().getClassName());
        // The editor gets the new song's index, the last in App.songs, along with flags for a
        // fresh chart and the detected bpm.
        assertEquals(App.songs.size() - 1, editor.getIntExtra("songIndex", -1));
        assertTrue(editor.getBooleanExtra("freshChart", false));
        assertEquals(120, editor.getDoubleExtra("detectedBpm", 0), 1.0);
        assertTrue(last().charts.get(0).isTaiko());
        // Starting the editor from that intent must not finish it at once.
        assertFalse(Robolectric.buildActivity(com.example.musicgame.taiko.TaikoEditorActivity.class, editor)
                .setup().get().isFinishing());
    }

    private void submitLogin(String user, String pass, int button) {
        // The login dialog's fields are user name then password; button is the AlertDialog button
        // constant to press.
        List<EditText> f = inDialog(EditText.class);
        f.get(0).setText(user);
        f.get(1).setText(pass);
        press(button);
    }

    // Job 6
    @Test public void loginAndRegisterThroughTheDialog() throws Exception {
        // The URL is built from server.port() rather than the 0 passed in, so it uses the port the
        // server actually listens on.
        StandInServer server = StandInServer.start("127.0.0.1", 0, new File("stubs/server/store"));
        try {
            AccountApi.setServerUrl(ctx, "http://127.0.0.1:" + server.port());
            openMain(new Intent(ctx, MainActivity.class));
            main.findViewById(R.id.btnLogin).performClick();
            submitLogin("alice", "", AlertDialog.BUTTON_POSITIVE);
            // An empty password is refused with a toast.
            assertEquals(ctx.getString(R.string.empty_username_password), ShadowToast.getTextOfLatestToast());

            // Neutral registers. Success signs the user in, showing the name and hiding the login
            // button.
            submitLogin("alice", "pw1", AlertDialog.BUTTON_NEUTRAL);
            await("register", () -> ctx.getString(R.string.register_success).equals(ShadowToast.getTextOfLatestToast()));
            TextView name = main.findViewById(R.id.tvUserName);
            assertEquals(View.VISIBLE, name.getVisibility());
            assertEquals("alice", name.getText().toString());
            assertEquals(View.GONE, main.findViewById(R.id.btnLogin).getVisibility());

            // As the profile would: an avatar on the server, then log out.
            AccountApi.uploadAvatar(ctx, "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
            AccountApi.clearSession(ctx);
            // After the session is cleared, pause and resume make the screen show the logged-out
            // state.
            ctl.pause().resume();
            main.findViewById(R.id.ivAvatar).performClick();          // logged out: the login dialog
            submitLogin("alice", "wrong", AlertDialog.BUTTON_POSITIVE);
            // Formatting login_error with an empty detail gives its fixed part, so any refusal
            // reason matches the prefix.
            String errPrefix = ctx.getString(R.string.login_error, "");
            await("refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(errPrefix));
            // A refused login keeps the dialog open for another try.
            assertTrue(latestDialog().isShowing());

            submitLogin("alice", "pw1", AlertDialog.BUTTON_POSITIVE);
            await("login", () -> ctx.getString(R.string.login_success).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(View.VISIBLE, main.findViewById(R.id.tvUserRating).getVisibility());
            // After login, the avatar uploaded earlier is shown as a bitmap.
            assertTrue(((android.widget.ImageView) main.findViewById(R.id.ivAvatar)).getDrawable() instanceof BitmapDrawable);
            // A tick passes the throttle so the avatar tap is not ignored; while logged in, the
            // tap opens the profile screen.
            tick();
            main.findViewById(R.id.ivAvatar).performClick();
            assertEquals(ProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Stopped in finally, so a failing assertion does not leave the server running.
            server.stop();
        }
    }

    /** Presses a view by touches at its centre, given to the screen in window coordinates. */
    private void touch(View v, int action) {
        int[] at = new int[2];
        // Gives the window coordinates of the view's corner. Adding half its size aims at its
        // centre, and dispatching through the activity sends the event down the whole view tree as
        // a screen touch would.
        v.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        main.dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0));
    }

    /** Circles a view draws, its press ripple among them. */
    private static int circles(View v) {
        int[] n = new int[1];
        // A one-element array is a counter the anonymous Canvas can change. Only drawCircle calls
        // are counted; all other drawing falls through to Canvas.
        v.draw(new Canvas() {
            @Override public void drawCircle(float cx, float cy, float r, Paint p) { n[0]++; }
        });
        return n[0];
    }

    // Buttons of any screen: the click sound and the press ripple
    @Test public void bottomRowButtonsClickAndRippleAfterHiddenOnes() {
        Prefs.setInt(ctx, "sfx_delay", 300);          // the click sound is then posted 300 ms ahead
        openMain(new Intent(ctx, MainActivity.class));
        View sort = main.findViewById(R.id.btnSort), settings = main.findViewById(R.id.btnSettings);
        // The settings button's row starts below the window top, so a hit test that ignored the
        // row's offset would miss it.
        assertTrue(((View) settings.getParent()).getTop() > 0);
        touch(settings, MotionEvent.ACTION_DOWN);
        // Sfx keeps a private static delayHandler. A pending message with what 0 means a click
        // sound has been queued for later.
        Handler sfx = ReflectionHelpers.getStaticField(Sfx.class, "delayHandler");
        assertTrue("no click sound for a button in an offset row", sfx != null && sfx.hasMessages(0));
        touch(settings, MotionEvent.ACTION_CANCEL);
        // A second of idle time plays out the queued sound and the press before the ripple checks.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        for (int i = 0; i < 12; i++) {               // each tap's button hides before its ripple ends
            sort.setVisibility(View.VISIBLE);
            touch(sort, MotionEvent.ACTION_DOWN);
            touch(sort, MotionEvent.ACTION_CANCEL);
            sort.setVisibility(View.INVISIBLE);
            // Half a second passes between taps, with the button already hidden before any ripple
            // can finish.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
        touch(settings, MotionEvent.ACTION_DOWN);
        // Counting circles drawn after this press shows the settings button still draws its
        // ripple.
        assertTrue("no ripple after hidden ones", circles(settings) > 0);
        touch(settings, MotionEvent.ACTION_CANCEL);
    }
}

/*
 * Drives the profile, store, lane-play upload and server guide screens under Robolectric against a
 * StandInServer started on a free loopback port before each test and stopped after it, with
 * AccountApi pointed at it. The screens do their network work off the main thread, so checks go
 * through waitFor, which alternates draining the main looper with short sleeps until a condition
 * holds or 15 s pass. logIn registers a user and stores the session the way the app's login does;
 * the profile and upload tests call it first because both need a session. texts flattens a view
 * tree into its TextView strings for content checks, and clickDialogButton presses a button on the
 * newest AlertDialog.
 */
package com.example.musicgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import stubs.server.StandInServer;

/** Issue 5 jobs 1–4 against the stand-in server: profile, score upload, store, server guide. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start("127.0.0.1", 0, new File("stubs/server/store"));
        // Set before any activity starts, so every AccountApi call in the test reaches this
        // server.
        AccountApi.setServerUrl(ctx, "http://127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() { server.stop(); }

    /**
     * Each round checks the condition, runs the tasks queued on the main looper so results posted
     * back from worker threads reach the views, then sleeps 20 ms to let those threads progress;
     * after 15 000 ms the test fails.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Registers a user on the stand-in and keeps the session, as MainActivity's login does. */
    static void logIn(Context ctx, String name) throws Exception {
        // saveSession keeps the token from the register reply, so the later AccountApi calls run
        // as this user.
        JSONObject r = AccountApi.register(ctx, name, "pw", name);
        AccountApi.saveSession(ctx, r.getString("token"), name, name);
    }

    /**
     * Depth-first with the parent before its children, so indexes follow layout order; a Button is
     * a TextView and adds its label too.
     */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /**
     * which is one of the AlertDialog.BUTTON_* constants; idling afterwards runs whatever the
     * click posted.
     */
    private static void clickDialogButton(int which) {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void profileChangesNameUploadsAvatarListsScoresAndLogsOut() throws Exception {
        logIn(ctx, "amy");
        // Two uploads for the same chart, 900000 first and 700000 second, so the best list and the
        // newest-first history can be told apart.
        for (int score : new int[]{900000, 700000}) {
            AccountApi.uploadScore(ctx, new JSONObject().put("songId", "file:/x/chart_1.json").put("score", score)
                    .put("accuracy", 95.5).put("difficulty", "S").put("maxCombo", 50).put("time", 1L));
        }
        Activity a = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        MainScreenSupport.assertDarkButtonText(a);
        LinearLayout bests = a.findViewById(R.id.scoreList), recent = a.findViewById(R.id.historyList);
        // Waiting on the history list's child count covers the background load; the best list is
        // checked only after that.
        waitFor(() -> recent.getChildCount() == 4);
        assertEquals(2, bests.getChildCount());
        // The second text of each list carries the checked score: the higher one among the bests,
        // the later upload in the history.
        assertTrue(texts(bests).get(1).contains("900000"));
        assertTrue(texts(recent).get(1).contains("700000"));   // newest first

        a.findViewById(R.id.btnChangeName).performClick();
        // The name dialog's custom view holds the input field as its first child.
        EditText input = (EditText) ((ViewGroup) ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0);
        input.setText("艾米");
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The rename is confirmed three ways: the header text, the server's own user record and
        // the success toast.
        waitFor(() -> "艾米".equals(((TextView) a.findViewById(R.id.profileName)).getText().toString()));
        assertEquals("艾米", AccountApi.getMe(ctx).getJSONObject("user").getString("displayName"));
        assertEquals(ctx.getString(R.string.change_name_success), ShadowToast.getTextOfLatestToast());

        // Pick an image, crop it in AvatarCropActivity, upload it.
        File png = File.createTempFile("pick", ".png");
        // A blank 300 × 200 RGB image is written so the picker result points at a decodable PNG
        // for the crop screen.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", png);
        a.findViewById(R.id.btnUploadAvatar).performClick();
        // The upload button launches the document picker for a result; the test answers it itself
        // with the PNG's file URI.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // BaseActivity drops launches 120 ms apart
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // Receiving the picked image makes the profile start the crop screen for a result, which
        // is built from that same intent and confirmed.
        Intent cropIntent = shadowOf(a).getNextStartedActivityForResult().intent;
        Activity crop = Robolectric.buildActivity(AvatarCropActivity.class, cropIntent).setup().get();
        crop.findViewById(R.id.btnCropConfirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // The crop screen's result is handed back to the profile by hand through receiveResult.
        shadowOf(a).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        waitFor(() -> ctx.getString(R.string.upload_avatar_success).equals(ShadowToast.getTextOfLatestToast()));
        String local = AccountApi.getAvatarLocal(ctx);
        assertNotNull(local);
        // The avatar path kept locally must equal the avatar field the server now returns.
        assertEquals(local, AccountApi.getMe(ctx).getJSONObject("user").getString("avatar"));
        assertTrue(((ImageView) a.findViewById(R.id.profileAvatar)).getDrawable() instanceof BitmapDrawable);

        a.findViewById(R.id.btnLogout).performClick();
        // Logout asks for confirmation; after the positive button the session is gone and the
        // profile finishes.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(AccountApi.isLoggedIn(ctx));
        assertTrue(a.isFinishing());
    }

    @Test
    public void storeListsFiltersDownloadsAndRetries() throws Exception {
        Activity a = Robolectric.buildActivity(StoreActivity.class).setup().get();
        MainScreenSupport.assertDarkButtonText(a);
        TextView status = a.findViewById(R.id.storeStatus);
        LinearLayout list = a.findViewById(R.id.storeList);
        EditText search = a.findViewById(R.id.storeSearch);
        // The first load lists one song, and the status is the count string formatted with 1.
        waitFor(() -> status.getText().toString().equals(ctx.getString(R.string.store_count, 1)));
        assertEquals("Store Sample", texts(list).get(0));

        search.setText("no such song");
        // The query is sent by firing the keyboard's search action on the field.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> status.getText().toString().equals(ctx.getString(R.string.store_empty)));
        search.setText("sample");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> list.getChildCount() == 1);

        // Mode filter: taiko only leaves the sample's taiko chart.
        a.findViewById(R.id.btnStoreCat).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Item 2 of the mode list is ticked, then the positive button applies the filter.
        shadowOf(d).clickOnItem(2);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> list.getChildCount() == 1);
        ViewGroup card = (ViewGroup) list.getChildAt(0);
        assertEquals(3, card.getChildCount());   // title, artist line, one chart row
        assertTrue(texts(card).get(2).startsWith(ctx.getString(R.string.taiko_mode)));

        // The download button is the second child of the chart row.
        Button download = (Button) ((ViewGroup) card.getChildAt(2)).getChildAt(1);
        // The library size before the download fixes the index where the new song must be
        // appended.
        int before = App.songs.size();
        download.performClick();
        waitFor(() -> App.songs.size() == before + 1 && texts(list).contains(ctx.getString(R.string.store_downloaded)));
        Song song = App.songs.get(before);
        assertEquals("Store Sample", song.title);
        assertEquals(2, song.charts.size());
        // Both charts of the downloaded song must load and hold 13 notes each.
        for (Chart c : song.charts) assertTrue(c.loadNotes(ctx) && c.notes.size() == 13);
        for (Chart c : song.charts)                  // each difficulty keeps a file of its own
            assertEquals(c.playMode(), ChartParser.parseAuto(SongStore.readSourceText(ctx, c.source)).playMode());
        // The audio source is a file: URI; stripping that prefix gives the path that must exist
        // after the download.
        assertTrue(new File(song.audioSource.substring("file:".length())).isFile());
        // The server's download count is polled as well; listCharts' checked exceptions are
        // rethrown unchecked because a BooleanSupplier cannot throw them.
        waitFor(() -> {
            try {
                return AccountApi.listCharts(ctx, 10, 2, null).getJSONArray("items").getJSONObject(0).getInt("downloads") == 1;
            } catch (Exception e) { throw new RuntimeException(e); }
        });

        // Cleared filter: the other chart's song is already in the library.
        a.findViewById(R.id.btnStoreCat).performClick();
        // The neutral button clears the filter; the one card then holds two chart rows, four
        // children in all.
        clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        waitFor(() -> list.getChildCount() == 1 && ((ViewGroup) list.getChildAt(0)).getChildCount() == 4);
        assertTrue(texts(list).contains(ctx.getString(R.string.store_already)));

        // With the server stopped, a refresh must end in a status ending with the retry text, and
        // the status view must take clicks to retry.
        server.stop();
        a.findViewById(R.id.btnStoreRefresh).performClick();
        waitFor(() -> status.getText().toString().endsWith(ctx.getString(R.string.store_retry)));
        assertTrue(status.hasOnClickListeners());
    }

    @Test
    public void manualLanePlayUploadsItsScoreAsANewBest() throws Exception {
        logIn(ctx, "bo");
        // One note at 1 s in a 120 BPM 4-key chart; the game counts in 2 s first.
        File chart = new File(ctx.getFilesDir(), "up.mc");
        Files.write(chart.toPath(), ("{\"meta\":{\"version\":\"Hard\",\"mode\":0,\"mode_ext\":{\"column\":4},"
                + "\"song\":{\"title\":\"T\",\"artist\":\"A\"}},\"time\":[{\"beat\":[0,0,1],\"bpm\":120}],"
                + "\"note\":[{\"beat\":[2,0,1],\"column\":0}]}").getBytes(StandardCharsets.UTF_8));
        String audio = new File(ctx.getFilesDir(), "up.wav").getPath();
        // Mono audio/raw at 44100 Hz; 4 000 000 µs is 4 s, and the buffer of 44100 × 2 × 4 bytes
        // is 4 s at two bytes per sample.
        MediaFormat f = MediaFormat.createAudioFormat("audio/raw", 44100, 1);
        f.setLong(MediaFormat.KEY_DURATION, 4_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(audio), f, new byte[44100 * 2 * 4]);
        // The chart's file: source is what the uploaded record must carry as its songId.
        String src = "file:" + chart.getPath();
        Intent in = new Intent(ctx, GameActivity.class).putExtra("chartSource", src).putExtra("audioSource", "file:" + audio)
                .putExtra("songTitle", "T").putExtra("chartName", "Hard").putExtra("difficulty", 3);
        GameActivity game = Robolectric.buildActivity(GameActivity.class, in).setup().get();
        View view = game.findViewById(R.id.gameView);
        // 3000 ms of main-looper time is the 2 s count-in plus the note's 1 s, so the touch below
        // lands on the note; the single perfect asserted later depends on this timing.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        long now = SystemClock.uptimeMillis();
        // x is the middle of the first of four columns, 0.125 along a span 0.96 of the view wide
        // and centred on it; for a 1000 px view, 500 + (−0.375 × 0.96 × 1000) = 140. y is 90% of
        // the way down.
        float x = view.getWidth() / 2f + (0.125f - 0.5f) * 0.96f * view.getWidth(), y = view.getHeight() * 0.9f;
        // Down and up share one timestamp, which makes it a tap rather than a hold.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // Up to 500 steps of 20 ms, 10 s of looper time, for the result overlay to appear after
        // the audio ends.
        for (int i = 0; i < 500 && game.findViewById(R.id.resultOverlay).getVisibility() != View.VISIBLE; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        // Waiting for the new-best toast means the upload has finished, so the history read next
        // includes this play.
        waitFor(() -> ctx.getString(R.string.cloud_best_uploaded).equals(ShadowToast.getTextOfLatestToast()));
        JSONObject rec = AccountApi.getScoreHistory(ctx, 5).getJSONArray("items").getJSONObject(0);
        assertEquals(src, rec.getString("songId"));
        assertEquals(1, rec.getInt("perfect"));
        assertEquals(3, rec.getInt("level"));
        // The stored score must equal the one GameView computed, and every other listed field must
        // be present.
        assertEquals(((GameView) view).getScore(), rec.getInt("score"));
        for (String k : new String[]{"accuracy", "difficulty", "good", "miss", "maxCombo", "time"}) assertTrue(k, rec.has(k));
    }

    @Test
    public void serverGuidePageLoadsInItsWebView() throws Exception {
        Activity a = Robolectric.buildActivity(ServerGuideActivity.class).setup().get();
        WebView web = a.findViewById(R.id.guideWebView);
        // The guide page is loaded from the app's assets with lang=zh in its query; the asset is
        // then read directly to check it mentions StandInServer.
        assertEquals("file:///android_asset/server_guide/guide.html?lang=zh", shadowOf(web).getLastLoadedUrl());
        try (java.io.InputStream in = ctx.getAssets().open("server_guide/guide.html")) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("StandInServer"));
        }
    }
}

/*
 * Job 7: server config. Test against the stand-in server keeps the address and records the mode;
 * against a closed loopback port, or a server that answers without "ok", it fails with its reason
 * and restores the old address, also when the screen was rotated before the answer (its dialog
 * closes with the old screen); Save with an empty field is refused; Save after the launcher's
 * Online → LAN/WAN choice opens the main screen, which asks to log in.
 */
package com.example.musicgame;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;

import stubs.server.StandInServer;

import static com.example.musicgame.MainScreenSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class ServerConfigActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and every URL below reads it back through
        // server.port().
        server = StandInServer.start("127.0.0.1", 0, new File("stubs/server/store"));
        // Every MediaPlayer data source reports a 60 000 ms duration, so screens that prepare
        // audio, such as MainActivity opened in the last test, can do so under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
    }

    /**
     * App.songs is static, so it is cleared to keep a library loaded by one test out of the next.
     */
    @After public void tearDown() { server.stop(); App.songs.clear(); }

    /**
     * The from extra tells the screen where it was opened from; "more" is used where only testing
     * matters, while the launcher's values come from SplashActivity in the last test.
     */
    private ServerConfigActivity open(String from) {
        return Robolectric.buildActivity(ServerConfigActivity.class,
                new Intent(ctx, ServerConfigActivity.class).putExtra("from", from)).setup().get();
    }

    /**
     * Typing into the field and clicking Test only starts the check; its outcome shows up later as
     * a toast.
     */
    private static void test(ServerConfigActivity a, String url) {
        ((EditText) a.findViewById(R.id.etServerUrl)).setText(url);
        a.findViewById(R.id.btnTestServer).performClick();
    }

    @Test public void testSucceedsAgainstTheServerAndFailsOnAClosedPort() throws Exception {
        ServerConfigActivity a = open("more");
        test(a, "127.0.0.1:" + server.port() + "/");
        await("success", () -> ctx.getString(R.string.connection_success).equals(ShadowToast.getTextOfLatestToast()));
        String good = "http://127.0.0.1:" + server.port();
        assertEquals(good, AccountApi.getServerUrl(ctx));
        assertEquals("lan", Prefs.getString(ctx, "net_mode", ""));

        int closed;
        // Binding port 0 gets a free port and closing the socket at once leaves nothing listening
        // there, so the connection attempt is refused.
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        test(a, "http://127.0.0.1:" + closed);
        // Formatting the failure string with an empty reason and trimming it gives its fixed
        // prefix, which the toast must start with whatever reason follows.
        String failed = ctx.getString(R.string.connection_failed, "").trim();
        await("failure", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(failed));
        // A failed test puts the last good address back instead of keeping the typed one.
        assertEquals(good, AccountApi.getServerUrl(ctx));

        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);   // answers without "ok"
        // The handler replies 200 with the 2-byte body {} and closes; the expected toast is the
        // failure string with that body as its reason.
        other.createContext("/", ex -> { ex.sendResponseHeaders(200, 2); ex.getResponseBody().write("{}".getBytes()); ex.close(); });
        other.start();
        test(a, "http://127.0.0.1:" + other.getAddress().getPort());
        await("refusal", () -> ctx.getString(R.string.connection_failed, "{}").equals(ShadowToast.getTextOfLatestToast()));
        other.stop(0);
        assertEquals(good, AccountApi.getServerUrl(ctx));
    }

    @Test public void testAnsweredAfterARotationRestoresTheOldAddress() throws Exception {
        String good = "http://127.0.0.1:" + server.port();
        AccountApi.setServerUrl(ctx, good);
        // The latch holds the slow handler until the activity has been recreated, so its answer
        // can only arrive after the rotation.
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);   // fails once released
        slow.createContext("/", ex -> {
            try { answer.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            // A length of -1 sends no body, and status 500 makes the held test fail once the latch
            // is released.
            ex.sendResponseHeaders(500, -1); ex.close();
        });
        slow.start();
        ActivityController<ServerConfigActivity> c = Robolectric.buildActivity(ServerConfigActivity.class,
                new Intent(ctx, ServerConfigActivity.class).putExtra("from", "more")).setup();
        test(c.get(), "http://127.0.0.1:" + slow.getAddress().getPort());
        // The progress dialog of the first activity instance is captured before recreate so its
        // state can be checked once that instance is gone.
        android.app.Dialog pd = latestDialog();
        c.recreate();
        assertFalse(pd.isShowing());
        answer.countDown();
        // Even with the original activity destroyed, the late failure must still restore the
        // address saved before the test.
        await("restored", () -> good.equals(AccountApi.getServerUrl(ctx)));
        slow.stop(0);
    }

    @Test public void saveRefusesAnEmptyFieldAndFromTheLauncherOpensTheLogin() {
        ServerConfigActivity empty = open("more");
        ((EditText) empty.findViewById(R.id.etServerUrl)).setText("");
        empty.findViewById(R.id.btnSaveServer).performClick();
        assertEquals(ctx.getString(R.string.server_url_hint), ShadowToast.getTextOfLatestToast());
        assertFalse(empty.isFinishing());

        String[] froms = {"online", "wan"};
        // Item 0 of the launcher's Online choice leads to from=online and mode lan, item 1 to
        // from=wan and mode wan.
        for (int item = 0; item < 2; item++) {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            splash.findViewById(R.id.btnOnline).performClick();
            AlertDialog choice = (AlertDialog) latestDialog();
            // performItemClick with a null view and the item as both position and id fires the
            // list's click listener as a tap would.
            choice.getListView().performItemClick(null, item, item);
            Intent cfg = shadowOf(splash).getNextStartedActivity();
            assertEquals(froms[item], cfg.getStringExtra("from"));

            ServerConfigActivity a = Robolectric.buildActivity(ServerConfigActivity.class, cfg).setup().get();
            ((EditText) a.findViewById(R.id.etServerUrl)).setText("127.0.0.1:" + server.port());
            a.findViewById(R.id.btnSaveServer).performClick();
            assertEquals(item == 0 ? "lan" : "wan", Prefs.getString(ctx, "net_mode", ""));
            assertTrue(a.isFinishing());
            // Save finishes the config screen and starts MainActivity with autoLogin set.
            Intent main = shadowOf(a).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            assertTrue(main.getBooleanExtra("autoLogin", false));
            if (item == 0) {
                // Only the first pass opens the main screen: its login dialog holds two text
                // fields, and the preset library of at least three songs loads in the background.
                Robolectric.buildActivity(MainActivity.class, main).setup();
                assertEquals(2, inDialog(EditText.class).size());     // the login form
                await("library", () -> App.songs.size() >= 3);
            }
        }
        // The WAN address kept after the second pass is the normalised form of the typed host and
        // port.
        assertEquals("http://127.0.0.1:" + server.port(), AccountApi.getWanUrl(ctx));
    }
}

/*
 * Shared steps of the main-screen, chart-screen and server-config tests: waiting for the app's
 * worker threads while the main looper runs, content URIs the pickers "return", the song cards a
 * strip shows in screen order, views of a dialog, a screen's button text colour, and a PCM click
 * track for the media shadows.
 */
package com.example.musicgame;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

final class MainScreenSupport {
    private MainScreenSupport() {}

    /** Runs the main looper until cond holds (worker threads post their results to it). */
    static void await(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** A content URI named like a picked file, serving data. */
    static Uri content(String name, byte[] data) {
        Uri u = Uri.parse("content://mainscreen.test/docs/" + name);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(u, () -> new ByteArrayInputStream(data));
        return u;
    }

    /** Titles of the cards a strip shows, in screen order. */
    static List<String> titles(View strip) {
        List<SongCardView> cards = find(strip, SongCardView.class);
        cards.sort(Comparator.comparingInt(c -> c.getLeft() + c.getTop()));
        List<String> out = new ArrayList<>();
        for (SongCardView c : cards) out.add(App.songs.get(c.getSongIndex()).title);
        return out;
    }

    static <T extends View> List<T> find(View root, Class<T> cls) {
        List<T> out = new ArrayList<>();
        if (cls.isInstance(root) && root.getVisibility() == View.VISIBLE) out.add(cls.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(find(g.getChildAt(i), cls));
        }
        return out;
    }

    /** Every button on the screen has the main screen's dark text, readable on the pale btn_3d placeholders. */
    static void assertDarkButtonText(Activity a) {
        for (Button b : find(a.getWindow().getDecorView(), Button.class))
            assertEquals(b.getText().toString(), 0xFF1B1B24, b.getCurrentTextColor());
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the latest dialog; its handler runs on the next looper turn. */
    static void press(int which) {
        ShadowLooper.idleMainLooper();
        ((android.app.AlertDialog) latestDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Views of type cls in the latest dialog. */
    static <T extends View> List<T> inDialog(Class<T> cls) {
        ShadowLooper.idleMainLooper();
        return find(latestDialog().getWindow().getDecorView(), cls);
    }

    /** 16-bit mono PCM: a short tick on every beat at bpm. */
    static byte[] clickTrack(double bpm, int seconds, int rate) {
        byte[] pcm = new byte[rate * seconds * 2];
        int beat = (int) Math.round(rate * 60.0 / bpm);
        for (int i = 0; i < rate * seconds; i++) {
            int inBeat = i % beat;
            short v = inBeat < rate / 100 ? (short) (Math.sin(i * 0.3) * 20000 * (1 - inBeat / (rate / 100.0))) : 0;
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        return pcm;
    }
}

/*
 * Checks two helpers against the shared song list and app storage: ScoreStore keeps each recorded
 * play and RatingManager rates from the best one, and CoverLoader scales, caches and blurs covers.
 * The rating test fills App.songs by hand and empties it again, because the rating is worked out
 * from the songs in that static list. The cover test writes a real PNG to a temp file, so that
 * file:, uri: and cached loads read actual image bytes.
 */
package com.example.musicgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 2, jobs 5 and 6: local score history and rating, and covers from every source kind. */
@RunWith(RobolectricTestRunner.class)
public class ScoresAndCoversTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void recordedScoreIsInHistoryAndRaisesRating() {
        App.songs.clear();
        // The rating only counts songs in App.songs, so this single level-10 chart is the only one
        // that can score.
        Song s = new Song("S", "", "asset:s.mp3");
        Chart c = new Chart();
        c.source = "asset:s.mc";
        c.difficulty = 10;
        s.charts.add(c);
        App.songs.add(s);
        assertEquals(0, RatingManager.computeRating(ctx));

        ScoreStore.record(ctx, c.source, "hard", 1.25f, 900000, 95.0);
        // Recorded second, so it becomes the newest entry; history lists it first, before the
        // better first play.
        ScoreStore.record(ctx, c.source, "normal", 1.0f, 500000, 60.0);
        List<ScoreStore.Entry> h = ScoreStore.history(ctx, c.source);
        assertEquals(2, h.size());
        assertEquals(500000, h.get(0).score);   // newest first
        ScoreStore.Entry best = h.get(1);
        assertEquals(900000, best.score);
        assertEquals(95.0, best.acc, 0);
        assertEquals("hard", best.judge);
        assertEquals(1.25f, best.tempo, 0);
        // Lv.10 at the best accuracy, 95%, counts 9.5, shown ×10; the worse later play does not lower it.
        assertEquals(95, RatingManager.computeRating(ctx));
        App.songs.clear();
    }

    @Test
    public void coversLoadFromEverySourceKind() throws Exception {
        File f = File.createTempFile("cover", ".png");
        // A 300x200 image loaded at 150 comes back 150x100, so the 3:2 shape is kept.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", f);
        String file = "file:" + f.getAbsolutePath();
        Bitmap b = CoverLoader.load(ctx, file, 150);
        assertEquals(150, b.getWidth());
        assertEquals(100, b.getHeight());
        // Another load at the same size comes back as the same cached bitmap, but a load at
        // another size (720) has nothing cached yet.
        assertSame(b, CoverLoader.peek(file, 150));
        assertNull(CoverLoader.peek(file, 720));

        assertNotNull(CoverLoader.load(ctx, "uri:" + Uri.fromFile(f), 720));
        assertNotNull(CoverLoader.load(ctx, "asset:kyubibi.jpg", 720));
        assertNotNull(CoverLoader.load(ctx, "drawable:default_cover", 720));
        // Null, empty, missing file, asset or drawable, and an http source each give null instead
        // of throwing.
        for (String missing : new String[]{null, "", "file:/no/such.png", "asset:no_such.jpg",
                "drawable:no_such", "http://x/y.png"}) {
            assertNull(missing, CoverLoader.load(ctx, missing, 720));
        }

        // Radius 0 keeps the cover sharp; a blur works on a smaller copy and leaves the cover alone.
        assertSame(b, ((BitmapDrawable) CoverLoader.blur(ctx, b, 0f, 0f)).getBitmap());
        Bitmap soft = ((BitmapDrawable) CoverLoader.blur(ctx, b, 4f, 0f)).getBitmap();
        // A blur of radius 4 works on a copy a fifth as wide, 150 down to 30.
        assertEquals(30, soft.getWidth());
        assertFalse(b.isRecycled());
        assertEquals(150, b.getWidth());
    }
}

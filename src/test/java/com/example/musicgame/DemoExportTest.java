/*
 * Issue 4, job 8: the demo-video screen, opened as the chart screen opens it (songIndex,
 * chartIndex), previews each mode and exports an MP4 through VideoExporter and Mp4Audio. The host's
 * codecs are Robolectric's MediaCodec/MediaMuxer shadows: the test registers the song's PCM with
 * the extractor, an AAC encoder that emits one packet per PCM buffer (and its csd-0), and an H.264
 * encoder with frame-sized buffers that emits one byte per frame; the shadow muxer writes the
 * samples to the file.
 */
package com.example.musicgame;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaFormat;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class DemoExportTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before public void setUp() {
        App.songs.clear();
        String audio = new File(ctx.getFilesDir(), "osz/demo.wav").getPath();    // an imported song's file: audio
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(audio),
                MediaFormat.createAudioFormat("audio/raw", 44100, 1), MainScreenSupport.clickTrack(120, 3, 44100));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 64,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override public void process(ByteBuffer in, ByteBuffer out) {
                        if (in.hasRemaining()) out.put(new byte[]{0x21, 0x10, 0x04});
                        in.position(in.limit());
                    }
                    @Override public void onConfigured(MediaFormat f, android.view.Surface s, android.media.MediaCrypto c, int flags) {
                        f.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0x12, 0x08}));
                    }
                }));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1920 * 1080 * 3 / 2, 64,
                (in, out) -> { out.put((byte) 0x65); in.position(in.limit()); }));

        Song song = new Song("Demo", "Artist", "file:" + audio);
        for (int mode = 1; mode <= 4; mode++) song.charts.add(chart(mode == 1 ? -1 : mode, mode == 1 ? 2 : 20));
        App.songs.add(song);
    }

    @After public void tearDown() {
        App.songs.clear();
        ShadowMediaCodec.clearCodecs();
    }

    /** A chart of the mode (-1 lanes) with a note every half second up to `seconds`. */
    private Chart chart(int playMode, double seconds) {
        Chart c = new Chart();
        c.title = "Demo";
        c.playMode = playMode;
        c.columnCount = playMode < 0 ? 4 : 1;
        c.notes = new ArrayList<>();
        for (double t = 0.5; t <= seconds; t += 0.5) {
            Note n = new Note((int) (t * 2) % c.columnCount, 0, t, t);
            n.x = 100; n.y = 100;
            c.notes.add(n);
        }
        c.refreshDerived();
        c.source = SongStore.saveChartToFile(ctx, c);
        return c;
    }

    /** The host has no MediaStore: a stand-in for its video table with one entry (its bytes go to a registered stream). */
    public static class Gallery extends ContentProvider {
        static final Uri ENTRY = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "1");
        final ContentValues values = new ContentValues();
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues v) { values.putAll(v); return ENTRY; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { values.putAll(v); return 1; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
    }

    private DemoExportActivity open(int chartIndex) {
        Intent i = new Intent(ctx, DemoExportActivity.class).putExtra("songIndex", 0).putExtra("chartIndex", chartIndex);
        return Robolectric.buildActivity(DemoExportActivity.class, i).setup().visible().get();
    }

    private static String status(DemoExportActivity a) {
        return ((TextView) a.findViewById(R.id.demoStatus)).getText().toString();
    }

    @Test public void previewsEachModeExportsAnMp4AndBackCancels() {
        Class<?>[] modeRenderers = {null, DemoRendererModes.Taiko.class, DemoRendererModes.Osu.class, DemoRendererModes.Catch.class};
        for (int i = 0; i < 4; i++) {
            DemoPreviewView preview = open(i).findViewById(R.id.demoPreview);
            preview.draw(new Canvas(Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888)));
            assertEquals("", preview.lastErrorText());
            DemoRenderer r = ReflectionHelpers.getField(preview, "renderer");
            Object mode = ReflectionHelpers.getField(r, "modeDemo");
            assertEquals(modeRenderers[i], mode == null ? null : mode.getClass());
        }

        Gallery gallery = Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        ByteArrayOutputStream mp4 = new ByteArrayOutputStream();
        shadowOf(ctx.getContentResolver()).registerOutputStream(Gallery.ENTRY, mp4);
        DemoExportActivity a = open(0);                                         // 2 s lane chart, 30 s / 720p / 30 fps
        a.findViewById(R.id.btnDemoExport).performClick();
        String done = ctx.getString(R.string.demo_export_done, "");
        MainScreenSupport.await("export", () -> status(a).startsWith(done.substring(0, done.length() - 2)));
        assertTrue(status(a), status(a).contains(ctx.getString(R.string.demo_saved_gallery)));
        assertFalse(status(a), status(a).contains(ctx.getString(R.string.demo_audio_missing)));
        assertTrue(gallery.values.getAsString(MediaStore.Video.Media.DISPLAY_NAME).startsWith("Flariance_Demo_"));
        assertEquals(0, (int) gallery.values.getAsInteger(MediaStore.Video.Media.IS_PENDING));
        assertTrue(mp4.size() > 60);                                 // 60 video samples plus the audio

        DemoExportActivity b = open(1);                                         // 20 s taiko chart
        b.findViewById(R.id.btnDemoExport).performClick();
        b.findViewById(R.id.btnDemoBack).performClick();
        MainScreenSupport.await("cancel", () -> status(b).equals(ctx.getString(R.string.demo_export_cancelled)));
        assertFalse(b.isFinishing());
    }

    /**
     * A playing preview draws a whole frame even when it comes under 32 ms after the last; the
     * progress track keeps its own paint whatever the playfield drew; a taiko drum roll shows while
     * its tail is on screen, and so does a long catch juice stream.
     */
    @Test public void framesDrawInFull() {
        DemoPreviewView preview = open(0).findViewById(R.id.demoPreview);
        preview.setPlaying(true);
        int[] texts = new int[1];
        Canvas counting = new Canvas() { @Override public void drawText(String t, float x, float y, Paint p) { texts[0]++; } };
        preview.draw(counting);
        int first = texts[0];
        texts[0] = 0;
        preview.draw(counting);                                  // at once: under 32 ms later
        assertTrue(first > 0);
        assertEquals(first, texts[0]);

        DemoRendererModes.Base osu = DemoRendererModes.create(ctx, chart(3, 4), "T", "A", null, 800, 480);
        int[] track = new int[2];
        for (int i = 0; i < 2; i++) {
            int frame = i;
            osu.draw(new Canvas() {
                boolean seen;
                @Override public void drawRect(float l, float t, float r, float b, Paint p) {
                    if (!seen && l == 0 && t == 0 && r == 800) { seen = true; track[frame] = p.getColor(); }
                }
            }, 1.1 + 0.2 * i);
        }
        assertEquals(track[0], track[1]);

        Chart taiko = new Chart();
        taiko.playMode = 2;
        taiko.columnCount = 1;
        taiko.notes = new ArrayList<>();
        Note roll = new Note(0, 0, 1.0, 5.0);
        roll.kind = Note.KIND_ROLL;
        taiko.notes.add(roll);
        taiko.refreshDerived();
        int[] bars = new int[1];
        DemoRendererModes.create(ctx, taiko, "T", "A", null, 800, 480).draw(new Canvas() {
            @Override public void drawRoundRect(RectF r, float rx, float ry, Paint p) { bars[0]++; }
        }, 3.0);                                                 // start off the left edge, tail on screen
        assertEquals(1, bars[0]);

        Chart fruits = new Chart();
        fruits.playMode = 4;
        fruits.columnCount = 1;
        fruits.notes = new ArrayList<>();
        Note juice = new Note(0, 0, 1.0, 3.0);
        juice.kind = 1;
        juice.sliderX = new float[]{20, 60, 100, 140, 180};
        juice.sliderY = new float[]{100, 100, 100, 100, 100};
        fruits.notes.add(juice);
        fruits.refreshDerived();
        int[] drops = new int[1];
        DemoRendererModes.create(ctx, fruits, "T", "A", null, 800, 480).draw(new Canvas() {
            @Override public void drawCircle(float x, float y, float r, Paint p) { if (p.getColor() == 0xCCFFD24D) drops[0]++; }
        }, 2.5);                                                 // a juice stream 1.5 s after its start
        assertTrue(drops[0] > 0);
    }
}

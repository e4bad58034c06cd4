package com.example.musicgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaFormat;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** Job 11: the tempo and first beat of a generated click track; failure on a source without audio. */
@RunWith(RobolectricTestRunner.class)
public class BpmDetectorTest {

    /** 16-bit mono PCM: a 15 ms 1 kHz click every 60/bpm seconds from `first`. */
    static byte[] clickTrack(double bpm, double first, double seconds, int rate) {
        int n = (int) (seconds * rate);
        byte[] pcm = new byte[n * 2];
        for (double t = first; t < seconds; t += 60 / bpm) {
            int s0 = (int) (t * rate);
            for (int i = 0; i < rate * 0.015 && s0 + i < n; i++) {
                short v = (short) (20000 * Math.sin(2 * Math.PI * 1000 * i / rate) * (1 - i / (rate * 0.015)));
                pcm[2 * (s0 + i)] = (byte) v;
                pcm[2 * (s0 + i) + 1] = (byte) (v >> 8);
            }
        }
        return pcm;
    }

    @Test
    public void findsTempoAndFirstBeatOfClickTrack() {
        Context ctx = RuntimeEnvironment.getApplication();
        Uri uri = Uri.parse("content://test/click132.wav");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(ctx, uri),
                MediaFormat.createAudioFormat("audio/raw", 44100, 1), clickTrack(132, 0.3, 12, 44100));

        BpmDetector.BpmResult r = BpmDetector.detectDetailed(ctx, uri);
        assertTrue(r.ok);
        assertEquals(132, r.bpm, 0.5);
        assertEquals(0.3, r.offset, 0.015);
        assertTrue(r.instability < 5);

        BpmDetector.BpmResult none = BpmDetector.detectDetailed(ctx, Uri.parse("content://test/none.wav"));
        assertNotNull(none);
        assertFalse(none.ok);
        assertEquals(-1, BpmDetector.detect(ctx, Uri.parse("content://test/none.wav")), 0);
    }
}

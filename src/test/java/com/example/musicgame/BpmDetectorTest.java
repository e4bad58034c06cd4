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

    @Test
    public void findsTempoAndFirstBeatOfClickTrack() {
        Context ctx = RuntimeEnvironment.getApplication();
        Uri uri = Uri.parse("content://test/click132.wav");
        // 0.3 s of silence, then a click on every beat.
        byte[] clicks = MainScreenSupport.clickTrack(132, 12, 44100);
        byte[] pcm = new byte[2 * 13230 + clicks.length];
        System.arraycopy(clicks, 0, pcm, 2 * 13230, clicks.length);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(ctx, uri),
                MediaFormat.createAudioFormat("audio/raw", 44100, 1), pcm);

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

/*
 * Estimates the tempo and the first-beat offset of a song. The first audio track is decoded to
 * 16-bit PCM with MediaExtractor/MediaCodec, as Mp4Audio does, mixed to mono and reduced to about
 * 11 kHz, for at most MAX_SECONDS. An onset curve (the rise in frame energy) is autocorrelated;
 * the beat period is the lag whose multiples line up best, weighted towards 120 BPM so that half
 * and double tempos lose, then refined on a fine grid. The offset is the phase of the beat grid
 * that collects the most onset energy, and instability is how far the onsets stray from that grid.
 */
package com.example.musicgame;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class BpmDetector {

    private static final String TAG = "BpmDetector";
    private static final long TIMEOUT_US = 10_000;
    /** Analysis cap: the start of a song is enough to find its tempo. */
    private static final double MAX_SECONDS = 90;
    private static final int TARGET_RATE = 11025;
    /** Onset frame length in (reduced) samples, about 5.8 ms at 11 kHz. */
    private static final int HOP = 64;
    private static final double MIN_BPM = 60, MAX_BPM = 200;

    /** Result of {@link #detectDetailed}: ok=false means no tempo could be found. */
    public static final class BpmResult {
        public boolean ok;
        public double bpm;
        /** Audio time of the first beat, in seconds, 0 ≤ offset &lt; 60/bpm. */
        public double offset;
        /** Mean distance of the onsets from the beat grid, in percent of a beat. */
        public double instability;
    }

    private BpmDetector() {}

    /** BPM of an asset, or -1 when none is found. The descriptor stays open. */
    public static double detect(AssetFileDescriptor afd) {
        MediaExtractor ex = new MediaExtractor();
        try {
            ex.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            BpmResult r = analyze(ex);
            return r.ok ? r.bpm : -1;
        } catch (Throwable t) {
            Log.w(TAG, "detect failed", t);
            return -1;
        } finally {
            try { ex.release(); } catch (Throwable ignored) {}
        }
    }

    /** BPM of a content/file URI, or -1 when none is found. */
    public static double detect(Context ctx, Uri uri) {
        BpmResult r = detectDetailed(ctx, uri);
        return r.ok ? r.bpm : -1;
    }

    /** Tempo, offset and instability of a URI; never throws and never returns null. */
    public static BpmResult detectDetailed(Context ctx, Uri uri) {
        MediaExtractor ex = new MediaExtractor();
        try {
            ex.setDataSource(ctx, uri, null);
            return analyze(ex);
        } catch (Throwable t) {
            Log.w(TAG, "detect failed", t);
            return new BpmResult();
        } finally {
            try { ex.release(); } catch (Throwable ignored) {}
        }
    }

    private static BpmResult analyze(MediaExtractor ex) throws Exception {
        int[] rate = new int[1];
        float[] mono = decode(ex, rate);
        return mono == null ? new BpmResult() : analyze(mono, rate[0]);
    }

    /** Tempo analysis of mono samples at the given rate. */
    static BpmResult analyze(float[] mono, int rate) {
        BpmResult r = new BpmResult();
        double frameRate = rate / (double) HOP;
        float[] env = onsets(mono);
        if (env.length < frameRate * 3) return r;   // under three seconds: nothing to measure

        int minLag = (int) Math.floor(frameRate * 60 / MAX_BPM);
        int maxLag = (int) Math.ceil(frameRate * 60 / MIN_BPM);
        int acLen = Math.min(env.length - 1, maxLag * 8 + 2);
        double[] ac = new double[acLen + 1];
        for (int lag = 0; lag <= acLen; lag++) {
            double s = 0;
            for (int i = lag; i < env.length; i++) s += env[i] * env[i - lag];
            ac[lag] = s / (env.length - lag);
        }
        if (ac[0] <= 0) return r;                   // silence

        // Lags in 1/50 frame steps: onset peaks are narrow, and the eighth multiple of a lag
        // rounded to whole frames would already miss them.
        double best = -1, bestLag = 0;
        for (double lag = minLag; lag <= maxLag; lag += 0.02) {
            double s = combScore(ac, lag, frameRate);
            if (s > best) { best = s; bestLag = lag; }
        }
        if (best <= 0) return r;

        // Phase: the grid position collecting the most onset energy.
        int period = (int) Math.round(bestLag);
        double bestPhase = 0, bestSum = -1;
        for (int p = 0; p < period; p++) {
            double s = 0;
            for (double t = p; Math.round(t) < env.length; t += bestLag) s += env[(int) Math.round(t)];
            if (s > bestSum) { bestSum = s; bestPhase = p; }
        }

        // Instability: onset peaks' distance from the nearest grid line, weighted by strength.
        float max = 0;
        for (float v : env) max = Math.max(max, v);
        double dev = 0, weight = 0;
        for (int i = 1; i + 1 < env.length; i++) {
            if (env[i] < max * 0.3f || env[i] < env[i - 1] || env[i] < env[i + 1]) continue;
            double ph = ((i - bestPhase) % bestLag + bestLag) % bestLag;
            dev += Math.min(ph, bestLag - ph) * env[i];
            weight += env[i];
        }

        r.bpm = 60.0 * frameRate / bestLag;
        r.offset = bestPhase / frameRate;
        r.instability = weight > 0 ? dev / weight / bestLag * 100 : 0;
        r.ok = r.bpm > 0 && !Double.isInfinite(r.bpm);
        return r;
    }

    /**
     * Mean autocorrelation at the first eight multiples of a lag (linearly interpolated), times a
     * log-normal preference for tempos near 120 BPM, so that half and double tempos lose.
     */
    private static double combScore(double[] ac, double lag, double frameRate) {
        double s = 0;
        int n = 0;
        for (int k = 1; k <= 8; k++) {
            double x = lag * k;
            int i = (int) x;
            if (i + 1 >= ac.length) break;
            double f = x - i;
            s += ac[i] * (1 - f) + ac[i + 1] * f;
            n++;
        }
        if (n == 0) return 0;
        double octaves = Math.log(60.0 * frameRate / lag / 120.0) / Math.log(2);
        return s / n * Math.exp(-0.5 * octaves * octaves);
    }

    /** Positive rise of the frame energy (log-compressed), one value per HOP samples. */
    private static float[] onsets(float[] mono) {
        int n = mono.length / HOP;
        float[] e = new float[n];
        for (int f = 0; f < n; f++) {
            double s = 0;
            for (int i = f * HOP; i < (f + 1) * HOP; i++) s += mono[i] * mono[i];
            e[f] = (float) Math.log1p(1000 * s / HOP);
        }
        // The audio is taken to start from silence, so a beat right at 0 counts as an onset.
        float[] env = new float[n];
        for (int f = 0; f < n; f++) env[f] = Math.max(0f, e[f] - (f > 0 ? e[f - 1] : 0f));
        return env;
    }

    /**
     * Decodes the first audio track to mono floats at about TARGET_RATE; null when there is no
     * audio track or no sound came out. rate[0] receives the reduced sample rate.
     */
    static float[] decode(MediaExtractor ex, int[] rate) throws Exception {
        int track = -1;
        MediaFormat inFmt = null;
        for (int i = 0; i < ex.getTrackCount(); i++) {
            MediaFormat f = ex.getTrackFormat(i);
            String mime = f.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) { track = i; inFmt = f; break; }
        }
        if (track < 0) return null;
        int sr = inFmt.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? inFmt.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 44100;
        int ch = inFmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? inFmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 2;
        ex.selectTrack(track);
        MediaCodec dec = MediaCodec.createDecoderByType(inFmt.getString(MediaFormat.KEY_MIME));
        try {
            inFmt.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
            dec.configure(inFmt, null, null, 0);
            dec.start();
            Pcm out = null;
            MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
            boolean inEof = false;
            int idle = 0;
            while (idle < 400) {
                boolean progress = false;
                if (!inEof) {
                    int ii = dec.dequeueInputBuffer(TIMEOUT_US);
                    if (ii >= 0) {
                        ByteBuffer ib = dec.getInputBuffer(ii);
                        int n = -1;
                        if (ib != null) { ((Buffer) ib).clear(); n = ex.readSampleData(ib, 0); }
                        if (n < 0 || (out != null && out.seconds() > MAX_SECONDS)) {
                            dec.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inEof = true;
                        } else {
                            dec.queueInputBuffer(ii, 0, n, ex.getSampleTime(), 0);
                            ex.advance();
                        }
                        progress = true;
                    }
                }
                int oi = dec.dequeueOutputBuffer(bi, inEof ? TIMEOUT_US : 0);
                if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat of = dec.getOutputFormat();
                    if (of.containsKey(MediaFormat.KEY_SAMPLE_RATE)) sr = of.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    if (of.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) ch = of.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    progress = true;
                } else if (oi >= 0) {
                    if (out == null) out = new Pcm(sr, ch);
                    ByteBuffer ob = dec.getOutputBuffer(oi);
                    if (ob != null && bi.size > 0) {
                        ((Buffer) ob).position(bi.offset);
                        ((Buffer) ob).limit(bi.offset + bi.size);
                        out.add(ob.order(ByteOrder.LITTLE_ENDIAN));
                    }
                    dec.releaseOutputBuffer(oi, false);
                    if ((bi.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                    progress = true;
                }
                idle = progress ? 0 : idle + 1;
            }
            if (out == null || out.size == 0) return null;
            rate[0] = out.rate();
            return java.util.Arrays.copyOf(out.data, out.size);
        } finally {
            try { dec.stop(); } catch (Throwable ignored) {}
            try { dec.release(); } catch (Throwable ignored) {}
        }
    }

    /** Mono accumulator that averages every `step` input frames into one sample. */
    private static final class Pcm {
        final int ch, step, srcRate;
        float[] data = new float[1 << 16];
        int size;
        double acc; int accN;

        Pcm(int srcRate, int ch) {
            this.srcRate = srcRate;
            this.ch = Math.max(1, ch);
            step = Math.max(1, Math.round(srcRate / (float) TARGET_RATE));
        }

        int rate() { return srcRate / step; }
        double seconds() { return size / (double) rate(); }

        void add(ByteBuffer b) {
            while (b.remaining() >= 2 * ch) {
                double s = 0;
                for (int c = 0; c < ch; c++) s += b.getShort();
                acc += s / ch / 32768.0;
                if (++accN < step) continue;
                if (size == data.length) data = java.util.Arrays.copyOf(data, size * 2);
                data[size++] = (float) (acc / accN);
                acc = 0; accN = 0;
            }
        }
    }
}

/*
 * Plays one compressed audio file as game music and reports a playback clock, decoding on a
 * background thread. prepare opens the source with MediaExtractor, picks the first audio track,
 * starts a MediaCodec decoder and launches a worker that runs decodeLoop. The worker waits while
 * paused, feeds samples to the codec and writes decoded PCM into a streaming AudioTrack that
 * ensureTrack creates on demand. Caller threads and the worker share the volatile transport and
 * clock fields, and lock guards pause and seek changes and wakes the waiting worker. Calls go
 * setDataSource, prepare, start, and release ends everything.
 */
package com.example.musicgame;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.FileDescriptor;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class PcmPlayer {
    private static final String TAG = "PcmPlayer";
    /** Verbose tracing switch; must stay false in shipping builds. */
    static final boolean DBG = false;

    /**
     * Used only to open a Uri source in prepare.
     */
    private Context ctx;
    private AssetFileDescriptor afd;
    /**
     * prepare checks these in a fixed order: file descriptor first, then Uri, then path, so a
     * descriptor from either overload wins over the others.
     */
    private android.net.Uri srcUri; private String srcPath; private FileDescriptor srcFd; private long srcFdOff,srcFdLen;

    private MediaExtractor extractor;
    private MediaCodec codec;
    private AudioTrack track;
    private Thread worker;

    /**
     * Cleared only by release; the worker loop and writePcm stop when it goes false.
     */
    private volatile boolean running;
    private volatile boolean paused;
    /**
     * True between start and stop; ensureTrack plays a newly built track only while it is set.
     */
    private volatile boolean started;
    private volatile boolean decodedEos;
    private volatile boolean completionFired;
    private boolean released;

    // ---- clock / timing state ----
    /** ms position of the first PCM written to the current track. -1 = unset. */
    private volatile double baseMs = -1;
    /** frames written to the current track. */
    private volatile long writtenFrames;
    /** PCM before this PTS is discarded (seek sync). */
    private volatile long discardUntilUs = -1;
    /** request seek to this PTS (worker does it). */
    private volatile long seekRequestUs = -1;
    /** position to report while paused. */
    private volatile double pausedPosMs = -1;
    /** playback speed multiplier. */
    private double speed = 1.0;

    private int streamType = AudioManager.STREAM_MUSIC;
    private float volume = 1f;

    // metadata
    private volatile double durationMs;
    /**
     * Defaults used until the container format or the decoder's output format supplies real
     * values.
     */
    private int sampleRate = 44100, channels = 2, pcmEncoding = AudioFormat.ENCODING_PCM_16BIT;
    private int trackBufferBytes;

    private final Object lock = new Object();
    /**
     * Each dequeue waits at most 10 ms, so the loop rechecks seek and pause flags often.
     */
    private static final long TIMEOUT_US = 10_000;
    /**
     * Reused for every timestamp query rather than allocated per call.
     */
    private final AudioTimestamp ts = new AudioTimestamp();

    /**
     * Keeps the application context rather than c itself.
     */
    public PcmPlayer(Context c) { ctx = c.getApplicationContext(); }

    // ---------- data source (MediaPlayer-compatible) ----------
    public void setDataSource(AssetFileDescriptor afd) { this.afd = afd; srcFd = afd.getFileDescriptor(); srcFdOff = afd.getStartOffset(); srcFdLen = afd.getLength(); }
    /**
     * Unlike the AssetFileDescriptor overload this leaves afd null, so release does not close this
     * descriptor.
     */
    public void setDataSource(FileDescriptor fd, long off, long len) { srcFd=fd; srcFdOff=off; srcFdLen=len; }
    /**
     * The Context argument is not stored; prepare opens the Uri with the constructor's application
     * context.
     */
    public void setDataSource(Context c, android.net.Uri uri) { srcUri = uri; }
    public void setDataSource(String p) { srcPath = p; }
    public void setAudioStreamType(int s) { streamType = s; }

    // ---------- open ----------
    public void prepare() throws Exception { if (!prepare(false)) throw new Exception("prepare failed"); }

    /** @return true once prepared; failures are thrown. */
    private boolean prepare(boolean probeOnly) throws Exception {
        // A failed setDataSource releases the extractor before rethrowing, so a failed prepare
        // leaves no extractor open.
        extractor = new MediaExtractor();
        try {
            if (srcFd != null) extractor.setDataSource(srcFd, srcFdOff, srcFdLen);
            else if (srcUri != null) extractor.setDataSource(ctx, srcUri, null);
            else if (srcPath != null) extractor.setDataSource(srcPath);
            else throw new Exception("no data source");
        } catch (Exception e) { safeReleaseExtractor(); throw e; }

        // Takes the first track whose MIME type starts with audio/; any later audio tracks are
        // ignored.
        int audioTrack = -1; MediaFormat fmt = null;
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat f = extractor.getTrackFormat(i);
            String m = f.getString(MediaFormat.KEY_MIME);
            if (m != null && m.startsWith("audio/")) { audioTrack = i; fmt = f; break; }
        }
        if (audioTrack < 0 || fmt == null) { safeReleaseExtractor(); throw new Exception("no audio track"); }
        extractor.selectTrack(audioTrack);

        if (fmt.containsKey(MediaFormat.KEY_SAMPLE_RATE)) sampleRate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        if (fmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        if (fmt.containsKey(MediaFormat.KEY_PCM_ENCODING)) pcmEncoding = fmt.getInteger(MediaFormat.KEY_PCM_ENCODING);
        // KEY_DURATION is in microseconds, so 183000000 becomes 183000.0 ms.
        if (fmt.containsKey(MediaFormat.KEY_DURATION)) durationMs = fmt.getLong(MediaFormat.KEY_DURATION) / 1000.0;

        String mime = fmt.getString(MediaFormat.KEY_MIME);
        // The decoder gets the container format and no surface; later output format changes arrive
        // through INFO_OUTPUT_FORMAT_CHANGED and go to applyOutputFormat.
        codec = MediaCodec.createDecoderByType(mime);
        codec.configure(fmt, null, null, 0);
        codec.start();

        if (probeOnly) return true;

        // The track exists before the worker starts, and paused=true holds the worker at its gate
        // until start clears it.
        ensureTrack();
        running = true; paused = true;
        worker = new Thread(this::decodeLoop, "PcmPlayer");
        worker.setPriority(Thread.MAX_PRIORITY);
        worker.start();
        return true;
    }

    /**
     * Truncates to whole ms; 0 when the container gave no duration.
     */
    public int getDuration() { return (int) Math.max(0, durationMs); }

    // ---------- transport ----------
    public void start() {
        // Clearing pausedPosMs switches position reads back to the track clock, and notifyAll
        // wakes the worker in its pause gate.
        synchronized (lock) {
            if (released) return;
            started = true;
            paused = false;
            pausedPosMs = -1;
            if (track != null) {
                try { if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) track.play(); } catch (Exception ignored) {}
            }
            lock.notifyAll();
        }
    }
    public void pause() {
        synchronized (lock) {
            if (released || !started) return;
            if (paused) return;
            // The position is captured before the track pauses, so getCurrentPosition keeps
            // returning this value while paused.
            pausedPosMs = getCurrentPositionInternal();
            paused = true;
            if (track != null) { try { track.pause(); } catch (Exception ignored) {} }
            lock.notifyAll();
        }
    }
    public boolean isPlaying() { return started && !paused && !released; }

    /**
     * Pausing and flushing drops buffered PCM but keeps the codec, extractor and worker; the
     * worker parks at its pause gate. baseMs and writtenFrames are left as they are.
     */
    public void stop() {
        synchronized (lock) {
            started = false;
            paused = true;
            pausedPosMs = -1;
            if (track != null) {
                try { track.pause(); track.flush(); } catch (Exception ignored) {}
            }
            lock.notifyAll();
        }
    }

    public void release() {
        // running goes false before the notify so the worker leaves both the pause gate and its
        // loop; a worker still running after the 600 ms join returns from its catch blocks once
        // running is false.
        released = true;
        running = false;
        synchronized (lock) { lock.notifyAll(); }
        if (worker != null) {
            try { worker.join(600); } catch (InterruptedException ignored) {}
            worker = null;
        }
        safeReleaseTrack();
        safeReleaseCodec();
        safeReleaseExtractor();
        if (afd != null) { try { afd.close(); } catch (Exception ignored) {} afd = null; }
    }

    // ---------- volume / params ----------
    public void setVolume(float l, float r) {
        // The track takes one gain, so the louder value applies to both sides; (0.3, 0.8) sets
        // 0.8. It is also kept for tracks that ensureTrack builds later.
        volume = Math.max(l, r);
        if (track != null) { try { track.setVolume(volume); } catch (Exception ignored) {} }
    }
    public void setPlaybackParams(PlaybackParams pp) {
        if (pp == null) return;
        float s = 1f;
        try {
            s = pp.getSpeed();
        } catch (Exception ignored) {}
        // Speeds outside the open range 0.2 to 5, and NaN, fall back to 1; this clamped value
        // drives the position math, while the track still receives pp as given.
        if (!(s > 0.2f && s < 5f)) s = 1f;
        speed = s;
        if (track != null) {
            try { track.setPlaybackParams(pp); } catch (Exception ignored) {}
        }
    }

    // ---------- position / completion ----------
    /** Current playback position in ms (audio-track clock). */
    public long getCurrentPosition() {
        synchronized (lock) {
            return (long) getCurrentPositionInternal();
        }
    }
    /**
     * While paused the snapshot wins; otherwise frames played come from getTimestamp, extrapolated
     * to now, with getPlaybackHeadPosition as the fallback.
     */
    private double getCurrentPositionInternal() {
        if (pausedPosMs >= 0) return pausedPosMs;
        AudioTrack t = track;
        // Before any PCM is written baseMs is -1, so this returns 0.
        if (t == null || baseMs < 0) return Math.max(0, baseMs);
        double framesPlayed;
        boolean ok = false;
        try {
            if (t.getTimestamp(ts)) {
                long tsNs = System.nanoTime();
                // Example: framePosition 44100 stamped 0.05 s ago at 44100 Hz gives 44100 + 2205 =
                // 46305 frames.
                double d = (tsNs - ts.nanoTime) / 1e9;
                framesPlayed = ts.framePosition + d * sampleRate;
                ok = true;
            } else framesPlayed = t.getPlaybackHeadPosition();
        } catch (Exception e) { framesPlayed = 0; }
        if (!ok) {
            try { framesPlayed = t.getPlaybackHeadPosition(); } catch (Exception ignored) { }
        }
        if (framesPlayed < 0) framesPlayed = 0;
        // Frames become ms, divided by speed, offset by baseMs and raised by Sfx.latencyMs();
        // baseMs 10000 with 46305 frames at 44100 Hz and speed 1 gives 11050 plus that latency,
        // then capped at the duration.
        double ms = baseMs + (framesPlayed / sampleRate) * 1000.0 / speed + Sfx.latencyMs();
        if (durationMs > 0 && ms > durationMs) ms = durationMs;
        return Math.max(0, ms);
    }

    /** True once the track has fully played out. */
    public boolean isCompletion() { return completionFired; }

    // ---------- decode loop (worker) ----------
    private void decodeLoop() {
        // Each pass waits at the pause gate, runs any pending seek, queues at most one input
        // sample and drains at most one output buffer. The loop ends on release; on the
        // decoder's end-of-stream flag it waits for playout and flags completion, and it goes on
        // running so a later seekTo plays the song again.
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inputDone = false;
        while (running) {
            // ---- pause gate ----
            synchronized (lock) {
                while (running && paused) {
                    // The 200 ms timeout rechecks running and paused even without a notify.
                    try { lock.wait(200); } catch (InterruptedException ignored) {}
                }
                if (!running) break;
            }
            try {
                // ---- seek ----
                if (seekRequestUs >= 0) {
                    // The seek repositions the extractor, so input feeding is re-enabled, and
                    // continue returns to the pause gate first.
                    doSeekWork();
                    inputDone = false;
                    continue;
                }
                // ---- feed input ----
                if (!inputDone) {
                    int inIdx = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (inIdx >= 0) {
                        ByteBuffer ib = codec.getInputBuffer(inIdx);
                        if (ib != null) {
                            int size = extractor.readSampleData(ib, 0);
                            // A negative size means no samples remain; an empty buffer flagged
                            // END_OF_STREAM tells the decoder no more input follows, and feeding
                            // stops until a seek.
                            if (size < 0) {
                                codec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                inputDone = true;
                            } else {
                                codec.queueInputBuffer(inIdx, 0, size, extractor.getSampleTime(), 0);
                                extractor.advance();
                            }
                        }
                    }
                }
                // ---- drain output ----
                int outIdx = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    applyOutputFormat(codec.getOutputFormat());
                    continue;
                }
                if (outIdx >= 0) {
                    if (info.size > 0) {
                        ByteBuffer ob = codec.getOutputBuffer(outIdx);
                        if (ob != null) {
                            ((Buffer) ob).position(info.offset);
                            ((Buffer) ob).limit(info.offset + info.size);
                            // Copying lets the codec buffer be released right after writePcm; the
                            // blocking streaming write paces decoding to playback.
                            byte[] pcm = new byte[info.size];
                            ob.get(pcm);
                            writePcm(pcm, info.presentationTimeUs);
                        }
                    }
                    codec.releaseOutputBuffer(outIdx, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        decodedEos = true;
                        // natural EOS: wait for the played-out tail and complete, unless a seek
                        // came in meanwhile
                        waitForDrain();
                        synchronized (lock) {
                            if (seekRequestUs < 0) { completionFired = true; started = false; }
                        }
                    }
                }
            } catch (IllegalStateException e) {
                // codec released underneath us during shutdown
                if (!running) return;
                Log.w(TAG, "codec state: " + e.getMessage());
            } catch (Exception e) {
                if (!running) return;
                Log.w(TAG, "decode: " + e.getMessage());
            }
        }
    }

    private void writePcm(byte[] pcm, long ptsUs) {
        // After a seek, buffers earlier than the target are dropped; the first kept buffer clears
        // the filter and, when baseMs is unset, sets the clock base to its PTS. Seeking to 30000
        // ms from a sync frame at 28500 ms drops buffers until PTS reaches 30000000 us.
        if (discardUntilUs >= 0 && ptsUs < discardUntilUs) return; // pre-roll after seek
        discardUntilUs = -1;
        if (baseMs < 0) baseMs = ptsUs / 1000.0;
        ensureTrack();
        AudioTrack t = track;
        if (t == null) return;
        int off = 0;
        // 4 bytes per sample for float PCM, else 2; stereo 16-bit gives 4, so a 4096-byte write
        // counts 1024 frames.
        int frameBytes = (pcmEncoding == AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2) * channels;
        while (off < pcm.length && running) {
            int n = t.write(pcm, off, pcm.length - off);
            if (n < 0) { break; }
            off += n;
            writtenFrames += (n / frameBytes);
            // A pause mid-write waits for play to resume and then writes the rest of this
            // buffer; a seek drops it instead.
            if (paused) {
                synchronized (lock) { while (running && paused && seekRequestUs < 0) { try { lock.wait(200); } catch (InterruptedException ignored) {} } }
                if (seekRequestUs >= 0) break;
            }
        }
    }

    /** EOS drain: wait (bounded) until the track plays out everything we wrote. */
    private void waitForDrain() {
        // Polls every 20 ms for at most 1500 ms until the head reaches writtenFrames minus one, so
        // with 441000 frames written a head of 440999 is enough; release or a missing track ends
        // it early.
        long deadline = System.currentTimeMillis() + 1500;
        while (running && System.currentTimeMillis() < deadline) {
            AudioTrack t = track;
            if (t == null) break;
            long head;
            try { head = t.getPlaybackHeadPosition(); } catch (Exception e) { break; }
            if (head >= writtenFrames - 1 ) break;
            try { Thread.sleep(20); } catch (InterruptedException ignored) {}
        }
    }

    private void doSeekWork() {
        // Runs only on the worker. The request is read and cleared first, so a seekTo that arrives
        // after the clear is kept for the next pass.
        long targetUs = seekRequestUs;
        seekRequestUs = -1;
        // stop playing track
        try {
            if (track != null) {
                try { track.pause(); track.flush(); } catch (Exception ignored) {}
                safeReleaseTrack();
            }
            // Flushing the decoder drops pending input and output, and the extractor moves to the
            // nearest sync sample; decoded audio before the target is then discarded by writePcm
            // using the discardUntilUs that seekTo set.
            if (codec != null) codec.flush();
            if (extractor != null) extractor.seekTo(targetUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            writtenFrames = 0;
            baseMs = -1;
            // PCM before the target is dropped in writePcm
            ensureTrack();
        } catch (Exception e) {
            Log.w(TAG, "seek: " + e.getMessage());
            // Dropping the filter on failure lets the next decoded audio play instead of being
            // skipped.
            discardUntilUs = -1;
        }
    }

    // honours pause state
    public void seekTo(int ms) {
        if (released) return;
        // Clamps to 0 through duration minus 1 ms; 999999 on a 180000 ms file becomes 179999.
        int target = (int) Math.max(0, (durationMs > 0) ? Math.min(ms, durationMs - 1) : ms);
        synchronized (lock) {
            boolean wasPaused = paused;
            // A paused caller sees the target position at once; a playing one reads the track
            // clock again once new PCM arrives.
            pausedPosMs = wasPaused ? target : -1;
            paused = true;
            if (track != null) { try { track.pause(); } catch (Exception ignored) {} }
            discardUntilUs = target * 1000L;
            seekRequestUs = target * 1000L;
            baseMs = -1;
            writtenFrames = 0;
            completionFired = false;
            // Dropping the track here keeps already buffered audio from playing; the previous
            // paused state is then restored and a playing caller is marked started so the rebuilt
            // track plays.
            if (track != null) safeReleaseTrack();
            paused = wasPaused;
            if (!wasPaused) started = true;
            lock.notifyAll();
        }
    }

    // ---------- track lifecycle ----------
    private void ensureTrack() {
        // Builds a streaming track from the current format fields; more than two channels still
        // map to stereo.
        if (track != null) return;
        int chMask = (channels >= 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int minBuf = AudioTrack.getMinBufferSize(sampleRate, chMask, pcmEncoding);
        // If the device rejects the rate, retries at 44100 Hz; if that also fails, uses channels
        // times 8192 bytes, 16384 for stereo.
        if (minBuf <= 0) { sampleRate = 44100; minBuf = AudioTrack.getMinBufferSize(sampleRate, chMask, pcmEncoding); }
        if (minBuf <= 0) minBuf = channels * 4096 * 2;
        trackBufferBytes = minBuf;

        android.media.AudioAttributes attrs = new android.media.AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_GAME)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC).build();
        AudioFormat af = new AudioFormat.Builder()
                .setEncoding(pcmEncoding).setSampleRate(sampleRate).setChannelMask(chMask).build();

        AudioTrack t;
        // API 26 and later get game-usage attributes and low-latency mode; older devices use the
        // legacy stream-type constructor.
        if (Build.VERSION.SDK_INT >= 26) {
            t = new AudioTrack.Builder().setAudioAttributes(attrs).setAudioFormat(af)
                    .setTransferMode(AudioTrack.MODE_STREAM).setBufferSizeInBytes(minBuf)
                    .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY).build();
        } else {
            t = new AudioTrack(streamType, sampleRate, chMask, pcmEncoding, minBuf, AudioTrack.MODE_STREAM);
        }
        track = t;
        // Reapplies a speed set before this track existed.
        if (speed != 1.0) {
            try {
                PlaybackParams pp = new PlaybackParams(); pp.setSpeed((float) speed); pp.setPitch(1f);
                t.setPlaybackParams(pp);
            } catch (Exception ignored) {}
        }
        if (started) try { t.play(); } catch (Exception ignored) {}
        if (volume != 1f) try { t.setVolume(volume); } catch (Exception ignored) {}
    }

    private void applyOutputFormat(MediaFormat of) {
        // Missing keys keep the current values, and an unchanged format keeps the current track.
        int sr = of.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? of.getInteger(MediaFormat.KEY_SAMPLE_RATE) : sampleRate;
        int ch = of.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? of.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : channels;
        int enc = of.containsKey(MediaFormat.KEY_PCM_ENCODING) ? of.getInteger(MediaFormat.KEY_PCM_ENCODING) : pcmEncoding;
        if (sr == sampleRate && ch == channels && enc == pcmEncoding) return;
        sampleRate = sr; channels = ch; pcmEncoding = enc;
        // The track is rebuilt for the new format; ensureTrack already plays it when started is
        // set.
        safeReleaseTrack();
        ensureTrack();
        if (started && !paused) try { track.play(); } catch (Exception ignored) {}
    }

    private void safeReleaseTrack() {
        // The field is cleared before teardown, so other readers see no track while it is being
        // stopped.
        AudioTrack t = track; track = null;
        if (t != null) {
            try { t.pause(); } catch (Exception ignored) {}
            try { t.flush(); } catch (Exception ignored) {}
            try { t.release(); } catch (Exception ignored) {}
        }
    }
    private void safeReleaseCodec() {
        // Each step's failure is ignored so teardown always reaches codec = null.
        if (codec != null) { try { codec.stop(); } catch (Exception ignored) {} try { codec.release(); } catch (Exception ignored) {} codec = null; }
    }
    private void safeReleaseExtractor() {
        if (extractor != null) { try { extractor.release(); } catch (Exception ignored) {} extractor = null; }
    }

    // ---------- probe ----------
    /**
     * Parse durationUs from an AssetFileDescriptor without decoding.
     */
    public static int probeDurationMs(AssetFileDescriptor afd) {
        // Uses its own extractor and returns the first audio track's duration truncated to ms; no
        // duration or any failure gives 0. afd is not closed here.
        MediaExtractor ex = new MediaExtractor();
        try {
            ex.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            for (int i = 0; i < ex.getTrackCount(); i++) {
                MediaFormat f = ex.getTrackFormat(i);
                String m = f.getString(MediaFormat.KEY_MIME);
                if (m != null && m.startsWith("audio/") && f.containsKey(MediaFormat.KEY_DURATION))
                    return (int) (f.getLong(MediaFormat.KEY_DURATION) / 1000);
            }
        } catch (Exception ignored) {
        } finally { try { ex.release(); } catch (Exception ignored) {} }
        return 0;
    }
}

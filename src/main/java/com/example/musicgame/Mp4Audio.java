/*
 * Converts the first audio track of an asset, content URI or file path into AAC-LC packets held in
 * memory, capped at a requested duration, with their timestamps and flags. encode opens the source
 * through openSource, sets up a decoder to 16-bit PCM and an AAC encoder, and hands both to pump.
 * pump runs the decode loop, passes each PCM buffer to encodePcm to feed the encoder, and collects
 * the encoded output. Every failure yields null instead of an exception, and encode always
 * releases both codecs, the extractor and any asset descriptor.
 */
package com.example.musicgame;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class Mp4Audio {

    private static final String TAG = "Mp4Audio";
    private static final String MIME_AAC = MediaFormat.MIMETYPE_AUDIO_AAC; // audio/mp4a-latm
    /**
     * Wait, in microseconds, passed to the blocking dequeue calls (10 ms); the encoder
     * end-of-stream dequeue waits four times as long.
     */
    private static final long TIMEOUT_US = 10_000;

    /**
     * Result of encode. The packets in data line up by index with ptsUs and flags, and format is
     * the track format, always carrying csd-0.
     */
    public static final class Encoded {
        public final MediaFormat format;
        public final List<byte[]> data;
        public final long[] ptsUs;
        public final int[] flags;
        /**
         * Timestamp of the last packet in seconds, not the full length of the audio.
         */
        public final double seconds;

        Encoded(MediaFormat f, List<byte[]> d, long[] p, int[] fl, double s) {
            format = f; data = d; ptsUs = p; flags = fl; seconds = s;
        }

        public int size() { return data.size(); }
    }

    private Mp4Audio() {}

    /**
     * Returns null on bad arguments, when there is no audio track, for more than two channels, on
     * empty output, when no csd-0 can be found, or on any Throwable.
     */
    public static Encoded encode(Context ctx, String source, double maxSeconds) {
        if (source == null || source.isEmpty() || maxSeconds <= 0) {
            return null;
        }

        MediaExtractor ex = new MediaExtractor();
        AssetFileDescriptor afd = null;
        MediaCodec dec = null, enc = null;
        try {
            // The descriptor is kept only so that the finally block can close it after the
            // extractor has finished reading.
            afd = openSource(ctx, ex, source);
            int n = ex.getTrackCount();
            if (n <= 0) return null;

            int audioIdx = -1;
            MediaFormat inFmt = null;
            // Takes the first track whose MIME type starts with "audio/" and ignores any later
            // audio tracks.
            for (int i = 0; i < n; i++) {
                MediaFormat f = ex.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    audioIdx = i;
                    inFmt = f;
                    break;
                }
            }
            if (audioIdx < 0 || inFmt == null) return null;

            // Missing or non-positive rate and channel values fall back to 44100 Hz stereo, and
            // the encoder is configured with those values until the decoder reports its own.
            int sr = inFmt.containsKey(MediaFormat.KEY_SAMPLE_RATE)
                    ? inFmt.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 44100;
            int ch = inFmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
                    ? inFmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 2;
            if (sr <= 0) sr = 44100;
            if (ch <= 0) ch = 2;
            if (ch > 2) return null;

            ex.selectTrack(audioIdx);
            String inMime = inFmt.getString(MediaFormat.KEY_MIME);
            dec = MediaCodec.createDecoderByType(inMime);
            // Asks the decoder for 16-bit PCM because encodePcm assumes 2 bytes per sample when it
            // works out frame sizes and timestamps.
            inFmt.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
            dec.configure(inFmt, null, null, 0);
            dec.start();

            MediaFormat outFmt = MediaFormat.createAudioFormat(MIME_AAC, sr, ch);
            outFmt.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            // Uses 96 kbit/s for mono and 160 kbit/s for stereo.
            outFmt.setInteger(MediaFormat.KEY_BIT_RATE, ch == 1 ? 96000 : 160000);
            outFmt.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024);
            enc = MediaCodec.createEncoderByType(MIME_AAC);
            enc.configure(outFmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            enc.start();

            ArrayList<byte[]> data = new ArrayList<>();
            ArrayList<Long> ptsList = new ArrayList<>();
            ArrayList<Integer> flagList = new ArrayList<>();
            // Single-element arrays act as out-parameters so pump can return the encoder's output
            // format and its codec-config bytes.
            MediaFormat[] encodedFormat = new MediaFormat[1];
            byte[][] csd0 = new byte[1][];

            pump(ex, dec, enc, outFmt, sr, ch, maxSeconds, data, ptsList, flagList, encodedFormat, csd0);
            // pump leaves the decoded rate and channel count in outFmt.
            sr = outFmt.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            ch = outFmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

            if (data.isEmpty()) return null;

            long[] pts = new long[ptsList.size()];
            int[] flags = new int[flagList.size()];
            for (int i = 0; i < pts.length; i++) {
                pts[i] = ptsList.get(i);
                flags[i] = flagList.get(i);
            }
            // For example, a last packet at 29,976,000 µs gives 29.976 seconds.
            double seconds = pts.length == 0 ? 0.0 : (pts[pts.length - 1] / 1_000_000.0);

            // Uses the encoder's own output format when it sent one; otherwise builds the format
            // again and attaches the captured config bytes as csd-0.
            MediaFormat fmt = encodedFormat[0] != null ? encodedFormat[0] : outFmt;
            if (!fmt.containsKey("csd-0")) {
                if (csd0[0] == null) {
                    Log.w(TAG, "no csd-0 for AAC track, exporting silent video");
                    return null;
                }
                MediaFormat fixed = MediaFormat.createAudioFormat(MIME_AAC, sr, ch);
                fixed.setInteger(MediaFormat.KEY_AAC_PROFILE,
                        MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                fixed.setInteger(MediaFormat.KEY_BIT_RATE, ch == 1 ? 96000 : 160000);
                fixed.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024);
                fixed.setByteBuffer("csd-0", ByteBuffer.wrap(csd0[0]));
                fmt = fixed;
            }

            return new Encoded(fmt, data, pts, flags, seconds);
        } catch (Throwable t) {
            Log.w(TAG, "audio encode failed, will export silent video", t);
            return null;
        } finally {
            // Each release step is wrapped on its own, so a failing stop() cannot stop the release
            // of the other resources.
            try { if (dec != null) dec.stop(); } catch (Throwable ignored) {}
            try { if (dec != null) dec.release(); } catch (Throwable ignored) {}
            try { if (enc != null) enc.stop(); } catch (Throwable ignored) {}
            try { if (enc != null) enc.release(); } catch (Throwable ignored) {}
            try { ex.release(); } catch (Throwable ignored) {}
            try { if (afd != null) afd.close(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Returns the descriptor the caller must close, or null when nothing is left open. Sources use
     * an "asset:", "uri:" or "file:" prefix; anything else is used as a path or URL.
     */
    private static AssetFileDescriptor openSource(Context ctx, MediaExtractor ex, String source) throws Exception {
        if (source.startsWith("asset:")) {
            String name = source.substring("asset:".length());
            AssetFileDescriptor afd = null;
            try {
                afd = ctx.getAssets().openFd(name);
                ex.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                return afd;
            } catch (Throwable noFd) {
                // A descriptor that opened but could not be read is closed before the fallback.
                if (afd != null) { try { afd.close(); } catch (Throwable ignored) {} }
                // Compressed assets have no fd; copy to a temporary file instead.
                File tmp = new File(ctx.getCacheDir(), "demo_audio_src.tmp");
                // The copy always goes to the same cache file name, so each call overwrites the
                // file from the last call.
                try (java.io.InputStream is = ctx.getAssets().open(name);
                     java.io.FileOutputStream os = new java.io.FileOutputStream(tmp)) {
                    byte[] buf = new byte[65536];
                    int r;
                    while ((r = is.read(buf)) > 0) os.write(buf, 0, r);
                }
                ex.setDataSource(tmp.getAbsolutePath());
                // After the fallback copy the temporary file is read by path, so no descriptor is
                // returned.
                return null;
            }
        }
        if (source.startsWith("uri:")) {
            android.net.Uri uri = android.net.Uri.parse(source.substring("uri:".length()));
            ex.setDataSource(ctx, uri, null);
            return null;
        }
        ex.setDataSource(source.startsWith("file:") ? source.substring("file:".length()) : source);
        return null;
    }

    /**
     * Runs decoder input, decoder output, encoder output and encoder end-of-stream in turn on each
     * pass, until the encoder signals end of stream or 400 passes in a row make no progress.
     */
    private static void pump(MediaExtractor ex, MediaCodec dec, MediaCodec enc, MediaFormat outFmt,
                             int sr, int ch, double maxSeconds, List<byte[]> data, List<Long> ptsList,
                             List<Integer> flagList, MediaFormat[] encodedFormat, byte[][] csd0) {
        MediaCodec.BufferInfo dbi = new MediaCodec.BufferInfo();
        MediaCodec.BufferInfo ebi = new MediaCodec.BufferInfo();
        byte[] scratch = new byte[65536];
        // Adds 0.25 s to the limit; for example maxSeconds 30 gives 30,250,000 µs.
        long maxUs = (long) (maxSeconds * 1_000_000.0) + 250_000L;

        boolean decInputEof = false;
        boolean decOutputEof = false;
        boolean encEofQueued = false;
        boolean encOutputEof = false;
        // Counts passes in a row in which no buffer was moved; it goes back to zero whenever a
        // stage makes progress.
        int idle = 0;

        while (!encOutputEof) {
            boolean progress = false;

            // Decoder input.
            if (!decInputEof) {
                int ii = dec.dequeueInputBuffer(TIMEOUT_US);
                if (ii >= 0) {
                    ByteBuffer ib = dec.getInputBuffer(ii);
                    int n = -1;
                    long pts = 0;
                    if (ib != null) {
                        ((Buffer) ib).clear();
                        n = ex.readSampleData(ib, 0);
                        pts = ex.getSampleTime();
                    }
                    // End of input, a negative sample time or a sample past maxUs ends the decoder
                    // input with an empty end-of-stream buffer, and nothing else is read after
                    // that.
                    if (n < 0 || pts < 0 || pts > maxUs) {
                        dec.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        decInputEof = true;
                    } else {
                        dec.queueInputBuffer(ii, 0, n, pts, 0);
                        ex.advance();
                    }
                    progress = true;
                }
            }

            // Decoder output -> encoder input.
            int oi;
            // Timeout 0 drains whatever output is ready without blocking. Negative status codes
            // other than a format change stop the inner loop.
            while ((oi = dec.dequeueOutputBuffer(dbi, 0)) >= 0 || oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The decoded rate or channel count can differ from the track header (e.g. SBR or
                // parametric stereo); the encoder, not yet fed, is then configured again with the
                // decoded values.
                if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat df = dec.getOutputFormat();
                    int dsr = df.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? df.getInteger(MediaFormat.KEY_SAMPLE_RATE) : sr;
                    int dch = df.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? df.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : ch;
                    if (dsr != sr || dch != ch) {
                        sr = dsr; ch = dch;
                        outFmt.setInteger(MediaFormat.KEY_SAMPLE_RATE, sr);
                        outFmt.setInteger(MediaFormat.KEY_CHANNEL_COUNT, ch);
                        outFmt.setInteger(MediaFormat.KEY_BIT_RATE, ch == 1 ? 96000 : 160000);
                        enc.stop();
                        enc.configure(outFmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                        enc.start();
                    }
                } else {
                    ByteBuffer pcm = dec.getOutputBuffer(oi);
                    if (pcm != null && dbi.size > 0) {
                        ((Buffer) pcm).position(dbi.offset);
                        ((Buffer) pcm).limit(dbi.offset + dbi.size);
                        encodePcm(enc, pcm, dbi.presentationTimeUs, sr, ch, data, ptsList, flagList,
                                scratch);
                    }
                    boolean eos = (dbi.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    // The PCM has already been copied to the encoder by this point, so the buffer
                    // can go back to the decoder.
                    dec.releaseOutputBuffer(oi, false);
                    if (eos) decOutputEof = true;
                }
                progress = true;
            }

            // Encoder output.
            int eo;
            // Format-change codes keep the loop going so that the new encoder format is saved and
            // the drain goes on.
            while ((eo = enc.dequeueOutputBuffer(ebi, 0)) >= 0
                    || eo == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (eo == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    encodedFormat[0] = enc.getOutputFormat();
                    progress = true;
                    continue;
                }
                // Keeps only the first non-empty codec-config buffer as csd-0; setting the size to
                // zero keeps it out of the packet list.
                if ((ebi.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    if (csd0[0] == null && ebi.size > 0) {
                        ByteBuffer ob = enc.getOutputBuffer(eo);
                        if (ob != null) {
                            ((Buffer) ob).position(ebi.offset);
                            ((Buffer) ob).limit(ebi.offset + ebi.size);
                            byte[] b = new byte[ebi.size];
                            ob.get(b);
                            csd0[0] = b;
                        }
                    }
                    ebi.size = 0;
                }
                if (ebi.size > 0) {
                    ByteBuffer ob = enc.getOutputBuffer(eo);
                    if (ob != null) {
                        ((Buffer) ob).position(ebi.offset);
                        ((Buffer) ob).limit(ebi.offset + ebi.size);
                        byte[] b = new byte[ebi.size];
                        ob.get(b);
                        data.add(b);
                        ptsList.add(ebi.presentationTimeUs);
                        // The stored flags never carry the codec-config bit, but they may still
                        // carry end-of-stream.
                        flagList.add(ebi.flags & ~MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
                    }
                }
                boolean eos = (ebi.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                enc.releaseOutputBuffer(eo, false);
                if (eos) encOutputEof = true;
                progress = true;
            }

            // Encoder EOS.
            if (decOutputEof && !encEofQueued) {
                int ii = enc.dequeueInputBuffer(TIMEOUT_US * 4);
                if (ii >= 0) {
                    // The end-of-stream buffer uses the timestamp of the last packet collected, or
                    // 0 if none has been collected yet.
                    long lastPts = ptsList.isEmpty() ? 0L : ptsList.get(ptsList.size() - 1);
                    enc.queueInputBuffer(ii, 0, 0, lastPts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    encEofQueued = true;
                    progress = true;
                }
            }

            if (encOutputEof) return;
            if (!progress) {
                idle++;
                // Each idle pass waits 10 ms, since the drains above do not wait, so this gives up
                // after roughly four seconds with no progress, keeping any packets already
                // collected.
                if (idle > 400) return;
                try { Thread.sleep(TIMEOUT_US / 1000); } catch (InterruptedException ignored) {}
            } else {
                idle = 0;
            }
        }
    }

    /**
     * Copies one PCM buffer into encoder input buffers, passing through scratch, and restores the
     * buffer's position at the end. It makes at most 64 dequeue attempts, and failed attempts
     * count too.
     */
    private static void encodePcm(MediaCodec enc, ByteBuffer pcm, long basePtsUs, int sr, int ch,
                                  List<byte[]> data, List<Long> ptsList, List<Integer> flagList,
                                  byte[] scratch) {
        int bytesPerFrame = ch * 2;
        int totalLen = pcm.remaining();
        int fed = 0;
        int guard = 0;
        int base = pcm.position();

        while (fed < totalLen && guard++ < 64) {
            int ii = enc.dequeueInputBuffer(TIMEOUT_US);
            if (ii < 0) continue;
            ByteBuffer ib = enc.getInputBuffer(ii);
            if (ib == null) continue;

            int cap = ib.capacity();
            int n = Math.min(cap, totalLen - fed);
            // Cuts each chunk to whole frames (4 bytes for stereo), and only falls back to the
            // unaligned remainder when less than one frame is left.
            n -= n % bytesPerFrame;
            if (n <= 0) n = Math.min(cap, totalLen - fed);
            if (n > scratch.length) n = scratch.length;

            ((Buffer) pcm).position(base + fed);
            pcm.get(scratch, 0, n);
            ((Buffer) ib).clear();
            ib.put(scratch, 0, n);

            // Timestamp from the frames already fed; for example 8192 bytes of stereo at 44100 Hz
            // is 2048 frames, giving basePtsUs + 46439 µs.
            long pts = basePtsUs + (1_000_000L * (fed / bytesPerFrame)) / Math.max(1, sr);
            enc.queueInputBuffer(ii, 0, n, pts, 0);
            fed += n;
        }
        ((Buffer) pcm).position(base);
    }
}

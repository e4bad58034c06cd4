/*
 * Renders a fixed number of frames from a DemoRenderer into an ARGB bitmap and converts each frame
 * on the CPU to planar or semi-planar YUV 4:2:0. Each frame goes into an H.264 MediaCodec encoder,
 * and the encoder's output is written into an MP4 MediaMuxer. Feeding and draining alternate once
 * per frame, followed by an end-of-stream drain. The muxer is started only when the encoder
 * reports its output format, and the optional audio track is added at that same moment, because
 * every track must be registered before any sample is written. Pre-encoded audio samples are
 * interleaved by timestamp ahead of the video samples they precede. Progress and cancellation go
 * through the Listener, and a single finally block releases the codec, the muxer and the bitmap.
 */
package com.example.musicgame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Encodes a sequence of frames rendered by a {@link DemoRenderer} into an MP4.
 *
 * <p>It renders each frame into a {@link Bitmap}, converts that bitmap to the encoder's
 * input color format, and pushes it through a MediaCodec H.264 encoder while a
 * {@link MediaMuxer} writes the container. The whole pipeline runs on the calling thread
 * and frame i is always rendered at t = i / fps, independent of wall clock.
 *
 * <p>Pure CPU YUV conversion is used (no Surface input).
 */
public final class VideoExporter {

    private static final String TAG = "VideoExporter";
    private static final String MIME = "video/avc";
    /**
     * Microseconds, so each attempt to feed a frame waits at most 10 ms for a free encoder input
     * buffer.
     */
    private static final long TIMEOUT_US = 10_000L;

    /**
     * Stage codes passed to Listener.onStage. export sends STAGE_VIDEO before the frame loop and
     * STAGE_MUX after the final drain.
     */
    public static final int STAGE_AUDIO = 1;
    public static final int STAGE_VIDEO = 2;
    public static final int STAGE_MUX = 3;

    /** Listener for export progress and cancellation. */
    public interface Listener {
        /**
         * Called with current progress in [0, 100] and frame indices.
         * Returning false cancels the export.
         */
        boolean onProgress(int percent, int frame, int total);
        /** Called when a new export stage begins. */
        default void onStage(int stage) {}
    }

    /** Outcome of an export run. */
    public static final class Result {
        /**
         * ok is true only when the run finished and the output file is non-empty. cancelled is
         * true only when the listener returned false. bytes is the output file length, and it is 0
         * on cancellation or failure.
         */
        public final boolean ok;
        public final boolean cancelled;
        public final String message;
        public final long bytes;

        Result(boolean ok, boolean cancelled, String message, long bytes) {
            this.ok = ok;
            this.cancelled = cancelled;
            this.message = message;
            this.bytes = bytes;
        }
    }

    private VideoExporter() {}

    /**
     * Video-only variant that passes null audio, so no audio track is ever added.
     */
    public static Result export(DemoRenderer renderer,
                                double duration,
                                int width,
                                int height,
                                int fps,
                                File output,
                                Listener listener) {
        return export(renderer, duration, width, height, fps, output, null, listener);
    }

    /** Encode with an optional audio track muxed into the same MP4 container. */
    public static Result export(DemoRenderer renderer,
                                double duration,
                                int width,
                                int height,
                                int fps,
                                File output,
                                Mp4Audio.Encoded audio,
                                Listener listener) {
        // H.264 needs even dimensions.
        width = Math.max(2, width & ~1);
        // The & ~1 clears the low bit, which rounds odd sizes down (641 becomes 640). The max
        // keeps an input of 0 or 1 from producing an empty frame.
        height = Math.max(2, height & ~1);
        // Frame rate is clamped to [10, 60]; for example 120 becomes 60 and 5 becomes 10.
        fps = Math.max(10, Math.min(60, fps));
        // Rounds up so a partial last frame is still rendered: 2.5 s at 30 fps gives 75 frames and
        // 0.01 s gives 1. A zero or negative duration still yields one frame.
        int totalFrames = Math.max(1, (int) Math.ceil(fps * duration));

        MediaCodec codec = null;
        MediaMuxer muxer = null;
        // trackIndex and audioTrack stay -1 until the muxer starts. audioIdx is one cursor shared
        // by the per-frame drain, the final drain and the tail loop, so each audio sample is
        // written once and in order.
        int trackIndex = -1;
        int audioTrack = -1;
        int audioIdx = 0;
        boolean muxerStarted = false;

        // Reusable pixel buffers
        Bitmap bitmap = null;
        int[] argb;
        byte[] yuv;

        try {
            codec = MediaCodec.createEncoderByType(MIME);
            // The chosen format is both declared to the encoder and used below to pick the
            // matching converter, so the two must stay in sync.
            int colorFormat = pickColorFormat(codec);
            MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrateFor(width, height));
            format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            // Requests a key frame every 2 seconds.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
            format.setInteger(MediaFormat.KEY_BITRATE_MODE,
                    MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);

            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();

            // The muxer is created but not started, since MediaMuxer needs every track added
            // before start and the video track format only arrives from the encoder.
            muxer = new MediaMuxer(output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            if (listener != null) listener.onStage(STAGE_VIDEO);

            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Both buffers are allocated once and reused for every frame. The YUV size is a
            // full-resolution Y plane plus two quarter-size chroma planes: 640x480 gives 307200 +
            // 153600 = 460800 bytes.
            argb = new int[width * height];
            yuv = new byte[width * height * 3 / 2];

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Integer division truncates: at 30 fps this is 33333 µs, so frame 30 gets pts 999990
            // rather than 1000000. Rendering time t is computed separately as an exact fraction.
            long frameDurationUs = 1_000_000L / fps;
            // Starting at -1 guarantees that 0% is reported on the first frame.
            long lastReported = -1;

            for (int frame = 0; frame < totalFrames; frame++) {
                if (listener != null) {
                    // Uses long arithmetic for frame * 100. The listener is called only when the
                    // integer percent changes; with 300 frames that is every third frame.
                    int pct = (int) ((frame * 100L) / totalFrames);
                    if (pct != lastReported) {
                        lastReported = pct;
                        if (!listener.onProgress(pct, frame, totalFrames)) {
                            // Returning here still runs the finally block, which stops and
                            // releases the codec and muxer.
                            return new Result(false, true, "cancelled", 0);
                        }
                    }
                }
                // Time comes from the frame index, never the wall clock, so output is identical
                // however slowly frames are produced.
                double t = frame / (double) fps;
                renderer.draw(canvas, t);
                // Copies the bitmap as packed row-major ARGB with stride width, which is the
                // layout both converters index as j * w + i.
                bitmap.getPixels(argb, 0, width, 0, 0, width, height);

                // Planar input gets I420; every other value, including pickColorFormat's fallback,
                // gets NV12.
                if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                    toI420(argb, yuv, width, height);
                } else {
                    toNv12(argb, yuv, width, height);
                }

                // Feed encoder
                int inIndex = codec.dequeueInputBuffer(TIMEOUT_US);
                if (inIndex >= 0) {
                    ByteBuffer in = codec.getInputBuffer(inIndex);
                    if (in != null) {
                        // clear() resets position to 0 so the frame is written from the start of
                        // the buffer, and the queued size is always the full YUV length.
                        in.clear();
                        in.put(yuv);
                        long pts = frame * frameDurationUs;
                        codec.queueInputBuffer(inIndex, 0, yuv.length, pts, 0);
                    }
                }
                // Drain
                while (true) {
                    // Zero timeout makes this a non-blocking poll that takes only what is ready,
                    // then returns to rendering the next frame.
                    int outIndex = codec.dequeueOutputBuffer(info, 0L);
                    if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        break;
                    } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // The format change arrives before the first encoded sample. Tracks are
                        // added video first, then audio, and start is guarded so it happens once.
                        if (!muxerStarted) {
                            trackIndex = muxer.addTrack(codec.getOutputFormat());
                            if (audio != null) {
                                audioTrack = muxer.addTrack(audio.format);
                            }
                            muxer.start();
                            muxerStarted = true;
                        }
                        continue;
                    } else if (outIndex < 0) {
                        break;
                    }
                    ByteBuffer out = codec.getOutputBuffer(outIndex);
                    if (out != null && info.size > 0) {
                        boolean isCsd = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                        // Codec-config data is already part of the output format passed to
                        // addTrack, so zeroing the size keeps it out of the sample stream; the
                        // buffer is still released below.
                        if (isCsd) info.size = 0;
                    }
                    if (info.size > 0 && muxerStarted) {
                        // Write any audio samples whose PTS is up to this video sample's PTS.
                        if (audioTrack >= 0) {
                            // Example: a video sample at 66666 µs first writes every remaining
                            // audio sample with pts ≤ 66666, which keeps the two tracks
                            // interleaved in time order.
                            while (audioIdx < audio.size() && audio.ptsUs[audioIdx] <= info.presentationTimeUs) {
                                writeAudioSample(muxer, audioTrack, audio, audioIdx);
                                audioIdx++;
                            }
                        }
                        // Position and limit restrict the write to the encoded payload inside the
                        // codec's buffer.
                        out.position(info.offset);
                        out.limit(info.offset + info.size);
                        muxer.writeSampleData(trackIndex, out, info);
                    }
                    // Every dequeued output buffer must be returned, or the encoder eventually has
                    // no output buffers left and stalls.
                    codec.releaseOutputBuffer(outIndex, false);
                }
                // No input buffer was free: the output has been drained, so the same frame is
                // rendered and fed again, and the listener is asked again so a cancel still lands.
                if (inIndex < 0) { frame--; lastReported = -1; }
            }

            // End-of-stream
            int inIndex = codec.dequeueInputBuffer(100_000L);
            // End of stream is an empty input buffer flagged EOS, timestamped just after the last
            // frame. If no buffer frees up within 100 ms, none is queued and the loop below ends
            // by its poll limit.
            if (inIndex >= 0) {
                codec.queueInputBuffer(inIndex, 0, 0,
                        totalFrames * frameDurationUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
            // Drain until EOS; the poll count is bounded so a stuck encoder can't hang the export.
            boolean eos = false;
            int polls = 0;
            // At most 4000 polls of up to 20 ms each, which is about 80 seconds. TRY_AGAIN_LATER
            // results count toward the limit.
            while (!eos && polls++ < 4000) {
                int outIndex = codec.dequeueOutputBuffer(info, 20_000L);
                if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    continue;
                } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (!muxerStarted) {
                        trackIndex = muxer.addTrack(codec.getOutputFormat());
                        if (audio != null) {
                            audioTrack = muxer.addTrack(audio.format);
                        }
                        muxer.start();
                        muxerStarted = true;
                    }
                } else if (outIndex >= 0) {
                    ByteBuffer out = codec.getOutputBuffer(outIndex);
                    // Uses the same interleaving and write path as the per-frame drain above.
                    if (out != null && info.size > 0 && muxerStarted
                            && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        if (audioTrack >= 0) {
                            while (audioIdx < audio.size() && audio.ptsUs[audioIdx] <= info.presentationTimeUs) {
                                writeAudioSample(muxer, audioTrack, audio, audioIdx);
                                audioIdx++;
                            }
                        }
                        out.position(info.offset);
                        out.limit(info.offset + info.size);
                        muxer.writeSampleData(trackIndex, out, info);
                    }
                    // The EOS flag can ride on a buffer that also carries data, which has already
                    // been written at this point.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        eos = true;
                    }
                    codec.releaseOutputBuffer(outIndex, false);
                }
            }

            // Write any audio left after the last video sample.
            if (audioTrack >= 0) {
                // Audio samples timestamped after the last video sample are appended here in
                // order.
                while (audioIdx < audio.size()) {
                    writeAudioSample(muxer, audioTrack, audio, audioIdx);
                    audioIdx++;
                }
            }

            // The muxer is stopped here, before the size is read, so ok and bytes describe the
            // finished file; a failure to finalize it goes to the catch below.
            if (listener != null) listener.onStage(STAGE_MUX);
            if (listener != null) listener.onProgress(100, totalFrames, totalFrames);
            if (muxerStarted) { muxerStarted = false; muxer.stop(); }

            long size = output.length();
            return new Result(size > 0, false, "ok", size);

        } catch (Throwable t) {
            // Catching Throwable covers codec errors as well as runtime exceptions. The partial
            // file is deleted, and a throwable without a message yields the text "null".
            Log.e(TAG, "export failed", t);
            try { if (output.exists()) output.delete(); } catch (Exception ignore) {}
            return new Result(false, false, String.valueOf(t.getMessage()), 0);
        } finally {
            // Each call has its own try so one failing release does not skip the rest.
            if (codec != null) {
                try { codec.stop(); } catch (Exception ignore) {}
            }
            if (codec != null) {
                try { codec.release(); } catch (Exception ignore) {}
            }
            // MediaMuxer.stop throws on a muxer that was never started, which is why it is guarded
            // by muxerStarted; a run that got this far stopped it already.
            if (muxerStarted && muxer != null) {
                try { muxer.stop(); } catch (Exception ignore) {}
            }
            if (muxer != null) {
                try { muxer.release(); } catch (Exception ignore) {}
            }
            try { if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle(); }
            catch (Exception ignore) {}
        }
    }

    /** Writes one encoded audio sample into the muxer; empty samples are skipped. */
    private static void writeAudioSample(MediaMuxer muxer, int track, Mp4Audio.Encoded audio, int index) {
        // Null or empty samples are skipped, but the caller still advances its index past them.
        byte[] bytes = audio.data.get(index);
        if (bytes == null || bytes.length == 0) return;
        MediaCodec.BufferInfo b = new MediaCodec.BufferInfo();
        // Offset is 0 because ByteBuffer.wrap exposes the whole array. Timestamp and flags are
        // copied from the sample's own arrays.
        b.set(0, bytes.length, audio.ptsUs[index], audio.flags[index]);
        muxer.writeSampleData(track, ByteBuffer.wrap(bytes), b);
    }

    /**
     * Two separate passes make semi-planar win over planar whatever order the capabilities list
     * uses. Semi-planar is also the fallback when neither format is listed or the query throws.
     */
    private static int pickColorFormat(MediaCodec codec) {
        try {
            MediaCodecInfo.CodecCapabilities caps = codec.getCodecInfo().getCapabilitiesForType(MIME);
            if (caps != null && caps.colorFormats != null) {
                for (int f : caps.colorFormats) {
                    if (f == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) return f;
                }
                for (int f : caps.colorFormats) {
                    if (f == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) return f;
                }
            }
        } catch (Exception ignore) {}
        return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    }

    /**
     * 1920x1080 gives 2073600 * 30 * 0.1 = 6220800 bps. 640x480 gives 921600, which is raised to
     * 3000000, and 3840x2160 gives 24883200, which is capped at 24000000.
     */
    private static int bitrateFor(int w, int h) {
        // Aim for ~0.1 bits per pixel per frame at 30fps. Clamp into [3 Mbps, 24 Mbps].
        long bpp = (long) ((long) w * h * 30L * 0.10);
        return (int) Math.max(3_000_000L, Math.min(24_000_000L, bpp));
    }

    /** Convert ARGB_8888 → NV12 (Y plane then interleaved UV). */
    private static void toNv12(int[] argb, byte[] out, int w, int h) {
        // The luma uses fixed-point BT.601 limited-range weights scaled by 256, with 128 added for
        // rounding and 16 as offset. White works out to (220 * 255 + 128) >> 8 = 219, plus 16 =
        // 235; black gives 16.
        int ySize = w * h;
        int uvOff = ySize;
        for (int j = 0; j < h; j++) {
            int row = j * w;
            for (int i = 0; i < w; i++) {
                int c = argb[row + i];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                out[row + i] = (byte) clamp(y);
            }
        }
        // Produces one U/V pair per 2x2 block. An interleaved chroma row holds w bytes, so row j/2
        // starts at ySize + (j/2) * w, with U at the even column i and V at i + 1.
        for (int j = 0; j < h; j += 2) {
            int uvRow = uvOff + (j >> 1) * w;
            for (int i = 0; i < w; i += 2) {
                // Average 4 neighbours for chroma (box filter)
                int c0 = argb[j * w + i];
                // The min clamps only matter for odd w or h and repeat the edge pixel; export
                // always passes even sizes.
                int c1 = argb[j * w + Math.min(i + 1, w - 1)];
                int c2 = argb[Math.min(j + 1, h - 1) * w + i];
                int c3 = argb[Math.min(j + 1, h - 1) * w + Math.min(i + 1, w - 1)];
                int r = (((c0 >> 16) & 0xff) + ((c1 >> 16) & 0xff) + ((c2 >> 16) & 0xff) + ((c3 >> 16) & 0xff)) >> 2;
                int g = (((c0 >> 8) & 0xff) + ((c1 >> 8) & 0xff) + ((c2 >> 8) & 0xff) + ((c3 >> 8) & 0xff)) >> 2;
                int b = ((c0 & 0xff) + (c1 & 0xff) + (c2 & 0xff) + (c3 & 0xff)) >> 2;
                // For gray (r = g = b) the weights cancel: 128 >> 8 = 0, plus 128 gives neutral
                // chroma 128.
                int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                out[uvRow + i] = (byte) clamp(u);
                out[uvRow + i + 1] = (byte) clamp(v);
            }
        }
    }

    /** Convert ARGB_8888 → I420 (Y plane, U plane, V plane). */
    private static void toI420(int[] argb, byte[] out, int w, int h) {
        int ySize = w * h;
        int uOff = ySize;
        // The U plane is a quarter of the Y size and V follows it: at 640x480, U starts at 307200
        // and V at 384000.
        int vOff = ySize + (ySize / 4);
        for (int j = 0; j < h; j++) {
            int row = j * w;
            for (int i = 0; i < w; i++) {
                int c = argb[row + i];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                out[row + i] = (byte) clamp(y);
            }
        }
        for (int j = 0; j < h; j += 2) {
            for (int i = 0; i < w; i += 2) {
                int c0 = argb[j * w + i];
                int c1 = argb[j * w + Math.min(i + 1, w - 1)];
                int c2 = argb[Math.min(j + 1, h - 1) * w + i];
                int c3 = argb[Math.min(j + 1, h - 1) * w + Math.min(i + 1, w - 1)];
                int r = (((c0 >> 16) & 0xff) + ((c1 >> 16) & 0xff) + ((c2 >> 16) & 0xff) + ((c3 >> 16) & 0xff)) >> 2;
                int g = (((c0 >> 8) & 0xff) + ((c1 >> 8) & 0xff) + ((c2 >> 8) & 0xff) + ((c3 >> 8) & 0xff)) >> 2;
                int b = ((c0 & 0xff) + (c1 & 0xff) + (c2 & 0xff) + (c3 & 0xff)) >> 2;
                int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                // Index into a quarter-size plane of width w/2: at w = 640, the block at j = 2, i
                // = 4 maps to 1 * 320 + 2 = 322.
                int idx = (j >> 1) * (w >> 1) + (i >> 1);
                out[uOff + idx] = (byte) clamp(u);
                out[vOff + idx] = (byte) clamp(v);
            }
        }
    }

    /**
     * Limits values to 0..255 before the byte cast. Values above 127 become negative bytes but
     * keep the correct unsigned bit pattern.
     */
    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}

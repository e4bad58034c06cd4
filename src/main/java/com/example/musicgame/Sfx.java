/*
 * Plays the game's sound effects: on first use it decodes nine WAV resources into mono 16-bit PCM
 * at 44100 Hz and hands them to a mixer that keeps one streaming AudioTrack fed from a background
 * thread. Public calls such as click, hit, taiko and playNote read volume and choice settings, map
 * the request to a sound index and go through play, which may delay the sound on a main-thread
 * handler before playNow queues it. The mixer sums active voices per 256-frame chunk under one
 * lock shared with the callers, soft-clips the sum and writes it. When the DON or KA sample fails
 * to decode or the track cannot be built, a SoundPool fallback plays the same indexes instead.
 * Every public entry calls init itself, so no separate setup call is needed.
 */
package com.example.musicgame;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 游戏音效：一条常驻 MODE_STREAM 的 AudioTrack，在应用层把所有击打音混音后持续写入，
 * 多路同时发声且有上限限音。
 * <p>
 * 软限幅防爆音；建流失败时用 SoundPool 兜底。
 */
public final class Sfx {

    /**
     * Sound indexes; each one selects both a row of samples and the matching entry of RES_IDS, so
     * the order of these constants and of RES_IDS must stay in step.
     */
    private static final int SND_UI = 0;
    private static final int SND_HIT = 1;
    private static final int SND_HIT2 = 2;
    private static final int SND_HIT3 = 3;
    /** 太鼓 DON 常规 / 大；KA 常规 / 大 */
    private static final int SND_DON = 4;
    private static final int SND_DON_BIG = 5;
    private static final int SND_KA = 6;
    private static final int SND_KA_BIG = 7;
    /** 断连音（combobreak.wav） */
    private static final int SND_BREAK = 8;
    /**
     * Number of sound indexes; it sizes samples and the fallback id table and bounds the index
     * check in play.
     */
    private static final int SND_COUNT = 9;

    /** 与 SND_* 一一对应的原始资源 id（运行时解码）。 */
    private static final int[] RES_IDS = new int[]{
            R.raw.ui, R.raw.hit, R.raw.hit2, R.raw.hit3,
            R.raw.taiko_don, R.raw.taiko_don_big,
            R.raw.taiko_ka, R.raw.taiko_ka_big,
            R.raw.combobreak
    };

    /**
     * Set before decoding starts, so a failed or partial load is never retried; the engine state
     * stays whatever the first call with a context left.
     */
    private static boolean inited = false;
    /**
     * At most one of mixer and fallback is built by init; playNow tries the mixer first.
     */
    private static Mixer mixer;       // 主路径
    private static Fallback fallback; // 兜底（SoundPool）
    /**
     * Decoded PCM per sound index, resampled to Mixer.SAMPLE_RATE; an entry is null when its
     * resource could not be read or parsed.
     */
    private static final short[][] samples = new short[SND_COUNT][];

    /** 全局上下文：供读取音效延迟设置用。 */
    private static Context appCtx;
    /** 音效输出延迟：把发声投到主线程 handler 延迟执行，再进混音 */
    private static Handler delayHandler;

    private Sfx() {
    }

    /**
     * Stores the application context on every non-null call so sfxDelayMs can read settings, but
     * builds the engine only once; a call without a context builds nothing, and a later call may
     * still do it.
     */
    public static void init(Context ctx) {
        if (ctx != null) appCtx = ctx.getApplicationContext();
        if (inited) return;
        if (ctx == null) return;
        inited = true;
        try {
            Resources r = ctx.getResources();
            // Missing or bad resources leave null entries here rather than aborting the loop.
            for (int i = 0; i < SND_COUNT; i++) samples[i] = load(r, RES_IDS[i]);
            // 关键键音缺了 → 走兜底；否则起混音（建流失败也自动落兜底）
            if (samples[SND_DON] == null || samples[SND_KA] == null) {
                // Only DON and KA decide the engine; with a mixer running, a sound whose sample is
                // null makes mixer.play return false and, with no fallback built, stays silent.
                fallback = new Fallback(ctx);
                return;
            }
            mixer = Mixer.create(samples);
            if (mixer == null) fallback = new Fallback(ctx);
            Log.i("Sfx", "engine=" + (mixer != null ? "mixer" : "fallback") + " sr=" + Mixer.SAMPLE_RATE);
        } catch (Throwable t) {
            // Any failure during decoding or track creation lands here; if even the SoundPool
            // cannot be built, both engines stay null and every play call is dropped.
            try { fallback = new Fallback(ctx); } catch (Throwable ignored) { }
        }
    }

    /** 预加载：提前初始化发声器/资源（不播放任何声音）。 */
    public static void prepare(Context ctx) {
        if (ctx == null) return;
        init(ctx);
        // The fallback warm-up plays each sound at zero volume; for the mixer there is nothing to
        // warm, so only queued voices are dropped.
        if (fallback != null) {
            fallback.warmUp(); // 每路静音播一次，提前拉起解码
        } else if (mixer != null) {
            mixer.flush();     // 清掉所有活动音
        }
    }

    // —— 对外语义调用 ——

    public static void click(Context ctx) {
        // Unlike the other entries, every step here, including reading settings, is wrapped so a
        // click never throws to its caller.
        if (ctx == null) return;
        try {
            // “按键音”开关：关了 → 所有点击音都不播
            if (!Prefs.getBoolean(ctx, "ui_sound_enabled", true)) return;
            init(ctx);
            float v = vol(ctx);
            // A zero or negative volume setting returns before any sound is chosen; the same check
            // guards every public entry.
            if (v <= 0f) return;
            play(SND_UI, v);
        } catch (Throwable ignored) {
        }
    }

    public static void hit(Context ctx) {
        if (ctx == null) return;
        init(ctx);
        float v = vol(ctx);
        if (v <= 0f) return;
        int snd;
        // Settings 2 and 3 pick the alternative hit samples; 1, any other value and the default
        // all map to SND_HIT.
        switch (Prefs.getInt(ctx, "hit_sfx", 1)) {
            case 2:
                snd = SND_HIT2;
                break;
            case 3:
                snd = SND_HIT3;
                break;
            default:
                snd = SND_HIT;
                break;
        }
        play(snd, v);
    }

    /** 太鼓音：KA 或 DON 常规版。 */
    public static void taiko(Context ctx, boolean isKa) {
        if (ctx == null) return;
        init(ctx);
        float v = vol(ctx);
        if (v <= 0f) return;
        play(isKa ? SND_KA : SND_DON, v);
    }

    /** 太鼓音·大版：KA 或 DON。 */
    public static void taikoBig(Context ctx, boolean isKa) {
        if (ctx == null) return;
        init(ctx);
        float v = vol(ctx);
        if (v <= 0f) return;
        play(isKa ? SND_KA_BIG : SND_DON_BIG, v);
    }

    /** 断连音效（combobreak.wav）：仅在断前 combo 至少 10 时播放。 */
    public static void comboBreak(Context ctx, int comboBefore) {
        // Example: a break at combo 9 returns here silently; at combo 10 the sound plays at 90% of
        // the effect volume, 0.63 with the 0.70 default.
        if (ctx == null || comboBefore < 10) return;
        init(ctx);
        float v = vol(ctx);
        if (v <= 0f) return;
        play(SND_BREAK, 0.9f * v);
    }

    /** 按谱面 hitsound 名选音效 id（未知时用 hit）。 */
    public static void playNote(Context ctx, String hitsound) {
        if (ctx == null || hitsound == null) return;
        init(ctx);
        float v = vol(ctx);
        if (v <= 0f) return;
        // Matching is by substring on the trimmed, lower-cased name in this order, so "Hit2" gives
        // SND_HIT2, "soft-punch" gives SND_HIT3, "ui" gives SND_UI, and anything else, including
        // an empty name, stays SND_HIT.
        String h = hitsound.trim().toLowerCase();
        int snd = SND_HIT;
        if (h.contains("hit2") || h.contains("crisp")) snd = SND_HIT2;
        else if (h.contains("hit3") || h.contains("punch")) snd = SND_HIT3;
        else if (h.contains("ui")) snd = SND_UI;
        play(snd, v);
    }

    // —— 内部 ——

    private static float vol(Context ctx) {
        // Effect volume from settings, 0.70 when unset; no clamping happens here, so the value
        // reaches the mixer and SoundPool unchanged.
        return Prefs.getFloat(ctx, "sfx_volume", 0.70f);
    }

    private static void play(final int snd, final float v) {
        if (snd < 0 || snd >= SND_COUNT) return;
        // 音效输出延迟（应用层补偿）：>0 时把这一下延后 delay 再播（投主线程 handler）
        final int delay = sfxDelayMs();
        if (delay > 0) {
            // The handler is created lazily on the main looper, so delayed sounds always run on
            // the main thread whatever thread called; the delay is read anew on every call.
            if (delayHandler == null) delayHandler = new Handler(Looper.getMainLooper());
            delayHandler.postDelayed(() -> playNow(snd, v), delay);
            return;
        }
        playNow(snd, v);
    }

    /** 即时入混音（delay=0，或延迟触发后调）。 */
    private static void playNow(int snd, float v) {
        // The fallback only sees a sound when the mixer is absent or reports that it has no sample
        // for that index.
        if (mixer != null && mixer.play(snd, v)) return;
        if (fallback != null) fallback.play(snd, v);
    }

    /** 音效输出延迟（ms，0..300）。 */
    private static int sfxDelayMs() {
        if (appCtx == null) return 0;
        try {
            int d = Prefs.getInt(appCtx, "sfx_delay", 0);
            // Clamps to 0..300 ms, e.g. 500 becomes 300 and -5 becomes 0; any failure reading the
            // setting means no delay.
            return Math.max(0, Math.min(300, d));
        } catch (Throwable t) {
            return 0;
        }
    }

    /** 混音器当前输出延迟(ms)，取不到返回 0。 */
    public static double latencyMs() {
        // Reads the field once into a local so the null check and the call see the same mixer.
        Mixer m = mixer;
        return m == null ? 0.0 : m.latencyMs();
    }

    /* ============================ 解码 / 重采样 ============================ */

    private static short[] load(Resources r, int resId) {
        try {
            // Reads the whole resource into memory, then converts to 16-bit mono at the engine
            // rate; any exception or an empty result yields null so init can choose the fallback.
            byte[] d = readAll(r.openRawResource(resId));
            Object[] wav = parseWav(d);
            if (wav == null) return null;
            short[] pcm = (short[]) wav[0];
            int fromRate = (int) wav[1];
            if (fromRate != Mixer.SAMPLE_RATE) pcm = resample(pcm, fromRate, Mixer.SAMPLE_RATE);
            return pcm == null || pcm.length == 0 ? null : pcm;
        } catch (Throwable t) {
            return null;
        }
    }

    /** 简单线性插值重采样（把各种音效统一到引擎采样率）。 */
    private static short[] resample(short[] in, int fromRate, int toRate) {
        if (in == null || in.length == 0 || fromRate <= 0 || toRate <= 0 || fromRate == toRate)
            return in;
        // Output length scales by toRate/fromRate in long arithmetic and is never below one frame;
        // e.g. 1000 frames at 22050 Hz become 2000 frames at 44100 Hz with step 0.5.
        int outLen = Math.max(1, (int) ((long) in.length * toRate / fromRate));
        short[] out = new short[outLen];
        double step = (double) fromRate / toRate;
        for (int i = 0; i < outLen; i++) {
            double pos = i * step;
            int idx = (int) pos;
            int idx2 = Math.min(in.length - 1, idx + 1);
            double fr = pos - idx;
            // Blends the two neighbouring input samples; with step 0.5, output 1 is half of in[0]
            // plus half of in[1], and at the end idx2 is pinned to the last sample. The cast
            // truncates toward zero.
            double s = in[Math.min(idx, in.length - 1)] * (1.0 - fr) + in[idx2] * fr;
            out[i] = (short) s;
        }
        return out;
    }

    private static byte[] readAll(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream(64 * 1024);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
            return b.toByteArray();
        } finally {
            try {
                in.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * 解析 WAV：返回 {short[] pcm16(取第一声道), int sampleRate}。
     * 兼容 8/16-bit、mono/stereo。(null 表示无效)
     */
    private static Object[] parseWav(byte[] b) {
        // 44 bytes is the size of the shortest canonical header; only the RIFF tag is checked, and
        // chunk walking starts at byte 12, past the form type.
        if (b == null || b.length < 44) return null;
        if (b[0] != 'R' || b[1] != 'I' || b[2] != 'F' || b[3] != 'F') return null;
        // These defaults apply when no fmt chunk precedes the data chunk.
        int sampleRate = 44100, channels = 1, bits = 16;
        int pos = 12;
        while (pos + 8 <= b.length) {
            // Chunks are recognised by their first two id bytes only; the chunk size is read
            // little-endian.
            int id0 = b[pos] & 0xFF, id1 = b[pos + 1] & 0xFF;
            int size = (b[pos + 4] & 0xFF) | ((b[pos + 5] & 0xFF) << 8)
                    | ((b[pos + 6] & 0xFF) << 16) | ((b[pos + 7] & 0xFF) << 24);
            boolean isFmt = (id0 == 'f' && id1 == 'm');
            boolean isData = (id0 == 'd' && id1 == 'a');
            if (isFmt && pos + 8 + 16 <= b.length) {
                int o = pos + 8;
                // Reads channel count, sample rate and bits per sample at offsets 2, 4 and 14 of
                // the fmt body; the format tag at offset 0 is not read.
                channels = (b[o + 2] & 0xFF) | ((b[o + 3] & 0xFF) << 8);
                sampleRate = (b[o + 4] & 0xFF) | ((b[o + 5] & 0xFF) << 8)
                        | ((b[o + 6] & 0xFF) << 16) | ((b[o + 7] & 0xFF) << 24);
                bits = (b[o + 14] & 0xFF) | ((b[o + 15] & 0xFF) << 8);
            } else if (isData) {
                int start = pos + 8;
                // A non-positive size takes the rest of the file; a size past the end is cut to
                // the file length.
                int end = Math.min(b.length, start + (size > 0 ? size : b.length - start));
                int bps = Math.max(1, bits / 8);
                int frameSize = Math.max(1, channels) * bps;
                // Only whole frames count; for stereo 16-bit the frame size is 4, and only the
                // first channel's two bytes are kept.
                int frames = Math.max(0, (end - start) / frameSize);
                short[] pcm = new short[frames];
                for (int i = 0; i < frames; i++) {
                    int o = start + i * frameSize;
                    if (bps == 2 && o + 1 < b.length) {
                        // 16-bit samples are little-endian signed: the high byte keeps its sign
                        // through the shift.
                        pcm[i] = (short) ((b[o] & 0xFF) | (b[o + 1] << 8));
                    } else if (o < b.length) {
                        // Any other width is read as unsigned 8-bit centred on 128 and scaled up,
                        // e.g. byte 128 gives 0 and byte 255 gives 32512.
                        pcm[i] = (short) (((b[o] & 0xFF) - 128) << 8);
                    }
                }
                // The first data chunk found ends parsing, so chunks after it are ignored.
                return new Object[]{pcm, sampleRate};
            }
            // Chunks are padded to even length, e.g. a chunk of size 17 advances pos by 26.
            pos += 8 + size + (size & 1);
        }
        // No data chunk found means the resource is treated as unreadable.
        return null;
    }

    /* ============================ Mixer ============================ */

    /**
     * 一条常驻 MODE_STREAM 的 AudioTrack + 后台发声循环：把所有 active voice 逐帧累加、软限幅、
     * write 进去。无声时写静音帧，流不停。低延迟性能模式 / 小缓冲；上限 + 最老顶替限音。
     */
    static final class Mixer {
        /**
         * Fixed engine rate; all samples are resampled to it and latency is computed from it.
         */
        static final int SAMPLE_RATE = 44100;
        /**
         * 256 frames is about 5.8 ms of audio per write at 44100 Hz.
         */
        private static final int CHUNK = 256; // 每次 write 的帧数
        /**
         * 132 frames is about 3 ms of linear fade for a voice replaced by the same sound.
         */
        private static final int KILL_FADE = 132; // 被顶替音的淡出帧数
        private static final double KNEE = 0.985; // 软限幅膝点
        private static final int TAIL_FADE = 45; // 截尾时的尾部淡出长度（ms）

        private final AudioTrack at;
        /**
         * Shared sample table indexed by sound; voices hold references to these arrays, and
         * replacement compares them by identity.
         */
        private final short[][] pcm;
        /** 当前正在发声的 voice */
        private final List<Voice> active = new ArrayList<>(24);
        /**
         * Guards active and the accumulator; taken by callers of play and flush and by the mixer
         * thread once per chunk.
         */
        private final Object lock = new Object();
        private final Thread thread;
        /**
         * Cleared by release; the loop checks it only between chunks.
         */
        private volatile boolean running = true;
        /** 写入的总帧数（与 framePosition 相减得 buffer 里的音频延迟） */
        private volatile long writtenTotal = 0;
        private final AudioTimestamp ats = new AudioTimestamp();
        /** 平滑后的输出延迟(ms)（0 = 取不到） */
        private volatile double latMs = 0.0;

        private Mixer(AudioTrack at, short[][] pcm) {
            this.at = at;
            this.pcm = pcm;
            this.thread = new Thread(this::loop, "sfx-mixer");
            // A daemon thread does not keep the process alive on its own.
            this.thread.setDaemon(true);
        }

        static Mixer create(short[][] pcm) {
            try {
                int minBuf = AudioTrack.getMinBufferSize(SAMPLE_RATE,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                // A failed size query falls back to 2048 bytes, and the requested buffer is at
                // least 1024 bytes.
                if (minBuf <= 0) minBuf = 2048;
                int bufBytes = Math.max(minBuf, 1024);
                AudioTrack.Builder b = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_GAME)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setFlags(AudioAttributes.FLAG_LOW_LATENCY)
                                .build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(SAMPLE_RATE)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                .build())
                        .setBufferSizeInBytes(bufBytes)
                        .setTransferMode(AudioTrack.MODE_STREAM);
                // Performance mode exists only from API 26; on older devices the low-latency flag
                // in the attributes is the only hint.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        b.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY);
                    } catch (Throwable ignored) {
                    }
                }
                AudioTrack at = b.build();
                // A track that did not initialise is released, and null tells init to build the
                // fallback.
                if (at.getState() != AudioTrack.STATE_INITIALIZED) {
                    at.release();
                    return null;
                }
                try {
                    // Shrinks the usable buffer to 512 frames, about 11.6 ms, to cut latency; if
                    // the call fails the builder's size stays.
                    at.setBufferSizeInFrames(512);
                } catch (Throwable ignored) {
                }
                Mixer m = new Mixer(at, pcm);
                at.play(); // 起流后才能写；一直写到 stop
                // The thread starts only after play, so its first write goes to a running stream.
                m.thread.start();
                return m;
            } catch (Throwable t) {
                return null;
            }
        }

        /**
         * 把一条音效排进混音。return true=已入混音，false=没音(交给兜底)。
         * 同一音效再来时把正在响的那条标记淡出。
         */
        boolean play(int snd, float volume) {
            // false makes playNow try the fallback.
            if (snd < 0 || snd >= pcm.length) return false;
            short[] s = pcm[snd];
            if (s == null || s.length == 0) return false;
            synchronized (lock) {
                // With more than 64 voices the oldest is dropped at once, without a fade, before
                // the new one is added.
                if (active.size() > 64) active.remove(0); // 超上限顶掉最老的
                // 同音顶替：给旧的打淡出标记，混音时执行
                for (int i = 0; i < active.size(); i++) {
                    Voice old = active.get(i);
                    // Only voices with the same sample array that are not already fading are
                    // marked; killStart records the current position, so the old voice fades over
                    // KILL_FADE frames as the mixer moves past it.
                    if (old.s == s && old.killStart == Integer.MAX_VALUE) {
                        old.killStart = old.pos;
                    }
                }
                // Passing the full length means the voice has no tail limit, so voices started
                // here always play to their end or until replaced.
                active.add(new Voice(s, volume, s.length)); // 新的整段播
                return true;
            }
        }

        /** 当前混音输出延迟(ms，已平滑)。 */
        double latencyMs() {
            return latMs;
        }

        /** 清空所有活动音。 */
        void flush() {
            synchronized (lock) {
                // Removes voices without fading; the stream keeps running and the next chunk is
                // silence.
                active.clear();
            }
        }

        void release() {
            running = false;
            try {
                thread.join(300); // 等发声线程退出再停流
            } catch (InterruptedException ignored) {
            }
            try {
                at.stop();
            } catch (Throwable ignored) {
            }
            try {
                at.release();
            } catch (Throwable ignored) {
            }
        }

        private void loop() {
            try {
                // Raises the thread to audio priority; on failure the loop runs at normal
                // priority.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            } catch (Throwable ignored) {
            }
            final short[] buf = new short[CHUNK];
            while (running) {
                mix(buf);
                int wrote;
                try {
                    // In stream mode write blocks until the track has room, which paces the loop
                    // to the playback rate.
                    wrote = at.write(buf, 0, buf.length);
                } catch (Throwable t) {
                    break;
                }
                // A negative result is an error code; the loop then ends for good and no more
                // sound is mixed.
                if (wrote < 0) break;
                // Counts frames accepted, since the track is mono and each short is one frame.
                writtenTotal += wrote;
                updateLatency();
            }
        }

        /** 算当前音频延迟(ms) + 平滑。getTimestamp 失败回退到 playbackHead。 */
        private void updateLatency() {
            try {
                double inst;
                if (at.getTimestamp(ats)) {
                    // Frames written but not yet presented; e.g. 4096 written and 3072 presented
                    // leave 1024 frames, about 23.2 ms. With smoothing, a previous 20 ms and an
                    // instant 30 ms give 21 ms.
                    long pending = writtenTotal - ats.framePosition;
                    if (pending < 0) pending = 0;
                    inst = pending * 1000.0 / SAMPLE_RATE;
                } else {
                    // The playback head is used when no timestamp is available yet.
                    long head = at.getPlaybackHeadPosition();
                    long pending = writtenTotal - head;
                    if (pending < 0) pending = 0;
                    inst = pending * 1000.0 / SAMPLE_RATE;
                }
                // 指数平滑（α=0.1）
                latMs = (latMs <= 0) ? inst : latMs * 0.9 + inst * 0.1;
            } catch (Throwable ignored) {
            }
        }

        /** 把所有 active voice 在这 CHUNK 帧上累加(int) → 软限幅 → short[]。 */
        private void mix(short[] out) {
            final int n = out.length;
            synchronized (lock) {
                // Silence is still written so the stream keeps running and latency stays
                // measurable.
                if (active.isEmpty()) {
                    // 无声帧：保持 track 持续写入，整块写 0
                    java.util.Arrays.fill(out, (short) 0);
                    return;
                }
                // 累加缓冲复用一块，避免每帧分配
                final int[] acc = ensureAcc(n);
                java.util.Arrays.fill(acc, 0);
                // Walks backwards so removing a finished voice by index does not skip the next
                // one.
                for (int v = active.size() - 1; v >= 0; v--) {
                    Voice vo = active.get(v);
                    short[] s = vo.s;
                    // take stops at the voice's limit; a voice ending mid-chunk adds nothing to
                    // the rest of the chunk.
                    int room = vo.limit - vo.pos;
                    int take = room < n ? room : n;
                    boolean dead = false;
                    for (int i = 0; i < take; i++) {
                        int p = vo.pos + i;
                        float g = vo.vol;
                        // 尾部软淡出：从 fadeStart 起按余弦降到 0（只有截尾的 voice 会到这）
                        if (p >= vo.fadeStart) {
                            // rem is the length of the tail fade; a zero length ends the voice at
                            // once.
                            int rem = vo.limit - vo.fadeStart;
                            if (rem <= 0) {
                                dead = true;
                                break;
                            }
                            double x = (double) (p - vo.fadeStart) / rem;        // 0→1
                            // For example, halfway through the tail x is 0.5 and the gain is
                            // halved.
                            double fade = 0.5 * (1.0 + Math.cos(Math.PI * x));   // 余弦 1→0
                            g *= (float) fade;
                        }
                        // 被新音顶替的 voice：线性快淡出
                        if (vo.killStart != Integer.MAX_VALUE && p > vo.killStart) {
                            // Linear over KILL_FADE frames after killStart, e.g. 66 frames in the
                            // gain is halved; at 132 the voice ends even if samples remain.
                            int kk = p - vo.killStart;
                            if (kk >= KILL_FADE) {
                                dead = true;
                                break;
                            }
                            g *= 1f - kk / (float) KILL_FADE;
                        }
                        // The gain combines volume and both fades; sums stay in int and are
                        // clipped only after all voices are added.
                        acc[i] += (int) (s[p] * g);
                    }
                    // Advances by the whole chunk even when fewer frames were taken; such a voice
                    // is then at or past its limit and is removed.
                    vo.pos += n;
                    // 淡出完或播完都要删
                    if (dead || vo.pos >= vo.limit) active.remove(v);
                }
                for (int i = 0; i < n; i++) out[i] = softClip(acc[i]);
            }
        }

        /** 软限幅：线性到膝点，超过段用 tanh 平滑压向上限 → 多路同时叠加不爆音。 */
        private static short softClip(int in) {
            final double MAX = 32767.0;
            // Normalises to about -1..1; values past full scale arise when voices overlap.
            double x = in / 32768.0;
            double ax = Math.abs(x);
            // Example: in=16384 gives x=0.5, below the knee, so it passes linearly to 16383;
            // in=40000 gives x≈1.22, over≈15.7 and tanh≈1, so the output sits near 32767.
            if (ax > KNEE) {
                double over = (ax - KNEE) / (1.0 - KNEE);
                double comp = KNEE + (1.0 - KNEE) * Math.tanh(over);
                x = x < 0 ? -comp : comp;
            }
            int y = (int) (x * MAX);
            // The final clamp keeps the result within short range.
            if (y > 32767) y = 32767;
            else if (y < -32768) y = -32768;
            return (short) y;
        }

        /**
         * Reused by mix under the lock and grown only when a larger chunk is requested.
         */
        private int[] acc;

        private int[] ensureAcc(int n) {
            if (acc == null || acc.length < n) acc = new int[n];
            return acc;
        }

        /**
         * One playing instance of a sample, with its gain, play position, optional tail limit and
         * kill-fade start.
         */
        private static final class Voice {
            final short[] s;
            final float vol;
            int pos = 0;
            final int fadeStart; // 尾部软淡出起点
            final int limit;     // 播放上限（帧）

            int killStart = Integer.MAX_VALUE; // 被新音顶替时的起淡位置（MAX_VALUE = 未被顶替）

            Voice(short[] s, float vol, int tailLimitFrames) {
                this.s = s;
                this.vol = vol;
                // 上限短于整段时截尾，并在尾部 TAIL_FADE ms 内淡出；否则整段播、不淡尾
                boolean useLimit = tailLimitFrames < s.length;
                this.limit = useLimit ? Math.max(1, tailLimitFrames) : s.length;
                // With TAIL_FADE 45 ms this is 1984 frames; a limit shorter than that fades over
                // the whole limited length.
                int fade = TAIL_FADE * SAMPLE_RATE / 1000;
                // Without a limit fadeStart equals limit, so the tail-fade branch in mix is never
                // reached.
                this.fadeStart = useLimit ? Math.max(0, limit - Math.min(fade, limit)) : limit;
            }
        }
    }

    /* ============================ 兜底（SoundPool） ============================ */

    private static final class Fallback {
        /**
         * Null when the SoundPool could not be built; every method then does nothing.
         */
        private final SoundPool pool;
        private int uiId, hitId, hit2Id, hit3Id, donId, donBigId, kaId, kaBigId, breakId;

        Fallback(Context ctx) {
            SoundPool sp = null;
            // Ids stay 0 for any load that did not run, and play treats 0 as no sound.
            int[] ids = new int[SND_COUNT];
            try {
                // Up to 24 streams play at once; SoundPool loads asynchronously, so a sound played
                // right after construction may not be ready yet.
                sp = new SoundPool.Builder()
                        .setMaxStreams(24)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_GAME)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build())
                        .build();
                ids[SND_UI] = sp.load(ctx, R.raw.ui, 1);
                ids[SND_HIT] = sp.load(ctx, R.raw.hit, 1);
                ids[SND_HIT2] = sp.load(ctx, R.raw.hit2, 1);
                ids[SND_HIT3] = sp.load(ctx, R.raw.hit3, 1);
                ids[SND_DON] = sp.load(ctx, R.raw.taiko_don, 1);
                ids[SND_DON_BIG] = sp.load(ctx, R.raw.taiko_don_big, 1);
                ids[SND_KA] = sp.load(ctx, R.raw.taiko_ka, 1);
                ids[SND_KA_BIG] = sp.load(ctx, R.raw.taiko_ka_big, 1);
                ids[SND_BREAK] = sp.load(ctx, R.raw.combobreak, 1); // 断连音
            } catch (Throwable t) {
                // A failure part-way leaves the pool null, so sounds loaded before it are not used
                // either.
                sp = null;
            }
            pool = sp;
            uiId = ids[SND_UI];
            hitId = ids[SND_HIT];
            hit2Id = ids[SND_HIT2];
            hit3Id = ids[SND_HIT3];
            donId = ids[SND_DON];
            donBigId = ids[SND_DON_BIG];
            kaId = ids[SND_KA];
            kaBigId = ids[SND_KA_BIG];
            breakId = ids[SND_BREAK];
        }

        /** 预热：每路以静音播一次。 */
        void warmUp() {
            if (pool == null) return;
            int[] all = {uiId, hitId, hit2Id, hit3Id, donId, donBigId, kaId, kaBigId, breakId};
            for (int id : all) {
                try {
                    // Zero left and right volume, priority 0, no loop, normal rate.
                    pool.play(id, 0f, 0f, 0, 0, 1f);
                } catch (Throwable ignored) {
                }
            }
        }

        void play(int snd, float v) {
            if (pool == null) return;
            int id = idOf(snd);
            if (id == 0) return;
            try {
                // The same volume on both channels, priority 1, no loop, normal rate.
                pool.play(id, v, v, 1, 0, 1f);
            } catch (Throwable ignored) {
            }
        }

        /**
         * Maps the shared sound indexes to loaded ids; an unknown index gives 0.
         */
        private int idOf(int snd) {
            switch (snd) {
                case SND_UI: return uiId;
                case SND_HIT: return hitId;
                case SND_HIT2: return hit2Id;
                case SND_HIT3: return hit3Id;
                case SND_DON: return donId;
                case SND_DON_BIG: return donBigId;
                case SND_KA: return kaId;
                case SND_KA_BIG: return kaBigId;
                case SND_BREAK: return breakId;
                default: return 0;
            }
        }
    }
}

/*
 * Turns a coarse, stepping audio position in milliseconds into a smoothly rising time in seconds
 * by advancing its own output from System.nanoTime at a rate near 1 and steering that rate toward
 * each new audio reading. Both sample methods and reset are synchronized because they share the
 * output, rate and timing fields.
 */
package com.example.musicgame;

/**
 * AudioClock：把粗糙、抖动的音频时钟转换为平滑、单调的时间戳。
 *
 *   1. 用 System.nanoTime 做平滑基准：dt = (now - lastNs) / 1e9
 *   2. 非暂停时按 rate * dt 累加到 outSec
 *   3. 钳制 dt（≤ 0.2s）避免长停顿带来的巨大跳变
 *   4. 音频给出新样本时，小偏差通过调整速率平滑纠正（slew），而非直接覆盖
 *   5. 偏差超过 120ms 时直接跳变并重设速率；非暂停时偏差超过 350ms 也直接跳变
 *
 * 输出的 sample 在每帧调用时都是连续时间戳，因此视觉帧率可以独立于
 * 音频样本周期运行，即使音频样本呈台阶状，输出曲线也近似直线。
 */
public final class AudioClock {

    // 新样本偏差阈值：超过时直接跳变到样本时间
    private static final double JUMP_SEC = 0.120;
    // 单帧 dt 上限
    private static final double MAX_STEP_SEC = 0.200;
    // 速率上下限：±5%
    private static final double RATE_MIN = 0.95;
    private static final double RATE_MAX = 1.05;
    // 平滑窗口：偏差约在 300ms 内被吸收
    private static final double SLEW_SEC = 0.300;

    private boolean started = false;
    private double outSec = 0.0;
    private long lastObsMs = Long.MIN_VALUE;
    private long lastNs = 0L;
    private double rate = 1.0;

    public synchronized void reset() {
        started = false;
        outSec = 0.0;
        lastObsMs = Long.MIN_VALUE;
        lastNs = 0L;
        rate = 1.0;
    }

    /**
     * 采样：输入音频时钟（毫秒），返回平滑后的音乐时间（秒）。
     * paused=true 时仅处理样本偏差的跳变，不再累加本地推进量、也不调整速率。
     */
    public synchronized double sample(long rawAudioMs, boolean paused) {
        return sample(rawAudioMs, paused, System.nanoTime());
    }

    public synchronized double sample(long rawAudioMs, boolean paused, long nowNs) {
        // The first sample after construction or reset is returned as is with rate 1, so no
        // elapsed time is counted before it.
        if (!started) {
            started = true;
            outSec = rawAudioMs / 1000.0;
            lastObsMs = rawAudioMs;
            lastNs = nowNs;
            rate = 1.0;
            return outSec;
        }

        double dtSec = (nowNs - lastNs) / 1e9;
        if (dtSec < 0) dtSec = 0;
        // A 2 s stall therefore advances the output by at most 0.2 s times rate; the audio reading
        // then corrects the rest.
        if (dtSec > MAX_STEP_SEC) dtSec = MAX_STEP_SEC;
        lastNs = nowNs;

        // 自然推进：仅 paused=false 才累加
        if (!paused) {
            double advance = rate * dtSec;
            // 不让 outSec 在 dtSec 那一帧里出现负推进
            if (advance < 0.0) advance = 0.0;
            outSec += advance;
        }

        // 检测大偏差（如 seek）→ 硬跳变一次
        if (!paused && Math.abs(rawAudioMs / 1000.0 - outSec) > 0.35) {
            outSec = rawAudioMs / 1000.0;
            rate = 1.0;
            lastObsMs = rawAudioMs;
        } else if (rawAudioMs != lastObsMs) {
            // 观测更新（暂停时也处理，以便折回偏差）
            lastObsMs = rawAudioMs;
            // Example: a reading of 10.060 s against an output of 10.000 s gives error 0.06 s and
            // rate 1.2, clamped to 1.05; an error of 0.006 s gives 1.02. While paused, errors over
            // 0.12 s still jump, but smaller ones leave the rate unchanged.
            double errSec = rawAudioMs / 1000.0 - outSec;
            if (Math.abs(errSec) > JUMP_SEC) {
                // 偏差稍大：瞬跳修正
                outSec = rawAudioMs / 1000.0;
                rate = 1.0;
            } else if (!paused) {
                // 平滑纠偏：把偏差消化进速率变化
                rate = clamp(1.0 + errSec / SLEW_SEC, RATE_MIN, RATE_MAX);
            }
        }
        return outSec;
    }

    private static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}

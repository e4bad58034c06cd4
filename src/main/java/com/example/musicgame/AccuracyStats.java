/*
 * Collects per-play judgement counts and signed hit offsets, and derives three figures from them:
 * weighted accuracy, unstable rate and mean offset. Instance methods share state guarded by one
 * lock, so judgement threads and display threads can call them in any order. Static helpers keep a
 * bitmask of which figures to show in Prefs and build the display line by calling text on an
 * instance for each selected figure.
 */
package com.example.musicgame;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 精确准度统计。记录每次判定 Δt（毫秒）以算平均偏移与不稳定率，
 * 并按 3/1/0.5/0 分权重算出「百分比准度」。线程安全。
 */
public final class AccuracyStats {

    // 三项信息的编号（即显示位掩码中的位）
    public static final int SHOW_ACC = 0;
    /**
     * These ids are both switch cases for text/labels and bit positions in the mask; MASK_ALL is
     * therefore 7.
     */
    public static final int SHOW_UR = 1;
    public static final int SHOW_AVG_OFFSET = 2;
    /** 默认全选 */
    public static final int MASK_ALL = (1 << SHOW_ACC) | (1 << SHOW_UR) | (1 << SHOW_AVG_OFFSET);
    /**
     * Only the last 64 offsets are kept in recent.
     */
    private static final int RECENT_MAX = 64;

    private int c300, c100, c50, cMiss;
    /**
     * hitCount, meanMs and m2 are Welford running statistics, so the variance needs no stored
     * history.
     */
    private long hitCount;
    private double meanMs;
    private double m2;
    private final List<Float> recent = new ArrayList<>();
    private final Object lock = new Object();

    public void reset() {
        synchronized (lock) {
            c300 = c100 = c50 = cMiss = 0;
            hitCount = 0;
            meanMs = m2 = 0.0;
            recent.clear();
        }
    }

    public void add300() { synchronized (lock) { c300++; } }
    public void add100() { synchronized (lock) { c100++; } }
    public void add50() { synchronized (lock) { c50++; } }
    public void addMiss() { synchronized (lock) { cMiss++; } }

    /** 记录一次命中的偏移（毫秒，带符号） */
    public void addOffset(double deltaMs) {
        synchronized (lock) {
            hitCount++;
            double d = deltaMs - meanMs;
            meanMs += d / hitCount;
            // Worked example: offsets 10 then 20 give mean 10, m2 0, then d=10, mean 15, m2 +=
            // 10*(20-15) = 50.
            m2 += d * (deltaMs - meanMs);
            recent.add((float) deltaMs);
            // Removing index 0 drops the oldest offset once the window exceeds 64 entries.
            if (recent.size() > RECENT_MAX) recent.remove(0);
        }
    }

    /** 百分比准度 0..1 */
    public double accuracy() {
        synchronized (lock) {
            int n = c300 + c100 + c50 + cMiss;
            // With no judgements yet, accuracy reads 100%.
            if (n <= 0) return 1.0;
            // Example: two 300s, one 100 and one miss give (600+100)/(4*300) = 700/1200, about
            // 0.583.
            return (c300 * 300.0 + c100 * 100.0 + c50 * 50.0) / (n * 300.0);
        }
    }

    /** 平均偏移毫秒（带符号） */
    public double avgOffsetMs() {
        synchronized (lock) {
            return hitCount <= 0 ? 0.0 : meanMs;
        }
    }

    /** 不稳定率 UR = 10 × 偏移标准差 */
    public double unstableRate() {
        synchronized (lock) {
            if (hitCount < 2) return 0.0;
            // Sample variance (n-1); continuing the example, 50/1 = 50, so UR = 10*sqrt(50), about
            // 70.7.
            double var = m2 / (hitCount - 1);
            // Math.max guards against a tiny negative m2 from rounding.
            return 10.0 * Math.sqrt(Math.max(0, var));
        }
    }

    public long hitCount() { synchronized (lock) { return hitCount; } }

    /** UR/AVG 是否有足够数据可显示（至少 2 次命中） */
    public boolean hasOffsetData() { synchronized (lock) { return hitCount >= 2; } }

    /** 第 which 项信息的显示文字。 */
    public String text(int which) {
        switch (which) {
            case SHOW_UR:
                return hasOffsetData() ? String.format(Locale.US, "UR %.0f", unstableRate()) : "UR --";
            case SHOW_AVG_OFFSET:
                // %+ always shows the sign, e.g. "AVG +5ms" or "AVG -3ms".
                return !hasOffsetData() ? "AVG --" : String.format(Locale.US, "AVG %+.0fms", avgOffsetMs());
            case SHOW_ACC:
            default:
                // Any unknown id also falls back to accuracy, e.g. "98.50%".
                return String.format(Locale.US, "%.2f%%", accuracy() * 100.0);
        }
    }

    public static int labelRes(int which) {
        switch (which) {
            case SHOW_UR: return R.string.stat_ur;
            case SHOW_AVG_OFFSET: return R.string.stat_avg_offset;
            case SHOW_ACC:
            default: return R.string.stat_acc;
        }
    }

    /** 第 which 项信息的短标签 */
    public static String shortLabel(int which) {
        switch (which) {
            case SHOW_UR: return "UR";
            case SHOW_AVG_OFFSET: return "AVG";
            case SHOW_ACC:
            default: return "ACC";
        }
    }

    /** 已选信息显示集合的位掩码。 */
    public static int getMask(Context c) {
        // 新格式直接给位掩码；旧格式用单值 stat_display/_2 迁移一次。
        if (!Prefs.has(c, "stat_mask")) {
            // With no stored mask, two distinct single-item settings are turned into one mask and
            // saved, e.g. 0 and 2 give 1|4 = 5.
            int oldA = Prefs.getInt(c, "stat_display", -1);
            int oldB = Prefs.getInt(c, "stat_display_2", -1);
            if (oldA >= 0 && oldB >= 0 && oldA != oldB) {
                int m = (1 << oldA) | (1 << oldB);
                Prefs.setInt(c, "stat_mask", m);
                return m;
            }
            // Any other combination shows all three without saving, so it is re-checked on the
            // next call.
            return MASK_ALL;
        }
        // Bits outside the three known items are cleared.
        return Prefs.getInt(c, "stat_mask", MASK_ALL) & MASK_ALL;
    }

    public static void setMask(Context c, int mask) {
        Prefs.setInt(c, "stat_mask", mask & MASK_ALL);
    }

    public static boolean on(Context c, int which) {
        return (getMask(c) & (1 << which)) != 0;
    }

    /** 切换第 which 项的显示开关，保存并返回新掩码。 */
    public static int toggle(Context c, int which) {
        // XOR flips one bit, e.g. which=1 on mask 7 gives 5.
        int m = getMask(c) ^ (1 << which);
        setMask(c, m);
        return m & MASK_ALL;
    }

    /** 当前勾选的各项 id（按编号顺序）。 */
    public static int[] selected(Context c) {
        int mask = getMask(c);
        int n = 0;
        // The first pass counts the set bits to size the array; the second fills it in ascending
        // id order.
        for (int i = 0; i < 3; i++) if ((mask & (1 << i)) != 0) n++;
        int[] out = new int[n];
        int k = 0;
        for (int i = 0; i < 3; i++) if ((mask & (1 << i)) != 0) out[k++] = i;
        return out;
    }

    /** 已选各项文字拼成的一行，文字来自 text()。 */
    public static String line(Context c, AccuracyStats st) {
        if (st == null) return "";
        int[] sel = selected(c);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < sel.length; i++) {
            // Items are separated by three spaces; an empty selection yields "".
            if (i > 0) sb.append("   ");
            sb.append(st.text(sel[i]));
        }
        return sb.toString();
    }
}

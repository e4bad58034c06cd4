/*
 * Serializes a Chart back into KSM JSON that ChartParser.parse can read. The output holds meta
 * with mode and mode_ext, a single tempo segment at beat 0 with no offset, and one object per
 * note. Every time in seconds is converted to beats at chart.bpm and written as [whole, num, 480]
 * by beatArray. The note shape depends on the chart: Taiko writes kind and roll endbeat, osu
 * and catch write kind, ci, x, y and slider data, and the rest writes either free-fall x/size/type/seg
 * or a numbered column with its endbeat and slide index.
 */
package com.example.musicgame;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 把 {@link Chart} 序列化回 Ksm 谱面 JSON 字符串。
 *
 * <ul>
 *   <li>只输出单个 BPM 段；时间按 {@link Chart#bpm} 反推出 beat。</li>
 *   <li>{@code mode_ext.column} 取 {@link Chart#columnCount}。</li>
 *   <li>自由落下键以 {@code x/type} 格式写出，持续滑键写出 {@code seg} 轨迹。</li>
 *   <li>长条以 {@code endbeat} 写出。</li>
 * </ul>
 */
public final class ChartWriter {

    /**
     * Beats are quantised to 1/480 of a beat.
     */
    private static final int DEN = 480;

    private ChartWriter() {}

    /** 序列化 Chart 为 KSM JSON 字符串；失败返回 null。 */
    public static String toJson(Chart chart) {
        // Any exception while building turns into a null result instead of a JSON string.
        try {
            JSONObject root = new JSONObject();

            // ── meta ──
            JSONObject meta = new JSONObject();
            meta.put("title", chart.title);
            meta.put("creator", chart.creator);
            JSONObject song = new JSONObject();
            song.put("title", chart.title);
            song.put("artist", chart.artist);
            meta.put("song", song);
            // mode：从 playMode 反向映射
            meta.put("mode", modeCode(chart));
            JSONObject modeExt = new JSONObject();
            modeExt.put("column", chart.columnCount);
            // osu 额外字段
            if (chart.isOsu() || chart.isCatch()) {
                modeExt.put("ar", chart.osuAR);
                modeExt.put("od", chart.osuOD);
                modeExt.put("cs", chart.osuCS);
                if (chart.comboColors != null && !chart.comboColors.isEmpty()) {
                    JSONArray cols = new JSONArray();
                    // Alpha is stripped so the parser's readColors can add it back as 0xFF.
                    for (int c : chart.comboColors) cols.put(c & 0xFFFFFF);
                    modeExt.put("colors", cols);
                }
            }
            meta.put("mode_ext", modeExt);
            root.put("meta", meta);

            // ── time（单 BPM）──
            JSONArray times = new JSONArray();
            // Only one tempo segment and no offset are written, so the parser reads every time
            // from 0 s at chart.bpm. Example: 1.5 s at 120 BPM is beat 3.
            JSONObject t0 = new JSONObject();
            t0.put("beat", beatArray(0));
            t0.put("bpm", chart.bpm);
            times.put(t0);
            root.put("time", times);

            // ── note ──
            JSONArray notes = new JSONArray();
            if (chart.notes != null) {
                for (Note n : chart.notes) {
                    JSONObject o = new JSONObject();
                    // The start beat is seconds × bpm / 60. For example, 2.25 s at 160 BPM is 6
                    // beats, written as [6, 0, 480].
                    double startBeat = n.hitTime * chart.bpm / 60.0;
                    o.put("beat", beatArray(startBeat));
                    if (chart.isTaiko()) {
                        // taiko: kind + 可选 endbeat (roll)
                        o.put("kind", n.kind);
                        if (n.isRoll()) {
                            o.put("endbeat", beatArray(n.endTime * chart.bpm / 60.0));
                        }
                        notes.put(o);
                    } else if (chart.isOsu() || chart.isCatch()) {
                        // osu/catch: kind + ci + x/y + 可选 repeat/endbeat/px/py
                        o.put("kind", n.kind);
                        o.put("ci", n.comboIndex);
                        // A negative x or y is written as 100.
                        o.put("x", n.x >= 0f ? n.x : 100.0f);
                        o.put("y", n.y >= 0f ? n.y : 100.0f);
                        if (n.kind == Note.OSU_SLIDER) {
                            o.put("repeat", Math.max(1, n.repeats));
                            o.put("endbeat", beatArray(n.endTime * chart.bpm / 60.0));
                            // 滑条节点路径
                            if (n.sliderX != null && n.sliderY != null
                                    && n.sliderX.length == n.sliderY.length
                                    && n.sliderY.length > 0) {
                                JSONArray px = new JSONArray();
                                JSONArray py = new JSONArray();
                                for (int k = 0; k < n.sliderX.length; k++) {
                                    px.put(n.sliderX[k]);
                                    py.put(n.sliderY[k]);
                                }
                                o.put("px", px);
                                o.put("py", py);
                            }
                        } else if (n.kind == Note.OSU_SPINNER) {
                            // kind=2：写出 endbeat
                            o.put("endbeat", beatArray(n.endTime * chart.bpm / 60.0));
                        }
                        notes.put(o);
                    } else {
                        // A note is written in x form when the chart is free-fall or the note has
                        // a non-negative x, and as a column otherwise. An x note of type 0 gets no
                        // type key, which the parser reads as a tap.
                        boolean slideNote = chart.freeFall || n.x >= 0f;
                        if (slideNote) {
                            o.put("x", n.x >= 0f ? n.x : 100.0);
                            o.put("size", n.size);
                            if (n.type == Note.DRAG) {
                                // Type 3 is written as 4; the parser maps both 3 and 4 back to
                                // type 3.
                                o.put("type", 4);
                            } else if (n.type == Note.HOLD && n.holdX != null && n.holdX.length >= 2) {
                                // 持续滑键：seg 轨迹点（beat 与 x 均相对起始点）
                                o.put("type", 1);
                                JSONArray seg = new JSONArray();
                                for (int k = 1; k < n.holdX.length; k++) {
                                    JSONObject sp = new JSONObject();
                                    // Inverse of buildHoldPath: beat and x are relative to the
                                    // start. Example at 120 BPM: a start of 1.0 s is beat 2, so
                                    // holdT[1] = 1.5 s gives seg beat 1, and holdX 120 with x 100
                                    // gives seg x 20.
                                    sp.put("beat", beatArray(n.holdT[k] * chart.bpm / 60.0 - startBeat));
                                    sp.put("x", n.holdX[k] - n.x);
                                    seg.put(sp);
                                }
                                o.put("seg", seg);
                            } else if (n.type == Note.HOLD) {
                                // 无轨迹的滑键：直接写 endbeat
                                o.put("type", 1);
                                o.put("endbeat", beatArray(n.endTime * chart.bpm / 60.0));
                            }
                        } else {
                            // 数字 column 格式
                            o.put("column", n.column);
                            if (n.type == Note.HOLD || n.type == Note.SLIDE) {
                                o.put("endbeat", beatArray(n.endTime * chart.bpm / 60.0));
                            }
                            // A lane slide keeps its path; the parser reads index as type 2.
                            if (n.type == Note.SLIDE) o.put("index", new JSONArray(n.slidePath));
                        }
                        notes.put(o);
                    }
                }
            }
            root.put("note", notes);

            return root.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private static int modeCode(Chart chart) {
        // Inverse of the parser's mode mapping: playMode 2, 3 and 4 become 8, 9 and 10, 1 becomes
        // 7, and anything else 0.
        switch (chart.playMode()) {
            case 1: return 7;
            case 2: return 8;
            case 3: return 9;
            case 4: return 10;
            default: return 0;
        }
    }

    /** 把浮点 beat 转成 KSM 三元组 [x, num, den]（den 固定 480）。 */
    private static JSONArray beatArray(double beat) {
        JSONArray a = new JSONArray();
        // Negative beats are clamped to 0. The fraction is rounded to the nearest 1/480, and a
        // round-up to 480 carries into the whole beat: 2.9995 → 0.9995 × 480 = 479.76 → 480 → [3,
        // 0, 480]. 1.25 → [1, 120, 480].
        double abs = Math.max(0, beat);
        int whole = (int) Math.floor(abs);
        double frac = abs - whole;
        int num = (int) Math.round(frac * DEN);
        if (num >= DEN) { whole++; num = 0; }
        a.put(whole);
        a.put(num);
        a.put(DEN);
        return a;
    }
}

/*
 * Turns chart text into a Chart. parseAuto sends TJA and osu text to their own parsers and
 * everything else to parse, which reads KSM-style JSON. Both parse and parseMeta strip control
 * characters and read the meta block. They then sort the BPM segments and give each one a
 * cumulative start time, and map every note's [x, num, den] beat through those segments to
 * seconds. parse builds full Note objects (column, free-fall, Taiko and osu/Catch forms) sorted by
 * hit time, while parseMeta only counts notes and measures the end time and never throws.
 */
package com.example.musicgame;

import com.example.musicgame.osu.OsuParser;
import com.example.musicgame.taiko.TjaParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ksm 谱面 JSON 解析器。
 */
public class ChartParser {

    /**
     * One tempo section: the beat where it starts and its BPM. time is its start in seconds,
     * filled in only by the cumulative pass in parse or parseMeta, after sorting.
     */
    static class BpmSegment {
        double beat, bpm, time;
        BpmSegment(double beat, double bpm) { this.beat = beat; this.bpm = bpm; }
    }

    /**
     * One slide track point: an absolute time in seconds and an x offset relative to the owning
     * note's x.
     */
    static class SegPoint {
        double time; float x;
        SegPoint(double t, float x) { this.time = t; this.x = x; }
    }

    /** 去除JSON文本中的控制字符（0x00-0x1F，空格除外） */
    public static String sanitize(String raw) {
        // Every char below 0x20 is dropped, including tab, CR and LF, while the space (0x20) is
        // kept. Line breaks between JSON tokens vanish harmlessly, but the filter also removes
        // them inside string values.
        StringBuilder sb = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c < 0x20) continue;       // 跳过所有控制字符
            sb.append(c);
        }
        return sb.toString();
    }

    /** 去除 key 中的所有控制字符（方便容错不同来源的非标准谱面）。 */
    private static String sanitizeKey(String k) {
        // Same filter as sanitize, applied to one key so the fallback lookups can compare a
        // polluted key against its plain name.
        StringBuilder sb = new StringBuilder(k.length());
        for (int i = 0; i < k.length(); i++) {
            char c = k.charAt(i);
            if (c < 0x20) continue;
            sb.append(c);
        }
        return sb.toString();
    }

    /** beat 数组 [x, num, den] → 拍数。den 为 0 时按 1 处理避免除零。 */
    private static double beatToNum(JSONArray a) {
        // Fewer than two entries yields beat 0, and a missing den defaults to 1. Example: [2, 1,
        // 4] gives 2 + 1/4 = 2.25 beats.
        if (a == null || a.length() < 2) return 0;
        double x = a.optDouble(0, 0), num = a.optDouble(1, 0), den = a.optDouble(2, 1);
        if (den == 0) den = 1;
        return x + num / den;
    }

    /** 按 BPM 段分线性把 beat 映射为秒。 */
    private static double beatToTime(List<BpmSegment> segs, double beat) {
        // Requires segs to be non-empty and sorted by beat. The loop keeps the last segment that
        // starts at or before the beat, with 1e-9 absorbing float error, so a beat before the
        // first segment is extrapolated backwards from segment 0.
        int idx = 0;
        for (int i = 0; i < segs.size(); i++) {
            if (segs.get(i).beat <= beat + 1e-9) idx = i;
            else break;
        }
        BpmSegment s = segs.get(idx);
        // Example: segments (beat 0, 120 BPM, 0 s) and (beat 4, 60 BPM, 2 s). Beat 6 picks the
        // second segment and gives 2 + (6 − 4) × 60 / 60 = 4 s.
        return s.time + (beat - s.beat) * 60.0 / s.bpm;
    }

    /** 容错查找 beat 数组的 key（兼容非法控制字符）。返回 null 表示未找到。 */
    private static Double findBeat(JSONObject n, String target) {
        // The exact key counts only if its value is an array of at least two entries; otherwise
        // the fallback scan still runs.
        if (n.has(target)) {
            JSONArray a = n.optJSONArray(target);
            if (a != null && a.length() >= 2) return beatToNum(a);
        }
        Iterator<String> it = n.keys();
        while (it.hasNext()) {
            String k = it.next();
            String ck = sanitizeKey(k);
            // In the fallback, any key whose cleaned form contains the target matches. The first
            // such key in iteration order that holds a usable array wins.
            if (ck.equals(target) || ck.contains(target)) {
                Object v = n.opt(k);
                if (v instanceof JSONArray) {
                    JSONArray a = (JSONArray) v;
                    if (a.length() >= 2) return beatToNum(a);
                }
            }
        }
        // Callers treat null as "skip this note or track point".
        return null;
    }

    /** 容错查找整数 column。返回 null 表示未找到。 */
    private static Integer findColumn(JSONObject n) {
        // A negative or non-numeric column counts as missing, because optInt then returns the -1
        // default.
        if (n.has("column")) {
            int c = n.optInt("column", -1);
            if (c >= 0) return c;
        }
        Iterator<String> it = n.keys();
        while (it.hasNext()) {
            String k = it.next();
            String ck = sanitizeKey(k);
            if (ck.equals("column") || ck.contains("column")) {
                int c = n.optInt(k, -1);
                if (c >= 0) return c;
            }
        }
        return null;
    }

    /** 判断 note 是否含 index 字段（容错）。 */
    private static boolean hasIndex(JSONObject n) {
        // Only the presence of an index-like key matters here. parse uses it to promote an endbeat
        // note to type 2 even if the array turns out empty.
        if (n.has("index")) return true;
        Iterator<String> it = n.keys();
        while (it.hasNext()) {
            String ck = sanitizeKey(it.next());
            if (ck.contains("index")) return true;
        }
        return false;
    }

    /** 读取 index 数组（容错）。为空返回 null。 */
    private static List<Integer> readIndex(JSONObject n) {
        JSONArray arr = null;
        // An exact index key whose value is not an array falls through to the fuzzy scan.
        if (n.has("index")) arr = n.optJSONArray("index");
        if (arr == null) {
            Iterator<String> it = n.keys();
            while (it.hasNext()) {
                String k = it.next();
                String ck = sanitizeKey(k);
                if (ck.contains("index") && n.opt(k) instanceof JSONArray) {
                    arr = n.optJSONArray(k); break;
                }
            }
        }
        // Negative or non-integer entries are dropped. A list that ends up empty becomes null, so
        // parse leaves the note's slidePath untouched.
        if (arr == null || arr.length() == 0) return null;
        List<Integer> path = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            int c = arr.optInt(i, -1);
            if (c >= 0) path.add(c);
        }
        return path.isEmpty() ? null : path;
    }

    /** 读取滑条轨迹 seg 点列表（支持单对象/数组）。 */
    private static List<SegPoint> readSegPoints(JSONObject n, double baseBeat,
                                                List<BpmSegment> segs) {
        // A single seg object is wrapped into a one-element array so both shapes share the loop
        // below; any other value yields an empty list.
        if (!n.has("seg")) return Collections.<SegPoint>emptyList();
        Object s = n.opt("seg");
        JSONArray arr;
        if (s instanceof JSONArray) { arr = (JSONArray) s; }
        else if (s instanceof JSONObject) { arr = new JSONArray(); arr.put(s); }
        else return Collections.<SegPoint>emptyList();
        List<SegPoint> pts = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            Object o = arr.opt(i);
            if (!(o instanceof JSONObject)) continue;
            JSONObject sp = (JSONObject) o;
            Double b = findBeat(sp, "beat");
            if (b == null) continue;
            float x = (float) sp.optDouble("x", 0.0);
            // Point beats are offsets from the note's own beat, so baseBeat is added before
            // conversion and the stored time is absolute. Example: a note at beat 4 with point
            // beat [1, 0, 1] is converted at beat 5.
            pts.add(new SegPoint(beatToTime(segs, baseBeat + b), x));
        }
        return pts;
    }

    /** 构建滑键轨迹 holdX[]/holdT[]（首点为起始点，x 相对主体已偏移）。 */
    private static void buildHoldPath(Note note, List<SegPoint> segPts) {
        // The arrays hold one more slot than the seg list, and slot 0 is the note's own start.
        // Example: a note with x 100 at 1.0 s and one point (1.5 s, +20) gives holdX [100, 120],
        // holdT [1.0, 1.5] and endTime 1.5.
        int m = segPts.size() + 1;
        float[] xs = new float[m];
        double[] ts = new double[m];
        xs[0] = note.x; ts[0] = note.hitTime;
        for (int i = 0; i < segPts.size(); i++) {
            xs[i + 1] = note.x + segPts.get(i).x;
            ts[i + 1] = segPts.get(i).time;
        }
        note.holdX = xs; note.holdT = ts;
        // endTime is always the last point's time, whatever order the seg points came in.
        note.endTime = ts[m - 1];
    }

    /**
     * 自动按内容嗅探谱面格式，分发到对应解析器。
     * - 识别为 TJA → Taiko TJA 解析（{@link TjaParser}）
     * - 识别为 osu → Osu! 解析（{@link OsuParser}）
     * - 其他       → 按 KSM 严格解析
     */
    public static Chart parseAuto(String rawText) throws JSONException {
        // TJA is checked before osu, and text matching neither is treated as KSM JSON. Any osu
        // failure is rethrown as JSONException, so callers handle a single exception type.
        if (TjaParser.looksLikeTja(rawText)) {
            return TjaParser.parse(rawText);
        }
        if (OsuParser.looksLikeOsu(rawText)) {
            try { return OsuParser.parse(rawText).chart; }
            catch (Exception e) { throw new JSONException("osu parse failed: " + e.getMessage()); }
        }
        return parse(rawText);
    }

    /**
     * 解析谱面 JSON 字符串（KSM 标准格式）为 Chart。
     * @throws JSONException JSON 格式非法时抛出
     */
    public static Chart parse(String rawText) throws JSONException {
        // A JSONException from malformed text propagates to the caller, unlike parseMeta.
        JSONObject root = new JSONObject(sanitize(rawText));
        Chart chart = new Chart();

        // meta
        JSONObject meta = root.optJSONObject("meta");
        if (meta != null) {
            // title defaults to null here so the song block and the later fallbacks can tell a
            // missing title apart.
            chart.title = meta.optString("title", null);
            chart.creator = meta.optString("creator", "");
            // 难度名：取 meta.version（譬如 "Hard"）
            chart.version = meta.optString("version", "");
            // A non-blank version becomes the display name, trimmed; otherwise name keeps its
            // default.
            if (chart.version != null && !chart.version.trim().isEmpty())
                chart.name = chart.version.trim();
            JSONObject song = meta.optJSONObject("song");
            if (song != null) {
                if (chart.title == null || chart.title.isEmpty()) chart.title = song.optString("title", "未命名");
                chart.artist = song.optString("artist", "");
                if (chart.creator == null || chart.creator.isEmpty()) chart.creator = song.optString("creator", "");
            }
            if (chart.title == null || chart.title.isEmpty()) chart.title = "未命名";
            if (chart.artist == null) chart.artist = "";
            JSONObject modeExt = meta.optJSONObject("mode_ext");
            // Without mode_ext, or without its column key, the column count is 4.
            chart.columnCount = (modeExt != null) ? modeExt.optInt("column", 4) : 4;
            // mode 8/9/10 优先于 mode_ext.column
            int modeVal = meta.optInt("mode", -1);
            if (modeVal == 8) { chart.playMode = 2; chart.columnCount = 1; }
            else if (modeVal == 9) { chart.playMode = 3; chart.columnCount = 1; }
            else if (modeVal == 10) { chart.playMode = 4; chart.columnCount = 1; }
            if (modeExt != null) {
                // A missing ar, od or cs keeps whatever value the Chart already holds.
                chart.osuAR = (float) modeExt.optDouble("ar", chart.osuAR);
                chart.osuOD = (float) modeExt.optDouble("od", chart.osuOD);
                chart.osuCS = (float) modeExt.optDouble("cs", chart.osuCS);
                chart.comboColors = readColors(modeExt);
            }
        } else {
            chart.columnCount = 4;
            chart.title = "未命名";
            chart.artist = "";
        }
        if (chart.title == null || chart.title.isEmpty()) chart.title = "未命名";

        // BPM 变速
        List<BpmSegment> segs = new ArrayList<>();
        JSONArray times = root.optJSONArray("time");
        if (times != null) {
            for (int i = 0; i < times.length(); i++) {
                JSONObject t = times.optJSONObject(i);
                if (t == null) continue;
                // A time entry without a beat array starts at beat 0, and a missing bpm means 120.
                double beat = (t.optJSONArray("beat") != null) ? beatToNum(t.optJSONArray("beat")) : 0;
                double bpm = t.optDouble("bpm", 120);
                segs.add(new BpmSegment(beat, bpm));
            }
        }
        // With no usable time entries, a single 120 BPM segment from beat 0 is added. beatToTime
        // needs this because it always reads segment 0.
        if (segs.isEmpty()) segs.add(new BpmSegment(0, 120));
        // Sorting must come before the cumulative pass, which assumes each segment starts after
        // the previous one.
        Collections.sort(segs, new Comparator<BpmSegment>() {
            @Override public int compare(BpmSegment a, BpmSegment b) {
                return Double.compare(a.beat, b.beat);
            }
        });
        // offset is in milliseconds. Example: offset 500 with segments (0, 120) and (8, 240) gives
        // start times 0.5 s and 0.5 + 8 × 60 / 120 = 4.5 s.
        double cum = root.optDouble("offset", 0) / 1000.0;
        for (int i = 0; i < segs.size(); i++) {
            if (i > 0) {
                cum += (segs.get(i).beat - segs.get(i - 1).beat) * 60 / segs.get(i - 1).bpm;
            }
            segs.get(i).time = cum;
        }
        // The chart BPM is the BPM of the earliest segment after sorting.
        chart.bpm = segs.get(0).bpm;

        // 按键
        List<Note> notes = new ArrayList<>();
        JSONArray notesArr = root.optJSONArray("note");
        if (notesArr != null) {
            for (int i = 0; i < notesArr.length(); i++) {
                Object o = notesArr.opt(i);
                if (!(o instanceof JSONObject)) continue;
                JSONObject n = (JSONObject) o;
                Double beatNum = findBeat(n, "beat");
                if (beatNum == null) continue;
                // Taiko/Osu/Catch 不要求 column 字段
                boolean isDonOsu = (chart.playMode == 2 || chart.playMode == 3 || chart.playMode == 4);
                Integer col = findColumn(n);
                // Outside Taiko/osu/Catch modes a note needs a column or an x; otherwise it is
                // dropped.
                if (col == null && !n.has("x") && !isDonOsu) continue;
                double t = beatToTime(segs, beatNum);
                Double endNum = findBeat(n, "endbeat");
                // An endbeat earlier than the beat is clamped, so endTime never precedes hitTime.
                double et = endNum != null ? beatToTime(segs, endNum) : t;
                if (et < t) et = t;
                // Type is 0 without endbeat, 1 with endbeat, and 2 with endbeat plus an index-like
                // key. The free-fall and mode branches below may overwrite it.
                int type = endNum != null ? (hasIndex(n) ? Note.SLIDE : Note.HOLD) : Note.TAP;
                // A missing column becomes column 0.
                Note note = new Note(col != null ? col : 0, type, t, et);
                // 滑键轨迹 index
                List<Integer> path = readIndex(n);
                if (path != null) note.slidePath = path;
                if (n.has("sound")) note.sound = n.optString("sound", null);
                note.vol = (float) n.optDouble("vol", 0);
                if (col == null && n.has("x") && !isDonOsu) {
                    // 自由落下音符：x 坐标 + size
                    note.x = (float) n.optDouble("x", 0);
                    // size is clamped to [0.3, 2.5], so 4 becomes 2.5 and 0.1 becomes 0.3.
                    note.size = Math.max(0.3f, Math.min(2.5f, (float) n.optDouble("size", 1)));
                    // One note using x instead of column is enough to mark the whole chart as
                    // free-fall.
                    chart.freeFall = true;
                    int mtype = n.optInt("type", 0);
                    List<SegPoint> segPts = readSegPoints(n, beatNum, segs);
                    // The order of priority is: a seg track, then type 3 or 4 mapped to 3, then an
                    // endbeat hold, else a tap. The index-based type 2 never survives for
                    // free-fall notes.
                    if (!segPts.isEmpty()) {
                        // 有 seg：滑键持续轨迹（含直线单段）
                        note.type = Note.HOLD;
                        buildHoldPath(note, segPts);
                    } else if (mtype == 3 || mtype == 4) {
                        note.type = Note.DRAG;
                    } else if (endNum != null) {
                        note.type = Note.HOLD;
                    } else {
                        note.type = Note.TAP;
                    }
                }
                // Taiko ignores any column or x from the JSON and takes the type from isRoll, not
                // from endbeat.
                if (chart.playMode == 2) {
                    // Taiko：kind 钳到 [0..5]；滚奏缺少时长时补 0.25 秒
                    note.column = 0;
                    note.x = -1;
                    note.kind = Math.max(0, Math.min(5, n.optInt("kind", 0)));
                    note.type = note.isRoll() ? Note.HOLD : Note.TAP;
                    if (note.isRoll() && et <= t) et = t + 0.25;
                    // endTime is rewritten after construction, so the roll fallback replaces the
                    // value given to the constructor.
                    note.endTime = et;
                } else if (chart.playMode == 3
                        || chart.playMode == 4) {
                    // Osu/Catch：kind/ci/x/y/repeat/endbeat
                    note.column = 0;
                    note.kind = n.optInt("kind", 0);
                    note.comboIndex = n.optInt("ci", 0);
                    note.x = (float) n.optDouble("x", 100);
                    note.y = (float) n.optDouble("y", 100);
                    // A repeat count below 1 is raised to 1.
                    note.repeats = Math.max(1, n.optInt("repeat", 1));
                    // kind 1 maps to type 2, kind 2 to type 1, and any other kind to 0.
                    note.type = note.kind == Note.OSU_SLIDER ? Note.SLIDE : (note.kind == Note.OSU_SPINNER ? Note.HOLD : Note.TAP);
                    // kind=2 缺少 endbeat 时补 1 秒
                    if (note.kind == Note.OSU_SPINNER && et <= t) et = t + 1.0;
                    note.endTime = et;
                    // 滑条节点路径（px/py 数组）
                    JSONArray px = n.optJSONArray("px");
                    JSONArray py = n.optJSONArray("py");
                    // Slider nodes are kept only when both arrays exist, are non-empty and have
                    // equal length. A missing element defaults to 100.
                    if (px != null && py != null && px.length() > 0
                            && px.length() == py.length()) {
                        float[] sx = new float[px.length()];
                        float[] sy = new float[py.length()];
                        for (int k = 0; k < sx.length; k++) {
                            sx[k] = (float) px.optDouble(k, 100);
                            sy[k] = (float) py.optDouble(k, 100);
                        }
                        note.sliderX = sx;
                        note.sliderY = sy;
                    }
                }
                notes.add(note);
            }
        }
        // 按命中时间排序
        Collections.sort(notes, new Comparator<Note>() {
            @Override public int compare(Note a, Note b) {
                // Sorting runs after every note is built, so input order does not matter;
                // Collections.sort is stable, so notes with equal hit times keep their input
                // order.
                return Double.compare(a.hitTime, b.hitTime);
            }
        });

        chart.notes = notes;
        chart.noteCount = notes.size();
        double maxT = 0;
        // Duration is the latest endTime, not the last hit time. A chart with no notes gets 0.
        for (Note note : notes) maxT = Math.max(maxT, note.endTime);
        chart.durationSec = maxT;
        return chart;
    }

    // ---- 轻量元数据解析 ----

    /**
     * 读取 meta（title/creator/version/artist）、column 数与模式，
     * 并只扫描 note 统计数量与时长，不构建 Note 对象。
     */
    public static Chart parseMeta(String rawText) {
        // Repeats parse's meta and tempo reading, but any Throwable is swallowed. The chart is
        // returned with whatever fields were set before the failure.
        Chart chart = new Chart();
        try {
            JSONObject root = new JSONObject(sanitize(rawText));
            JSONObject meta = root.optJSONObject("meta");
            if (meta != null) {
                chart.title = meta.optString("title", null);
                chart.creator = meta.optString("creator", "");
                chart.version = meta.optString("version", "");
                if (chart.version != null && !chart.version.trim().isEmpty())
                    chart.name = chart.version.trim();
                JSONObject song = meta.optJSONObject("song");
                if (song != null) {
                    if (chart.title == null || chart.title.isEmpty()) chart.title = song.optString("title", "未命名");
                    chart.artist = song.optString("artist", "");
                    if (chart.creator == null || chart.creator.isEmpty()) chart.creator = song.optString("creator", "");
                }
                // 太鼓/Osu/Catch：mode 字段 + mode_ext.column 决定 playMode 与 columnCount。
                JSONObject modeExt = meta.optJSONObject("mode_ext");
                chart.columnCount = (modeExt != null) ? modeExt.optInt("column", 4) : 4;
                int modeVal = meta.optInt("mode", -1);
                if (modeVal == 8) { chart.playMode = 2; chart.columnCount = 1; }
                else if (modeVal == 9) { chart.playMode = 3; chart.columnCount = 1; }
                else if (modeVal == 10) { chart.playMode = 4; chart.columnCount = 1; }
                if (modeExt != null) {
                    chart.osuAR = (float) modeExt.optDouble("ar", chart.osuAR);
                    chart.osuOD = (float) modeExt.optDouble("od", chart.osuOD);
                    chart.osuCS = (float) modeExt.optDouble("cs", chart.osuCS);
                    chart.comboColors = readColors(modeExt);
                }
            }
            if (chart.title == null || chart.title.isEmpty()) chart.title = "未命名";
            if (chart.artist == null) chart.artist = "";

            // 扫一遍 note 计数 + 时长 + freeFall
            List<BpmSegment> segs = new ArrayList<>();
            JSONArray times = root.optJSONArray("time");
            if (times != null)
                for (int i = 0; i < times.length(); i++) {
                    JSONObject t = times.optJSONObject(i);
                    if (t == null) continue;
                    double beat = (t.optJSONArray("beat") != null) ? beatToNum(t.optJSONArray("beat")) : 0;
                    segs.add(new BpmSegment(beat, t.optDouble("bpm", 120)));
                }
            if (segs.isEmpty()) segs.add(new BpmSegment(0, 120));
            Collections.sort(segs, new Comparator<BpmSegment>() {
                @Override public int compare(BpmSegment a, BpmSegment b) { return Double.compare(a.beat, b.beat); }
            });
            double cum = root.optDouble("offset", 0) / 1000.0;
            for (int i = 0; i < segs.size(); i++) {
                if (i > 0) cum += (segs.get(i).beat - segs.get(i - 1).beat) * 60 / segs.get(i - 1).bpm;
                segs.get(i).time = cum;
            }
            chart.bpm = segs.get(0).bpm;

            JSONArray notesArr = root.optJSONArray("note");
            double maxT = 0; int count = 0;
            if (notesArr != null)
                for (int i = 0; i < notesArr.length(); i++) {
                    Object o = notesArr.opt(i);
                    if (!(o instanceof JSONObject)) continue;
                    JSONObject n = (JSONObject) o;
                    Double beatNum = findBeat(n, "beat");
                    if (beatNum == null) continue;
                    Integer col = findColumn(n);
                    boolean isDonOsu = (chart.playMode == 2 || chart.playMode == 3 || chart.playMode == 4);
                    if (col == null && !n.has("x") && !isDonOsu) continue;
                    // The skip rules match parse, so count equals the number of notes parse would
                    // build from the same text.
                    count++;
                    double t = beatToTime(segs, beatNum);
                    double et = t;
                    Double endNum = findBeat(n, "endbeat");
                    if (endNum != null) {
                        et = beatToTime(segs, endNum);
                        if (et < t) et = t;
                    }
                    if (col == null && n.has("x") && !isDonOsu) chart.freeFall = true;
                    // 有 seg：取最后轨迹点的时间作为结束时间
                    List<SegPoint> segPts = readSegPoints(n, beatNum, segs);
                    // The last seg point extends the end time only when it is later. The Taiko
                    // 0.25 s and osu 1 s length fallbacks of parse are not applied here, so
                    // durationSec can differ from parse's.
                    if (!segPts.isEmpty()) { double last = segPts.get(segPts.size() - 1).time; if (last > et) et = last; }
                    if (et > maxT) maxT = et;
                }
            chart.noteCount = count;
            chart.durationSec = maxT;
            // Difficulty is computed from note count and duration only when the Chart does not
            // already hold a positive value.
            if (chart.difficulty <= 0)
                chart.difficulty = Chart.computeDifficulty(count, maxT);
        } catch (Throwable e) {
            // Only the title is guaranteed after a failure.
            if (chart.title == null || chart.title.isEmpty()) chart.title = "未命名";
        }
        return chart;
    }

    /** 读取 mode_ext.colors（0xRRGGBB → 0xFFRRGGBB 提升不透明度，空/缺省返回 null）。 */
    private static java.util.List<Integer> readColors(JSONObject modeExt) {
        // A non-integer entry falls back to 0xFFFFFF and becomes opaque white 0xFFFFFFFF. A normal
        // entry such as 0x336699 becomes 0xFF336699.
        JSONArray arr = modeExt.optJSONArray("colors");
        if (arr == null || arr.length() == 0) return null;
        java.util.List<Integer> out = new java.util.ArrayList<Integer>();
        for (int i = 0; i < arr.length(); i++)
            out.add(0xFF000000 | (arr.optInt(i, 0xFFFFFF) & 0xFFFFFF));
        return out;
    }
}

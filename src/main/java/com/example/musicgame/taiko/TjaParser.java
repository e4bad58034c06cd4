/*
 * Converts TJA rhythm-game chart text into a single-column Chart whose notes carry a kind (0-3 for
 * hit digits 1-4, 4 for rolls) and times in seconds. decode turns raw bytes into text,
 * looksLikeTja routes input cheaply, and parse walks the lines once, reading header values outside
 * #START/#END blocks and buffering chart characters inside them. Each ',' hands the buffered bar
 * to processBar, which spreads its characters evenly over the measure and returns the next bar's
 * start time plus any still-open roll start. parse threads that cursor through the block. At the
 * end it picks one block, applies the offset and sorts the notes.
 */
package com.example.musicgame.taiko;

import com.example.musicgame.Chart;
import com.example.musicgame.Note;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Taiko TJA → 内部 {@link Chart} パーサー。
 *
 * <p>ヘッダ (TITLE/ARTIST/BPM/OFFSET/COURSE/LEVEL)、#START/#END ブロック、#BPMCHANGE、
 * #MEASURE 拍子、#DELAY、1-4 の単発ノーツ、5/7/9 ～ 6/8 の連打を解析する。
 * 返す譜面は playMode = 2 / 1列 / freeFall = false / 各 {@link Note#x} = -1。
 * 複数ブロックがある場合はノーツ数が最も多いブロックを採用し、同数なら先に現れたものを使う。</p>
 */
public final class TjaParser {

    private TjaParser() {}

    /** TJA らしさを安価判定 (本文先頭のマーカー)。osz/json 経路との振り分け用。 */
    public static boolean looksLikeTja(String head) {
        if (head == null) return false;
        // Trimming first means a JSON object is rejected by its leading '{' even after blank lines
        // or indentation.
        String h = head.trim();
        if (h.isEmpty() || h.charAt(0) == '{') return false;
        // Only the first 4000 characters are searched, which keeps the check cheap on large
        // inputs.
        String c = h.length() > 4000 ? h.substring(0, 4000) : h;
        boolean start = c.contains("#START") || c.contains("#start");
        boolean meta = c.contains("BPM:") || c.contains("TITLE:") || c.contains("WAVE:");
        // Without a #START marker, header keys are not enough on their own; a comma, the bar
        // terminator, must also appear.
        return start || (meta && c.contains(","));
    }

    /**
     * TJA 本文の文字コード判定。UTF-8 で置換文字が出なければそのまま、
     * 出れば Shift_JIS → Windows-31J の順で試し、どちらも使えなければ UTF-8 の結果を返す。
     */
    public static String decode(byte[] data) {
        if (data == null) return "";
        int off = 0;
        if (data.length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB
                && (data[2] & 0xFF) == 0xBF) {
            off = 3; // BOM 付き UTF-8
        } else if (data.length >= 2 && (data[0] & 0xFF) == 0xFE && (data[1] & 0xFF) == 0xFF) {
            off = 2; // FE FF の BOM を除去
        }
        // The BOM bytes are skipped by offset, so the returned text never begins with a BOM
        // character.
        String utf8 = new String(data, off, data.length - off, StandardCharsets.UTF_8);
        // Any U+FFFD in the UTF-8 result means some byte sequence was invalid, and that is taken
        // as a sign of a legacy Japanese encoding.
        if (utf8.indexOf('\uFFFD') < 0) return utf8;
        try {
            // This constructor throws only for an unsupported charset name and replaces malformed
            // bytes, so Windows-31J is tried only when Shift_JIS is unavailable.
            return new String(data, off, data.length - off, "Shift_JIS");
        } catch (Exception ignore) {
            try {
                return new String(data, off, data.length - off, "Windows-31J");
            } catch (Exception ignore1) {
                return utf8;
            }
        }
    }

    /** #START ブロック単位の解析結果。 */
    private static final class Block {
        /**
         * parse keeps only blocks whose list is non-empty, so an empty block can never be chosen.
         */
        final List<Note> notes = new ArrayList<>();
        /**
         * Only grows, and holds the latest note time, roll end or open-roll measure end in
         * seconds.
         */
        double endTime = 0.0;
        double bpm = 120.0; // ブロック開始時点の BPM
        String courseName = ""; // ブロック開始時点の COURSE / LEVEL
        int level = 0;
    }

    /**
     * TJA テキストを Chart に変換。ノーツを持つブロックが無ければ notes は空になる。
     */
    public static Chart parse(String src) {
        Chart chart = new Chart();
        chart.playMode = 2;
        chart.columnCount = 1;
        chart.freeFall = false;
        chart.notes = new ArrayList<>();

        // ── ヘッダ状態 ──
        String title = null, artist = "", courseName = "";
        double headerBpm = 120.0, offsetSec = 0.0;
        int level = 0;
        boolean bpmHeaderFound = false;

        // Blocks are kept in source order, which the tie rule in the block choice relies on.
        List<Block> blocks = new ArrayList<>();
        Block block = null;

        // 現在ブロックの走査カーソル (#START で初期化)。
        double blkStartBeat = 0.0; // 小節境界の累積拍
        double blkStartT = 0.0;    // 小節境界の累積時刻(秒)
        double curBpm = 120.0;
        double beatsPerMeasure = 4.0; // #MEASURE の拍数(4/4=4, 6/8=3 等)
        StringBuilder buf = new StringBuilder();
        // 現在処理中の小節バッファ (',' が来るまで複数行にまたがる)
        double rollStart = -1.0;

        // Windows and old Mac line endings are normalized so that split sees only '\n'.
        String[] lines = src.replace("\r\n", "\n").replace('\r', '\n').split("\n");
        for (String raw : lines) {
            // コメント除去("//" 以降)
            String line = raw;
            int cmt = line.indexOf("//");
            // Everything after "//" is cut, including any "//" inside a header value.
            if (cmt >= 0) line = line.substring(0, cmt);
            line = line.trim();
            if (line.isEmpty()) continue;

            if (line.charAt(0) == '#') {
                String[] tk = line.split("\\s+");
                // Commands are matched case-insensitively under Locale.US, so the default locale's
                // case rules cannot alter the keyword.
                String cmd = tk[0].toUpperCase(Locale.US);
                switch (cmd) {
                    case "#START": {
                        // A #START without a preceding #END still keeps the previous block's
                        // notes. Its unfinished bar buffer is cleared below.
                        if (block != null && !block.notes.isEmpty()) blocks.add(block);
                        block = new Block();
                        // Each block restarts at time 0 with the header BPM and 4/4, so BPM or
                        // measure changes never carry over between blocks.
                        block.bpm = headerBpm;
                        block.courseName = courseName;
                        block.level = level;
                        blkStartBeat = 0.0;
                        blkStartT = 0.0;
                        curBpm = headerBpm;
                        beatsPerMeasure = 4.0;
                        buf.setLength(0);
                        rollStart = -1.0;
                        break;
                    }
                    case "#END":
                        // A trailing bar with no closing comma is still placed. Its returned
                        // cursor is discarded because the block ends here.
                        if (block != null) {
                            // 未確定の小節バッファを吐き出し
                            processBar(block, buf, blkStartBeat, beatsPerMeasure, curBpm,
                                    blkStartT, rollStart);
                            buf.setLength(0);
                        }
                        if (block != null && !block.notes.isEmpty()) blocks.add(block);
                        block = null;
                        break;
                    case "#BPMCHANGE":
                        if (tk.length >= 2) try {
                            double b = Double.parseDouble(tk[1]);
                            // Bad or non-positive values keep the old BPM. The new value applies
                            // to the whole bar placed at the next comma, including characters
                            // buffered before this line.
                            if (b > 0.0) curBpm = b;
                        } catch (Exception ignore) {}
                        break;
                    case "#MEASURE":
                        if (tk.length >= 2) try {
                            String[] f = tk[1].split("/");
                            double num = Double.parseDouble(f[0]);
                            double den = f.length > 1 ? Double.parseDouble(f[1]) : 4.0;
                            // The value is in quarter-note beats: 6/8 gives 4*6/8 = 3, and a bare
                            // "3" uses denominator 4, which also gives 3.
                            if (num > 0 && den > 0) beatsPerMeasure = 4.0 * num / den;
                        } catch (Exception ignore) {}
                        break;
                    case "#DELAY":
                        if (tk.length >= 2) try {
                            double d = Double.parseDouble(tk[1]);
                            // Only the time cursor moves, so the next bar placed starts d seconds
                            // later. Negative delays are ignored.
                            if (d > 0) blkStartT += d;
                        } catch (Exception ignore) {}
                        break;
                    case "#COURSE":
                        if (tk.length >= 2) courseName = tk[1].trim();
                        break;
                    case "#LEVEL":
                        if (tk.length >= 2) try {
                            // The cast truncates, so "7.9" gives level 7.
                            level = (int) Double.parseDouble(tk[1]);
                        } catch (Exception ignore) {}
                        break;
                    default:
                        // その他のコマンド (#GOGOSTART/#SCROLL 等) は無視
                        break;
                }
                continue;
            }

            // ヘッダ "KEY:VALUE"
            int colon = line.indexOf(':');
            // Headers are read only outside a block, and only with a non-empty key. Inside a
            // block, such lines fall through to the bar scanner.
            if (colon > 0 && block == null) {
                String key = line.substring(0, colon).trim().toUpperCase(Locale.US);
                String val = line.substring(colon + 1).trim();
                switch (key) {
                    case "TITLE": title = val; break;
                    case "SUBTITLE": break; // 副題は使わない
                    case "ARTIST": artist = val; break;
                    case "BPM":
                        try {
                            headerBpm = Double.parseDouble(val);
                            bpmHeaderFound = true;
                        } catch (Exception ignore) {}
                        break;
                    case "OFFSET":
                        try { offsetSec = Double.parseDouble(val); } catch (Exception ignore) {}
                        break;
                    case "COURSE": courseName = val; break;
                    case "LEVEL":
                        try { level = (int) Double.parseDouble(val); } catch (Exception ignore) {}
                        break;
                    default: break; // BALLOON 等その他の項目は無視
                }
                continue;
            }

            // 譜面本体行
            if (block == null) continue;
            // 1文字ずつ走査 (小節途中改行や複数小節1行にも対応。',' で小節確定)。
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                // A comma closes the bar wherever it appears, so one line may hold several bars
                // and a bar may span lines. An empty bar still advances time by a full measure.
                if (c == ',') {
                    double[] adv = processBar(block, buf, blkStartBeat, beatsPerMeasure,
                            curBpm, blkStartT, rollStart);
                    buf.setLength(0);
                    if (adv != null) {
                        blkStartBeat = adv[0];
                        blkStartT = adv[1];
                        rollStart = adv[2];
                    }
                } else {
                    buf.append(c);
                }
            }
        }
        // An unterminated block at end of input keeps the notes already emitted at commas.
        // Characters after its last comma are not placed.
        if (block != null && !block.notes.isEmpty()) blocks.add(block);

        // ── 採用ブロック: ノーツ数最大、同数なら先に現れたもの ──
        Block chosen = null;
        for (Block b : blocks) {
            // The strict '>' keeps the earlier block on ties; for example, two 300-note blocks
            // yield the first one.
            if (chosen == null || b.notes.size() > chosen.notes.size()) {
                chosen = b;
            }
        }
        if (chosen != null) {
            chart.notes = chosen.notes;
            chart.durationSec = chosen.endTime;
            courseName = chosen.courseName;
            level = chosen.level;
        }

        // ── ヘッダ反映 ──
        double bpm = headerBpm;
        // With no BPM header, the chosen block's starting BPM is used. A non-positive result falls
        // back to 120 on the next line.
        if (!bpmHeaderFound && chosen != null && chosen.bpm > 0.0) bpm = chosen.bpm;
        chart.bpm = bpm > 0 ? bpm : 120.0;
        chart.title = (title != null && !title.trim().isEmpty()) ? title.trim() : "未命名";
        chart.artist = artist == null ? "" : artist.trim();
        chart.creator = "";
        chart.version = courseName == null ? "" : courseName.trim();
        // 表示名: コース名 + レベル
        String nm = chart.version.isEmpty() ? "" : chart.version;
        // Course "Oni" with level 10 gives "Oni Lv.10", no course gives "Lv.10", and level 0
        // leaves only the course name.
        if (level > 0) nm = (nm.isEmpty() ? "Lv." : nm + " Lv.") + level;
        chart.name = nm;
        chart.difficulty = level;

        // OFFSET 分だけ全ノーツをずらし、負の時刻が残れば最小時刻が 0 になるよう全体を後ろへ送る。
        if (offsetSec != 0.0) {
            // OFFSET is the chart start relative to the audio, negated: OFFSET -1.5 puts the first
            // bar 1.5 s into the song. endTime moves together with hitTime, so roll lengths are
            // unchanged.
            for (Note n : chart.notes) { n.hitTime -= offsetSec; n.endTime -= offsetSec; }
        }
        double minT = Double.MAX_VALUE;
        for (Note n : chart.notes) minT = Math.min(minT, n.hitTime);
        // Example: OFFSET 0.5 turns a first note at 0.2 into -0.3, so every note shifts by +0.3
        // and that note lands at 0. The MAX_VALUE test excludes an empty list.
        if (minT < 0 && minT != Double.MAX_VALUE) {
            for (Note n : chart.notes) { n.hitTime -= minT; n.endTime -= minT; }
        }
        // 全体を hitTime 昇順に並べる
        Collections.sort(chart.notes, new Comparator<Note>() {
            // Collections.sort is stable, so notes with equal hitTime keep the order in which they
            // were emitted.
            @Override
            public int compare(Note a, Note b) { return Double.compare(a.hitTime, b.hitTime); }
        });
        chart.noteCount = chart.notes.size();
        // durationSec: 連打末端を含む endTime の最大値
        double maxT = 0.0;
        for (Note n : chart.notes) maxT = Math.max(maxT, n.endTime);
        // Recomputed after the shifts. It is 0 when there are no notes.
        chart.durationSec = maxT;
        return chart;
    }

    /**
     * 1小節分のバッファを解析し Note を blk.notes へ追加。
     *
     * @return 次小節の {開始拍, 開始時刻(秒), 連打開始時刻 (連打中でなければ -1)}
     */
    private static double[] processBar(Block blk, StringBuilder buf, double bStartBeat,
            double beatsPerMeasure, double bpm, double bAccumT, double rollStart) {
        int n = buf.length();
        // BPM is clamped to at least 1, so a zero or negative header BPM cannot divide by zero or
        // run time backwards.
        double secPerBeat = 60.0 / Math.max(1.0, bpm);
        double runStartT = rollStart;

        if (n > 0) {
            // Example: 8 characters in 4/4 at 120 BPM give secPerBeat 0.5 and beatPerChar 0.5, so
            // character 3 sits 0.75 s after bar start.
            double beatPerChar = beatsPerMeasure / n;
            for (int i = 0; i < n; i++) {
                char c = buf.charAt(i);
                double t = bAccumT + i * beatPerChar * secPerBeat;
                // Re-read for every character, so after a start character, later hits in this and
                // following bars are skipped until a 6 or 8 closes the roll.
                boolean inRoll = runStartT >= 0.0;
                switch (c) {
                    case '1': if (!inRoll) emit(blk, Note.KIND_DON, t); break;
                    case '2': if (!inRoll) emit(blk, Note.KIND_KATSU, t); break;
                    case '3': if (!inRoll) emit(blk, Note.KIND_BIG_DON, t); break;
                    case '4': if (!inRoll) emit(blk, Note.KIND_BIG_KATSU, t); break;
                    case '5': case '7': case '9':
                        // A start character during an open roll is ignored, which keeps the first
                        // start time.
                        if (!inRoll) runStartT = t; // 連打開始
                        break;
                    case '6': case '8':
                        // A close character with no open roll is ignored.
                        if (inRoll) {
                            double s = runStartT;
                            // Example: a roll opened at 1.00 s and closed at 1.02 s ends at 1.10
                            // s.
                            double e = Math.max(t, s + 0.1); // 最小長 0.1 秒
                            Note r = new Note(0, 1, s, e);
                            r.kind = Note.KIND_ROLL;
                            r.x = -1f;
                            blk.notes.add(r);
                            if (e > blk.endTime) blk.endTime = e;
                            runStartT = -1.0;
                        }
                        break;
                    default: break; // 0 やその他の文字は無視
                }
            }
        }
        // 次小節の開始位置。連打が続いていれば小節末までを譜面の終端に含める。
        double nextBeat = bStartBeat + beatsPerMeasure;
        // The bar's length depends only on the measure and BPM, never on its character count; for
        // example, 4 beats at 120 BPM last 2.0 s.
        double measureEndT = bAccumT + beatsPerMeasure * secPerBeat;
        if (runStartT >= 0.0 && measureEndT > blk.endTime) blk.endTime = measureEndT;
        // The third element carries an open roll into the next bar, and -1 means none.
        return new double[]{nextBeat, measureEndT, runStartT};
    }

    private static void emit(Block blk, int kind, double t) {
        // Single hits have equal hit and end times.
        Note n = new Note(0, 0, t, t);
        n.kind = kind;
        n.x = -1f;
        blk.notes.add(n);
        if (t > blk.endTime) blk.endTime = t;
    }
}

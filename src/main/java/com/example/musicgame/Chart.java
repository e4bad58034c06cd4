/*
 * One chart (difficulty) of a song. The library keeps only its metadata (names, bpm, level, lane
 * count, mode, duration and note count); the notes are read lazily from the chart's source by
 * loadNotes and then kept. playMode is -1 when unknown, 2 Taiko, 3 osu! and 4 catch; lane and
 * slide charts keep -1 or 0 and are told apart by freeFall, which playMode() folds into 0 or 1.
 * Levels come from one notes-per-second scale (computeDifficulty) unless a level was set.
 */
package com.example.musicgame;

import android.content.Context;

import java.util.List;

/** 一张谱面：元数据 + 按需载入的音符。 */
public class Chart {
    /** 谱面来源：asset: / uri: / file:，null 表示尚未保存 */
    public String source;
    public String title;
    public String artist;
    public String creator;
    /** 难度名原文，譬如 "Hard" 或 TJA 的 COURSE */
    public String version;
    /** 显示用的难度名 */
    public String name;
    public double bpm = 120;
    /** 等级，0 表示未设定 */
    public int difficulty = 0;
    public int columnCount = 4;
    /** 自由落下（滑键）谱面 */
    public boolean freeFall = false;
    /** -1 未知，2 太鼓，3 osu!，4 catch；键位/滑键谱为 -1 或 0 */
    public int playMode = -1;
    public double durationSec = 0;
    /** 元数据里的音符数；音符已载入时以 notes.size() 为准 */
    public int noteCount = 0;
    /** null 表示音符尚未载入 */
    public List<Note> notes;

    // osu! / catch 专用，只由解析器写入
    public float osuAR = 8f;
    public float osuOD = 8f;
    public float osuCS = 4f;
    /** 0xFFRRGGBB 组合色，null 用默认配色 */
    public List<Integer> comboColors;
    /** 休息段 {开始秒, 结束秒} */
    public List<double[]> breaks;

    /**
     * One scale for every chart: 1.5 levels per note per second, rounded and kept in 1..20, so
     * 600 notes in 120 s give Lv.8. No notes or no duration gives 0, which callers read as unset.
     */
    public static int computeDifficulty(int noteCount, double durationSec) {
        if (noteCount <= 0 || durationSec <= 0) return 0;
        long lv = Math.round(1.5 * noteCount / durationSec);
        return (int) Math.max(1, Math.min(20, lv));
    }

    /** 已设定的等级优先，否则按音符密度估算；至少为 1。 */
    public int autoDifficulty() {
        if (difficulty > 0) return difficulty;
        return Math.max(1, computeDifficulty(noteCountOrMeta(), durationSec));
    }

    /** 难度显示名：name，其次 version，都为空时返回 ""（不返回 null）。 */
    public String displayName() {
        if (name != null && !name.trim().isEmpty()) return name.trim();
        if (version != null && !version.trim().isEmpty()) return version.trim();
        return "";
    }

    public boolean isTaiko() { return playMode == 2; }
    public boolean isOsu() { return playMode == 3; }
    public boolean isCatch() { return playMode == 4; }

    /**
     * The effective mode: 2, 3 and 4 as stored, otherwise 1 for a free-fall chart and 0 for lanes,
     * so an editor's free-fall toggle changes the mode without touching playMode.
     */
    public int playMode() {
        if (playMode >= 2 && playMode <= 4) return playMode;
        return freeFall ? 1 : 0;
    }

    /**
     * Loads the notes from source once; notes already held (parsed or being edited) are kept and
     * give true. The library's names, bpm and level stay, because imports rename a chart and
     * creation sets the detected bpm after its file was written; the parse supplies the notes,
     * their count and duration, the osu!/catch settings, and a mode or lane count the library
     * lacks. Any failure, a missing source included, gives false and leaves the chart as it was.
     */
    public boolean loadNotes(Context context) {
        if (notes != null) return true;
        try {
            Chart parsed = ChartParser.parseAuto(SongStore.readSourceText(context, source));
            osuAR = parsed.osuAR;
            osuOD = parsed.osuOD;
            osuCS = parsed.osuCS;
            comboColors = parsed.comboColors;
            breaks = parsed.breaks;
            if (playMode < 0) playMode = parsed.playMode;
            if (columnCount < 1) columnCount = parsed.columnCount;
            freeFall |= parsed.freeFall;
            notes = parsed.notes;
            noteCount = notes.size();
            durationSec = parsed.durationSec;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public int noteCountOrMeta() { return notes != null ? notes.size() : noteCount; }

    /**
     * After an edit: the note count and the duration (latest end time, 0 without notes) follow the
     * notes. Level, mode and lanes are the user's and stay. Nothing happens before notes load.
     */
    public void refreshDerived() {
        if (notes == null) return;
        noteCount = notes.size();
        double maxT = 0;
        for (Note n : notes) maxT = Math.max(maxT, n.endTime);
        durationSec = maxT;
    }
}

/*
 * Builds, repairs and trims the built-in songs inside a caller-supplied List<Song>. Songs are
 * matched by their audio source string ("asset:" plus file name), never by title.
 * ensurePresetSongs runs the repair in a fixed order: it adds or refreshes the three presets,
 * removes retired audio, overwrites covers from the built-in map, then flags some audio as hidden.
 * The build helpers read each chart asset through SongStore.readSourceText and
 * ChartParser.parseMeta, copy its metadata and derive difficulty from note count and duration.
 * dedupSongs is a separate pass keyed on title plus audio source.
 */
package com.example.musicgame;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public final class SongLibrary {

    /** 永久退役的内置歌曲音频，按 audio source 剪除 */
    private static final String[] RETIRED_ASSETS = {
            "asset:audio1.mp3", "asset:audio2.mp3", "asset:audio3.ogg",
            "asset:audio4.ogg", "asset:kaijuu.ogg", "asset:message.mp3",
            "asset:rorikami.ogg", "asset:1726154404.ogg", "asset:zeroflare.mp3",
            "asset:1681636251.ogg", "asset:1676793258.ogg", "asset:1685811217.ogg",
            "asset:1748723270.ogg",
            "asset:luolei.mp3", "asset:ye.mp3", "asset:terra.mp3",
            "asset:melo.mp3", "asset:imma.mp3", "asset:xn.mp3",
            "asset:ui.mp3", "asset:yy.mp3",
            "asset:flair_variance.mp3"
    };

    /**
     * Holds only static helpers and is never instantiated.
     */
    private SongLibrary() {}

    /**
     * Appends the three presets to the end of songs without checking for existing entries, so
     * calling it on a filled list adds second copies. ensurePresetSongs matches existing entries
     * first.
     */
    public static void buildPresetSongs(Context context, List<Song> songs) {
        // One song gets four charts that share the same audio file, one chart per asset in array
        // order.
        add(songs, buildMultiAssetSong(context, "きゅびびびびずむ", "kyubibi.mp3",
                new String[]{"kyubibi_4k.mc", "kyubibi_5k.mc", "kyubibi_6k.mc", "kyubibi_7k.mc"}), "asset:kyubibi.jpg");
        add(songs, buildAssetSong(context, "モエチャッカファイア", "1788199196.ogg", "1788199196.mc"), "drawable:bg_moe");
        add(songs, buildMultiAssetSong(context, "ラグトレイン", "lagtrain.mp3",
                new String[]{"lagtrain.mc", "lagtrain_taiko.mc", "lagtrain_catch.mc"}), "asset:lagtrain.jpg");
    }

    /**
     * The cover is passed in separately because the build helpers leave coverSource unset.
     */
    private static void add(List<Song> songs, Song s, String cover) {
        s.coverSource = cover;
        songs.add(s);
    }

    /** 确保每个内置歌的谱面都在：audio source 命中就补缺失 chart，并刷新已有 chart 的 meta；
     *  没命中就整首新建。 */
    public static void ensurePresetSongs(Context context, List<Song> songs) {
        // kyubibi 4 张
        ensureMultiBuiltin(context, songs, "きゅびびびびずむ", "kyubibi.mp3",
                new String[]{"kyubibi_4k.mc", "kyubibi_5k.mc", "kyubibi_6k.mc", "kyubibi_7k.mc"},
                "asset:kyubibi.jpg");
        // moe 1 张
        ensureOneBuiltin(context, songs, "モエチャッカファイア", "1788199196.ogg",
                "1788199196.mc", "drawable:bg_moe");
        // lagtrain 3 张
        ensureMultiBuiltin(context, songs, "ラグトレイン", "lagtrain.mp3",
                new String[]{"lagtrain.mc", "lagtrain_taiko.mc", "lagtrain_catch.mc"},
                "asset:lagtrain.jpg");
        // 永久下线：先剪，再补封面
        pruneRetiredSongs(songs);
        // 封面补齐：按内置映射覆盖
        ensureBuiltinCovers(songs);
        // 隐藏部分内置歌
        for (Song s : songs) {
            // Hidden songs stay in the list and only carry the flag. This loop runs after every
            // add and rebuild above, so a song rebuilt in this call is flagged too.
            if ("asset:1726154404.ogg".equals(s.audioSource)) s.hidden = true;
            if ("asset:zeroflare.mp3".equals(s.audioSource)) s.hidden = true;
            if ("asset:yy.mp3".equals(s.audioSource)) s.hidden = true;
        }
    }

    /** 按 audio source 批量剪退役歌，返回是否有改动 */
    public static boolean pruneRetiredSongs(List<Song> songs) {
        // The set is rebuilt on each call so that each song needs only one hash lookup. Null songs
        // and songs without an audio source are always kept.
        LinkedHashSet<String> retired = new LinkedHashSet<>();
        for (String a : RETIRED_ASSETS) retired.add(a);
        // removeIf keeps the order of the remaining songs and returns true only if at least one
        // song was removed.
        return songs.removeIf(s -> s != null && s.audioSource != null && retired.contains(s.audioSource));
    }

    /**
     * Repairs only the first song whose audio matches, because the return ends the search. Later
     * songs with the same audio are left untouched, and charts on the matched song that are not in
     * chartAssets are kept.
     */
    private static void ensureMultiBuiltin(Context context, List<Song> songs, String title,
                                           String audioAsset, String[] chartAssets, String coverSrc) {
        String audioSrc = "asset:" + audioAsset;
        // 找到对应的 song（按 audio source 匹配，无视 title）
        for (Song s : songs) {
            if (!audioSrc.equals(s.audioSource)) continue;
            // The cover is overwritten unconditionally, even when the song already has a different
            // cover.
            s.coverSource = coverSrc;
            for (String chartAsset : chartAssets) {
                String chartSrc = "asset:" + chartAsset;
                Chart existing = null;
                for (Chart ch : s.charts) {
                    // Charts are matched by their full source string, for example
                    // "asset:lagtrain_taiko.mc".
                    if (chartSrc.equals(ch.source)) { existing = ch; break; }
                }
                if (existing != null) {
                    // 命中 → 刷新 metadata（覆盖陈旧字段）
                    try {
                        // The refresh overwrites every metadata field but never touches notes. If
                        // reading or parsing fails, the existing chart keeps all of its old
                        // values.
                        Chart meta = ChartParser.parseMeta(SongStore.readSourceText(context, chartSrc));
                        existing.title = meta.title;
                        existing.artist = meta.artist;
                        existing.creator = meta.creator;
                        existing.version = meta.version;
                        existing.name = meta.name;
                        existing.bpm = meta.bpm;
                        existing.columnCount = meta.columnCount;
                        existing.noteCount = meta.noteCount;
                        existing.durationSec = meta.durationSec;
                        existing.freeFall = meta.freeFall;
                        existing.playMode = meta.playMode;
                        // Difficulty is recomputed from the refreshed note count and duration, not
                        // copied from meta.
                        existing.difficulty = Chart.computeDifficulty(existing.noteCount, existing.durationSec);
                    } catch (Exception ignored) {}
                } else {
                    // 缺失 → 补一份
                    Chart ch = new Chart();
                    // The source is set before parsing, so even a chart whose asset fails to parse
                    // can still be found by source on the next run.
                    ch.source = chartSrc;
                    // On failure the new chart keeps only its source and the Chart defaults, and
                    // it is still appended.
                    try {
                        Chart meta = ChartParser.parseMeta(SongStore.readSourceText(context, chartSrc));
                        ch.title = meta.title;
                        ch.artist = meta.artist;
                        ch.creator = meta.creator;
                        ch.version = meta.version;
                        ch.name = meta.name;
                        ch.bpm = meta.bpm;
                        ch.columnCount = meta.columnCount;
                        ch.noteCount = meta.noteCount;
                        ch.durationSec = meta.durationSec;
                        ch.freeFall = meta.freeFall;
                        ch.playMode = meta.playMode;
                        ch.difficulty = Chart.computeDifficulty(ch.noteCount, ch.durationSec);
                    } catch (Exception ignored) {}
                    // Missing charts are appended after the existing ones, in chartAssets order.
                    s.charts.add(ch);
                }
            }
            return;
        }
        // 完全没找到 → 整个建一份
        Song s = buildMultiAssetSong(context, title, audioAsset, chartAssets);
        s.coverSource = coverSrc;
        songs.add(s);
    }

    /**
     * Single-chart variant: only the first chart is checked. When its source differs from
     * chartAsset, that chart is repointed in place rather than a new chart being added.
     */
    private static void ensureOneBuiltin(Context context, List<Song> songs, String title,
                                         String audioAsset, String chartAsset, String coverSrc) {
        String audioSrc = "asset:" + audioAsset;
        String chartSrc = "asset:" + chartAsset;
        for (Song s : songs) {
            if (!audioSrc.equals(s.audioSource)) continue;
            s.coverSource = coverSrc;
            // A matched song with no charts gets its cover but stays without charts.
            if (s.charts.isEmpty()) return;
            Chart ch = s.charts.get(0);
            // chart 变了 → 换 source + 重解析
            if (!chartSrc.equals(ch.source)) {
                ch.source = chartSrc;
                // Drops any notes held for the old source, so nothing parsed from it remains
                // attached.
                ch.notes = null;
                try {
                    // Unlike the multi-chart refresh, version and name are not copied here, so
                    // they keep their old values.
                    Chart meta = ChartParser.parseMeta(SongStore.readSourceText(context, ch.source));
                    ch.title = meta.title;
                    ch.artist = meta.artist;
                    ch.creator = meta.creator;
                    ch.bpm = meta.bpm;
                    ch.columnCount = meta.columnCount;
                    ch.noteCount = meta.noteCount;
                    ch.durationSec = meta.durationSec;
                    ch.freeFall = meta.freeFall;
                    ch.playMode = meta.playMode;
                    // A non-empty chart artist replaces the song artist. An empty or null one
                    // leaves the song artist as it was.
                    if (ch.artist != null && !ch.artist.isEmpty()) s.artist = ch.artist;
                    ch.difficulty = Chart.computeDifficulty(ch.noteCount, ch.durationSec);
                } catch (Exception ignored) {
                }
                return;
            }
            // The chart already points at chartSrc, so its metadata is not re-read.
            return;
        }
        // 没命中 → 整首建一份
        Song s = buildAssetSong(context, title, audioAsset, chartAsset);
        s.coverSource = coverSrc;
        songs.add(s);
    }

    /** 按内置映射表（audio source → coverSource）设置封面，与映射不同就覆盖。 */
    public static void ensureBuiltinCovers(List<Song> songs) {
        for (Song s : songs) {
            // Null audio is mapped to "" because a switch on a null String throws
            // NullPointerException. "" then falls through to the default case and returns null.
            String cover = mapBuiltinCover(s.audioSource == null ? "" : s.audioSource);
            // Audio outside the map keeps its current cover. For example, the song with
            // "1788199196.ogg" keeps "drawable:bg_moe".
            if (cover == null) continue;
            // Songs whose cover already equals the mapped value are skipped, so only differing
            // covers are rewritten.
            if (cover.equals(s.coverSource)) continue;
            s.coverSource = cover;
        }
    }

    /** audio asset → 内置封面 source；返回 null 表示无推荐封面 */
    public static String mapBuiltinCover(String audioSource) {
        // audioSource must be non-null because this is a switch on a String. Returned values use
        // either a "drawable:" or an "asset:" prefix, which tells the cover loader where the image
        // lives.
        switch (audioSource) {
            case "asset:audio1.mp3":      return "drawable:bg_aikotoba_v";
            case "asset:audio2.mp3":      return "drawable:bg_wimama";
            case "asset:audio3.ogg":      return "drawable:bg_hitononeko";
            case "asset:audio4.ogg":      return "drawable:bg_younithm";
            case "asset:kaijuu.ogg":      return "drawable:bg_kaijuu";
            case "asset:message.mp3":     return "asset:message.jpg";
            case "asset:rorikami.ogg":    return "asset:rorikami.jpg";
            case "asset:kyubibi.mp3":     return "asset:kyubibi.jpg";
            case "asset:zeroflare.mp3":   return "asset:zeroflare.jpg";
            case "asset:1726154404.ogg":  return "drawable:bg_fenfu";
            case "asset:1681636251.ogg":  return "drawable:bg_idol";
            case "asset:1676793258.ogg":  return "drawable:bg_2000volt";
            case "asset:1685811217.ogg":  return "drawable:cover_posinega";
            case "asset:1748723270.ogg":  return "drawable:cover_heart111";
            // moe（1788199196.ogg）不在此映射
            case "asset:lagtrain.mp3":    return "asset:lagtrain.jpg";
            case "asset:luolei.mp3":      return "asset:luolei.jpg";
            case "asset:ye.mp3":          return "asset:ye.jpg";
            case "asset:terra.mp3":       return "asset:terra.jpg";
            case "asset:melo.mp3":        return "asset:melo.jpg";
            case "asset:imma.mp3":        return "asset:imma.jpg";
            case "asset:xn.mp3":          return "asset:xn.jpg";
            case "asset:ui.mp3":          return "asset:ui.jpg";
            case "asset:yy.mp3":          return "asset:yy.jpg";
            default:                      return null;
        }
    }

    /**
     * The song starts with an empty artist, which is filled from the chart when parsing yields a
     * non-empty artist. version and name are not copied in this single-chart builder.
     */
    public static Song buildAssetSong(Context context, String title, String audioAsset,
                                      String chartAsset) {
        Song s = new Song(title, "", "asset:" + audioAsset);
        Chart ch = new Chart();
        ch.source = "asset:" + chartAsset;
        try {
            Chart meta = ChartParser.parseMeta(SongStore.readSourceText(context, ch.source));
            ch.title = meta.title;
            ch.artist = meta.artist;
            ch.creator = meta.creator;
            ch.bpm = meta.bpm;
            ch.columnCount = meta.columnCount;
            ch.noteCount = meta.noteCount;
            ch.durationSec = meta.durationSec;
            ch.freeFall = meta.freeFall;
            ch.playMode = meta.playMode;
            if (meta.artist != null && !meta.artist.isEmpty()) s.artist = meta.artist;
            ch.difficulty = Chart.computeDifficulty(ch.noteCount, ch.durationSec);
        } catch (Exception e) {
            ch.title = title;
            ch.notes = new ArrayList<>();
        }
        s.charts.add(ch);
        return s;
    }

    /**
     * Every chart is parsed independently, so a failure in one chart does not stop the others.
     */
    public static Song buildMultiAssetSong(Context context, String title, String audioAsset,
                                           String[] chartAssets) {
        Song s = new Song(title, "", "asset:" + audioAsset);
        for (String chartAsset : chartAssets) {
            Chart ch = new Chart();
            ch.source = "asset:" + chartAsset;
            try {
                Chart meta = ChartParser.parseMeta(SongStore.readSourceText(context, ch.source));
                ch.title = meta.title;
                ch.artist = meta.artist;
                ch.creator = meta.creator;
                ch.version = meta.version;
                ch.name = meta.name;
                ch.bpm = meta.bpm;
                ch.columnCount = meta.columnCount;
                ch.noteCount = meta.noteCount;
                ch.durationSec = meta.durationSec;
                ch.freeFall = meta.freeFall;
                ch.playMode = meta.playMode;
                // The last chart with a non-empty artist sets the song artist. For example, if
                // chart 1 has artist "A" and chart 2 has "", the song artist is "A".
                if (meta.artist != null && !meta.artist.isEmpty()) s.artist = meta.artist;
                ch.difficulty = Chart.computeDifficulty(ch.noteCount, ch.durationSec);
            } catch (Exception e) {
                ch.title = title;
                ch.notes = new ArrayList<>();
            }
            s.charts.add(ch);
        }
        return s;
    }

    /** 用 title + audioSource 做主键去同曲——同名同音频只留一份，丢后面的。返回是否有删减。 */
    public static boolean dedupSongs(List<Song> songs) {
        // A LinkedHashSet is used, although only the return value of add matters here.
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        boolean dup = false;
        // 重组列表，第一个保留
        List<Song> out = new ArrayList<>();
        for (Song s : songs) {
            // A song titled "X" with audio "asset:a.mp3" gets the key "X|asset:a.mp3". Null fields
            // count as "", so a null title and an empty title collide.
            String key = (s.title == null ? "" : s.title) + "|" + (s.audioSource == null ? "" : s.audioSource);
            // Set.add returns false for a key already seen, so the later copy is dropped and the
            // first one keeps its position.
            if (!seen.add(key)) { dup = true; continue; }
            out.add(s);
        }
        // The list is rewritten only when something was dropped. The same List object is refilled
        // in place, so other holders of the reference see the result.
        if (dup) {
            songs.clear();
            songs.addAll(out);
        }
        return dup;
    }
}

/*
 * Persists the global App.songs list as one JSON array string under the key "list" in a private
 * SharedPreferences file, and reads chart text from asset:, uri: and file: sources. load rebuilds
 * App.songs from that string, fills in missing counts by re-reading each chart source, then merges
 * the presets and saves. When no saved string exists, load builds only the presets. sLoaded makes
 * ensureLoaded do its work once, while load itself always reloads. saveChartToFile writes a chart
 * as a JSON file and returns its file: source.
 */
package com.example.musicgame;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 歌曲列表的持久化，存于 SharedPreferences（JSON 字符串）。
 */
public final class SongStore {

    /**
     * Changing this name means the saved list is no longer found, and load takes the first-launch
     * path.
     */
    private static final String PREFS = "flariance_songs_v2";
    /**
     * volatile so that a flag set by one thread is seen by ensureLoaded on another.
     */
    private static volatile boolean sLoaded = false;

    private SongStore() { }

    /**
     * Sets the flag without loading, so a later ensureLoaded leaves App.songs as it is.
     */
    public static void markLoaded() { sLoaded = true; }

    public static boolean isLoaded() { return sLoaded; }

    public static void ensureLoaded(Context context) {
        if (sLoaded) return;
        load(context);
    }

    public static void save(Context context) {
        // An empty list is never written. If every song is removed, the previously saved list
        // comes back on the next load.
        if (App.songs.isEmpty()) return;
        try {
            JSONArray arr = new JSONArray();
            for (Song s : App.songs) {
                JSONObject o = new JSONObject();
                // Null strings are stored as "", and load later reads the cover "" back as null.
                o.put("title", s.title == null ? "" : s.title);
                o.put("artist", s.artist == null ? "" : s.artist);
                o.put("cover", s.coverSource == null ? "" : s.coverSource);
                o.put("audio", s.audioSource == null ? "" : s.audioSource);
                o.put("favorite", s.favorite);
                o.put("addedAt", s.addedAt);
                JSONArray charts = new JSONArray();
                for (Chart ch : s.charts) {
                    JSONObject co = new JSONObject();
                    co.put("source", ch.source == null ? "" : ch.source);
                    co.put("title", ch.title == null ? "" : ch.title);
                    co.put("artist", ch.artist == null ? "" : ch.artist);
                    co.put("creator", ch.creator == null ? "" : ch.creator);
                    co.put("version", ch.version == null ? "" : ch.version);
                    co.put("name", ch.name == null ? "" : ch.name);
                    co.put("bpm", ch.bpm);
                    co.put("diff", ch.difficulty);
                    co.put("cols", ch.columnCount);
                    co.put("ff", ch.freeFall);
                    // "pm" is written only when the value is non-negative. When it is absent, load
                    // restores -1.
                    if (ch.playMode >= 0) co.put("pm", ch.playMode);
                    co.put("dur", ch.durationSec);
                    // "n" stores noteCountOrMeta() rather than the raw noteCount field.
                    co.put("n", ch.noteCountOrMeta());
                    charts.put(co);
                }
                o.put("charts", charts);
                arr.put(o);
            }
            // apply() commits the edit in memory and writes it to disk asynchronously. Any JSON
            // exception above means nothing is written.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putString("list", arr.toString()).apply();
        } catch (Exception ignored) {}
    }

    public static void load(Context context) {
        // The list is cleared and the flag is set before reading, so a concurrent ensureLoaded
        // will not start a second load.
        App.songs.clear();
        sLoaded = true;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String json = prefs.getString("list", null);
        if (json == null) {
            // 首次启动：建内置歌
            buildPresetSongs(context);
            return;
        }
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                Song s = new Song(o.optString("title", ""), o.optString("artist", ""),
                        o.optString("audio", ""));
                String cover = o.optString("cover", "");
                // An empty stored cover becomes null, which reverses what save does.
                s.coverSource = cover.isEmpty() ? null : cover;
                s.favorite = o.optBoolean("favorite", false);
                long added = o.optLong("addedAt", 0L);
                // A missing or zero addedAt keeps whatever value the Song constructor assigned.
                if (added > 0) s.addedAt = added;
                JSONArray charts = o.optJSONArray("charts");
                if (charts != null) {
                    for (int j = 0; j < charts.length(); j++) {
                        JSONObject co = charts.optJSONObject(j);
                        if (co == null) continue;
                        Chart ch = new Chart();
                        ch.source = co.optString("source", "");
                        ch.title = co.optString("title", "");
                        ch.artist = co.optString("artist", "");
                        ch.creator = co.optString("creator", "");
                        ch.version = co.optString("version", "");
                        ch.name = co.optString("name", "");
                        ch.bpm = co.optDouble("bpm", 120);
                        ch.difficulty = co.optInt("diff", 0);
                        ch.columnCount = co.optInt("cols", 4);
                        ch.freeFall = co.optBoolean("ff", false);
                        ch.playMode = co.optInt("pm", -1);
                        // Known play modes force at least one column, so a stored "cols" of 0
                        // becomes 1.
                        if (ch.playMode >= 0 && ch.columnCount < 1) ch.columnCount = 1;
                        ch.durationSec = co.optDouble("dur", 0);
                        ch.noteCount = co.optInt("n", 0);
                        // Missing counts are filled by re-parsing the chart. For example, "n":0
                        // with "dur":95 re-reads the source and takes only meta.noteCount.
                        if (ch.noteCount <= 0 || ch.durationSec <= 0) {
                            try {
                                Chart meta = ChartParser.parseMeta(readSourceText(context, ch.source));
                                if (ch.noteCount <= 0) ch.noteCount = meta.noteCount;
                                if (ch.durationSec <= 0) ch.durationSec = meta.durationSec;
                                if (ch.columnCount < 1) ch.columnCount = meta.columnCount;
                                // freeFall can only change from false to true here. A stored true
                                // is never cleared.
                                if (!ch.freeFall) ch.freeFall = meta.freeFall;
                                if (ch.playMode < 0) ch.playMode = meta.playMode;
                                // Difficulty is recomputed only when it is unset and a positive
                                // duration is now known.
                                if (ch.difficulty <= 0 && ch.durationSec > 0)
                                    ch.difficulty = Chart.computeDifficulty(ch.noteCount, ch.durationSec);
                                // The song artist is filled from the chart only when it is empty.
                                if (s.artist != null && s.artist.isEmpty())
                                    if (meta.artist != null && !meta.artist.isEmpty()) s.artist = meta.artist;
                            } catch (Exception ignored) {}
                        }
                        s.charts.add(ch);
                    }
                }
                App.songs.add(s);
            }
            // Runs only after a successful parse. It appends presets whose charts are absent,
            // prunes retired songs and saves.
            mergePresetSongs(context);
        } catch (Exception e) {
            // Any exception keeps the songs parsed before the failure and appends the three
            // presets after them, without saving.
            buildPresetSongs(context);
        }
        sLoaded = true;
    }

    /** 合并内置歌：已有相同 chart source 的内置歌不重复添加，随后剪掉退役歌并保存 */
    public static void mergePresetSongs(Context context) {
        // Collects every chart source already present, across all songs.
        Set<String> have = new HashSet<>();
        for (Song s : App.songs) {
            for (Chart ch : s.charts) {
                if (ch.source != null) have.add(ch.source);
            }
        }
        int before = App.songs.size();
        // The presets are appended at the end, so the indices from before onward are exactly the
        // new songs.
        buildPresetSongs(context);
        // 新加的内置歌里，chart source 已存在的视为重复
        List<Song> dups = new ArrayList<>();
        for (int i = before; i < App.songs.size(); i++) {
            Song s = App.songs.get(i);
            boolean dup = false;
            for (Chart ch : s.charts) {
                // A single shared chart source marks the whole preset as a duplicate. If
                // "asset:lagtrain.mc" exists, the new lagtrain song is removed even when
                // "asset:lagtrain_taiko.mc" is missing.
                if (ch.source != null && have.contains(ch.source)) { dup = true; break; }
            }
            if (dup) dups.add(s);
        }
        App.songs.removeAll(dups);
        SongLibrary.pruneRetiredSongs(App.songs);
        // This always saves, because load calls it on every successful read.
        save(context);
    }

    /** 内置歌：kyubibi / moe / lagtrain */
    private static void buildPresetSongs(Context context) {
        App.songs.add(buildMultiAssetSong(context, "きゅびびびびずむ", "kyubibi.mp3",
                new String[]{"kyubibi_4k.mc", "kyubibi_5k.mc", "kyubibi_6k.mc", "kyubibi_7k.mc"}));
        App.songs.add(buildAssetSong(context, "モエチャッカファイア", "1788199196.ogg", "1788199196.mc"));
        App.songs.add(buildMultiAssetSong(context, "ラグトレイン", "lagtrain.mp3",
                new String[]{"lagtrain.mc", "lagtrain_taiko.mc", "lagtrain_catch.mc"}));
    }

    /**
     * Unlike SongLibrary's builder, a failed chart here gets only the song title and keeps its
     * notes at the Chart default.
     */
    private static Song buildMultiAssetSong(Context context, String title, String audioAsset,
                                             String[] chartAssets) {
        Song s = new Song(title, "", "asset:" + audioAsset);
        for (String chartAsset : chartAssets) {
            Chart ch = new Chart();
            ch.source = "asset:" + chartAsset;
            try {
                Chart parsed = ChartParser.parseMeta(readSourceText(context, ch.source));
                ch.title = parsed.title;
                ch.artist = parsed.artist;
                ch.creator = parsed.creator;
                ch.version = parsed.version;
                ch.name = parsed.name;
                ch.bpm = parsed.bpm;
                ch.columnCount = parsed.columnCount;
                ch.noteCount = parsed.noteCount;
                ch.durationSec = parsed.durationSec;
                ch.freeFall = parsed.freeFall;
                ch.playMode = parsed.playMode;
                if (parsed.artist != null && !parsed.artist.isEmpty()) s.artist = parsed.artist;
                ch.difficulty = Chart.computeDifficulty(ch.noteCount, ch.durationSec);
            } catch (Exception e) {
                ch.title = title;
            }
            s.charts.add(ch);
        }
        return s;
    }

    /**
     * This builder also copies version and name, which SongLibrary.buildAssetSong does not.
     */
    private static Song buildAssetSong(Context context, String title, String audioAsset,
                                       String chartAsset) {
        Song s = new Song(title, "", "asset:" + audioAsset);
        Chart ch = new Chart();
        ch.source = "asset:" + chartAsset;
        try {
            Chart parsed = ChartParser.parseMeta(readSourceText(context, ch.source));
            ch.title = parsed.title;
            ch.artist = parsed.artist;
            ch.creator = parsed.creator;
            ch.version = parsed.version;
            ch.name = parsed.name;
            ch.bpm = parsed.bpm;
            ch.columnCount = parsed.columnCount;
            ch.noteCount = parsed.noteCount;
            ch.durationSec = parsed.durationSec;
            ch.freeFall = parsed.freeFall;
            ch.playMode = parsed.playMode;
            if (parsed.artist != null && !parsed.artist.isEmpty()) s.artist = parsed.artist;
            ch.difficulty = Chart.computeDifficulty(ch.noteCount, ch.durationSec);
        } catch (Exception e) {
            ch.title = title;
        }
        s.charts.add(ch);
        return s;
    }

    /**
     * 按 source 前缀（asset: / uri: / file:）读取文本内容（UTF-8）。
     */
    public static String readSourceText(Context context, String source) throws Exception {
        // A null source and any unrecognised prefix, including the "" that load stores for a
        // missing source, throw. Every caller in this code catches the exception.
        if (source == null) throw new Exception("empty");
        if (source.startsWith("asset:")) {
            if (context == null) throw new Exception("no context");
            // The text after "asset:" is a path relative to the APK assets root, for example
            // "lagtrain.mc".
            try (InputStream is = context.getAssets().open(source.substring("asset:".length()))) {
                return new String(readAll(is), StandardCharsets.UTF_8);
            }
        }
        if (source.startsWith("uri:")) {
            if (context == null) throw new Exception("no context");
            // The text after "uri:" is parsed as a content URI and opened through the
            // ContentResolver.
            try (InputStream is = context.getContentResolver().openInputStream(
                    Uri.parse(source.substring("uri:".length())))) {
                return new String(readAll(is), StandardCharsets.UTF_8);
            }
        }
        if (source.startsWith("file:")) {
            // The text after "file:" is used as a file system path. No Context is needed for this
            // kind of source.
            try (InputStream is = new FileInputStream(
                    new File(source.substring("file:".length())))) {
                return new String(readAll(is), StandardCharsets.UTF_8);
            }
        }
        throw new Exception("unknown source");
    }

    /** 把谱面写成 JSON 文件，成功返回 file:<路径>，失败返回 null。 */
    public static String saveChartToFile(Context context, Chart chart) {
        String json = ChartWriter.toJson(chart);
        if (json == null) return null;
        String path;
        // A chart that already comes from a file is overwritten in place, which keeps its source
        // unchanged.
        if (chart.source != null && chart.source.startsWith("file:")) {
            path = chart.source.substring("file:".length());
        } else {
            File dir = new File(context.getFilesDir(), "charts");
            dir.mkdirs();
            // Other charts get a new file in the app's private files/charts directory, named by
            // the current millisecond, for example chart_1700000000000.json, or the next one not
            // taken, so the charts of one package saved within a millisecond keep their own files.
            long ms = System.currentTimeMillis();
            while (new File(dir, "chart_" + ms + ".json").exists()) ms++;
            path = new File(dir, "chart_" + ms + ".json").getAbsolutePath();
        }
        try {
            // If the directory could not be created, opening the stream throws and the method
            // returns null.
            try (FileOutputStream fos = new FileOutputStream(path)) {
                fos.write(json.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            return null;
        }
        // The returned string has the form readSourceText accepts, so it can be stored directly as
        // a chart source.
        return "file:" + path;
    }

    private static byte[] readAll(InputStream is) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
        is.close();
        return bos.toByteArray();
    }
}

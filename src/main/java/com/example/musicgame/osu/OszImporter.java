package com.example.musicgame.osu;

import android.content.Context;

import com.example.musicgame.Chart;
import com.example.musicgame.Note;
import com.example.musicgame.Song;
import com.example.musicgame.taiko.TjaParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Imports a .osz bundle (a ZIP of osu! difficulties + assets).
 *
 * Design:
 * - ONE .osz = ONE Song with one chart per playable difficulty.
 * - Osu Standard ({@code Mode: 0}) -> playMode 3 (osu!), osu!Taiko ({@code Mode: 1}) ->
 *   the Taiko engine (playMode 2, {@link #convertTaiko}). Other modes are SKIPPED.
 * - A chart with no hit objects is skipped; the import fails only when no chart is left.
 */
public final class OszImporter {

    private OszImporter() {}

    /** One exploded difficulty entry. */
    public static final class Entry {
        public com.example.musicgame.Chart chart;
        public String version = "";
        /** 3 (osu!) or 2 (Taiko). */
        public int playMode = -1;
    }

    /** Aggregated import result. */
    public static final class Import {
        public final List<Entry> entries = new ArrayList<>();
        /** Completed Song ready to be added to the library. Audio/cover are "file:" sources. */
        public com.example.musicgame.Song song;
        /** number of .osu files rejected. */
        public int skipped = 0;
        public String error;
    }

    /**
     * Extract .osz and parse. Audio/images are stored under internal app dirs.
     * Works entirely off the given InputStream.
     */
    public static Import importFrom(Context ctx, InputStream osz, String baseName) {
        Import out = new Import();
        Map<String, byte[]> osuBlobs = new LinkedHashMap<>();
        Map<String, byte[]> audioBlobs = new LinkedHashMap<>();
        Map<String, byte[]> bgBlobs = new LinkedHashMap<>();
        Map<String, byte[]> storyboardBlobs = new LinkedHashMap<>();

        try (ZipInputStream zin = new ZipInputStream(osz)) {
            ZipEntry e;
            byte[] buf = new byte[16 * 1024];
            while ((e = zin.getNextEntry()) != null) {
                if (e.isDirectory()) continue;
                String fullName = e.getName();
                String lname = fullName.toLowerCase();
                int slash = lname.lastIndexOf('/');
                String bn = slash >= 0 ? lname.substring(slash + 1) : lname;
                // skip macOS junk folder and hidden files
                if (lname.startsWith("__macosx") || bn.startsWith(".")) continue;

                boolean keep = bn.endsWith(".osu") || isAudio(bn) || isImage(bn)
                        || bn.endsWith(".osb");
                if (!keep) continue;

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int n;
                while ((n = zin.read(buf)) > 0) bos.write(buf, 0, n);
                byte[] data = bos.toByteArray();

                // Every audio file is kept, since the song's track may come after any number of
                // hit sounds.
                if (bn.endsWith(".osu")) osuBlobs.put(fullName, data);
                else if (isAudio(bn)) {
                    audioBlobs.put(fullName, data);
                } else if (isImage(bn)) {
                    if (bgBlobs.size() < 6) bgBlobs.put(fullName, data);
                } else {
                    storyboardBlobs.put(fullName, data);
                }
                zin.closeEntry();
            }
        } catch (Exception ex) {
            out.error = "zip: " + ex.getMessage();
            return out;
        }

        if (osuBlobs.isEmpty()) {
            out.error = "no .osu in osz";
            return out;
        }

        // ---- parse every .osu (all playable modes) ----
        String sharedAudio = null;
        String sharedBg = null;
        String sharedTitle = null;
        String sharedArtist = null;

        for (Map.Entry<String, byte[]> en : osuBlobs.entrySet()) {
            byte[] data = en.getValue();
            // fall back to TjaParser.decode when UTF-8 decoding yields replacement characters
            String s = new String(data, StandardCharsets.UTF_8);
            if (s.indexOf('\uFFFD') >= 0) s = TjaParser.decode(data);
            OsuParser.Result r;
            try { r = OsuParser.parse(s); } catch (Exception ex) { out.skipped++; continue; }
            com.example.musicgame.Chart c = r.chart;

            if (r.mode == 0) {                        // osu! Standard
                if (c.notes == null || c.notes.isEmpty()) { out.skipped++; continue; }
                c.playMode = 3;
                Entry ent = new Entry();
                ent.chart = c; ent.version = c.version; ent.playMode = 3;
                out.entries.add(ent);
            } else if (r.mode == 1) {                 // osu!Taiko -> the Taiko play mode
                com.example.musicgame.Chart tc = convertTaiko(c);
                if (tc == null || tc.notes == null || tc.notes.isEmpty()) {
                    out.skipped++;
                } else {
                    Entry ent = new Entry();
                    ent.chart = tc; ent.version = c.version + " (Taiko)";
                    ent.playMode = 2;
                    out.entries.add(ent);
                }
            } else {
                out.skipped++;                        // other modes -> not playable here
                continue;
            }

            if (sharedTitle == null && c.title != null && !c.title.trim().isEmpty())
                sharedTitle = c.title.trim();
            if (sharedArtist == null && c.artist != null && !c.artist.trim().isEmpty())
                sharedArtist = c.artist.trim();
            if (sharedAudio == null && r.audioFileName != null) sharedAudio = r.audioFileName;
            if (sharedBg == null && r.backgroundFileName != null) sharedBg = r.backgroundFileName;
        }

        if (out.entries.isEmpty()) { out.error = "no playable chart"; return out; }

        // ---- write audio + cover to internal storage ----
        String audioAbs = writeAsset(ctx, "audio", sharedAudio, audioBlobs);
        String coverAbs = writeAsset(ctx, "covers", sharedBg, bgBlobs);
        // no audio file in the bundle -> placeholder source
        if (audioAbs == null) audioAbs = "asset:none";

        String songTitle = sharedTitle != null ? sharedTitle
                : (baseName != null && !baseName.isEmpty() ? baseName
                        : "\u672a\u547d\u540d");
        com.example.musicgame.Song song = new com.example.musicgame.Song(
                songTitle, sharedArtist == null ? "" : sharedArtist, audioAbs);
        song.coverSource = coverAbs;
        song.artist = sharedArtist != null ? sharedArtist : "";

        for (Entry ent : out.entries) {
            ent.chart.title = songTitle;
            if (ent.chart.name == null || ent.chart.name.isEmpty()) ent.chart.name = ent.version;
            // recompute difficulty rating off a single, unified scale
            ent.chart.noteCount = ent.chart.notes.size();
            ent.chart.difficulty = com.example.musicgame.Chart.computeDifficulty(
                    ent.chart.noteCount, ent.chart.durationSec);
            song.charts.add(ent.chart);
        }
        out.song = song;
        return out;
    }

    /**
     * osu!Taiko ({@code Mode: 1}) .osu -> one TAIKO-mode chart (playMode 2). Notes of kind 1
     * and 2 become drum rolls over their [start,end] span (at least 0.2 s); all others are
     * hits. Colour (don vs kat) is inferred from hitSound bits 2 (whistle) / 8 (clap), size
     * from bit 4 (finish). EVERY Taiko note stays LANE 0 with no touch X.
     */
    private static com.example.musicgame.Chart convertTaiko(com.example.musicgame.Chart src) {
        if (src == null || src.notes == null) return null;
        com.example.musicgame.Chart c = new com.example.musicgame.Chart();
        c.playMode = 2;
        c.columnCount = 1;
        c.freeFall = false;
        c.bpm = src.bpm;
        c.title = src.title; c.artist = src.artist; c.creator = src.creator;
        c.version = src.version; c.name = src.name; c.difficulty = src.difficulty;

        java.util.List<com.example.musicgame.Note> out = new java.util.ArrayList<>();
        for (com.example.musicgame.Note n : src.notes) {
            com.example.musicgame.Note t;
            if (n.kind == Note.OSU_SLIDER || n.kind == Note.OSU_SPINNER) {
                // DRUM ROLL: keeps the span of the source note.
                t = new com.example.musicgame.Note(0, 1, n.hitTime, Math.max(n.hitTime + 0.2, n.endTime));
                t.kind = Note.KIND_ROLL;
            } else {
                t = new com.example.musicgame.Note(0, 0, n.hitTime, n.hitTime);
                boolean kat = (n.hitSound & 0x2) != 0 || (n.hitSound & 0x8) != 0; // WHISTLE / CLAP
                boolean big = (n.hitSound & 0x4) != 0;                            // FINISH -> BIG
                t.kind = big ? (kat ? Note.KIND_BIG_KATSU : Note.KIND_BIG_DON)
                             : (kat ? Note.KIND_KATSU : Note.KIND_DON);
            }
            t.x = -1f;                     // never a touch column
            out.add(t);
        }
        c.notes = out;
        c.noteCount = out.size();
        c.durationSec = src.durationSec;
        return c;
    }

    /** Pick a representative asset, copy to internal storage, return its "file:" source. */
    private static String writeAsset(Context ctx, String folder,
                                     String preferName, Map<String, byte[]> blobs) {
        if (blobs.isEmpty()) return null;
        String chosenName = null;
        if (preferName != null) {
            for (String k : blobs.keySet()) {
                String lk = k; int s = lk.lastIndexOf('/'); if (s >= 0) lk = lk.substring(s + 1);
                if (lk.equalsIgnoreCase(preferName)) { chosenName = k; break; }
            }
        }
        if (chosenName == null) {
            // fallback: first mp3/ogg audio file / first image
            for (String k : blobs.keySet()) {
                String lk = k; int s = lk.lastIndexOf('/'); if (s >= 0) lk = lk.substring(s + 1);
                lk = lk.toLowerCase();
                if (folder.equals("audio") && (lk.endsWith(".mp3") || lk.endsWith(".ogg"))) {
                    chosenName = k; break;
                }
                if (folder.equals("covers") && (lk.endsWith(".jpg") || lk.endsWith(".jpeg") || lk.endsWith(".png"))) {
                    chosenName = k; break;
                }
            }
        }
        if (chosenName == null) chosenName = blobs.keySet().iterator().next();
        byte[] data = blobs.get(chosenName);
        String bn = chosenName;
        int s = bn.lastIndexOf('/'); if (s >= 0) bn = bn.substring(s + 1);
        String ext = "";
        int dot = bn.lastIndexOf('.');
        if (dot >= 0) ext = bn.substring(dot);

        try {
            File dir = new File(ctx.getFilesDir(), folder);
            dir.mkdirs();
            File f = new File(dir, folder + "_" + System.currentTimeMillis() + ext);
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(data);
            fos.close();
            return "file:" + f.getAbsolutePath();
        } catch (Exception ex) {
            return null;
        }
    }

    private static boolean isAudio(String n) {
        return n.endsWith(".mp3") || n.endsWith(".ogg") || n.endsWith(".wav");
    }
    private static boolean isImage(String n) {
        return n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png");
    }
}

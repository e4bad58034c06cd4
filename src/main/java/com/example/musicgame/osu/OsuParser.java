/*
 * Reads the text of an osu beatmap line by line and files each line under its current bracketed
 * section, collecting metadata, difficulty values, combo colours, breaks, the background file
 * name, timing points and raw hit object tokens. After the scan, parse sorts the timing points and
 * turns each hit object into a Note: a circle, a slider built by parseSlider and the curve
 * helpers, or a spinner. Coordinates are scaled from 512x384 onto a 0..200 square. Notes are then
 * sorted by hit time and nudged apart by applyStacking. Timing points are stored as {time,
 * beatLen, sv} arrays that timingAt and firstRedBeatLength both read, so they must be sorted
 * before either runs.
 */
package com.example.musicgame.osu;

import com.example.musicgame.Chart;
import com.example.musicgame.Note;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * .osu beatmap parser: builds a {@link Chart} with hit circles, sliders and spinners
 * mapped onto a 200x200 field.
 */
public final class OsuParser {
    /**
     * Upper bound on the points produced by every curve and resampling step, so no slider path
     * ever holds more than 64 points.
     */
    private static final int MAX_POINTS = 64;
    private OsuParser() {}

    /**
     * A cheap content sniff that reads only the text itself, so a file passes with either the
     * format header at the start or both a [HitObjects] and a [General] section anywhere; blank or
     * null text is rejected.
     */
    public static boolean looksLikeOsu(String text) {
        if (text == null) return false;
        String t = text.trim();
        if (t.isEmpty()) return false;
        return t.startsWith("osu file format") || (t.contains("[HitObjects]") && t.contains("[General]"));
    }

    /**
     * Mutable holder returned by parse; mode, backgroundFileName and audioFileName come straight
     * from the file, and objectCount always equals the chart's note count.
     */
    public static final class Result {
        public com.example.musicgame.Chart chart;
        public int mode = 0;
        public int objectCount = 0;
        public String backgroundFileName = null;
        public String audioFileName = null;
    }

    public static Result parse(String text) throws Exception {
        if (text == null) throw new Exception("empty");
        // A leading byte order mark would otherwise stick to the first line and stop the header or
        // first section name from matching.
        if (text.length() > 0 && text.charAt(0) == '\uFEFF') text = text.substring(1);

        Result r = new Result();
        com.example.musicgame.Chart chart = new com.example.musicgame.Chart();
        // Defaults for every chart; only a [General] Mode of 2 changes playMode later, to 4.
        chart.playMode = 3;
        chart.columnCount = 1;
        chart.freeFall = false;

        String title = "";
        String titleUnicode = "";
        String artist = "";
        String artistUnicode = "";
        String creator = "";
        String version = "";
        int mode = 0;
        // Fallback difficulty values used when the file omits a key or holds an unparsable number;
        // each later assignment simply overwrites them.
        float ar = 8f, od = 8f, cs = 4f, sv = 1.4f, stackLeniency = 0.7f;
        String audioFileName = null;
        List<Integer> comboColors = new ArrayList<Integer>();
        // Each timing entry is {time ms, beat length ms, speed multiplier}; inherited points store
        // -1 as the beat length so readers can tell them apart with a sign test.
        List<double[]> timing = new ArrayList<double[]>(); // t, beatLen, sv
        List<String[]> hitTokens = new ArrayList<String[]>();
        List<double[]> breakRanges = new ArrayList<double[]>();
        String backgroundFileName = null;

        String section = "";
        // All three line ending styles are folded to \n so one split handles files from any
        // platform.
        String[] lines = text.replace("\r\n", "\n").replace('\r', '\n').split("\n");
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("//")) continue;
            // Any line starting with a bracket becomes the current section, including unknown
            // ones, whose lines then fall through every branch and are dropped.
            if (line.startsWith("[")) { section = line; continue; }

            if (section.equals("[General]")) {
                int c = line.indexOf(':');
                // c > 0 skips lines with no colon and lines that start with one, since neither has
                // a usable key.
                if (c > 0) {
                    String k = line.substring(0, c).trim();
                    String v = line.substring(c + 1).trim();
                    if (k.equalsIgnoreCase("Mode")) {
                        // A bad value leaves the earlier value in place instead of failing the
                        // whole parse; the same pattern repeats for every key below.
                        try { mode = Integer.parseInt(v); } catch (Exception ignored) {}
                    } else if (k.equals("StackLeniency")) {
                        try { stackLeniency = Float.parseFloat(v); } catch (Exception ignored) {}
                    } else if (k.equals("AudioFilename")) {
                        audioFileName = v;
                    }
                }
            } else if (section.equals("[Metadata]")) {
                int c = line.indexOf(':');
                if (c > 0) {
                    String k = line.substring(0, c).trim();
                    String v = line.substring(c + 1).trim();
                    if (k.equals("Title")) title = v;
                    else if (k.equals("TitleUnicode")) titleUnicode = v;
                    else if (k.equals("Artist")) artist = v;
                    else if (k.equals("ArtistUnicode")) artistUnicode = v;
                    else if (k.equals("Creator")) creator = v;
                    else if (k.equals("Version")) version = v;
                }
            } else if (section.equals("[Difficulty]")) {
                int c = line.indexOf(':');
                if (c > 0) {
                    String k = line.substring(0, c).trim();
                    String v = line.substring(c + 1).trim();
                    // One try covers all four keys, so a bad number only loses that line's value
                    // and the previous or default value stays.
                    try {
                        if (k.equals("ApproachRate")) ar = Float.parseFloat(v);
                        else if (k.equals("OverallDifficulty")) od = Float.parseFloat(v);
                        else if (k.equals("CircleSize")) cs = Float.parseFloat(v);
                        else if (k.equals("SliderMultiplier")) sv = Float.parseFloat(v);
                    } catch (Exception ignored) {}
                }
            } else if (section.equals("[Colours]")) {
                int c = line.indexOf(':');
                if (c > 0) {
                    String k = line.substring(0, c).trim();
                    // Any key containing Combo counts, so Combo1, Combo2 and so on are appended in
                    // file order; other colour keys are ignored.
                    if (k.contains("Combo")) {
                        try {
                            String[] p = line.substring(c + 1).split(",");
                            if (p.length >= 3) {
                                int r1 = (int) Double.parseDouble(p[0].trim());
                                int g = (int) Double.parseDouble(p[1].trim());
                                int b = (int) Double.parseDouble(p[2].trim());
                                // Channels are parsed as doubles, truncated and clamped, then
                                // packed as opaque ARGB; for example 255,128,0 becomes 0xFFFF8000.
                                comboColors.add(0xFF000000 | (clamp255(r1) << 16) | (clamp255(g) << 8) | clamp255(b));
                            }
                        } catch (Exception ignored) {}
                    }
                }
            } else if (section.equals("[Events]")) {
                // Parse break lines: 2,startTime,endTime or Break,startTime,endTime
                String head = line.contains(",") ? line.substring(0, line.indexOf(',')).trim() : "";
                // head is empty for lines without a comma, so such lines can never match a break.
                if (head.equals("2") || head.equalsIgnoreCase("Break")) {
                    String[] p = line.split(",");
                    if (p.length >= 3) {
                        try {
                            double t1 = Double.parseDouble(p[1].trim()) / 1000.0;
                            double t2 = Double.parseDouble(p[2].trim()) / 1000.0;
                            // Times are converted from milliseconds to seconds; ranges with zero
                            // or negative length are dropped and a negative start is raised to 0.
                            if (t2 > t1) breakRanges.add(new double[]{Math.max(0, t1), t2});
                        } catch (Exception ignored) {}
                    }
                }
                // Background image: 0,startTime,"filename.jpg",...
                if (backgroundFileName == null && line.startsWith("0") && line.contains("\"")) {
                    int qStart = line.indexOf('"');
                    int qEnd = line.indexOf('"', qStart + 1);
                    if (qEnd > qStart) backgroundFileName = line.substring(qStart + 1, qEnd);
                }
            } else if (section.equals("[TimingPoints]")) {
                String[] p = line.split(",");
                if (p.length >= 2) {
                    try {
                        double t = Double.parseDouble(p[0].trim());
                        double beatLen = Double.parseDouble(p[1].trim());
                        boolean uninherited = true;
                        // Short lines with fewer than seven fields are treated as uninherited
                        // points, so a positive beat length still counts as a beat definition.
                        if (p.length >= 7) {
                            String u = p[6].trim();
                            uninherited = "1".equals(u);
                        }
                        if (uninherited && beatLen > 0) {
                            timing.add(new double[]{t, beatLen, 1.0});
                        } else if (!uninherited && beatLen < 0) {
                            // An inherited point's negative value encodes a speed percentage: -50
                            // gives 2.0, -200 gives 0.5, and anything above 10x, such as -5, falls
                            // back to 1.0.
                            double pct = -100.0 / beatLen;
                            if (pct <= 0 || pct > 10) pct = 1.0;
                            timing.add(new double[]{t, -1.0, pct});
                        }
                    } catch (Exception ignored) {}
                }
            } else if (section.equals("[HitObjects]")) {
                // Hit objects are only tokenised here, because sliders need the full, sorted
                // timing list, which is ready only after the scan ends.
                hitTokens.add(line.split(","));
            }
        }

        r.mode = mode;
        r.backgroundFileName = backgroundFileName;
        r.audioFileName = audioFileName;
        if (mode == 2) chart.playMode = 4;

        // Unicode title and artist win when they are non-blank; otherwise the romanised versions
        // are used, and an empty title gets a fixed placeholder.
        String dispTitle = !titleUnicode.trim().isEmpty() ? titleUnicode.trim() : title.trim();
        String dispArtist = !artistUnicode.trim().isEmpty() ? artistUnicode.trim() : artist.trim();
        chart.title = dispTitle.isEmpty() ? "未命名" : dispTitle;
        chart.artist = dispArtist;
        chart.creator = creator;
        chart.version = version;
        // name is set to the difficulty version, the same value as chart.version.
        chart.name = version;

        // The file order of timing points is not trusted; timingAt stops at the first point after
        // the queried time, so it needs ascending time order.
        Collections.sort(timing, new Comparator<double[]>() {
            @Override public int compare(double[] a, double[] b) {
                return Double.compare(a[0], b[0]);
            }
        });

        // Difficulty values are clamped into 0..10 before the chart and the stacking step use
        // them.
        chart.osuAR = cap10(ar);
        chart.osuOD = cap10(od);
        chart.osuCS = cap10(cs);
        if (!comboColors.isEmpty()) chart.comboColors = comboColors;

        List<Note> notes = new ArrayList<Note>();
        int comboIndex = 0;
        // Tracks the latest end time over all notes, so a long slider or spinner extends the chart
        // duration past later circles.
        double maxT = 0.0;

        for (String[] p : hitTokens) {
            // Objects with fewer than five fields are skipped; any parse failure inside the try
            // drops only that one object.
            if (p.length < 5) continue;
            try {
                double x = Double.parseDouble(p[0].trim());
                double y = Double.parseDouble(p[1].trim());
                double t = Double.parseDouble(p[2].trim());
                int type = (int) Double.parseDouble(p[3].trim());
                int hitSound = 0;
                if (p.length > 4) hitSound = (int) safeDouble(p[4], 0);
                // Playfield scaling from 512x384 to a 200x200 square, so x=256 maps to 100 and
                // y=384 maps to 200; out-of-range values are clamped to the edges.
                float nx = (float) clamp(x / 512.0 * 200.0, 0, 200);
                float ny = (float) clamp(y / 384.0 * 200.0, 0, 200);
                double tt = Math.max(0, t / 1000.0);
                // Bit 4 of the type starts a new combo; every object after it, of any kind, shares
                // the incremented index until the next flagged object.
                if ((type & 4) != 0) comboIndex++; // new combo flag

                // Type bits are checked in the order circle, slider, spinner, so an object with
                // several bits set is built as the first matching kind only.
                if ((type & 1) != 0) {
                    Note n = new Note(0, 0, tt, tt);
                    n.kind = Note.OSU_CIRCLE;
                    n.x = nx; n.y = ny;
                    n.comboIndex = comboIndex;
                    n.hitSound = hitSound;
                    notes.add(n);
                    if (tt > maxT) maxT = tt;
                } else if ((type & 2) != 0) {
                    // A null result means the slider was malformed or too short, and the object is
                    // dropped without advancing maxT.
                    Note n = parseSlider(p, nx, ny, tt, timing, sv);
                    if (n != null) {
                        n.comboIndex = comboIndex;
                        n.hitSound = hitSound;
                        notes.add(n);
                        if (n.endTime > maxT) maxT = n.endTime;
                    }
                } else if ((type & 8) != 0) {
                    // Spinner end time comes from field six, falling back to the start time when
                    // missing or unparsable.
                    double endMs = p.length > 5 ? safeDouble(p[5], t) : t;
                    // Spinners last at least 0.2 seconds, so an end at or before the start still
                    // gives a playable span; they sit at the field centre.
                    double te = Math.max(tt + 0.2, endMs / 1000.0);
                    Note n = new Note(0, 1, tt, te);
                    n.kind = Note.OSU_SPINNER;
                    n.x = 100f; n.y = 100f;
                    n.comboIndex = comboIndex;
                    n.hitSound = hitSound;
                    notes.add(n);
                    if (te > maxT) maxT = te;
                }
            } catch (Exception ignored) {}
        }

        // Stacking below only looks forward from each note, so it needs the notes in hit time
        // order.
        Collections.sort(notes, new Comparator<Note>() {
            @Override public int compare(Note a, Note b) {
                return Double.compare(a.hitTime, b.hitTime);
            }
        });
        applyStacking(notes, chart.osuAR, chart.osuCS, stackLeniency);

        chart.notes = notes;
        if (!breakRanges.isEmpty()) chart.breaks = breakRanges;
        chart.noteCount = notes.size();
        chart.durationSec = maxT;
        double bl = firstRedBeatLength(timing);
        // A beat length under 10 is taken to be in seconds and converted to milliseconds, the same
        // rule parseSlider uses.
        if (bl > 0 && bl < 10) bl *= 1000.0;
        // BPM comes from the first uninherited timing point, for example 500 ms per beat gives
        // 120; with no such point the value defaults to 120.
        chart.bpm = bl > 0 ? 60000.0 / bl : 120.0;
        r.objectCount = notes.size();
        r.chart = chart;
        return r;
    }

    /**
     * Builds a slider note from its tokens, which need at least eight fields: the curve string,
     * the repeat count and the pixel length.
     */
    private static Note parseSlider(String[] p, float nx, float ny, double t,
                                    List<double[]> timing, float sliderMultiplier) {
        if (p.length < 8) return null;
        String se = p[5];
        int repeat = 1;
        // Repeat counts below 1 or unparsable become 1, so the duration below is never zero.
        try { repeat = Math.max(1, Integer.parseInt(p[6].trim())); } catch (Exception ignored) {}
        double pxLen = safeDouble(p[7], 100.0);
        char ct = 'B';
        String body = se;
        // The curve letter is read only when a bar follows it; otherwise the type stays Bezier and
        // the whole string is parsed as points, with segments lacking a colon skipped.
        int bar = se.indexOf('|');
        if (bar > 0) {
            ct = Character.toUpperCase(se.charAt(0));
            body = se.substring(bar + 1);
        }
        List<float[]> cps = new ArrayList<float[]>();
        // The head position is the first control point, so every curve starts at the object's own
        // position.
        cps.add(new float[]{nx, ny});
        for (String seg : body.split("\\|")) {
            if (seg.isEmpty()) continue;
            String[] xy = seg.split(":");
            if (xy.length < 2) continue;
            // Control points use the same 512x384 to 200 scaling as the head, defaulting to the
            // field centre when a coordinate is unparsable.
            float cx = (float) clamp(safeDouble(xy[0], 256) / 512.0 * 200.0, 0, 200);
            float cy = (float) clamp(safeDouble(xy[1], 192) / 384.0 * 200.0, 0, 200);
            cps.add(new float[]{cx, cy});
        }
        // A slider with no usable control point besides its head has no shape and is dropped.
        if (cps.size() < 2) return null;

        List<float[]> poly;
        switch (ct) {
            case 'L': poly = linear(cps); break;
            case 'P': poly = perfectCircle(cps); break;
            case 'C': poly = catmullRom(cps); break;
            default:  poly = bezier(cps); break;
        }
        double sliderLen = pathLength(poly);
        if (sliderLen <= 0.001) return null;
        // pxLen is in osu pixels (512 wide); scale to the 200-unit field (200/512)
        double predictedLen = pxLen * 0.390625;
        if (predictedLen <= 0.5) predictedLen = sliderLen;
        // The path is trimmed to whichever is shorter, the declared length or the built curve, and
        // is never stretched.
        poly = resampleByLength(poly, Math.min(predictedLen, sliderLen));
        Timing tp = timingAt(timing, t * 1000.0);
        // A beat length of 500 ms is the fallback when no uninherited point precedes the slider,
        // and values under 10 are read as seconds.
        double beatLen = tp.beatLen > 0 ? tp.beatLen : 500.0;
        if (beatLen < 10) beatLen *= 1000.0;
        double svMul = tp.sv > 0 ? tp.sv : 1.0;
        // The slider multiplier is floored at 0.3 so a tiny or zero value cannot blow up the
        // division.
        double mpr = Math.max(0.3f, sliderMultiplier);
        // One pass takes pxLen / (100 * multiplier * speed) beats; for example 140 / (100 * 1.4 *
        // 1) * 500 gives 500 ms, and two repeats end the note one second after its start.
        double singleMs = (pxLen / (100.0 * mpr * svMul)) * beatLen;
        // A single pass is kept between 0.1 and 12 seconds before the repeats multiply it.
        double singleSec = Math.max(0.1, Math.min(12.0, singleMs / 1000.0));

        Note n = new Note(0, 2, t, t + singleSec * repeat);
        n.kind = Note.OSU_SLIDER;
        n.x = nx; n.y = ny;
        n.repeats = repeat;
        // The points are copied into parallel x and y arrays, which shift later moves in place
        // during stacking.
        float[] sx = new float[poly.size()];
        float[] sy = new float[poly.size()];
        for (int i = 0; i < poly.size(); i++) {
            sx[i] = poly.get(i)[0];
            sy[i] = poly.get(i)[1];
        }
        n.sliderX = sx;
        n.sliderY = sy;
        return n;
    }

    // -------- Curves --------
    private static List<float[]> linear(List<float[]> cps) {
        // Straight segments through every control point, so a bent linear slider keeps its corners.
        return new ArrayList<float[]>(cps);
    }

    /**
     * Fits a circle through the first, middle and last control points and samples the arc from
     * first to last, falling back to a line when fewer than three points exist or the points are
     * nearly collinear.
     */
    private static List<float[]> perfectCircle(List<float[]> cps) {
        if (cps.size() < 3) return linear(cps);
        float[] a = cps.get(0);
        float[] b = cps.get(cps.size() / 2);
        float[] c = cps.get(cps.size() - 1);

        // d is twice the signed area term of the triangle abc; near zero means the three points
        // lie on a line and no circle exists.
        double d = 2.0f * (a[0] * (b[1] - c[1]) + b[0] * (c[1] - a[1]) + c[0] * (a[1] - b[1]));
        if (Math.abs(d) < 0.001) return linear(cps);
        double ax = a[0] * a[0] + a[1] * a[1];
        double bx = b[0] * b[0] + b[1] * b[1];
        double cx = c[0] * c[0] + c[1] * c[1];
        double ux = (ax * (b[1] - c[1]) + bx * (c[1] - a[1]) + cx * (a[1] - b[1])) / d;
        double uy = (ax * (c[0] - b[0]) + bx * (a[0] - c[0]) + cx * (b[0] - a[0])) / d;
        double radius = Math.hypot(a[0] - ux, a[1] - uy);
        // Circles of tiny or huge radius fall back to a straight line.
        if (radius < 0.001 || radius > 8000) return linear(cps);

        double startAng = Math.atan2(a[1] - uy, a[0] - ux);
        double midAng = Math.atan2(b[1] - uy, b[0] - ux);
        double endAng = Math.atan2(c[1] - uy, c[0] - ux);
        double ccwToMid = normalize(midAng - startAng);
        double ccwToEnd = normalize(endAng - midAng);
        // The arc runs counter-clockwise when turning that way from the start reaches the middle
        // and then the end within one turn; otherwise the clockwise test runs, and if neither
        // holds counter-clockwise is kept.
        boolean ccw = ccwToMid + ccwToEnd < Math.PI * 2;
        if (!ccw) {
            double cwToMid = normalize(startAng - midAng);
            double cwToEnd = normalize(midAng - endAng);
            if (!(cwToMid + cwToEnd < Math.PI * 2)) ccw = true;
        }
        double sweep;
        if (ccw) {
            sweep = normalize(endAng - startAng);
            // A near-zero sweep with matching start and end angles is treated as a full circle.
            if (sweep < 0.0001) sweep = Math.PI * 2;
        } else {
            sweep = -normalize(startAng - endAng);
            if (Math.abs(sweep) < 0.0001) sweep = -Math.PI * 2;
        }

        // Sample count scales with the sweep, 56 for a full turn, so a half circle gets 28
        // segments, limited to the range 10 to MAX_POINTS.
        int segs = Math.max(10, Math.min(MAX_POINTS, (int) Math.round(Math.abs(sweep) / (Math.PI * 2) * 56)));
        List<float[]> out = new ArrayList<float[]>(segs + 1);
        for (int i = 0; i <= segs; i++) {
            double a2 = startAng + sweep * i / segs;
            out.add(new float[]{(float) (ux + Math.cos(a2) * radius), (float) (uy + Math.sin(a2) * radius)});
        }
        return out;
    }

    /**
     * Wraps an angle into [0, 2pi); the % operator keeps the sign of a negative input, so the
     * result is shifted up once.
     */
    private static double normalize(double a) {
        double t = a % (Math.PI * 2);
        if (t < 0) t += Math.PI * 2;
        return t;
    }

    /**
     * Evaluates one Bezier curve through all control points by repeated linear interpolation, with
     * 12 samples per control point kept between 16 and MAX_POINTS; for example 4 points give 48
     * steps.
     */
    private static List<float[]> bezier(List<float[]> cps) {
        if (cps.size() < 3) return linear(cps);
        int steps = Math.max(16, Math.min(MAX_POINTS, cps.size() * 12));
        List<float[]> out = new ArrayList<float[]>(steps + 1);
        float[] work = new float[cps.size() * 2];
        for (int i = 0; i <= steps; i++) {
            double tt = (double) i / steps;
            int n = cps.size();
            // The scratch array is refilled at every step because the interpolation below
            // overwrites it in place.
            for (int j = 0; j < n; j++) {
                work[j * 2] = cps.get(j)[0];
                work[j * 2 + 1] = cps.get(j)[1];
            }
            // Each pass shrinks the point count by one until only the curve point for tt remains
            // in the first slot.
            while (n > 1) {
                for (int j = 0; j < n - 1; j++) {
                    work[j * 2] = (float) (work[j * 2] * (1 - tt) + work[(j + 1) * 2] * tt);
                    work[j * 2 + 1] = (float) (work[j * 2 + 1] * (1 - tt) + work[(j + 1) * 2 + 1] * tt);
                }
                n--;
            }
            out.add(new float[]{work[0], work[1]});
        }
        return out;
    }

    /**
     * Joins each pair of neighbouring control points with 8 spline samples, repeating the end
     * points as outer neighbours at both ends; 4 control points give 1 + 3 * 8 = 25 points.
     */
    private static List<float[]> catmullRom(List<float[]> cps) {
        if (cps.size() < 3) return linear(cps);
        List<float[]> out = new ArrayList<float[]>();
        out.add(cps.get(0));
        for (int i = 0; i < cps.size() - 1; i++) {
            float[] p0 = cps.get(Math.max(0, i - 1));
            float[] p1 = cps.get(i);
            float[] p2 = cps.get(i + 1);
            float[] p3 = cps.get(Math.min(cps.size() - 1, i + 2));
            int steps = 8;
            for (int s = 1; s <= steps; s++) {
                float u = (float) s / steps;
                out.add(new float[]{
                        catmull(p0[0], p1[0], p2[0], p3[0], u),
                        catmull(p0[1], p1[1], p2[1], p3[1], u)});
            }
        }
        return out;
    }

    /**
     * Standard uniform Catmull-Rom blend of one coordinate between p1 at t=0 and p2 at t=1.
     */
    private static float catmull(float p0, float p1, float p2, float p3, float t) {
        float t2 = t * t;
        float t3 = t2 * t;
        return 0.5f * ((2 * p1) + (-p0 + p2) * t + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t2
                + (-p0 + 3 * p1 - 3 * p2 + p3) * t3);
    }

    /**
     * Re-samples the path into evenly spaced points about 4 units apart along its length, cut at
     * targetLen; for example 54.6875 units gives ceil(13.67) = 14 points spaced about 4.21 apart.
     */
    private static List<float[]> resampleByLength(List<float[]> poly, double targetLen) {
        double total = pathLength(poly);
        // A zero-length path cannot be measured along, so it is returned unchanged.
        if (total <= 0) return poly;
        double want = Math.min(targetLen, total);
        int count = Math.max(2, Math.min(MAX_POINTS, (int) Math.ceil(want / 4.0)));
        List<float[]> out = new ArrayList<float[]>(count + 1);
        double step = want / (count - 1);
        out.add(poly.get(0));
        int seg = 1;
        double acc = 0;
        for (int i = 1; i < count; i++) {
            double target = i * step;
            // seg and acc persist across targets, so each later target resumes from the segment
            // where the previous one was found.
            while (seg < poly.size()) {
                float[] prev = poly.get(seg - 1);
                float[] cur = poly.get(seg);
                double sl = Math.hypot(cur[0] - prev[0], cur[1] - prev[1]);
                if (acc + sl >= target) {
                    // Zero-length segments give u = 0, which avoids dividing by zero.
                    double u = sl <= 0 ? 0 : (target - acc) / sl;
                    out.add(new float[]{
                            (float) (prev[0] + (cur[0] - prev[0]) * u),
                            (float) (prev[1] + (cur[1] - prev[1]) * u)});
                    break;
                }
                acc += sl;
                seg++;
            }
        }
        // A second point is guaranteed so callers always get a usable path.
        if (out.size() < 2) out.add(poly.get(poly.size() - 1));
        return out;
    }

    private static double pathLength(List<float[]> poly) {
        double len = 0;
        for (int i = 1; i < poly.size(); i++) {
            len += Math.hypot(poly.get(i)[0] - poly.get(i - 1)[0], poly.get(i)[1] - poly.get(i - 1)[1]);
        }
        return len;
    }

    // -------- Stacking (scaled to the 200-unit field) --------
    private static void applyStacking(List<Note> notes, float ar, float cs, float leniency) {
        if (notes == null || notes.isEmpty()) return;
        // The window is approach time scaled by leniency clamped to 0..1; for example AR 9 gives
        // 600 ms, and leniency 0.7 makes it 0.42 seconds.
        double preempt = preemptSeconds(ar) * Math.max(0f, Math.min(1f, leniency));
        if (preempt <= 0) return;
        // circle radius from CS (osu 512-pixel coordinates)
        float r512 = 54.4f - 4.48f * cap10(cs);
        float r = r512 / 512f * 200f;
        float thresh = 2.2f * r;
        float off = 0.06f * r;
        for (int i = 0; i < notes.size(); i++) {
            Note ni = notes.get(i);
            // Spinners are never shifted, and a spinner ahead stops the forward scan, so stacks do
            // not reach past one.
            if (ni.kind == Note.OSU_SPINNER) continue;
            int depth = 0;
            for (int j = i + 1; j < notes.size(); j++) {
                Note nj = notes.get(j);
                if (nj.kind == Note.OSU_SPINNER) break;
                // Notes are sorted by hit time, so the first note past the window ends the scan.
                if (nj.hitTime - ni.hitTime > preempt) break;
                if (dist(ni.x, ni.y, nj.x, nj.y) > thresh) continue;
                depth++;
                // Depth is capped at 8 so a long run of repeated positions is not pushed far
                // across the field.
                if (depth >= 8) break;
            }
            // Only the earlier note moves, by off * depth in each direction; with depth 3 and
            // offset 0.855 that is about 2.57 units per axis.
            if (depth > 0) shift(ni, -off * depth, -off * depth);
        }
    }

    /**
     * Moves a note's head and all its slider points by the same amount, clamped to the field, so a
     * slider keeps its shape except where it meets an edge.
     */
    private static void shift(Note n, float dx, float dy) {
        n.x = clamp(n.x + dx, 0, 200);
        n.y = clamp(n.y + dy, 0, 200);
        if (n.sliderX != null && n.sliderY != null) {
            for (int i = 0; i < n.sliderX.length; i++) {
                n.sliderX[i] = clamp(n.sliderX[i] + dx, 0, 200);
                n.sliderY[i] = clamp(n.sliderY[i] + dy, 0, 200);
            }
        }
    }

    /**
     * Approach time falls from 1800 ms at AR 0 to 1200 ms at AR 5 and 450 ms at AR 10, never below
     * 300 ms.
     */
    private static double preemptSeconds(float ar) {
        double v = cap10(ar);
        double ms;
        if (v < 5) ms = 1200 + (5 - v) * 600 / 5;
        else if (v == 5) ms = 1200;
        else ms = 1200 - (v - 5) * 750 / 5;
        return Math.max(300, ms) / 1000.0;
    }

    private static float cap10(float v) {
        if (v < 0) return 0;
        if (v > 10) return 10;
        return v;
    }

    private static float clamp(float v, float a, float b) {
        return v < a ? a : (v > b ? b : v);
    }

    private static double clamp(double v, double a, double b) {
        return v < a ? a : (v > b ? b : v);
    }

    private static float dist(float ax, float ay, float bx, float by) {
        return (float) Math.hypot(ax - bx, ay - by);
    }

    private static int clamp255(int v) {
        if (v < 0) return 0;
        if (v > 255) return 255;
        return v;
    }

    /**
     * Defaults returned when no timing point precedes the queried time.
     */
    private static final class Timing {
        double beatLen = 500.0;
        double sv = 1.0;
    }

    /**
     * Walks the sorted timing list up to tMs; an uninherited point sets the beat length and resets
     * the speed to 1, and a later inherited point replaces only the speed.
     */
    private static Timing timingAt(List<double[]> timing, double tMs) {
        Timing r = new Timing();
        if (timing == null || timing.isEmpty()) return r;
        double lastRed = 500.0, lastSv = 1.0;
        for (double[] p : timing) {
            if (p[0] > tMs) break;
            if (p[1] > 0) { lastRed = p[1]; lastSv = 1.0; }
            else lastSv = p[2];
        }
        r.beatLen = lastRed;
        r.sv = lastSv;
        return r;
    }

    /**
     * Returns the first positive beat length in sorted order, or 0 when none exists, which the BPM
     * step treats as missing.
     */
    private static double firstRedBeatLength(List<double[]> timing) {
        if (timing == null) return 0;
        for (double[] tp : timing) if (tp[1] > 0) return tp[1];
        return 0;
    }

    /**
     * Any parse failure, including a null string, returns the given default instead of throwing.
     */
    private static double safeDouble(String s, double def) {
        try { return Double.parseDouble(s.trim()); } catch (Exception e) { return def; }
    }
}

/*
 * Draws a self-playing preview of a chart onto an Android Canvas, one frame per call to draw with
 * a song time in seconds. create picks a subclass from the chart's mode flags. Base owns the
 * shared paints, the note list, the scaled cover and the HUD, and paints each frame as background,
 * mode playfield, progress bar, then text. Subclasses place and animate notes from their hit times
 * and find the visible ones by binary search, so notes must be sorted by hitTime. Combo and score
 * come from the time alone, since there is no player input.
 */
package com.example.musicgame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public final class DemoRendererModes {

    private DemoRendererModes() {}

    /**
     * Returns null for a null chart or for a chart none of the three mode flags match. The flags
     * are tested in the order osu, taiko, catch, so the first one that is true wins.
     */
    public static Base create(Context ctx, Chart chart, String title, String artist,
                              Bitmap cover, int width, int height) {
        if (chart == null) return null;
        if (chart.isOsu()) return new Osu(ctx, chart, title, artist, cover, width, height);
        if (chart.isTaiko()) return new Taiko(ctx, chart, title, artist, cover, width, height);
        if (chart.isCatch()) return new Catch(ctx, chart, title, artist, cover, width, height);
        return null;
    }


    /**
     * Notes stay at fixed positions. Each one shows an approach ring that shrinks onto its circle
     * during the preempt time, and a short burst after its hit time.
     */
    public static final class Osu extends Base {
        private final double preempt;
        private final float circleR;
        private float[] nx;
        private float[] ny;

        Osu(Context ctx, Chart chart, String title, String artist, Bitmap cover, int width, int height) {
            super(ctx, chart, title, artist, cover, width, height);
            float ar = chart == null ? 8f : chart.osuAR;
            float cs = chart == null ? 4f : chart.osuCS;
            double preMs;
            // Maps the approach setting to a lead time in ms. Below 5 it is 1200 plus 120 per step
            // under 5; from 5 up it is 1200 minus 150 per step. For example, ar 8 gives 1200 - 450
            // = 750 ms, and ar 10 gives 450 ms.
            if (ar < 5f) preMs = (5f - ar) * 600f / 5.0 + 1200.0;
            else preMs = 1200.0 - (ar - 5f) * 750f / 5.0;
            // The lead time is floored at 0.22 s, so a large ar cannot make it zero or negative,
            // which would break the division by preempt when drawing.
            this.preempt = Math.max(0.22, preMs / 1000.0);
            // Radius in a 512-unit space, scaled to the shorter side and then enlarged by 15%. For
            // example, cs 4 on a 1080-px short side gives 36.48 * 2.109 * 1.15, about 88 px.
            this.circleR = (54.4f - 4.48f * cs) * (Math.min(W, H) / 512f) * 1.15f;
            buildPositions();
        }

        /**
         * Turns note coordinates in the 0..200 range into pixels inside the view, inset by half a
         * radius on each side. For example, x = 100 lands at the horizontal center.
         */
        private void buildPositions() {
            final int n = notes.size();
            nx = new float[n];
            ny = new float[n];
            float margin = circleR * 0.5f;
            float uw = W - margin * 2;
            float uh = H - margin * 2;
            for (int i = 0; i < n; i++) {
                Note nt = notes.get(i);
                nx[i] = margin + (nt.x / 200f) * uw;
                ny[i] = margin + (nt.y / 200f) * uh;
            }
        }

        @Override
        protected String modeName() {
            return "osu!";
        }

        @Override
        protected void drawPlayfield(Canvas c, float t) {
            if (notes.isEmpty() || nx == null) return;
            final double hiWindow = 0.30;
            final double loWindow = 1.2;
            // Visible range: notes that hit up to 1.2 s ago, through notes that hit up to preempt
            // + 0.3 s ahead.
            int hi = lowerBound(t + preempt + hiWindow);
            int lo = lowerBound(t - loWindow);
            if (hi > notes.size()) hi = notes.size();
            for (int i = lo; i < hi; i++) {
                Note n = notes.get(i);
                float age = (float) (t - n.hitTime);
                // Once a note is 0.25 s past its hit it is no longer drawn, even though the range
                // above still includes it.
                if (age > 0.25f) continue;
                float cx = nx[i];
                float cy = ny[i];
                int col = colorOf(n.comboIndex);
                if (age >= 0) drawSplash(c, cx, cy, circleR, col, age);
                if (age < 0) {
                    pSolid.setColor(withAlpha(col, 210));
                    c.drawCircle(cx, cy, circleR, pSolid);
                    pStroke.setStyle(Paint.Style.STROKE);
                    pStroke.setStrokeWidth(Math.max(1.5f, circleR * 0.09f));
                    pStroke.setColor(0x99FFFFFF);
                    c.drawCircle(cx, cy, circleR * 0.94f, pStroke);
                    // shrink is 1 at preempt ahead of the hit and 0 at the hit, so the ring goes
                    // from 2.2R down to R. For example, age -0.375 with preempt 0.75 gives shrink
                    // 0.5, ring radius 1.6R and alpha 190. Notes further ahead get shrink > 1, and
                    // withAlpha clamps their alpha.
                    float shrink = (float) (-age / preempt);
                    float ringR = circleR * (1.0f + 1.2f * shrink);
                    pStroke.setStrokeWidth(Math.max(1.2f, circleR * 0.07f));
                    pStroke.setColor(withAlpha(col, (int) (150 + 80 * (1 - shrink))));
                    c.drawCircle(cx, cy, ringR, pStroke);
                    if (n.sliderX != null && n.sliderY != null && n.sliderX.length >= 2) {
                        android.graphics.Path p = new android.graphics.Path();
                        // The slider path uses the same inset and 0..200 mapping as
                        // buildPositions, so it lines up with the note circles.
                        float mx = circleR * 0.5f, my = circleR * 0.5f;
                        float uw = W - mx * 2, uh = H - my * 2;
                        p.moveTo(mx + n.sliderX[0] / 200f * uw, my + n.sliderY[0] / 200f * uh);
                        for (int k = 1; k < n.sliderX.length; k++) {
                            p.lineTo(mx + n.sliderX[k] / 200f * uw, my + n.sliderY[k] / 200f * uh);
                        }
                        pStroke.setStrokeWidth(circleR * 1.5f);
                        pStroke.setColor(0x66000000);
                        c.drawPath(p, pStroke);
                        pStroke.setStrokeWidth(circleR * 1.2f);
                        pStroke.setColor(withAlpha(col, 150));
                        c.drawPath(p, pStroke);
                        double dur = Math.max(0.001, n.endTime - n.hitTime);
                        // prog is 1 while the note is at least preempt ahead and falls to 0 at the
                        // hit, so the ball is drawn at point floor(prog * (len - 1)). For example,
                        // prog 0.5 with 5 points draws it at index 2.
                        float prog = (float) Math.max(0, Math.min(1, (-age) / preempt));
                        if (prog > 0) {
                            int seg = (int) (prog * (n.sliderX.length - 1));
                            if (seg > n.sliderX.length - 1) seg = n.sliderX.length - 1;
                            float bx = mx + n.sliderX[seg] / 200f * uw;
                            float by = my + n.sliderY[seg] / 200f * uh;
                            pSolid.setColor(0xFFFFFFFF);
                            c.drawCircle(bx, by, circleR * 0.36f, pSolid);
                        }
                    }
                    // kind 2 is a spinner
                    if (n.kind == 2) {
                        pStroke.setStrokeWidth(circleR * 0.18f);
                        pStroke.setColor(withAlpha(col, 180));
                        float sr = Math.min(W, H) * 0.30f;
                        c.drawCircle(W / 2f, H / 2f, sr, pStroke);
                        pText.setTextSize(18f * d);
                        pText.setColor(0xCCFFFFFF);
                        pText.setTextAlign(Paint.Align.CENTER);
                        c.drawText("SPIN", W / 2f, H / 2f + 6f * d, pText);
                        pText.setTextAlign(Paint.Align.LEFT);
                    }
                } else {
                    // fading hit burst after the hit time
                    int a = (int) (255 * (1 - age / 0.25f));
                    pSolid.setColor(withAlpha(col, a / 3));
                    c.drawCircle(cx, cy, circleR * (1f + 1.6f * age), pSolid);
                }
            }
            int combo = comboAt(t);
            if (combo >= 2) {
                pText.setTextSize(26f * d);
                pText.setColor(0xFFFFF0C2);
                pText.setTextAlign(Paint.Align.LEFT);
                c.drawText(String.valueOf(combo), 20f * d, H - 46f * d, pText);
                pText.setTextSize(11f * d);
                pText.setColor(0xFFB9C2D0);
                c.drawText("COMBO", 20f * d, H - 32f * d, pText);
            }
        }
    }


    /**
     * Notes scroll right to left along one horizontal lane and reach the judge circle at 20% of
     * the width exactly at their hit time.
     */
    public static final class Taiko extends Base {
        private final float judgeX;
        private final float centerY;
        private final float noteD;
        private final float pxPerSec;
        /** Longest drum roll in seconds, so a roll whose start has passed stays in the drawn range. */
        private final double rollSpan;
        private static final int RED = 0xFFFF7043;
        private static final int BLUE = 0xFF4FC3F7;

        Taiko(Context ctx, Chart chart, String title, String artist, Bitmap cover, int width, int height) {
            super(ctx, chart, title, artist, cover, width, height);
            judgeX = W * 0.20f;
            centerY = H * 0.50f;
            noteD = Math.min(H * 0.16f, W * 0.10f);
            // The user speed is clamped to 0.4..5, so the scroll factor 0.4 * speed + 0.6 ranges
            // from 0.76 to 2.6. For example, speed 1 on a 1000-px width gives 800 * 0.42 = 336
            // px/s.
            float speed = MathUtil.clamp(Prefs.getFloat(ctx, "speed", 1.0f), 0.4f, 5.0f);
            pxPerSec = (W - judgeX) * 0.42f * (speed * 0.4f + 0.6f);
            double span = 0;
            for (Note n : notes) if (n.isRoll()) span = Math.max(span, n.endTime - n.hitTime);
            rollSpan = span;
        }

        @Override
        protected String modeName() {
            return "Taiko";
        }

        @Override
        protected void drawPlayfield(Canvas c, float t) {
            pStroke.setStyle(Paint.Style.STROKE);
            pStroke.setStrokeWidth(2f * d);
            pStroke.setColor(0x33FFFFFF);
            c.drawCircle(judgeX, centerY, noteD * 0.9f, pStroke);
            pStroke.setStrokeWidth(1.5f * d);
            pStroke.setColor(0x22FFFFFF);
            c.drawLine(0, centerY, W, centerY, pStroke);
            if (notes.isEmpty()) return;
            // tSpan is the time a note needs to cross from the right edge to the judge line, plus
            // 0.3 s of margin. Here hi is the upper end of the loop and lo is the lower end, which
            // reaches back by the longest roll as well.
            double tSpan = (W - judgeX) / pxPerSec + 0.3;
            int hi = lowerBound(t + tSpan);
            int lo = lowerBound(t - 0.6 - rollSpan);
            if (hi > notes.size()) hi = notes.size();
            pSolid.setStyle(Paint.Style.FILL);
            for (int i = lo; i < hi; i++) {
                Note n = notes.get(i);
                // x equals judgeX exactly when t equals hitTime. Later notes sit further right by
                // pxPerSec for each second of lead.
                float x = judgeX + (float) (n.hitTime - t) * pxPerSec;
                if ((x < -noteD && !n.isRoll()) || x > W + noteD) continue;
                int col = n.isKatsu() ? BLUE : RED;
                if (n.isRoll()) {
                    // A roll is a bar from its start position to its end position, and it is drawn
                    // whether or not its start time has passed.
                    float ex = judgeX + (float) (n.endTime - t) * pxPerSec;
                    float l = Math.min(x, ex), r = Math.max(x, ex);
                    pSolid.setColor(0x88FFD24D);
                    c.drawRoundRect(new RectF(l, centerY - noteD * 0.3f, r, centerY + noteD * 0.3f),
                            noteD * 0.3f, noteD * 0.3f, pSolid);
                    continue;
                }
                float r = noteD / 2f * (n.isBig() ? 1.32f : 1.0f);
                float age = (float) (t - n.hitTime);
                // A hit note is no longer drawn at its scrolled x. For 0.18 s it flashes at the
                // judge circle, with alpha falling from 200 to 0 and radius growing up to 1.36r.
                if (age >= 0) {
                    if (age < 0.18f) {
                        drawSplash(c, judgeX, centerY, r, col, age);
                        pSolid.setColor(withAlpha(col, (int) (200 * (1 - age / 0.18f))));
                        c.drawCircle(judgeX, centerY, r * (1f + age * 2f), pSolid);
                    }
                    continue;
                }
                pSolid.setColor(col);
                c.drawCircle(x, centerY, r, pSolid);
                pStroke.setStrokeWidth(Math.max(2f, r * 0.12f));
                pStroke.setColor(0x66000000);
                c.drawCircle(x, centerY, r, pStroke);
                if (n.isKatsu()) {
                    pSolid.setColor(0xCCFFFFFF);
                    c.drawCircle(x, centerY, r * 0.44f, pSolid);
                } else if (n.isBig()) {
                    pSolid.setColor(0x66FFFFFF);
                    c.drawCircle(x, centerY, r * 0.52f, pSolid);
                }
            }
            int combo = comboAt(t);
            if (combo >= 2) {
                pText.setTextSize(noteD * 0.52f);
                pText.setColor(0xFFFFF0C2);
                pText.setTextAlign(Paint.Align.CENTER);
                Paint.FontMetrics fm = pText.getFontMetrics();
                // The ascent from the font metrics is negative, so subtracting the mean of ascent
                // and descent centers the digits vertically on the lane.
                float baseline = centerY - (fm.ascent + fm.descent) / 2f;
                c.drawText(String.valueOf(combo), judgeX, baseline, pText);
                pText.setTextAlign(Paint.Align.LEFT);
            }
        }
    }


    /**
     * Fruits fall from near the top to a catch line at 88% of the height and arrive at their hit
     * time. A catcher bar is drawn following the notes.
     */
    public static final class Catch extends Base {
        private final float judgeY;
        private final float fallTime;
        private final float fieldL;
        private final float fieldW;
        private final float fruitR;
        /** Longest juice stream in seconds, so a stream whose start has passed stays in the drawn range. */
        private final double juiceSpan;

        Catch(Context ctx, Chart chart, String title, String artist, Bitmap cover, int width, int height) {
            super(ctx, chart, title, artist, cover, width, height);
            judgeY = H * 0.88f;
            fieldL = W * 0.04f;
            fieldW = W * 0.92f;
            fruitR = Math.min(W, H) * 0.035f;
            float speed = MathUtil.clamp(Prefs.getFloat(ctx, "speed", 1.0f), 0.4f, 5.0f);
            // Fall duration shrinks with speed. Speed 1 gives 1.6 s, speed 5 gives 1.6 / 2.4,
            // about 0.67 s, and speed 0.4 gives about 2.03 s.
            fallTime = 1.6f / (0.35f * speed + 0.65f);
            double span = 0;
            for (Note n : notes) if (n.kind == 1) span = Math.max(span, n.endTime - n.hitTime);
            juiceSpan = span;
        }

        @Override
        protected String modeName() {
            return "Catch";
        }

        /**
         * Maps 0..200 across the field, inset by one fruit radius so that fruits at either end
         * stay inside the field.
         */
        private float sx(float xv) {
            return fieldL + fruitR + (xv / 200f) * (fieldW - fruitR * 2f);
        }

        /**
         * frac is 1 at fallTime before the hit, where y is fruitR * 2, and 0 at the hit, where y
         * is judgeY. Negative frac after the hit puts y below the catch line.
         */
        private float syFor(double hitTime, float t) {
            float frac = (float) (hitTime - t) / fallTime;
            return judgeY - frac * (judgeY - fruitR * 2f);
        }

        @Override
        protected void drawPlayfield(Canvas c, float t) {
            pStroke.setStyle(Paint.Style.STROKE);
            pStroke.setStrokeWidth(2f * d);
            pStroke.setColor(0x55FFFFFF);
            c.drawLine(fieldL, judgeY, fieldL + fieldW, judgeY, pStroke);
            if (notes.isEmpty()) return;
            int hi = lowerBound(t + fallTime + 0.3);
            int lo = lowerBound(t - 0.6 - juiceSpan);   // reaches back by the longest juice stream
            if (hi > notes.size()) hi = notes.size();
            // The catcher starts centered. Each slider, and each visible unhit fruit, overwrites
            // this in note order, so the last one in the loop sets the catcher's position.
            float catcherX = fieldL + fieldW / 2f;
            pSolid.setStyle(Paint.Style.FILL);
            for (int i = lo; i < hi; i++) {
                Note n = notes.get(i);
                float x = sx(n.x);
                float age = (float) (t - n.hitTime);
                // kind 1 is a slider (juice stream)
                if (n.kind == 1 && n.sliderX != null) {
                    // Every other slider point is drawn as a droplet. Its time is set by its
                    // index, spread linearly from hitTime to endTime, so the last index maps to
                    // endTime.
                    for (int k = 0; k < n.sliderX.length; k += 2) {
                        float u = (float) k / Math.max(1, n.sliderX.length - 1);
                        double segT = n.hitTime + (n.endTime - n.hitTime) * u;
                        float segY = syFor(segT, t);
                        // Droplets above the top edge, or more than two radii below the catch
                        // line, are skipped.
                        if (segY < -fruitR || segY > judgeY + fruitR * 2) continue;
                        pSolid.setColor(0xCCFFD24D);
                        c.drawCircle(sx(n.sliderX[k]), segY, fruitR * 0.52f, pSolid);
                    }
                    if (age > -fallTime && age < 0.2f) {
                        float hy = syFor(n.hitTime, t);
                        pSolid.setColor(0xFF6BE07A);
                        c.drawCircle(x, hy, fruitR, pSolid);
                    }
                    // The catcher follows the slider point for the elapsed fraction of the slider.
                    // Before the hit the fraction clamps to 0, giving the first point, and after
                    // endTime it clamps to the last point.
                    catcherX = sx(n.sliderX[Math.min(n.sliderX.length - 1,
                            (int) (Math.max(0, Math.min(1, age / Math.max(0.001, n.endTime - n.hitTime))) * (n.sliderX.length - 1)))]);
                    continue;
                }
                float y = syFor(n.hitTime, t);
                // A caught fruit is only shown as a 0.18 s splash at the catch line and is never
                // drawn falling again.
                if (age >= 0) {
                    if (age < 0.18f)
                        drawSplash(c, x, judgeY, fruitR, 0xFF6BE07A, age);
                    continue;
                }
                if (y < -fruitR || y > judgeY + fruitR * 2) continue;
                catcherX = x;
                pSolid.setColor(0xFF6BE07A);
                c.drawCircle(x, y, fruitR, pSolid);
                pStroke.setStrokeWidth(Math.max(1.2f, fruitR * 0.16f));
                pStroke.setColor(0x99FFFFFF);
                c.drawCircle(x, y, fruitR * 0.86f, pStroke);
            }
            // The catcher is a rounded bar 3.2 fruit radii wide, with a blue strip along its top
            // edge.
            float bw = fruitR * 3.2f;
            pSolid.setColor(0xFFFFFFFF);
            c.drawRoundRect(new RectF(catcherX - bw / 2f, judgeY - fruitR * 0.30f, catcherX + bw / 2f, judgeY + fruitR * 0.55f),
                    fruitR * 0.5f, fruitR * 0.5f, pSolid);
            pSolid.setColor(0xFF3A7BFF);
            c.drawRect(catcherX - bw / 2f, judgeY - fruitR * 0.30f, catcherX + bw / 2f, judgeY - fruitR * 0.05f, pSolid);
            int combo = comboAt(t);
            if (combo >= 2) {
                pText.setTextSize(22f * d);
                pText.setColor(0xFFFFF0C2);
                pText.setTextAlign(Paint.Align.LEFT);
                c.drawText(String.valueOf(combo), 20f * d, H - 46f * d, pText);
                pText.setTextSize(10f * d);
                pText.setColor(0xFFB9C2D0);
                c.drawText("COMBO", 20f * d, H - 32f * d, pText);
            }
        }
    }


    private static final class MathUtil {
        static float clamp(float v, float min, float max) {
            // A NaN input passes both tests and is returned unchanged.
            return v < min ? min : v > max ? max : v;
        }
    }


    /**
     * Shared state for every mode. The paints are reused by all drawing methods, so each method
     * sets the style, color and alignment it needs and puts text alignment back to LEFT
     * afterwards.
     */
    public abstract static class Base {
        private Bitmap coverScaled;
        private Rect dstRect;
        private Rect srcRect;
        protected final Paint pBg = new Paint();
        protected final Paint pCover = new Paint(Paint.FILTER_BITMAP_FLAG);
        protected final Paint pDim = new Paint();
        protected final Paint pText = new Paint(Paint.ANTI_ALIAS_FLAG);
        protected final Paint pSolid = new Paint(Paint.ANTI_ALIAS_FLAG);
        protected final Paint pStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        protected final Paint pProg = new Paint();
        protected final Context ctx;
        protected final Chart chart;
        protected final List<Note> notes;
        protected final int W;
        protected final int H;
        /** UI scale factor derived from the view height. */
        protected final float d;
        protected final Bitmap cover;
        protected final String title;
        protected final String artist;
        protected final double duration;
        protected final int[] comboColors;
        /** Note hit times in milliseconds, in note order. */
        private final int[] hitTimes;

        Base(Context ctx, Chart chart, String title, String artist, Bitmap cover, int w, int h) {
            this.ctx = ctx;
            this.chart = chart;
            // A null chart or a null note list falls back to an empty list, so the subclasses only
            // need to handle the empty case.
            notes = chart != null && chart.notes != null ? chart.notes : new ArrayList<>();
            W = Math.max(2, w);
            H = Math.max(2, h);
            // d is 1 at 800 px of height and is clamped to 0.25..3. For example, 1600 px gives 2.
            d = Math.max(0.25f, Math.min(3.0f, H / 800f));
            this.cover = cover;
            this.title = title == null ? "" : title;
            this.artist = artist != null ? artist : "";
            // Duration is floored at 0.1 s, so the divisions by duration in scoreAt and
            // drawProgress do not divide by zero for charts with a zero length.
            duration = chart != null ? Math.max(chart.durationSec, 0.1) : 0.1;
            comboColors = resolveComboColors(chart);
            pBg.setColor(0xFF0B0E15);
            pDim.setColor(0xCC06080D);
            pText.setTypeface(App.font(ctx));
            pText.setFakeBoldText(true);
            pText.setColor(0xFFFFFFFF);
            pStroke.setStyle(Paint.Style.STROKE);
            pProg.setColor(0xFF7FE3A0);
            // This must run after notes is assigned, because it reads the note list.
            hitTimes = buildHitTimes();
        }

        /**
         * Uses at most the chart's first eight colors. An empty or missing list falls back to four
         * built-in colors, so the array is never empty.
         */
        private static int[] resolveComboColors(Chart chart) {
            if (chart != null && chart.comboColors != null && !chart.comboColors.isEmpty()) {
                int n = Math.min(8, chart.comboColors.size());
                int[] out = new int[n];
                for (int i = 0; i < n; i++) {
                    out[i] = chart.comboColors.get(i).intValue();
                }
                return out;
            }
            return new int[]{0xFFFF5A5A, 0xFF4D8DFF, 0xFFFFD24D, 0xFF6BE07A};
        }

        private int[] buildHitTimes() {
            int n = notes.size();
            int[] t = new int[n];
            for (int i = 0; i < n; i++) {
                // Rounded to whole milliseconds. For example, 1.2345 s becomes 1235.
                t[i] = (int) Math.round(notes.get(i).hitTime * 1000.0);
            }
            return t;
        }

        public double getDuration() {
            return duration;
        }

        /** Number of notes whose hit time is at or before the given time. */
        public int hitCountAt(double songTime) {
            int tms = (int) Math.round(1000.0 * songTime);
            int lo = 0;
            int hi = hitTimes.length;
            while (lo < hi) {
                int mid = (lo + hi) >>> 1;
                if (hitTimes[mid] <= tms) {
                    lo = mid + 1;
                } else {
                    hi = mid;
                }
            }
            return lo;
        }

        /**
         * The combo is just the number of notes passed so far, because nothing is ever missed in
         * this preview.
         */
        public int comboAt(double songTime) {
            return hitCountAt(songTime);
        }

        /**
         * Score rises linearly from 0 to 1,000,000 over the duration and then stays there. For
         * example, 30 s into a 120 s chart gives 250,000.
         */
        public long scoreAt(double songTime) {
            if (duration <= 0.0) {
                return 0L;
            }
            double p = Math.max(0.0, Math.min(1.0, songTime / duration));
            return (long) (1e6 * p);
        }

        public void draw(Canvas c, double songTime) {
            // Negative times clamp to 0. The order of the calls below is the paint order, so the
            // HUD ends up on top of everything else.
            float t = (float) Math.max(0.0, songTime);
            drawBackground(c);
            drawPlayfield(c, t);
            drawProgress(c, t);
            drawHud(c, t);
        }

        protected void drawBackground(Canvas c) {
            c.drawPaint(pBg);
            // The scaled cover is built once and cached. If scaling fails it stays null, only the
            // flat background is drawn, and scaling is tried again on the next frame.
            if (cover != null && !cover.isRecycled()) {
                if (coverScaled == null || coverScaled.isRecycled()) {
                    coverScaled = scaleCover();
                }
                if (coverScaled != null) {
                    c.drawBitmap(coverScaled, 0f, 0f, pCover);
                    c.drawRect(0f, 0f, W, H, pDim);
                }
            }
        }

        /** Scales the cover to fill the view and crops it centered. */
        private Bitmap scaleCover() {
            try {
                // Uses the larger scale factor, so the cover covers the whole view and the
                // overflow is cropped equally from both sides. For example, a 500x500 cover on a
                // 1080x1920 view scales to 1920x1920 and crops from left = 420.
                float s = Math.max((float) W / cover.getWidth(), (float) H / cover.getHeight());
                int cw = Math.max(1, Math.round(cover.getWidth() * s));
                int ch = Math.max(1, Math.round(cover.getHeight() * s));
                Bitmap big = Bitmap.createScaledBitmap(cover, cw, ch, true);
                int left = Math.max(0, (cw - W) / 2);
                int top = Math.max(0, (ch - H) / 2);
                Bitmap out = Bitmap.createBitmap(big, left, top, Math.min(W, cw), Math.min(H, ch));
                // The intermediate bitmap is recycled only when it is neither the returned crop
                // nor the caller's cover, because either of those may be the same object.
                if (out != big && big != cover) {
                    big.recycle();
                }
                return out;
            } catch (Throwable e) {
                return null;
            }
        }

        protected void drawProgress(Canvas c, float t) {
            // The track is the fill color at alpha 38, drawn with its own paint so nothing the
            // playfield left on the shared stroke paint shows in it.
            pProg.setColor(0x267FE3A0);
            c.drawRect(0f, 0f, W, d * 3.5f, pProg);
            pProg.setColor(0xFF7FE3A0);
            // The fill width is W times t / duration, clamped to 0..1.
            c.drawRect(0f, 0f, W * Math.max(0f, Math.min(1f, t / (float) duration)), d * 3.5f, pProg);
        }

        protected void drawHud(Canvas c, float t) {
            pText.setTextSize(d * 15f);
            pText.setColor(0xFFFFFFFF);
            pText.setStyle(Paint.Style.FILL);
            pText.setTextAlign(Paint.Align.LEFT);
            pText.setShadowLayer(d * 4f, 0f, d * 1f, 0xCC000000);
            c.drawText(title, d * 20f, H - d * 24f, pText);
            pText.setTextSize(d * 11f);
            pText.setColor(0xFFB9C2D0);
            c.drawText(artist, d * 20f, H - d * 10f, pText);
            // The shadow is cleared so that the mode name and any later text on this shared paint
            // are drawn without it.
            pText.clearShadowLayer();
            pText.setTextSize(d * 11f);
            pText.setColor(0xFF8A93A6);
            pText.setTextAlign(Paint.Align.RIGHT);
            c.drawText(modeName(), W - d * 20f, H - d * 10f, pText);
            pText.setTextAlign(Paint.Align.LEFT);
        }

        protected void drawSplash(Canvas c, float x, float y, float baseR, int color, float ageSec) {
            // Only draws for the first 0.3 s after a hit. Over that time the ring grows from baseR
            // to 2.1 * baseR while alpha and stroke width shrink. For example, age 0.15 gives a
            // radius of 1.55 * baseR and alpha 100.
            if (ageSec < 0f || ageSec > 0.3f) return;
            float p = ageSec / 0.3f;
            pStroke.setStyle(Paint.Style.STROKE);
            pStroke.setStrokeWidth((1f - p) * 5f * d + 1.2f);
            pStroke.setColor(withAlpha(color, (int) ((1f - p) * 200f)));
            c.drawCircle(x, y, (1.1f * p + 1f) * baseR, pStroke);
        }

        protected static int withAlpha(int color, int a) {
            // Keeps the RGB and replaces the top byte with the alpha clamped to 0..255. For
            // example, withAlpha(0xFFFF7043, 128) gives 0x80FF7043.
            return (color & 0xFFFFFF) | (Math.max(0, Math.min(255, a)) << 24);
        }

        protected int colorOf(int comboIndex) {
            if (comboColors.length == 0) {
                return 0xFF4D8DFF;
            }
            // Java's % keeps the sign of the dividend, so negative indexes are shifted into range.
            // For example, -1 with four colors gives 3.
            int i = comboIndex % comboColors.length;
            if (i < 0) {
                i += comboColors.length;
            }
            return comboColors[i];
        }

        /** Index of the first note whose hit time is not before t. */
        protected int lowerBound(double t) {
            int lo = 0;
            int hi = notes.size();
            while (lo < hi) {
                int mid = (lo + hi) >>> 1;
                if (notes.get(mid).hitTime < t) {
                    lo = mid + 1;
                } else {
                    hi = mid;
                }
            }
            return lo;
        }

        protected abstract void drawPlayfield(Canvas c, float t);

        protected abstract String modeName();
    }
}

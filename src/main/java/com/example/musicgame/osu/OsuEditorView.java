/*
 * Implements a touch editor for an osu!-style chart. Taps and drags on a 4:3 playfield add
 * circles, sliders and spinners at the beat-snapped playhead time, or delete objects. A strip
 * along the bottom maps the whole song duration onto the field's width for seeking. Every edit
 * follows one sequence: snapshot the notes onto a bounded undo stack, change chart.notes, re-sort
 * by hit time, set the dirty flag and call chart.refreshDerived before redrawing. Positions live
 * in a 0..200 field space per axis, converted to and from pixels with geometry that recomputeGeom
 * derives from the view size and the chart's osuCS.
 */
package com.example.musicgame.osu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.example.musicgame.Chart;
import com.example.musicgame.Note;
import com.example.musicgame.Sfx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

/**
 * In-app osu!standard chart editor. Object positions are kept in field space (0..200 on each axis).
 *  - CIRCLE tool: tap in the field to place a hit circle at the snapped playhead time.
 *  - SLIDER tool: drag on the field to draw a slider path.
 *  - SPINNER tool: tap to place a spinner.
 *  - DELETE tool: tap an object to remove it.
 * A horizontal timeline strip at the bottom shows every note over the whole song
 * and lets you drag/seek the playhead. The grid division controls beat snapping.
 */
public class OsuEditorView extends View {
    /**
     * Tool ids are compared in onTouchEvent; any other value falls through to circle placement
     * through the default branch.
     */
    public static final int TOOL_CIRCLE = 0, TOOL_SLIDER = 1, TOOL_SPINNER = 2, TOOL_DELETE = 3;
    private static final int ACCENT = Color.parseColor("#7FE3A0");

    /**
     * Receives the clamped playhead seconds whenever the timeline strip is touched or dragged;
     * setPlayhead does not call it.
     */
    public interface Listener { void onSeek(double sec); }

    private Chart chart;
    private int tool = TOOL_CIRCLE;
    private int gridDiv = 4;
    /**
     * minDuration widens the timeline when chart.durationSec is shorter.
     */
    private double playhead = 0, minDuration = 0;
    private float density, stripH;
    private Listener listener;

    /**
     * Holds the field-space points of the slider gesture in progress; it grows only while dragging
     * is true and is cleared on a tool change or at gesture end.
     */
    private final List<float[]> dragPath = new ArrayList<>();
    private boolean dragging = false;
    /**
     * Every edit and undo sets this flag; setChart and clearDirty clear it.
     */
    private boolean dirty = false;
    /** Stack of chart-note snapshots used to undo. */
    private final Stack<List<Note>> undoStack = new Stack<>();

    private final Paint pBg = new Paint();
    private final Paint pField = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pFieldEdge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pRing = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pPath = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pPathEdge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pPreview = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pStrip = new Paint();
    private final Paint pStripDot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pPlayhead = new Paint();
    private final Paint pLabel = new Paint();
    private final Path tmpPath = new Path();
    private final RectF tmpRect = new RectF();

    /**
     * Pixel geometry of the playfield plus the circle radius, filled by recomputeGeom; all zero
     * until the view has a usable size.
     */
    private float fieldW, fieldH, fieldL, fieldT, circleR;

    public OsuEditorView(Context c) { super(c); init(c); }
    public OsuEditorView(Context c, AttributeSet a) { super(c, a); init(c); }

    private void init(Context c) {
        density = c.getResources().getDisplayMetrics().density;
        stripH = 26f * density;
        pBg.setColor(Color.parseColor("#0B0E15"));
        pField.setColor(Color.parseColor("#141A26"));
        pFieldEdge.setStyle(Paint.Style.STROKE); pFieldEdge.setStrokeWidth(1.5f * density);
        pFieldEdge.setColor(Color.parseColor("#26324A"));
        pFill.setColor(Color.parseColor("#1B2A3F"));
        pRing.setStyle(Paint.Style.STROKE); pRing.setColor(Color.parseColor("#EAF4FF"));
        pPath.setStyle(Paint.Style.STROKE); pPath.setStrokeCap(Paint.Cap.ROUND);
        pPath.setColor(Color.parseColor("#20374F"));
        pPathEdge.setStyle(Paint.Style.STROKE); pPathEdge.setStrokeCap(Paint.Cap.ROUND);
        pPathEdge.setColor(withAlpha(ACCENT, 130));
        pPreview.setStyle(Paint.Style.STROKE); pPreview.setColor(Color.parseColor("#AA7FE3A0"));
        pStrip.setColor(Color.parseColor("#1A2231"));
        pStripDot.setColor(ACCENT);
        pPlayhead.setColor(Color.parseColor("#FF2D95")); pPlayhead.setStrokeWidth(2 * density);
        pLabel.setColor(Color.parseColor("#8A96A8")); pLabel.setTextSize(10 * density); pLabel.setTextAlign(Paint.Align.LEFT);
    }

    /* ---------- setters ---------- */
    public void setChart(Chart c) { this.chart = c; undoStack.clear(); dirty = false; recomputeGeom(); invalidate(); }
    public void setMinDuration(double sec) { this.minDuration = sec; invalidate(); }
    /**
     * Negative times clamp to 0, with no upper clamp here, unlike strip seeks.
     */
    public void setPlayhead(double sec) { playhead = Math.max(0, sec); invalidate(); }
    public double getPlayhead() { return playhead; }
    public void setTool(int t) { tool = t; dragging = false; dragPath.clear(); invalidate(); }
    public int getTool() { return tool; }
    /**
     * Divisions below 1 become 1, which keeps the snap step positive.
     */
    public void setGridDivision(int d) { gridDiv = Math.max(1, d); invalidate(); }
    public int getGridDivision() { return gridDiv; }
    /**
     * Reports unsaved chart edits rather than redraw state.
     */
    @Override public boolean isDirty() { return dirty; }
    public void clearDirty() { dirty = false; }
    public boolean canUndo() { return !undoStack.isEmpty(); }

    /** Restore the most recently pushed snapshot and mark the chart dirty. */
    public boolean undo() {
        if (undoStack.isEmpty() || chart == null) return false;
        // The popped snapshot list itself becomes the chart's live note list.
        chart.notes = undoStack.pop();
        chart.refreshDerived();
        dirty = true;
        invalidate();
        return true;
    }

    /** Snapshot the current chart.notes so a subsequent edit can be undone. */
    private void pushUndo() {
        if (chart == null) return;
        List<Note> snap = new ArrayList<>();
        if (chart.notes != null) {
            for (Note n : chart.notes) {
                // Copies the fields the editor writes; slider arrays are cloned so later edits to
                // live notes cannot alter the snapshot.
                Note copy = new Note(0, n.type, n.hitTime, n.endTime);
                copy.kind = n.kind; copy.x = n.x; copy.y = n.y; copy.repeats = n.repeats;
                copy.comboIndex = n.comboIndex;
                if (n.sliderX != null) copy.sliderX = n.sliderX.clone();
                if (n.sliderY != null) copy.sliderY = n.sliderY.clone();
                snap.add(copy);
            }
        }
        undoStack.push(snap);
        // Stack extends Vector, so remove(0) drops the oldest snapshot, capping history at 60
        // steps.
        if (undoStack.size() > 60) undoStack.remove(0);
    }

    /**
     * A new size changes both the field and the circle radius, so geometry is recomputed.
     */
    @Override protected void onSizeChanged(int w, int h, int ow, int oh) { super.onSizeChanged(w, h, ow, oh); recomputeGeom(); }

    private void recomputeGeom() {
        float pad = 8f * density;
        float availW = getWidth() - pad * 2;
        float availH = getHeight() - stripH - pad * 2;
        // Returns early until layout gives positive room, keeping the old geometry; onDraw retries
        // while fieldW is still 0.
        if (availW <= 0 || availH <= 0) return;
        // Fits the largest 4:3 field above the strip. Example at density 1 on a 1000x600 view: pad
        // 8, availW 984, availH 558, fw 744 fits, so fieldL is 128 and fieldT is 8.
        float fw = availH * 4f / 3f, fh = availH;
        if (fw > availW) { fw = availW; fh = fw * 3f / 4f; }
        fieldW = fw; fieldH = fh;
        fieldL = (getWidth() - fw) / 2f;
        fieldT = pad + (availH - fh) / 2f;
        float cs = chart != null ? chart.osuCS : 4f;
        // The size comes from osuCS and is scaled from a 512-unit width to fieldW; CS 4 gives
        // 36.48, so on a 1024-pixel field circleR is about 72.96 pixels.
        circleR = (54.4f - 4.48f * cs) * (fieldW / 512f);
    }

    /* ---------- coordinate helpers ---------- */
    private float sx(float x) { return fieldL + (x / 200f) * fieldW; }
    /**
     * Each axis maps 0..200 onto its own pixel length, so one field unit is 4/3 as wide in x as it
     * is tall in y.
     */
    private float sy(float y) { return fieldT + (y / 200f) * fieldH; }
    /**
     * Inverse of sx and sy, clamped to 0..200; Math.max(1, ...) keeps a zero-size field from
     * dividing by zero.
     */
    private float toFieldX(float px) { return Math.max(0, Math.min(200, ((px - fieldL) / Math.max(1, fieldW)) * 200f)); }
    private float toFieldY(float py) { return Math.max(0, Math.min(200, ((py - fieldT) / Math.max(1, fieldH)) * 200f)); }

    /**
     * Seconds per beat, using 120 BPM when there is no chart and raising BPM below 1 to 1.
     */
    private double beatSec() { return 60.0 / Math.max(1, chart == null ? 120 : chart.bpm); }

    private double snap(double sec) {
        double step = beatSec() / gridDiv;
        // Rounds to the nearest grid step. Example at 120 BPM with grid 4: the step is 0.125 s, so
        // 1.30 s is 10.4 steps, rounds to 10, and gives 1.25 s.
        return Math.round(sec / step) * step;
    }

    /** Public snap-to-grid helper. */
    public double snapTime(double sec) { return snap(sec); }

    @Override public boolean onTouchEvent(MotionEvent ev) {
        // All touches are consumed even with no chart.
        if (chart == null) return true;
        float px = ev.getX(), py = ev.getY();
        int action = ev.getActionMasked();
        // Timeline strip; a slider drag in progress keeps its gesture even over the strip.
        if (!dragging && py > getHeight() - stripH) {
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                // Duration is the larger of the chart length and minDuration, at least 1 s,
                // matching drawStrip so the playhead lands under the finger; touches left or right
                // of the field clamp to 0 or dur.
                double dur = Math.max(1, Math.max(chart.durationSec, minDuration));
                double t = ((px - fieldL) / Math.max(1, fieldW)) * dur;
                playhead = Math.max(0, Math.min(dur, t));
                if (listener != null) listener.onSeek(playhead);
                invalidate();
            }
            return true;
        }
        // Touches outside the playfield are consumed but ignored, except during a slider drag,
        // whose points clamp to the field's edge so that a lift outside still ends it.
        if (!dragging && (px < fieldL || px > fieldL + fieldW || py < fieldT || py > fieldT + fieldH)) return true;
        float ox = toFieldX(px), oy = toFieldY(py);
        switch (tool) {
            case TOOL_CIRCLE:
            default:
                // Circle and spinner tools act only on the initial down, so dragging with them
                // places nothing more.
                if (action == MotionEvent.ACTION_DOWN) addCircle(ox, oy);
                break;
            case TOOL_SPINNER:
                if (action == MotionEvent.ACTION_DOWN) addSpinner();
                break;
            case TOOL_SLIDER:
                if (action == MotionEvent.ACTION_DOWN) {
                    dragging = true; dragPath.clear();
                    dragPath.add(new float[]{ox, oy});
                    invalidate();
                } else if (action == MotionEvent.ACTION_MOVE && dragging) {
                    float[] last = dragPath.get(dragPath.size() - 1);
                    // A new point needs a Manhattan move of more than 3 field units, which thins
                    // out dense MOVE events.
                    if (Math.abs(last[0] - ox) + Math.abs(last[1] - oy) > 3) dragPath.add(new float[]{ox, oy});
                    invalidate();
                } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && dragging) {
                    dragging = false;
                    // A plain tap leaves one point and creates no slider.
                    if (dragPath.size() >= 2) addSlider();
                    dragPath.clear();
                    invalidate();
                }
                break;
            case TOOL_DELETE:
                if (action == MotionEvent.ACTION_DOWN) deleteAt(ox, oy);
                break;
        }
        return true;
    }

    public void setListener(Listener l) { this.listener = l; }

    /* ---------- editing ---------- */
    private void addCircle(float x, float y) {
        if (chart.notes == null) chart.notes = new ArrayList<>();
        // Rejects a tap within 12 field units on both axes (0.06 × 200) of any non-spinner object,
        // at any time.
        if (findAt(x, y, 0.06) != null) return; // don't stack onto an existing object
        pushUndo();
        double t = snap(playhead);
        Note n = new Note(0, 0, t, t);
        n.kind = Note.OSU_CIRCLE;
        n.x = x; n.y = y;
        chart.notes.add(n);
        // Re-sorting after each add keeps the list in hitTime order, so deleteAt's scan meets
        // earlier objects first.
        sort(); dirty = true; Sfx.hit(getContext());
        chart.refreshDerived();
        invalidate();
    }

    private void addSlider() {
        if (chart.notes == null) chart.notes = new ArrayList<>();
        double t = snap(playhead);
        float[] first = dragPath.get(0), last = dragPath.get(dragPath.size() - 1);
        // estimate path length
        float plen = 0;
        // Sums the straight segment lengths in field units.
        for (int i = 1; i < dragPath.size(); i++) {
            float dx = dragPath.get(i)[0] - dragPath.get(i - 1)[0];
            float dy = dragPath.get(i)[1] - dragPath.get(i - 1)[1];
            plen += (float) Math.sqrt(dx * dx + dy * dy);
        }
        // Paths shorter than 6 field units add no slider.
        if (plen < 6) return;
        // Length sets the duration: one beat per 50 units, clamped to 1..8. Example: 130 units
        // gives 2.6, rounds to 3, so at 120 BPM the slider lasts 1.5 s; n.repeats is still set to
        // 1.
        int repeats = Math.max(1, Math.min(8, Math.round(plen / 50f)));
        double dur = repeats * beatSec();
        Note n = new Note(0, 2, t, t + dur);
        n.kind = Note.OSU_SLIDER;
        n.x = first[0]; n.y = first[1]; n.repeats = 1;
        // The whole gesture becomes the control points, starting at the head position.
        n.sliderX = new float[dragPath.size()]; n.sliderY = new float[dragPath.size()];
        for (int i = 0; i < dragPath.size(); i++) { n.sliderX[i] = dragPath.get(i)[0]; n.sliderY[i] = dragPath.get(i)[1]; }
        // Measures the Manhattan gap between the first and last point; under 1 field unit, as in a
        // closed loop, the slider is dropped.
        float degenerate = Math.abs(n.sliderX[n.sliderX.length - 1] - n.sliderX[0])
                + Math.abs(n.sliderY[n.sliderY.length - 1] - n.sliderY[0]);
        if (degenerate < 1) return;
        n.sliderX[n.sliderX.length - 1] = last[0]; n.sliderY[n.sliderY.length - 1] = last[1];
        // The snapshot is taken only once the slider is sure to be added.
        pushUndo();
        chart.notes.add(n);
        sort(); dirty = true; Sfx.hit(getContext());
        chart.refreshDerived();
        invalidate();
    }

    private void addSpinner() {
        if (chart.notes == null) chart.notes = new ArrayList<>();
        pushUndo();
        double t = snap(playhead);
        // A spinner lasts four beats but never less than 1 s: 120 BPM gives 2 s, and 300 BPM gives
        // 0.8 s, raised to 1.
        Note n = new Note(0, 1, t, t + Math.max(1, beatSec() * 4));
        n.kind = Note.OSU_SPINNER;
        // Placed at the field centre whatever was tapped, which is also where drawObjects draws
        // every spinner.
        n.x = 100; n.y = 100;
        chart.notes.add(n);
        sort(); dirty = true; Sfx.hit(getContext());
        chart.refreshDerived();
        invalidate();
    }

    private void deleteAt(float x, float y) {
        if (chart.notes == null) return;
        // Circles and sliders match by position alone, ignoring time; a circle matches within 5
        // field units of its head on both axes.
        Note target = null;
        for (Note n : chart.notes) {
            // Spinners match by time alone: any tap within 0.5 s of the playhead hits them.
            if (n.kind == Note.OSU_SPINNER) {
                if (Math.abs(n.hitTime - playhead) < 0.5) { target = n; break; }
            } else if (n.sliderX != null && n.sliderX.length > 0) {
                // A slider matches when any control point lies within 4 units on both axes; the
                // inner break leaves only this loop, so the check below ends the scan.
                for (int i = 0; i < n.sliderX.length; i++) {
                    if (Math.abs(n.sliderX[i] - x) < 4 && Math.abs(n.sliderY[i] - y) < 4) { target = n; break; }
                }
                if (target != null) break;
            } else if (Math.abs(n.x - x) < 5 && Math.abs(n.y - y) < 5) { target = n; break; }
        }
        // Only the first match in list order is removed, and the undo snapshot is taken only when
        // something is removed.
        if (target != null) {
            pushUndo();
            chart.notes.remove(target); dirty = true; chart.refreshDerived(); invalidate();
        }
    }

    private Note findAt(float x, float y, double tol) {
        if (chart.notes == null) return null;
        for (Note n : chart.notes) {
            // Spinners are skipped, so they never block circle placement.
            if (n.kind == Note.OSU_SPINNER) continue;
            // tol is a fraction of the 200-unit field.
            if (Math.abs(n.x - x) < tol * 200 && Math.abs(n.y - y) < tol * 200) return n;
        }
        return null;
    }

    private void sort() {
        if (chart.notes == null) return;
        // Collections.sort is stable, so notes with equal hitTime keep their insertion order.
        Collections.sort(chart.notes, new Comparator<Note>() { @Override public int compare(Note a, Note b) { return Double.compare(a.hitTime, b.hitTime); } });
    }

    /* ---------- drawing ---------- */
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth(), getHeight(), pBg);
        // Covers a chart that arrived before layout gave the view room.
        if (fieldW <= 0) recomputeGeom();

        tmpRect.set(fieldL, fieldT, fieldL + fieldW, fieldT + fieldH);
        canvas.drawRoundRect(tmpRect, 12 * density, 12 * density, pField);
        canvas.drawRoundRect(tmpRect, 12 * density, 12 * density, pFieldEdge);

        // The order sets layering: objects over the field, the live slider preview over the
        // objects, and the strip last.
        drawObjects(canvas);
        drawDragPreview(canvas);
        drawStrip(canvas);
    }

    private void drawObjects(Canvas canvas) {
        if (chart == null || chart.notes == null) return;
        for (Note n : chart.notes) {
            double dt = n.hitTime - playhead;
            // Draws only objects from 2 s behind to 3 s ahead of the playhead.
            if (dt > 3.0 || dt < -2.0) continue;
            // Opacity falls with distance from the playhead. Example: 1.5 s ahead gives 1 -
            // 1.5/3.5 ≈ 0.57, and 1 s behind gives 1 - 1/2.5 = 0.6; the clamp keeps at least 0.12.
            float life = dt >= 0 ? (float) (1.0 - dt / 3.5) : (float) (1.0 + dt / 2.5);
            life = Math.max(0.12f, Math.min(1f, life));
            if (n.kind == Note.OSU_SPINNER) {
                // Spinners ignore their x and y and draw as a ring at the field centre, with a
                // radius of 30% of the shorter side.
                float cx = fieldL + fieldW / 2f, cy = fieldT + fieldH / 2f;
                pRing.setStrokeWidth(4 * density);
                // pRing is shared with circle outlines, so its colour and width are set on every
                // use.
                pRing.setColor(withAlpha(ACCENT, (int) (200 * life)));
                canvas.drawCircle(cx, cy, Math.min(fieldW, fieldH) * 0.30f, pRing); continue;
            }
            if (n.sliderX != null && n.sliderY != null && n.sliderX.length >= 2) {
                tmpPath.reset();
                tmpPath.moveTo(sx(n.sliderX[0]), sy(n.sliderY[0]));
                for (int k = 1; k < n.sliderX.length; k++) tmpPath.lineTo(sx(n.sliderX[k]), sy(n.sliderY[k]));
                // The body stroke is 1.7 radii wide, and a slightly wider translucent accent
                // stroke is drawn over it; setAlpha replaces the colour's alpha each frame.
                pPath.setStrokeWidth(circleR * 1.7f); pPath.setAlpha((int) (255 * life));
                canvas.drawPath(tmpPath, pPath);
                pPathEdge.setStrokeWidth(circleR * 1.75f); pPathEdge.setAlpha((int) (150 * life));
                canvas.drawPath(tmpPath, pPathEdge);
            }
            float cx = sx(n.x), cy = sy(n.y);
            pFill.setAlpha((int) (255 * life));
            canvas.drawCircle(cx, cy, circleR, pFill);
            // The outline is 12% of the radius but never thinner than 2.2 px.
            pRing.setStrokeWidth(Math.max(2.2f, circleR * 0.12f));
            pRing.setColor(withAlpha(0xFFFFFFFF, (int) (235 * life)));
            canvas.drawCircle(cx, cy, circleR, pRing);
        }
    }

    private void drawDragPreview(Canvas canvas) {
        // Shown only during a slider drag with at least one segment.
        if (!dragging || dragPath.size() < 2) return;
        tmpPath.reset();
        tmpPath.moveTo(sx(dragPath.get(0)[0]), sy(dragPath.get(0)[1]));
        for (int i = 1; i < dragPath.size(); i++) tmpPath.lineTo(sx(dragPath.get(i)[0]), sy(dragPath.get(i)[1]));
        pPreview.setStrokeWidth(circleR * 1.2f);
        canvas.drawPath(tmpPath, pPreview);
    }

    private void drawStrip(Canvas canvas) {
        float top = getHeight() - stripH, bot = getHeight();
        canvas.drawRect(0, top, getWidth(), bot, pStrip);
        // Uses the same duration rule as strip seeks, or 60 s without a chart, so markers and
        // touch positions agree.
        double dur = Math.max(1, chart == null ? 60 : Math.max(chart.durationSec, minDuration));
        if (chart != null && chart.notes != null) {
            for (Note n : chart.notes) {
                // Markers span the field's horizontal extent, not the full strip width.
                float x = fieldL + (float) (n.hitTime / dur) * fieldW;
                // Marker height tells kinds apart: spinners are tallest, sliders middle and
                // circles shortest.
                float h = n.kind == Note.OSU_SPINNER ? stripH * 0.62f
                        : (n.sliderX != null ? stripH * 0.42f : stripH * 0.26f);
                pStripDot.setAlpha(n.kind == Note.OSU_SPINNER ? 210 : 150);
                canvas.drawRect(x - 1.2f * density, (top + bot) / 2f - h / 2f,
                        x + 1.2f * density, (top + bot) / 2f + h / 2f, pStripDot);
            }
        }
        float px = fieldL + (float) (playhead / dur) * fieldW;
        pPlayhead.setStrokeWidth(2 * density);
        canvas.drawLine(px, top, px, bot, pPlayhead);
        pLabel.setTextSize(10 * density);
        // Locale.US keeps '.' as the decimal point on every device locale.
        canvas.drawText(String.format(Locale.US, "%.2fs", playhead), px + 4 * density, top + 11 * density, pLabel);
    }

    /**
     * Replaces the top alpha byte with a, which is meant to be 0..255; for example
     * withAlpha(0xFFFFFFFF, 235) gives 0xEBFFFFFF.
     */
    private static int withAlpha(int c, int a) { return (a << 24) | (c & 0x00FFFFFF); }
}

/*
 * Lets the user edit a two-lane taiko chart by touch on a canvas whose height grows with song
 * length, where time runs upward from a zero line near the bottom. Touches are snapped to a
 * BPM-based grid and become don/katsu taps, drum rolls or deletions in chart.notes; each edit
 * first saves a deep copy of the note list for undo, then re-sorts the notes, calls
 * chart.refreshDerived and re-measures. onDraw paints only the grid lines inside the parent
 * ScrollView's visible window, then the notes, any roll being dragged, and a lock line that stays
 * at a fixed screen height. rawLockTime turns the current scroll position into a song time.
 */
package com.example.musicgame.taiko;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.example.musicgame.Chart;
import com.example.musicgame.Note;
import com.example.musicgame.Sfx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

/**
 * Vertical two-column taiko lane editor: the track is laid out on a fixed time grid (BPM + grid division)
 * inside a tall scrollable view. A bottom "lock line" marks the current position and stays on screen
 * regardless of how far you've scrolled.
 */
public class TaikoEditorView extends View {

    /**
     * Tool ids for setTool; onTouchEvent treats any value other than ROLL or DELETE as a tap tool,
     * and only KATSU makes the tap a katsu.
     */
    public static final int TOOL_DON = 0;
    public static final int TOOL_KATSU = 1;
    public static final int TOOL_ROLL = 2;
    public static final int TOOL_DELETE = 3;

    private Chart chart;
    private int tool = TOOL_DON;
    private boolean big = false;
    private int gridDiv = 4;
    /**
     * Stored clamped to zero or more by setLockTime and returned by getLockTime; onDraw and the
     * touch code never read it and use the live scroll position instead.
     */
    private double lockTime = 0;
    /**
     * Lower bound on the duration used for the content height, so a short or empty chart still
     * gets a tall enough track to scroll.
     */
    private double minDurationSec = 0;
    private float leftInset = 0;

    private float density;
    private float pxPerSec;
    private float topPad;
    private float noteR;
    private float labelW;
    private float bottomMarginPx;

    private float contentH; // full scrollable content height (set in onMeasure)

    /**
     * Start time of a roll being dragged, or null when none is in progress; onDraw shows the
     * preview only while it is set.
     */
    private Double rollStart = null;
    private double rollEnd = 0;

    /**
     * Snapshots of the whole note list, newest on top; setChart clears it, so undo never crosses
     * into a different chart.
     */
    private final Stack<UndoState> undoStack = new Stack<>();
    private boolean dirty = false;

    private final Paint pGrid = new Paint();
    private final Paint pBeat = new Paint();
    private final Paint pMeasure = new Paint();
    private final Paint pDon = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pKatsu = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pRing = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pRoll = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pPreview = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pLabel = new Paint();
    private final Paint pLock = new Paint();
    private final Paint pColumnTint = new Paint();

    private float lastScrollY = -1;

    public TaikoEditorView(Context c) { super(c); init(c); }
    public TaikoEditorView(Context c, AttributeSet a) { super(c, a); init(c); }

    private void init(Context c) {
        density = c.getResources().getDisplayMetrics().density;
        pxPerSec = 130 * density;   // px per second — fixed scale
        topPad = 40 * density;
        noteR = 15 * density;
        labelW = 40 * density;
        bottomMarginPx = 64 * density;

        pGrid.setColor(Color.parseColor("#23232e")); pGrid.setStrokeWidth(1 * density);
        pBeat.setColor(Color.parseColor("#33343f")); pBeat.setStrokeWidth(2 * density);
        pMeasure.setColor(Color.parseColor("#4a4b55")); pMeasure.setStrokeWidth(3 * density);
        pDon.setColor(Color.parseColor("#E8433F"));
        pKatsu.setColor(Color.parseColor("#2FA8E8"));
        pRing.setStyle(Paint.Style.STROKE); pRing.setStrokeWidth(2 * density); pRing.setColor(Color.parseColor("#FFF3C4"));
        pRoll.setColor(Color.parseColor("#E8A33D"));
        pPreview.setStyle(Paint.Style.STROKE); pPreview.setStrokeWidth(2 * density); pPreview.setColor(Color.parseColor("#66FFD24D"));
        pLabel.setColor(Color.parseColor("#8a8f9c")); pLabel.setTextSize(12 * density); pLabel.setTextAlign(Paint.Align.CENTER);
        pLock.setColor(Color.parseColor("#ff2d95")); pLock.setStrokeWidth(3 * density);
        pColumnTint.setColor(Color.parseColor("#0DFFFFFF"));
    }

    /**
     * Re-measuring is needed because the content height depends on chart.durationSec.
     */
    public void setChart(Chart c) { chart = c; undoStack.clear(); dirty = false; requestLayout(); invalidate(); }
    public void setMinDuration(double s) { minDurationSec = s; requestLayout(); invalidate(); }
    public void setTool(int t) { tool = t; rollStart = null; invalidate(); }
    public int getTool() { return tool; }
    public void setBig(boolean b) { big = b; invalidate(); }
    public boolean isBig() { return big; }
    /**
     * Clamping to at least 1 keeps snapToGrid and the grid loop from dividing by zero.
     */
    public void setGridDivision(int d) { gridDiv = Math.max(1, d); invalidate(); }
    public int getGridDivision() { return gridDiv; }
    public void setLeftInset(float px) { leftInset = px; invalidate(); }
    public void setLockTime(double t) { lockTime = Math.max(0, t); invalidate(); }
    public double getLockTime() { return lockTime; }
    @Override
    public boolean isDirty() { return dirty; }
    public void clearDirty() { dirty = false; }
    public boolean canUndo() { return !undoStack.isEmpty(); }

    /**
     * The popped snapshot list itself becomes chart.notes, so a snapshot is used only once; dirty
     * stays true because the chart now differs from what was loaded or saved.
     */
    public boolean undo() {
        if (undoStack.isEmpty() || chart == null) return false;
        UndoState s = undoStack.pop();
        chart.notes = s.notes;
        chart.refreshDerived();
        requestLayout(); invalidate();
        dirty = true;
        return true;
    }

    /**
     * Called before each change so that undo restores the state from just before that edit; beyond
     * 80 entries the oldest one, at the bottom of the stack, is dropped.
     */
    private void pushUndo() {
        if (chart == null) return;
        UndoState s = new UndoState();
        s.notes = cloneNotes(chart.notes);
        undoStack.push(s);
        if (undoStack.size() > 80) undoStack.remove(0);
    }

    /**
     * Builds new Note objects so later edits to chart.notes cannot change a saved snapshot; a null
     * source gives an empty list.
     */
    private List<Note> cloneNotes(List<Note> src) {
        List<Note> out = new ArrayList<>();
        if (src != null) {
            for (Note n : src) {
                Note nn = new Note(n.column, n.type, n.hitTime, n.endTime);
                nn.kind = n.kind; nn.x = n.x; nn.size = n.size;
                out.add(nn);
            }
        }
        return out;
    }

    private static class UndoState { List<Note> notes; }

    // ---- timing math ----------------------------------------------------------------------------
    private double beatSec() { return 60.0 / Math.max(1.0, chart == null ? 120.0 : chart.bpm); }
    public double snapTime(double t) { return snapToGrid(t); }
    /**
     * Example: at 120 BPM with gridDiv 4, beatSec is 0.5 and step is 0.125, so t = 0.31 gives
     * round(2.48) = 2 and snaps to 0.25.
     */
    private double snapToGrid(double t) {
        double step = beatSec() / gridDiv;
        return Math.round(t / step) * step;
    }
    /**
     * Time zero sits at y = contentH - topPad and time grows upward at pxPerSec; with density 2
     * (260 px/s), a point 520 px above that line is t = 2.0. Points below the zero line clamp to
     * 0.
     */
    private double timeAtY(float y) {
        double t = ((contentH - topPad) - y) / pxPerSec;
        return Math.max(0, t);
    }
    private float yAtTime(double t) {
        return (contentH - topPad) - (float) (pxPerSec * t);
    }

    /** Public version of yAtTime. */
    public float yForTime(double t) { return yAtTime(t); }

    /** Screen-space Y of the bottom lock line (recomputed on every call, so it survives scrolling). */
    public int getLockLineScreenY() {
        // Uses the ScrollView's height when it has been laid out, otherwise the screen height; for
        // example, an 800 px viewport at density 2 puts the line at 800 - 128 = 672.
        int vh = 0;
        if (getParent() instanceof ScrollView) vh = ((ScrollView) getParent()).getHeight();
        if (vh <= 0) vh = getResources().getDisplayMetrics().heightPixels;
        return (int) (vh - bottomMarginPx);
    }

    /** Continuous song time at the bottom lock line (how far you've scrolled — NOT snapped). */
    public double rawLockTime() {
        // Adds the scroll offset to the line's screen y to get a content y, then converts that to
        // time; without a ScrollView parent it reports time zero.
        if (getParent() instanceof ScrollView) {
            ScrollView sv = (ScrollView) getParent();
            return timeAtY(sv.getScrollY() + getLockLineScreenY());
        }
        return timeAtY(contentH - topPad);
    }

    /** The lock line time, snapped to the beat grid. */
    public double currentLockTime() { return snapToGrid(rawLockTime()); }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // A missing chart counts as 10 s, and any duration is raised to at least 10 s plus 8 s of
        // headroom; at density 1 a 30 s song gives 40 + 38 × 130 = 4980 px.
        double dur = Math.max(chart == null ? 10 : chart.durationSec, minDurationSec);
        int desiredH = (int) (topPad + (Math.max(dur, 10) + 8) * pxPerSec);
        // Cached here because timeAtY and yAtTime need the content height, which getHeight may not
        // report yet.
        contentH = desiredH;
        setMeasuredDimension(w, desiredH);
    }

    private float trackLeft() { return leftInset + labelW; }
    private float trackRight() {
        int tracks = 2;
        // Always equals trackLeft + 2 × cellW, since it repeats the cellW formula.
        float cellW = Math.max(24 * density, Math.min(((getWidth() - trackLeft()) - 16 * density) / tracks, getWidth() * 0.17f));
        return trackLeft() + cellW * tracks;
    }
    private float cellW() {
        // Each lane is half of the remaining width, capped at 17% of the view and at least 24 dp;
        // at 1000 px wide and density 1 with no inset, that is min(472, 170) = 170 px.
        return Math.max(24 * density, Math.min(((getWidth() - trackLeft()) - 16 * density) / 2f, getWidth() * 0.17f));
    }
    private float colCenterX(int c) { return trackLeft() + cellW() * (c + 0.5f); }

    private int colAtX(float x) {
        // Callers have already rejected x below trackLeft, so anything left of the lane divider is
        // column 0.
        return x < trackLeft() + cellW() ? 0 : 1;
    }

    // ---- touch ----------------------------------------------------------------------------------
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (chart == null) return true;
        float x = ev.getX();
        int action = ev.getActionMasked();

        // Right-edge gutter: pure scrolling, no editing (only while inside the ScrollView).
        if (x >= trackRight()) {
            if (getParent() instanceof ScrollView) {
                ScrollView sv = (ScrollView) getParent();
                // Screen (raw) y, since the view's own y shifts with each scroll of the parent.
                if (action == MotionEvent.ACTION_MOVE && lastScrollY >= 0) {
                    sv.scrollBy(0, (int) (ev.getRawY() - lastScrollY));
                }
                boolean ended = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
                lastScrollY = ended ? -1 : ev.getRawY();
            }
            return true;
        }
        // Touches in the beat-label gutter are consumed and ignored.
        if (x < trackLeft()) return true;

        double t = snapToGrid(timeAtY(ev.getY()));
        int col = colAtX(x);

        switch (tool) {
            case TOOL_ROLL:
                if (action == MotionEvent.ACTION_DOWN) { rollStart = t; rollEnd = t; invalidate(); }
                else if (action == MotionEvent.ACTION_MOVE && rollStart != null) { rollEnd = Math.max(t, rollStart); invalidate(); }
                else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    // A roll must span more than 0.05 s, so a tap without a drag adds nothing; at
                    // a 0.125 s step, one grid cell is enough.
                    if (rollStart != null && rollEnd > rollStart + 0.05) addRoll(rollStart, rollEnd);
                    rollStart = null; invalidate();
                }
                return true;
            case TOOL_DELETE:
                if (action == MotionEvent.ACTION_DOWN) deleteAt(col, t);
                return true;
            default:
                if (action == MotionEvent.ACTION_DOWN) {
                    addTap(col, t, tool == TOOL_KATSU);
                }
                return true;
        }
    }

    private void addTap(int col, double t, boolean katsu) {
        if (chart.notes == null) chart.notes = new ArrayList<>();
        // A tap within 0.06 s of an existing tap in the same lane is dropped, so double taps on
        // one grid cell don't stack notes.
        if (findNear(col, t, 0.06) != null) return;
        pushUndo();
        // kind: 0 = don, 1 = katsu, 2 = big don, 3 = big katsu
        int kind;
        if (big) kind = katsu ? Note.KIND_BIG_KATSU : Note.KIND_BIG_DON;
        else kind = katsu ? Note.KIND_KATSU : Note.KIND_DON;
        Note n = new Note(col, 0, t, t);
        n.kind = kind; n.x = -1f;
        chart.notes.add(n);
        // Notes are kept ordered by hitTime after each insert.
        sortNotes();
        chart.refreshDerived();
        Sfx.hit(getContext());
        dirty = true;
        requestLayout(); invalidate();
    }

    private void addRoll(double start, double end) {
        if (chart.notes == null) chart.notes = new ArrayList<>();
        pushUndo();
        // Drawn centred across both lanes; type 1 with kind 4 marks a roll, and endTime holds its
        // end.
        Note n = new Note(0, 1, start, end); // column ignored for rolls
        n.kind = Note.KIND_ROLL; n.x = -1f;
        chart.notes.add(n);
        sortNotes();
        chart.refreshDerived();
        Sfx.hit(getContext());
        dirty = true;
        requestLayout(); invalidate();
    }

    private Note findNear(int col, double t, double tol) {
        if (chart.notes == null) return null;
        for (Note n : chart.notes) {
            // Rolls are skipped, so a tap can be placed on top of a roll's span.
            if (n.isRoll()) continue;
            if (n.column == col && Math.abs(n.hitTime - t) <= tol) return n;
        }
        return null;
    }

    private void deleteAt(int col, double t) {
        if (chart.notes == null) return;
        Note target = null;
        double bestDist = 1e9;
        for (Note n : chart.notes) {
            if (n.isRoll()) {
                // A touch within 0.1 s of a roll's span removes that roll at once, even if a
                // closer tap was already chosen, because the loop stops there.
                if (t >= n.hitTime - 0.1 && t <= n.endTime + 0.1) { target = n; break; }
            } else if (n.column == col) {
                double d = Math.abs(n.hitTime - t);
                // Among taps in the touched lane, the one nearest in time and within 0.2 s wins.
                if (d < 0.2 && d < bestDist) { bestDist = d; target = n; }
            }
        }
        if (target != null) {
            pushUndo();
            chart.notes.remove(target);
            dirty = true;
            chart.refreshDerived();
            requestLayout(); invalidate();
        }
    }

    private void sortNotes() {
        if (chart.notes == null) return;
        // Collections.sort is stable, so notes with equal hitTime keep their insertion order.
        Collections.sort(chart.notes, new Comparator<Note>() {
            @Override public int compare(Note a, Note b) { return Double.compare(a.hitTime, b.hitTime); }
        });
    }

    // ---- drawing --------------------------------------------------------------------------------
    @Override
    protected void onDraw(Canvas g) {
        super.onDraw(g);
        if (chart == null) return;

        ScrollView sv = (getParent() instanceof ScrollView) ? (ScrollView) getParent() : null;
        int scrollY = sv != null ? sv.getScrollY() : 0;
        // The 40 dp margin on both sides lets lines and notes near the viewport edges draw fully
        // while scrolling.
        float visTop = scrollY - 40 * density;
        float visBot = (sv != null ? sv.getScrollY() + sv.getHeight() : getHeight()) + 40 * density;

        float left = trackLeft();
        float right = trackRight();
        float cw = cellW();

        // column background tints, edge lines, label gutter
        pColumnTint.setColor(Color.parseColor("#10FF6B5E"));
        g.drawRect(left, 0, left + cw, getHeight(), pColumnTint);
        pColumnTint.setColor(Color.parseColor("#102FA8E8"));
        g.drawRect(left + cw, 0, right, getHeight(), pColumnTint);
        g.drawLine(left, 0, left, getHeight(), pMeasure);
        g.drawLine(left + cw, 0, left + cw, getHeight(), pMeasure);
        g.drawLine(right, 0, right, getHeight(), pMeasure);
        // Drawn after the colour was last set to the blue tint, so the label gutter shares the
        // second lane's tint.
        g.drawRect(leftInset, 0, leftInset + labelW, getHeight(), pColumnTint);

        // beat grid (only draw gridlines in the visible window for performance)
        double beat = beatSec();
        double step = beat / gridDiv;
        // Grid lines stop 4 s past the longest of the chart duration, minDurationSec and 60 s.
        double end = Math.max(chart.durationSec, Math.max(minDurationSec, 60)) + 4;
        // The visible bottom maps to the earliest time and the top to the latest, so i0 comes from
        // visBot and i1 from visTop.
        long i0 = (long) Math.floor(Math.max(0, timeAtY(visBot)) / step);
        long i1 = (long) Math.ceil(timeAtY(visTop) / step);
        for (long i = i0; i <= i1; i++) {
            double t = i * step;
            if (t > end) break;
            float y = yAtTime(t);
            if (y > visBot || y < visTop) continue;
            // Every gridDiv-th line is a beat, labelled from 1; beats 1, 5, 9 and so on get the
            // heavier measure line.
            if (i % gridDiv == 0) {
                int beatIdx = (int) (i / gridDiv) + 1;
                boolean measure = beatIdx % 4 == 1;
                g.drawLine(left, y, right, y, measure ? pMeasure : pBeat);
                g.drawText(String.valueOf(beatIdx), leftInset + labelW / 2f, y + 4 * density, pLabel);
            } else {
                g.drawLine(left, y, right, y, pGrid);
            }
        }

        // notes
        if (chart.notes != null) {
            for (Note n : chart.notes) {
                if (n.isRoll()) {
                    float y0 = yAtTime(n.endTime);
                    float y1 = yAtTime(n.hitTime);
                    float rr = 0.30f * cw;
                    float cx = (left + right) / 2f;
                    // y0 is the top (end) and y1 the bottom (start); taking min and max keeps the
                    // rect valid either way.
                    g.drawRoundRect(cx - rr, Math.min(y0, y1), cx + rr, Math.max(y0, y1), rr, rr, pRoll);
                } else {
                    // The column is clamped to 0 or 1 so out-of-range notes still draw in a lane.
                    float cx = colCenterX(Math.max(0, Math.min(1, n.column)));
                    float cy = yAtTime(n.hitTime);
                    // Big notes are 1.28 × the normal radius, with a ring at 1.12 × that.
                    float r = noteR * (n.isBig() ? 1.28f : 1f);
                    g.drawCircle(cx, cy, r, n.isKatsu() ? pKatsu : pDon);
                    if (n.isBig()) g.drawCircle(cx, cy, r * 1.12f, pRing);
                }
            }
        }

        // in-progress roll preview
        if (rollStart != null) {
            float y0 = yAtTime(rollEnd);
            float y1 = yAtTime(rollStart);
            float rr = 0.30f * cw;
            float cx = (left + right) / 2f;
            g.drawRoundRect(cx - rr, Math.min(y0, y1), cx + rr, Math.max(y0, y1), rr, rr, pPreview);
        }

        // fixed bottom lock line (always on-screen)
        if (sv != null) {
            // Adding scrollY to a fixed screen offset keeps the line at the same place on screen
            // as the content scrolls beneath it.
            float ly = scrollY + getLockLineScreenY();
            g.drawLine(left, ly, right, ly, pLock);
        }
    }
}

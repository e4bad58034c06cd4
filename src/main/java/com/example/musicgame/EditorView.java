/*
 * Edits a rhythm-game chart inside a parent ScrollView: time grows upward from a baseline near the
 * bottom of the measured content, and scrolling moves a fixed on-screen lock line through it. A
 * press in the track becomes a grid-snapped time plus a column, or a 0–200 x percentage for
 * free-fall charts, and the current mode adds, deletes or selects notes. Presses right of the
 * track scroll the parent. Most edits snapshot the chart with pushUndo first; then notes are
 * re-sorted by hit time, refreshDerived runs and the view relayouts. Copy and paste share one
 * clipboard of notes timed relative to clipboardBase.
 */
package com.example.musicgame;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

/**
 * 编辑器：
 *  - 出现音符的位置 (currentLockTime) 是锁定在屏幕下方的"线"
 *  - 手指滑动查看下面的音符，不改变锁定位置
 *  - 可拉开两条时间线用于复制/粘贴范围
 */
public class EditorView extends View {

    /**
     * Mode codes stored in mode and switched on in onTouchEvent. MODE_SELECT is the default.
     * setMode accepts any int, so an unlisted value makes presses do nothing but re-sort and
     * redraw.
     */
    public static final int MODE_TAP    = 0;
    public static final int MODE_HOLD   = 1;
    public static final int MODE_DELETE = 2;
    public static final int MODE_SELECT = 3;
    public static final int MODE_DRAG   = 4;

    /**
     * Current vertical scale, recomputed by setZoom as basePxPerSec * zoom. onMeasure, timeAtY and
     * yAtTime all read it, so a change needs a relayout to keep contentH consistent.
     */
    private float pxPerSec;
    /** 1 倍缩放时对应的像素/秒，用于切换缩放 */
    private float basePxPerSec;

    /**
     * Chart being edited; edits change chart.notes in place, and the add methods create the list
     * on first use when it is null.
     */
    private Chart   chart;
    /**
     * True for free-fall charts. Notes are then placed by a 0–200 x percentage instead of by
     * column, and no column lines are drawn. Only setChart sets it.
     */
    private boolean slideMode = false;
    /**
     * contentH is cached in onMeasure and time 0 sits at contentH - topPad, so coordinate
     * conversions are only correct after a measure pass.
     */
    private float   topPad, noteH, labelW, contentH;
    private float   density;
    /** 左侧预留像素：实际轨道区域在 labelW 之后，留足 leftInset 空位 */
    private float   leftInset = 0f;
    /** 锁定线距 ScrollView 底部的像素距离 */
    private float   lockBottomMarginPx;

    private int    mode     = MODE_SELECT;
    /** 播放头时间（由 setLockTime 设置） */
    private double lockTime = 0;

    /** 缩放倍数（1.0 基线，可调） */
    private float  zoom = 1f;

    // ========== 历史记录 撤回 ==========
    /** 最多保留 80 步，避免内存占用过大 */
    private final Stack<UndoState> undoStack = new Stack<>();
    /**
     * Once pushUndo grows the stack past this size it drops index 0, the oldest snapshot at the
     * bottom of the Stack.
     */
    private static final int UNDO_MAX = 80;
    /**
     * One snapshot of everything an edit can change: a deep-cloned note list plus column count,
     * free-fall flag and duration.
     */
    private static class UndoState {
        List<Note> notes;
        int        columnCount;
        boolean    freeFall;
        double     durationSec;
    }

    // 画笔
    private final Paint pGrid    = new Paint();
    private final Paint pBeat    = new Paint();
    private final Paint pMeasure = new Paint();
    private final Paint pNote    = new Paint();
    private final Paint pHold    = new Paint();
    private final Paint pDrag    = new Paint();  // 拖键
    private final Paint pHoldPath= new Paint();  // 滑键路径画笔（加粗稍浅）
    private final Paint pSelect  = new Paint();
    private final Paint pPreview = new Paint();
    private final Paint pLabel   = new Paint();
    private final Paint pFlash   = new Paint();   // 过渡闪动

    // 锁定线 + 多选线
    private final Paint pLock      = new Paint();
    private final Paint pLockStart = new Paint();   // 开始线的颜色
    private final Paint pLockEnd   = new Paint();   // 结束线的颜色
    private final Paint pLockRange = new Paint();   // 范围内高亮
    /** 复制/粘贴动作的视觉闪动结束时间 & 颜色（0 = 未触发） */
    private long   flashUntilMs = 0;
    /**
     * ARGB colour painted over the track while flashUntilMs is in the future.
     */
    private int    flashColor    = 0;

    /**
     * Translucent tints passed to flash by paste and copy respectively.
     */
    private int TILE_PASTE_BG  = Color.parseColor("#3300bcd4");
    private int TILE_COPY_BG   = Color.parseColor("#33ff9f0a");

    /** 触发闪动 */
    private void flash(int color) {
        // The first invalidate shows the tint at once. onDraw keeps posting 50 ms redraws while
        // the 450 ms window is open, so the overlay lasts about nine frames and vanishes on the
        // first frame after it expires.
        flashColor    = color;
        flashUntilMs  = System.currentTimeMillis() + 450;
        invalidate();
        postInvalidateDelayed(50); // 持续重绘直到闪动结束
    }

    /** 设置左侧预留宽度（px） */
    public void setLeftInset(float px) { leftInset = px; invalidate(); }

    /** 当前锁定线时间，吸附到网格 */
    public double currentLockTime() {
        // Example: at 120 bpm with gridDiv 4 the step is 0.125 s, so a raw lock time of 1.3 s
        // snaps to 1.25 s.
        return snapToGrid(rawLockTime());
    }

    /** 锁定线对应的原始时间（未吸附） */
    public double rawLockTime() {
        // The lock line's content-space y is the parent's scroll offset plus the line's fixed
        // on-screen y, converted to time.
        if (getParent() instanceof android.widget.ScrollView) {
            android.widget.ScrollView sv = (android.widget.ScrollView) getParent();
            return timeAtY(sv.getScrollY() + getLockLineScreenY());
        }
        // Without a ScrollView parent this uses the baseline y, which timeAtY maps to time 0.
        return timeAtY(contentH - topPad);
    }

    /** 将时间吸附到网格 */
    public double snapTime(double t) { return snapToGrid(t); }

    /** 锁定线在 ScrollView 可见区域内的 Y 坐标 */
    public int getLockLineScreenY() {
        int svH = 0;
        if (getParent() instanceof android.widget.ScrollView) {
            svH = ((android.widget.ScrollView) getParent()).getHeight();
        }
        // Falls back to the display height while the parent has not been laid out and reports
        // height 0.
        if (svH <= 0) svH = getResources().getDisplayMetrics().heightPixels;
        // Example: a 1920 px tall ScrollView at density 1 gives 1920 - 72 = 1848.
        return (int)(svH - lockBottomMarginPx);
    }

    // ========= 批量复制粘贴 相关 =========
    /** 复制范围的起止线 */
    private Double lockStart = null;
    private Double lockEnd   = null;

    /**
     * Stores the start of the range used by copyByLock as given, without snapping; setLockEnd does
     * the same for the end.
     */
    public void setLockStart(double t) {
        lockStart = t;
        invalidate();
    }
    public void setLockEnd(double t) {
        lockEnd = t;
        invalidate();
    }
    public Double getLockStart() { return lockStart; }
    public Double getLockEnd()   { return lockEnd; }

    /**
     * 把两条锁定线之间的音符拷贝到剪贴板。
     */
    public boolean copyByLock() {
        // Requires both lines and a strictly positive range. A reversed or zero-length range
        // copies nothing and returns false.
        if (lockStart == null || lockEnd == null) return false;
        if (lockEnd <= lockStart) return false;
        if (chart == null || chart.notes == null) return false;
        // The previous clipboard contents are replaced, not extended.
        clipboard.clear();
        double s = lockStart, e = lockEnd;
        for (Note n : chart.notes) {
            if (n.hitTime >= s && n.hitTime <= e) {
                Note c = cloneNote(n);
                // Times are stored relative to the range start s, so a note at 5.25 s with start
                // 4.0 becomes 1.25 s. s is kept in clipboardBase.
                c.hitTime -= s;
                c.endTime -= s;
                clipboard.add(c);
            }
        }
        clipboardBase = s;
        toast(getContext().getResources().getString(R.string.editor_copied, clipboard.size()));
        flash(TILE_COPY_BG);
        return true;
    }

    /**
     * 把剪贴板内容粘贴到当前锁定时间。
     */
    public boolean pasteByLock() {
        if (clipboard.isEmpty() || chart == null || chart.notes == null) return false;
        // Clipboard times are relative to clipboardBase, so every note is shifted by the snapped
        // lock-line time. The same offset goes to hitTime and endTime, so hold lengths are
        // preserved; the absolute path times in holdT move by the offset minus clipboardBase.
        double offset = snapToGrid(currentLockTime());
        int added = 0;
        // One snapshot covers the whole paste, so a single undo removes every pasted note.
        pushUndo();
        for (Note n : clipboard) {
            Note c = cloneNote(n);
            c.hitTime += offset;
            c.endTime += offset;
            if (c.holdT != null) for (int i = 0; i < c.holdT.length; i++) c.holdT[i] += offset - clipboardBase;
            chart.notes.add(c);
            added++;
        }
        // The pasted notes were appended at the end, so this re-sort restores hit-time order.
        sortNotes();
        chart.refreshDerived();
        requestLayout();
        invalidate();
        dirty = true;
        toast(getContext().getResources().getString(R.string.editor_pasted, added));
        flash(TILE_PASTE_BG);
        return true;
    }

    /** Undo：撤回上一步 */
    public boolean canUndo() { return !undoStack.isEmpty(); }
    /**
     * Pops the newest snapshot and installs its note list as the chart's live list without copying
     * it. The snapshot is consumed, so there is no redo. Returns false when there is nothing to
     * restore or no chart.
     */
    public boolean undo() {
        if (undoStack.isEmpty() || chart == null) return false;
        UndoState st = undoStack.pop();
        chart.notes        = st.notes;
        chart.columnCount  = st.columnCount;
        chart.freeFall     = st.freeFall;
        chart.durationSec  = st.durationSec;
        // Derived data and the measured height are rebuilt because the notes and the duration may
        // both have changed.
        chart.refreshDerived();
        requestLayout();
        invalidate();
        dirty = true;
        return true;
    }

    /** 修改谱面前保存快照 */
    public void pushUndo() {
        if (chart == null) return;
        UndoState st = new UndoState();
        // A deep copy, so later edits to the live notes cannot alter the snapshot.
        st.notes       = cloneNotes(chart.notes);
        st.columnCount = chart.columnCount;
        st.freeFall    = chart.freeFall;
        st.durationSec = chart.durationSec;
        undoStack.push(st);
        if (undoStack.size() > UNDO_MAX) undoStack.remove(0);
    }

    /**
     * Copies the scalar fields and gives the clone its own holdX, holdT and slidePath containers,
     * so editing a clone's path arrays leaves the source untouched.
     */
    private Note cloneNote(Note n) {
        Note c = new Note(n.column, n.type, n.hitTime, n.endTime);
        c.x     = n.x;
        c.size  = n.size;
        c.sound = n.sound;
        c.vol   = n.vol;
        if (n.holdX != null) c.holdX = n.holdX.clone();
        if (n.holdT != null) c.holdT = n.holdT.clone();
        if (n.slidePath != null) c.slidePath = new java.util.ArrayList<>(n.slidePath);
        return c;
    }
    /**
     * Returns an empty list for a null source, so a chart without notes is restored with an empty
     * list.
     */
    private List<Note> cloneNotes(List<Note> src) {
        List<Note> out = new ArrayList<>();
        if (src != null) for (Note n : src) out.add(cloneNote(n));
        return out;
    }

    /**
     * Set by every mutating action. Read through isDirty and reset only by clearDirty.
     */
    private boolean dirty = false;

    // 操作状态
    private Double  holdStartTime = null;
    /**
     * holdStartTime being non-null means the first tap of a hold is recorded and the next
     * MODE_HOLD press finishes it. holdStartX is a 0–200 percentage in free-fall and -1 otherwise.
     */
    private int     holdStartCol  = 0;
    private float   holdStartX    = -1f;
    /**
     * Selection range in seconds. selectStart null means there is no selection, and hasSelection
     * also requires selectEnd > selectStart.
     */
    private Double  selectStart   = null;
    private double  selectEnd     = -1;
    private final List<Note> clipboard = new ArrayList<>();
    /**
     * Time the clipboard's relative times were measured from; a paste moves the absolute holdT
     * path times by the paste time minus it.
     */
    private double  clipboardBase = 0;

    /** 网格细分：每拍等分 gridDiv 份，1 = 一拍一条 */
    private int    gridDiv        = 4;
    /**
     * Lower bound on the duration used for sizing the content and for how far the grid is drawn.
     */
    private double minDurationSec = 0;

    /**
     * Last finger y for manual scrolling; -1 means no scroll drag is in progress.
     */
    private float   lastScrollY   = -1f;

    public EditorView(Context c) { super(c); init(c); }
    public EditorView(Context c, AttributeSet a) { super(c, a); init(c); }

    /** 实际可落音符的音轨右边界 */
    private float trackEndX() {
        float w = getWidth();
        // Before layout the width is 0, and this returns 0.
        if (w <= 0) return w / 2f;
        // tailSlot is at least 20% of the width. Lanes are always a quarter of it, so a chart with
        // more than four columns extends past it. Example at density 1, width 1080, no inset:
        // tailSlot = max(216, 540 - 44) = 496. Free-fall ends at 44 + 496 = 540; six columns of
        // 124 px end at 44 + 744 = 788.
        float tailSlot = Math.max(w * 0.2f, w / 2f - (leftInset + labelW));
        if (slideMode) return trackLeftX() + tailSlot;
        int colCount = Math.max(1, chart == null ? 4 : chart.columnCount);
        float lanePx = tailSlot / 4f;
        return trackLeftX() + colCount * lanePx;
    }

    /** 实际可落音符的音轨左边界 */
    private float trackLeftX() {
        return leftInset + labelW;
    }

    private void init(Context c) {
        density = c.getResources().getDisplayMetrics().density;
        // At zoom 1 one second spans 280 dp, for example 560 px at density 2.
        basePxPerSec = 70f * density * 4f;   // 1 倍缩放
        pxPerSec     = basePxPerSec * zoom;
        topPad  = 50f * density;
        noteH   = 16f * density;
        labelW  = 44f * density;
        lockBottomMarginPx = 72f * density; // 锁定线距底部的距离

        pGrid.setColor(Color.parseColor("#1f1f28"));     pGrid.setStrokeWidth(density*1);
        pBeat.setColor(Color.parseColor("#2f3038"));     pBeat.setStrokeWidth(density*2);
        pMeasure.setColor(Color.parseColor("#4a4b55"));  pMeasure.setStrokeWidth(density*3);
        pNote.setColor(Color.parseColor("#3a7bff"));     pNote.setStyle(Paint.Style.FILL);
        pHold.setColor(Color.parseColor("#7fb0ff"));     pHold.setStyle(Paint.Style.FILL);
        // 拖键颜色：深蓝
        pDrag.setColor(Color.parseColor("#2451a6"));     pDrag.setStyle(Paint.Style.FILL);
        // 滑键路径：浅蓝粗线
        pHoldPath.setColor(Color.parseColor("#7fb0ff")); pHoldPath.setStyle(Paint.Style.STROKE);
        pHoldPath.setStrokeWidth(density*8);
        pHoldPath.setStrokeCap(Paint.Cap.ROUND);
        pHoldPath.setStrokeJoin(Paint.Join.ROUND);
        // 选区与预览
        pSelect.setColor(Color.parseColor("#33ff9f0a")); pSelect.setStyle(Paint.Style.FILL);
        pPreview.setColor(Color.parseColor("#66ff9f0a"));pPreview.setStyle(Paint.Style.FILL);

        // 标签
        pLabel.setColor(Color.parseColor("#7a7f8c"));
        pLabel.setTextSize(13f * density);
        pLabel.setTextAlign(Paint.Align.CENTER);

        // 闪动颜色在绘制时设置
        pFlash.setStyle(Paint.Style.FILL);

        pLock.setColor(Color.parseColor("#ff2d95")); pLock.setStrokeWidth(density * 3);
        pLockStart.setColor(Color.parseColor("#33ff5f")); pLockStart.setStrokeWidth(density * 3);
        pLockEnd.setColor(Color.parseColor("#ff3b30"));   pLockEnd.setStrokeWidth(density * 3);
        pLockRange.setColor(Color.parseColor("#2233ff5f")); pLockRange.setStyle(Paint.Style.FILL);
    }

    /** 弹出短提示 */
    private void toast(String msg) {
        Context ctx = getContext();
        if (ctx != null) Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }

    // ========= 对外接口 =========
    public void setChart(Chart c) {
        // slideMode follows the chart's freeFall flag only here. addSlide and addSlideHold set
        // chart.freeFall but leave slideMode unchanged.
        this.slideMode = (c != null && c.freeFall);
        this.chart = c;
        requestLayout();
        invalidate();
    }
    public void setMinDuration(double sec) {
        this.minDurationSec = sec;
        requestLayout();
        invalidate();
    }

    public void setGridDivision(int div) {
        // Values below 1 are raised to 1, so the grid step beat / gridDiv is never zero or
        // negative.
        this.gridDiv = Math.max(1, div);
        invalidate();
    }
    public int getGridDivision() { return gridDiv; }

    /** 设置缩放,0.25 ~ 4.0 上限 */
    public void setZoom(float z) {
        // Clamped to 0.25–4. At density 1, zoom 2 gives 560 px per second. Because contentH
        // changes with the zoom, the same scroll offset then maps to a different lock time.
        zoom = Math.max(0.25f, Math.min(4f, z));
        pxPerSec = basePxPerSec * zoom;
        requestLayout();
        invalidate();
    }
    public float getZoom() { return zoom; }

    @Override
    public boolean isDirty() { return dirty; }
    public void clearDirty() { dirty = false; }

    public void setMode(int m) {
        mode = m;
        // Switching mode drops a half-made hold and the selection, so a pending start from one
        // mode never completes in another.
        holdStartTime = null; holdStartX = -1;
        selectStart = null; selectEnd = -1;
        invalidate();
    }
    public int getMode() { return mode; }

    /** 设置播放头时间 */
    public void setLockTime(double t) {
        // Negative times are clamped to 0. This value drives the hold preview, the time label and
        // pasteAtPlayhead, not the lock line's scroll position.
        lockTime = Math.max(0, t);
        invalidate();
    }
    public double getLockTime() { return lockTime; }

    // ========= 测量 =========
    @Override protected void onMeasure(int wSpec, int hSpec) {
        int w = MeasureSpec.getSize(wSpec);
        // The height covers at least 10 s plus 8 s of slack, plus topPad. Example at density 1 and
        // zoom 1 for a 30 s chart: 50 + 38 * 280 = 10690 px.
        double dur = Math.max(chart == null ? 10 : chart.durationSec, minDurationSec);
        int h = (int)(topPad + (Math.max(dur, 10) + 8) * pxPerSec);
        contentH = h;
        setMeasuredDimension(w, h);
    }

    // ========= 坐标 =========
    private double beatSec() {
        // A bpm below 1 is treated as 1. With no chart, 120 bpm gives 0.5 s per beat.
        return 60.0 / Math.max(1.0, chart == null ? 120.0 : chart.bpm);
    }
    /**
     * Time grows upward from y = contentH - topPad, and points below the baseline clamp to 0.
     * Example: with contentH 10690, topPad 50 and 280 px/s, y = 10080 gives (10640 - 10080) / 280
     * = 2 s.
     */
    private double timeAtY(float y) {
        double t = (contentH - topPad - y) / pxPerSec;
        return Math.max(0, t);
    }
    /**
     * Inverse of timeAtY without clamping, so negative times land below the baseline.
     */
    private float  yAtTime(double t){ return contentH - topPad - (float)(pxPerSec * t); }
    public  float  yForTime(double t){ return yAtTime(t); } // 供外部使用
    /**
     * Splits the track into equal lanes and clamps the result to 0..cols-1. Example: with the left
     * edge at 44, width 496 and 4 lanes, x = 300 gives (300 - 44) / 124 = 2.06, so column 2.
     */
    private int    colAtX(float x) {
        int cols = Math.max(1, chart == null ? 4 : chart.columnCount);
        float trackW = trackEndX() - trackLeftX();
        int c = (int) ((x - trackLeftX()) / (trackW / cols));
        return Math.max(0, Math.min(cols - 1, c));
    }
    /** 按当前网格（gridDiv 等分一拍）四舍五入到最近的网格时间 */
    private double snapToGrid(double t) {
        double beat = beatSec();
        double step = beat / gridDiv;
        // Math.round rounds halves upward. For example, 0.0625 s is half a 0.125 s step and snaps
        // to 0.125.
        return Math.round(t / step) * step;
    }

    // ========= 触摸 =========
    @Override public boolean onTouchEvent(MotionEvent e) {
        // With no chart the touch is swallowed and nothing changes.
        if (chart == null) return true;
        float x = e.getX();
        // 轨道右侧区域：手动滚动父 ScrollView
        if (x >= trackEndX()) {
            // Right of the track the finger drives the parent's scroll by hand. Each move scrolls
            // the content along with the finger by the on-screen y change since the last event
            // (raw y, which the scroll itself does not shift), and the position is reset on up or
            // cancel.
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastScrollY = e.getRawY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (lastScrollY >= 0) {
                        float dy = e.getRawY() - lastScrollY;
                        lastScrollY = e.getRawY();
                        if (getParent() instanceof android.widget.ScrollView) {
                            ((android.widget.ScrollView) getParent()).scrollBy(0, -(int) dy);
                        }
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    lastScrollY = -1;
                    return true;
            }
            return true;
        }
        if (x < trackLeftX()) return true; // 标签区域不响应
        // Inside the track only the initial press acts. Moves and lifts are consumed without
        // effect, so dragging never creates notes.
        if (e.getActionMasked() != MotionEvent.ACTION_DOWN) return true;

        // The touch y is already in content coordinates, because the view is as tall as its
        // content and scrolls inside the parent.
        double t    = snapToGrid(timeAtY(e.getY()));
        int    col  = colAtX(x);

        switch (mode) {
            case MODE_TAP:
                if (slideMode) addSlide(x, t, Note.TAP);     // 自由模式单键
                else           addTap(col, t);
                break;
            case MODE_HOLD: {
                // A hold takes two presses. The first stores the snapped start and column, plus
                // the x percentage in free-fall; the second commits the note.
                if (holdStartTime == null) {
                    holdStartTime = t; holdStartCol = col;
                    holdStartX = slideMode ? xToPct(x) : -1f;
                } else {
                    double st = holdStartTime; int c0 = holdStartCol; float sx = holdStartX;
                    holdStartTime = null; holdStartX = -1;
                    // The end must be more than 0.05 s after the start. A second press on the same
                    // grid line or earlier cancels the hold and adds nothing. In free-fall the
                    // path starts at the first press's x and ends at the second's.
                    if (t > st + 0.05) {
                        if (slideMode) addSlideHold(sx, st, xToPct(x), t);
                        else           addHold(c0, st, t);
                    }
                }
                break;
            }
            // Drag notes (type 3) exist only in free-fall; in column mode this mode places an
            // ordinary tap.
            case MODE_DRAG:
                // 自由模式下添加拖键（类型 3），否则添加单键
                if (slideMode) addSlide(x, t, Note.DRAG);
                else           addTap(col, t);
                break;
            case MODE_DELETE: deleteAt(x, col, t); break;
            case MODE_SELECT:
                // The first press sets a zero-length selection. Later presses move only the end
                // and never below the start, so pressing earlier than the start leaves an empty
                // range.
                if (selectStart == null) { selectStart = t; selectEnd = t; }
                else { selectEnd = Math.max(t, selectStart); }
                break;
        }
        // Runs after every press in the track, including presses that changed nothing.
        sortNotes();
        chart.refreshDerived();
        requestLayout(); invalidate();
        return true;
    }

    private void addTap(int col, double t) {
        if (chart.notes == null) chart.notes = new ArrayList<>();
        // A tap within 0.08 s of a note in the same column, or inside a hold's span, is ignored,
        // so repeated presses do not stack notes.
        if (findNear(col, t, 0.08) != null) return;
        pushUndo();
        chart.notes.add(new Note(col, Note.TAP, t, t));
        Sfx.hit(getContext());
        dirty = true;
    }

    /** 自由落点单键：x 为 0~200 百分比 */
    private void addSlide(float x, double t, int type) {
        if (chart.notes == null) chart.notes = new ArrayList<>();
        float pct = xToPct(x);
        pushUndo();
        Note n = new Note(0, type, t, t);
        // Free-fall taps and drags skip the duplicate check that column taps use, so pressing
        // twice adds two notes.
        n.x    = Math.max(0, Math.min(200, pct));
        chart.notes.add(n);
        // Marks the chart free-fall even if it was in column mode.
        chart.freeFall = true;
        Sfx.hit(getContext());
        dirty = true;
    }

    /** X 像素 -> 0~200 百分比 */
    private float xToPct(float x) {
        float trackW = trackEndX() - trackLeftX();
        float rel    = x - trackLeftX();
        // Maps the track width onto 0–200; Math.max keeps a zero width from dividing by zero.
        // Example with width 496 starting at x 44: x = 292 gives 248 / 496 * 200 = 100.
        float pct    = rel / Math.max(trackW, 1) * 200f;
        return Math.max(0, Math.min(200, pct));
    }

    /** 百分比 -> Xpx 中心 */
    private float screenXForPct(float pct) {
        // Inverse of xToPct. Percentages outside 0–200 are clamped to the track edges.
        float p = Math.max(0, Math.min(1, pct / 200f));
        return trackLeftX() + p * (trackEndX() - trackLeftX());
    }

    /** 自由模式长按：路径由起点和终点两个点组成 */
    private void addSlideHold(float x1, double t1, float x2, double t2) {
        if (chart.notes == null) chart.notes = new ArrayList<>();
        // 起点附近已有音符则不添加
        if (findNearSlide(x1, t1, 0.08) != null) return;
        // The path has exactly two points with the recorded times. holdX is not clamped here, but
        // both values come from xToPct, which already keeps them in 0–200.
        pushUndo();
        Note n = new Note(0, Note.HOLD, t1, t2);
        n.x  = Math.max(0, Math.min(200, x1));
        n.holdX = new float[]{ x1, x2 };
        n.holdT = new double[]{ t1, t2 };
        chart.notes.add(n);
        chart.freeFall = true;
        Sfx.hit(getContext());
        dirty = true;
    }

    private void addHold(int col, double start, double end) {
        if (chart.notes == null) chart.notes = new ArrayList<>();
        pushUndo();
        chart.notes.add(new Note(col, Note.HOLD, start, end));
        Sfx.hit(getContext());
        dirty = true;
    }

    /**
     * The first match in list order wins. A note in the column counts if its hit time is within
     * tol; a hold (type 1) also counts anywhere from tol before its start to tol after its end.
     */
    private Note findNear(int col, double t, double tol) {
        if (chart.notes == null) return null;
        for (Note n : chart.notes) {
            if (n.column != col) continue;
            if (Math.abs(n.hitTime - t) <= tol) return n;
            // 长按音符：时间落在其区间内也算命中
            if (n.type == Note.HOLD
                && t >= n.hitTime - tol && t <= n.endTime + tol) return n;
        }
        return null;
    }

    /** 删除：自由模式按百分比位置查找，否则按列查找 */
    private void deleteAt(float x, int col, double t) {
        if (chart.notes == null) return;
        // Delete uses a wider 0.2 s window than placement and removes only the first match.
        Note hit = slideMode ? findNearSlide(xToPct(x), t, 0.2)
                             : findNear(col, t, 0.2);
        if (hit != null) {
            pushUndo();
            chart.notes.remove(hit);
            dirty = true;
        }
    }

    /** 自由模式下按百分比位置与时间查找音符 */
    private Note findNearSlide(float xpct, double t, double tol) {
        if (chart.notes == null) return null;
        for (Note n : chart.notes) {
            // Notes with a negative x have no free-fall position and are skipped.
            if (n.x < 0) continue;
            // For paths, the time must lie within the path's time span (±tol) and x is compared
            // with the path position from holdXAt at that time. Other notes need both x and hit
            // time close.
            if (n.type == Note.HOLD && n.holdX != null && n.holdX.length >= 2) {
                if (t < n.holdT[0] - tol) continue;
                if (t > n.holdT[n.holdT.length - 1] + tol) continue;
                float sx = n.holdXAt(t);
                // 12 of the 200 units is 6% of the track width on either side.
                if (Math.abs(sx - xpct) <= 12f) return n; // 横向容差 12（百分比单位）
            } else {
                if (Math.abs(n.x - xpct) > 12f) continue;
                if (Math.abs(n.hitTime - t) <= tol) return n;
            }
        }
        return null;
    }

    private void sortNotes() {
        if (chart.notes == null) return;
        // Collections.sort is stable, so notes with equal hit times keep their relative order.
        Collections.sort(chart.notes, new Comparator<Note>() {
            @Override public int compare(Note a, Note b) { return Double.compare(a.hitTime, b.hitTime); }
        });
    }

    // === 选区 ===
    public boolean hasSelection() {
        // A zero-length range, as right after the first select press, counts as no selection.
        return selectStart != null && selectEnd > selectStart;
    }
    public void copySelection() {
        // The clipboard is emptied before the check, so a copy that shows the hint leaves it
        // empty.
        clipboard.clear();
        if (!hasSelection() || chart == null || chart.notes == null) {
            toast(getContext().getString(R.string.editor_copy_hint));
            return;
        }
        double s = selectStart, e = selectEnd;
        for (Note n : chart.notes) {
            if (n.hitTime >= s && n.hitTime <= e) {
                // Uses the same relative-time scheme as copyByLock: times are stored relative to
                // selectStart, and selectStart goes into clipboardBase.
                Note c = new Note(n.column, n.type, n.hitTime - s, n.endTime - s);
                c.x  = n.x; c.size = n.size; c.sound = n.sound; c.vol = n.vol;
                if (n.holdX != null) c.holdX = n.holdX.clone();
                if (n.holdT != null) c.holdT = n.holdT.clone();
                if (n.slidePath != null) c.slidePath = new java.util.ArrayList<>(n.slidePath);
                clipboard.add(c);
            }
        }
        clipboardBase = s;
        toast(getContext().getResources().getString(R.string.editor_copied, clipboard.size()));
        flash(TILE_COPY_BG);
    }
    public void pasteAtPlayhead() {
        if (clipboard.isEmpty() || chart == null || chart.notes == null) {
            toast(getContext().getString(R.string.editor_paste_empty));
            return;
        }
        // The offset uses the stored playhead time lockTime, snapped, rather than the
        // scroll-derived lock line.
        double offset = snapToGrid(lockTime);
        int added = 0;
        // One snapshot covers the whole paste, as in pasteByLock.
        pushUndo();
        for (Note n : clipboard) {
            Note c = new Note(n.column, n.type, n.hitTime + offset, n.endTime + offset);
            c.x  = n.x; c.size = n.size; c.sound = n.sound; c.vol = n.vol;
            if (n.holdX != null) c.holdX = n.holdX.clone();
            if (n.holdT != null) c.holdT = n.holdT.clone();
            if (c.holdT != null) for (int i = 0; i < c.holdT.length; i++) c.holdT[i] += offset - clipboardBase;
            if (n.slidePath != null) c.slidePath = new java.util.ArrayList<>(n.slidePath);
            chart.notes.add(c);
            added++;
        }
        sortNotes();
        chart.refreshDerived();
        requestLayout(); invalidate();
        dirty = true;
        toast(getContext().getResources().getString(R.string.editor_pasted, added));
        flash(TILE_PASTE_BG);
    }
    /**
     * Clears only the selection range; the lock-line range and the clipboard stay.
     */
    public void clearSelection() {
        selectStart = null; selectEnd = -1; invalidate();
    }

    // ========= 画图 =========
    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        if (chart == null) return;

        // 可见区间：只绘制父 ScrollView 的可见区域 + 一点余量
        ScrollView sv = (getParent() instanceof ScrollView) ? (ScrollView) getParent() : null;
        // Drawing is limited to the scrolled-into-view band plus 40 dp above and below it. Without
        // a ScrollView parent, the whole view height is used.
        float topY = (sv != null ? sv.getScrollY() : 0) - 40 * density;
        float botY = (sv != null ? sv.getScrollY() + sv.getHeight() : getHeight()) + 40 * density;

        int   cols  = Math.max(1, chart.columnCount);
        float trackEndXFrame = trackEndX();
        float trackLeftXFrame = trackLeftX();
        float trackW = trackEndXFrame - trackLeftXFrame;
        double beat = beatSec();
        // The grid extends to at least 64 s (the 60 s floor plus 4 s), even for shorter charts.
        double end  = Math.max(chart.durationSec, Math.max(minDurationSec, 60)) + 4;

        // 标签栏背景
        c.drawRect(leftInset, 0, leftInset + labelW, getHeight(), pSelect);

        // 列线
        if (!slideMode) {
            // Draws cols + 1 lines, one at each lane edge.
            for (int ci = 0; ci <= cols; ci++) {
                float x = trackLeftXFrame + ci * (trackW / cols);
                c.drawLine(x, 0, x, getHeight(), pMeasure);
            }
        }

        // 按网格间隔绘线 & 拍序号
        double grid    = beat / gridDiv;
        // botY is lower on screen, so it maps to the earlier time n0, and the loop walks upward in
        // time from there. Example at 120 bpm with div 4: the grid is 0.125 s, so a 2.0–3.0 s band
        // gives k from 16 to 24.
        long   n0      = (long) Math.floor(Math.max(0, timeAtY(botY)) / grid);
        long   n1      = (long) Math.ceil (timeAtY(topY) / grid);
        for (long k = n0; k <= n1; k++) {
            double t = k * grid;
            if (t > end) break;
            float y = yAtTime(t);
            // Lines below the band are skipped, and the loop stops at the first line above it.
            if (y > botY) continue;
            if (y < topY) break;
            boolean isBeat = (k % gridDiv == 0);
            if (isBeat) {
                int beatIdx = (int)(k / gridDiv) + 1; // 1-based
                // Counting from beat 1, every fourth beat is drawn as a measure line, so a measure
                // is four beats. Example: k = 16 at div 4 is beat 5, a measure start.
                boolean isMeasure = (beatIdx % 4 == 1); // 小节第一拍
                c.drawLine(trackLeftXFrame, y, trackEndXFrame, y, isMeasure ? pMeasure : pBeat);
                // 拍序号（每拍只绘一次）
                c.drawText(String.valueOf(beatIdx),
                           leftInset + labelW / 2f, y + 4 * density, pLabel);
            } else {
                c.drawLine(trackLeftXFrame, y, trackEndXFrame, y, pBeat);
            }
        }

        if (hasSelection()) {
            // Times grow upward, so ye lies above ys.
            float ys = yAtTime(selectStart), ye = yAtTime(selectEnd);
            c.drawRect(trackLeftXFrame, ys, trackEndXFrame, ye, pSelect);
        }

        // 音符
        if (chart.notes != null) {
            for (Note n : chart.notes) {
                float px, rx, cx, ww;
                // Free-fall notes are centred on their x percentage with 80% of a lane's width.
                // Other notes fill their column minus 2 dp on each side.
                if (slideMode && n.x >= 0) {
                    float pct = Math.max(0, Math.min(1, n.x / 200f));
                    cx  = trackLeftXFrame + pct * trackW;
                    float colW = trackW / cols;
                    ww  = colW * 0.8f;
                    px = cx - ww/2;
                    rx = cx + ww/2;
                } else {
                    px = trackLeftXFrame + n.column * (trackW / cols) + 2 * density;
                    rx = trackLeftXFrame + (n.column + 1) * (trackW / cols) - 2 * density;
                }
                // Drag notes are drawn half as tall as taps. The type checks run in order, so a
                // type 3 note outside free-fall falls through to the last branch and is drawn from
                // hit time to end time.
                if (n.type == Note.DRAG && slideMode) {
                    float yc = yAtTime(n.hitTime);
                    float cxC = (px + rx)/2;
                    float ww2 = trackW/cols * 0.8f;
                    float hh = noteH * 0.5f;
                    c.drawRect(cxC - ww2/2, yc - hh, cxC + ww2/2, yc + hh, pDrag);
                } else if (n.type == Note.TAP) {
                    float y = yAtTime(n.hitTime);
                    c.drawRect(px, y - noteH/2, rx, y + noteH/2, pNote);
                } else if (slideMode && n.holdX != null && n.holdX.length >= 2) {
                    // 滑键路径：依次连接各路径点
                    float prevX = screenXForPct(n.holdX[0]);
                    float prevY = yAtTime(n.holdT[0]);
                    for (int k = 1; k < n.holdX.length; k++) {
                        float nx = screenXForPct(n.holdX[k]);
                        float ny = yAtTime(n.holdT[k]);
                        c.drawLine(prevX, prevY, nx, ny, pHoldPath);
                        prevX = nx; prevY = ny;
                    }
                    // 起点圆点：以透明度 0 绘制后恢复原透明度
                    int ha = pHold.getAlpha();
                    pHold.setAlpha(0);
                    c.drawCircle(screenXForPct(n.holdX[0]), yAtTime(n.holdT[0]), 5*density, pHold);
                    pHold.setAlpha(ha);
                } else {
                    // Holds span from hitTime at the bottom to endTime at the top.
                    float yTop = yAtTime(n.endTime);
                    float yBot = yAtTime(n.hitTime);
                    c.drawRect(px, yTop, rx, yBot, pHold);
                }
            }
        }

        // 长按起点预览
        if (holdStartTime != null) {
            // The preview stretches from the pending start to lockTime, which follows setLockTime
            // and not the scroll position.
            float yy = yAtTime(holdStartTime);
            float ye = yAtTime(lockTime);
            float cx, ww;
            float colW = trackW / cols;
            // In free-fall the preview is half as wide as in column mode.
            if (slideMode && holdStartX >= 0) {
                cx  = screenXForPct(holdStartX);
                ww  = colW * 0.4f;
            } else {
                cx  = trackLeftXFrame + (holdStartCol + 0.5f) * colW;
                ww  = colW * 0.8f;
            }
            c.drawRect(cx - ww/2, Math.min(yy, ye), cx + ww/2, Math.max(yy, ye), pPreview);
        }

        // 锁定线
        if (sv != null) {
            // Converts the lock line's screen y to content space, matching rawLockTime, so the
            // drawn line sits at the time currentLockTime snaps.
            float ly = sv.getScrollY() + getLockLineScreenY();
            c.drawLine(trackLeftXFrame, ly, trackEndXFrame, ly, pLock);
            // 起止线 + 范围高亮
            if (lockStart != null) {
                float ys = yAtTime(lockStart);
                c.drawLine(trackLeftXFrame, ys, trackEndXFrame, ys, pLockStart);
            }
            if (lockEnd != null) {
                float ye = yAtTime(lockEnd);
                c.drawLine(trackLeftXFrame, ye, trackEndXFrame, ye, pLockEnd);
            }
            if (lockStart != null && lockEnd != null) {
                float ys = yAtTime(lockStart);
                float ye = yAtTime(lockEnd);
                c.drawRect(trackLeftXFrame, Math.min(ys,ye), trackEndXFrame, Math.max(ys,ye), pLockRange);
            }
            // 播放头时间标签
            pLabel.setTextSize(12f * density);
            // The text size is set on the shared label paint and never reset, so beat numbers on
            // later frames also use 12 dp. The label shows lockTime, not the lock line's time.
            c.drawText(String.format(Locale.US, "%.2fs", lockTime), trackEndXFrame - 40*density, ly - 4*density, pLabel);
        }

        // 复制/粘贴 闪动效果（如有）
        if (flashUntilMs > System.currentTimeMillis()) {
            pFlash.setColor(flashColor);
            c.drawRect(trackLeftXFrame, 0, trackEndXFrame, getHeight(), pFlash);
            // Keeps requesting frames while the flash is active; once the time has passed, nothing
            // reposts.
            postInvalidateDelayed(50);
        }
    }
}

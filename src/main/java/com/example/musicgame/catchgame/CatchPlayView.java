/*
 * Runs an osu!catch-style play screen as a custom View. A self-reposting frame callback
 * invalidates the view every vsync, and each onDraw reads the song time from the PcmPlayer through
 * AudioClock, lazily rebuilds geometry and the static background bitmap, advances judgement in
 * update, and then draws the catcher, notes, effects and HUD. All mutable game state is guarded by
 * one lock that is shared by the setters, the touch handler and the draw pass. The expected call
 * order is setChart, then startGame, with pauseGame, resumeGame and stopGame controlling the loop.
 * Touch drags move a target x, which update chases at a rate-limited speed.
 */
package com.example.musicgame.catchgame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.example.musicgame.AccuracyStats;
import com.example.musicgame.AudioClock;
import com.example.musicgame.Chart;
import com.example.musicgame.Note;
import com.example.musicgame.PcmPlayer;
import com.example.musicgame.R;
import com.example.musicgame.Sfx;

import java.util.ArrayList;
import java.util.List;

/**
 * osu!catch（接水果）判定与绘制。
 *
 * - 水果（kind 0）：落到判定线时碗在范围内即接住，否则脱靶。
 * - 糖水（kind 1）：沿滑条轨迹采样 6 个点依次判定，起点记 fruit、中段记 drop、终点记 tiny，漏接断连击。
 * - 香蕉（kind 2）：时段内触屏（或 AUTO）逐帧计数，结束时计数超过 4 记为接住。
 * 碗由触屏横向拖动控制。
 */
public class CatchPlayView extends View {

    /**
     * Receives score updates after every judgement and a single end-of-play signal. onFinish can
     * arrive inside the draw lock (life-mode failure via loseHp) or after the lock is released
     * (song end via maybeFinish).
     */
    public interface Listener {
        void onScore(int score, int combo, int maxCombo);

        void onFinish();
    }

    /**
     * Fallback combo palette, used until a chart supplies its own colours. Indices wrap via
     * comboIndex, and tinted sprites are cached for at most the first 8 entries.
     */
    private static final int[] DEFAULT_COLORS = {
            0xFF5FC8FF, 0xFF8CE99A, 0xFFFFD24D, 0xFFFFA94D, 0xFFFF7A9C, 0xFFB39DFF
    };

    /**
     * Life-mode HP changes: a fruit-grade catch restores HP_HIT_HIGH, other catches restore
     * HP_HIT, and a rejected note costs HP_MISS. hp is kept within 0..1.
     */
    private static final float HP_HIT = 0.01f;
    private static final float HP_HIT_HIGH = 0.018f;
    private static final float HP_MISS = 0.08f;

    // 判定结果编码（fruit/drop/tiny/miss）。
    private static final int J_FRUIT = 0;
    private static final int J_DROP = 1;
    private static final int J_TINY = 2;
    private static final int J_MISS = 3;

    /**
     * Guards every field touched by both the UI-side setters or touch input and onDraw.
     */
    private final Object lock = new Object();

    private List<Note> notes;
    private Chart chart;
    private PcmPlayer player;
    private Listener listener;
    /**
     * Starts true so nothing is judged before startGame. It is volatile because isPaused reads it
     * without the lock.
     */
    private volatile boolean paused = true;
    /**
     * Decides whether frameTick reposts itself; only stopGame clears it.
     */
    private volatile boolean running;
    /**
     * Combines the player's reported position with the paused flag to produce the song time used
     * for both falling and judgement.
     */
    private final AudioClock aClock = new AudioClock();
    /**
     * Once set, update and maybeFinish stop, touch input is ignored and the screen is dimmed. Only
     * setChart and startGame clear it.
     */
    private volatile boolean finished = false;
    private boolean autoMode = false;
    private boolean mirror = false;
    private boolean upsideDown = false;
    private boolean lifeMode = false;   // 生命值模式：失误扣血，血量归零即失败
    private boolean hidden = false;
    /**
     * Subtracted from the audio position, so a positive offset makes notes reach the line later
     * relative to the music.
     */
    private double offsetSec = 0;
    private float speedMul = 1.0f;
    private float catcherSens = 1.0f;   // 碗灵敏度乘数
    private float hp = 1f;              // 生命值（生命值模式）
    private volatile boolean failed = false; // 生命值模式下已失败

    private int score = 0;
    private int combo = 0, maxCombo = 0;
    private final AccuracyStats stats = new AccuracyStats();
    private int cFruit = 0, cDrop = 0, cTiny = 0, cMiss = 0;

    private Bitmap bmpFruit, bmpCatcher, bmpBg;

    /**
     * Start at 1 so nothing divides by zero before layout. buildStaticLayer skips work while
     * either is still 1.
     */
    private int W = 1, H = 1;
    private float density = 1f;
    private float fieldL, fieldT, fieldW, fieldH;   // 4:3 游戏有效区域
    private float judgeY;                            // 判定线（碗中心 y）
    private float fruitR;                            // 水果半径
    private float catcherW;                          // 碗宽

    /**
     * Recomputed by recomputeTiming from speedMul. It is the time a note needs to travel from the
     * field top to judgeY.
     */
    private double fallTime = 1.05;                  // 水果从顶到线秒数（按 speed）
    /**
     * Screen-pixel x values, where -1 means unset. update clamps an unset catcherX to the left
     * edge of the field, and a negative catcherTarget disables chasing until a touch or AUTO sets
     * it.
     */
    private float catcherX = -1, catcherTarget = -1, lastTouchX = -1;
    private boolean touchActive = false;
    /**
     * Song time of the previous update. -1 makes the first step a default 1/60 s.
     */
    private double lastTick = -1;

    /**
     * Cleared by setChart, setMirror and size changes so bufX is rebuilt with the current mirror
     * flag and field size.
     */
    private boolean geomReady = false;
    private float[] bufX;                            // 水果/香蕉中心 x
    private Path[] sliderPaths;                      // 糖水滑条轨迹 Path（按碗坐标 x=绝对px）

    /**
     * Forces buildStaticLayer on the next draw after the background, chart or size changes.
     */
    private boolean staticDirty = true;
    private Bitmap staticLayer;
    /**
     * Colour-multiplied copies of the fruit sprite, indexed by combo colour modulo min(8, palette
     * length).
     */
    private Bitmap[] tintFruit = new Bitmap[8];
    private int[] comboColors = DEFAULT_COLORS;

    /**
     * Expanding-ring hit effects, capped at 14 entries and expired after 300 ms in drawFxs.
     */
    private final List<Fx> fxs = new ArrayList<>();
    private static class Fx { float x, y; int color; long start; }

    private final Paint pSprite = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint pFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pRing = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pHud = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pHudSub = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pDim = new Paint();
    private final Paint pSolid = new Paint();
    private final Rect srcRect = new Rect();
    private final RectF dstRect = new RectF();

    /**
     * Each vsync this invalidates the view and schedules itself again until running is false.
     * startGame and resumeGame remove any pending copy first, so only one chain exists.
     */
    private final Runnable frameTick = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            invalidate();
            postOnAnimation(this);
        }
    };

    public CatchPlayView(Context c) { super(c); init(c); }
    public CatchPlayView(Context c, AttributeSet a) { super(c, a); init(c); }

    /**
     * Sets paint styles once, decodes the fruit and catcher sprites, and builds fruit tints for
     * the default palette.
     */
    private void init(Context c) {
        density = c.getResources().getDisplayMetrics().density;
        setFocusable(true);
        setLayerType(LAYER_TYPE_HARDWARE, null);
        pRing.setStyle(Paint.Style.STROKE);
        pText.setTextAlign(Paint.Align.CENTER);
        pText.setFakeBoldText(true);
        pHud.setTextAlign(Paint.Align.LEFT);
        pHud.setFakeBoldText(true);
        pHud.setColor(0xFFFFFFFF);
        pHudSub.setTextAlign(Paint.Align.LEFT);
        pHudSub.setColor(0xB0AFC0D6);
        pDim.setColor(0xAA000000);
        bmpFruit = getRes(R.drawable.osu_hitcircle);
        bmpCatcher = getRes(R.drawable.osu_sliderball);
        rebuildTints();
    }

    /**
     * Returns null on any decode failure. drawFruitAt falls back to a filled circle when no fruit
     * bitmap is available.
     */
    private Bitmap getRes(int id) { try { return BitmapFactory.decodeResource(getResources(), id); } catch (Exception e) { return null; } }

    private void rebuildTints() {
        // Only slots for the current palette are rewritten. Slots beyond a shorter palette are
        // never indexed, because drawFruitAt wraps by the palette length.
        for (int i = 0; i < comboColors.length && i < 8; i++) tintFruit[i] = tint(bmpFruit, comboColors[i]);
    }

    /**
     * MULTIPLY scales each sprite pixel by the colour, so white areas take on the colour and dark
     * areas stay dark. Returns null for a null source and the untinted source on any failure.
     */
    private static Bitmap tint(Bitmap src, int color) {
        if (src == null) return null;
        try {
            Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(out);
            Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
            p.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
            cv.drawBitmap(src, 0, 0, p);
            return out;
        } catch (Exception e) { return src; }
    }

    public void setListener(Listener l) { this.listener = l; }

    /**
     * Swaps the chart, notes and player, adopts the chart's combo colours, and resets scores and
     * cached geometry. Play stays paused until startGame. notes holds the chart's own list object,
     * so judgement flags are written into the chart's notes.
     */
    public void setChart(Chart newChart, PcmPlayer newPlayer) {
        synchronized (lock) {
            this.chart = newChart;
            this.notes = newChart == null ? null : newChart.notes;
            this.player = newPlayer;
            // A missing or empty chart palette keeps whichever palette was active before.
            if (newChart != null && newChart.comboColors != null && !newChart.comboColors.isEmpty()) {
                int[] arr = new int[newChart.comboColors.size()];
                for (int i = 0; i < arr.length; i++) arr[i] = newChart.comboColors.get(i);
                comboColors = arr; rebuildTints();
            }
            geomReady = false; staticDirty = true;
            resetStats(); finished = false; paused = true;
        }
    }

    public void setBackground(Bitmap bg) { synchronized (lock) { bmpBg = bg; staticDirty = true; } }
    public void setOffset(double off) { synchronized (lock) { offsetSec = off; } }
    /**
     * For example, a speed of 2.0 gives a fallTime of 1.05 / 2 = 0.525 s.
     */
    public void setSpeed(float mul) { synchronized (lock) { speedMul = Math.max(0.4f, Math.min(5f, mul)); recomputeTiming(); } }
    /** 调碗灵敏度（乘数，1=默认，限制在 0.6~2.4）。 */
    public void setCatcherSensitivity(float v) { synchronized (lock) { catcherSens = Math.max(0.6f, Math.min(2.4f, v)); } }
    public float getCatcherSensitivity() { synchronized (lock) { return catcherSens; } }
    public void setAutoMode(boolean enabled) { synchronized (lock) { this.autoMode = enabled; } }
    /**
     * Invalidates geometry because bufX caches mirrored x positions.
     */
    public void setMirror(boolean enabled) { synchronized (lock) { this.mirror = enabled; geomReady = false; } }
    public void setUpsideDown(boolean enabled) { synchronized (lock) { this.upsideDown = enabled; } }
    public void setHidden(boolean enabled) { synchronized (lock) { this.hidden = enabled; } }
    /**
     * Refills hp and clears failure immediately, even in the middle of a song.
     */
    public void setLifeMode(boolean enabled) { synchronized (lock) { this.lifeMode = enabled; hp = 1f; failed = false; } }
    public boolean isAutoMode() { return autoMode; }

    /**
     * Clears each note's judgement state and all stats, rewinds and starts the player outside the
     * lock, and then starts the frame chain. Player exceptions are swallowed, so the loop still
     * starts if audio fails.
     */
    public void startGame() {
        synchronized (lock) {
            resetStats();
            if (notes != null) for (Note n : notes) { n.judged = false; n.missed = false; n.holding = false; n.hitCount = 0; }
            fxs.clear();
            catcherX = -1; catcherTarget = -1; finished = false;
            paused = false;
        }
        if (player != null) {
            try { player.seekTo(0); player.start(); } catch (Exception ignored) {}
        }
        running = true;
        removeCallbacks(frameTick); postOnAnimation(frameTick);
    }

    /**
     * Stops judgement and audio only. The frame chain keeps running and redraws the frozen state.
     */
    public void pauseGame() {
        synchronized (lock) { paused = true; }
        if (player != null) { try { player.pause(); } catch (Exception ignored) {} }
    }

    public void resumeGame() {
        // Returns early after the game has finished, so a failed or completed run cannot be
        // resumed.
        synchronized (lock) { if (finished) return; paused = false; }
        if (player != null) { try { player.start(); } catch (Exception ignored) {} }
        running = true;
        removeCallbacks(frameTick); postOnAnimation(frameTick);
    }

    public boolean isPaused() { return paused; }
    public int getScore() { synchronized (lock) { return score; } }
    public int getCombo() { synchronized (lock) { return combo; } }
    public AccuracyStats getStats() { return stats; }
    public float getSpeed() { synchronized (lock) { return speedMul; } }
    public int getMaxCombo() { synchronized (lock) { return maxCombo; } }
    public int getCountFruit() { synchronized (lock) { return cFruit; } }
    public int getCountDrop() { synchronized (lock) { return cDrop; } }
    public int getCountTiny() { synchronized (lock) { return cTiny; } }
    public int getCountMiss() { synchronized (lock) { return cMiss; } }
    public double getAccuracy() { return stats.accuracy(); }

    /**
     * Ends the frame chain without touching audio or the paused flag.
     */
    public void stopGame() { running = false; removeCallbacks(frameTick); }

    private void resetStats() {
        // Callers already hold the lock.
        score = 0; combo = 0; maxCombo = 0; cFruit = cDrop = cTiny = cMiss = 0;
        hp = 1f; failed = false;
        // Resetting lastTick makes the next update use the default 1/60 s step instead of a jump
        // measured from an old time.
        lastTick = -1; stats.reset();
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        synchronized (lock) {
            // For a 1920x1080 view: maxH is 1036.8 and fw is 1382.4, which fits within maxW
            // 1881.6, so the field is 1382.4x1036.8 at left 268.8, top 21.6.
            W = Math.max(1, w); H = Math.max(1, h);
            // 4:3 游戏区居中
            float maxH = H * 0.96f, maxW = W * 0.98f;
            float fh = maxH, fw = fh * 4f / 3f;
            if (fw > maxW) { fw = maxW; fh = fw * 3f / 4f; }
            fieldW = fw; fieldH = fh;
            fieldL = (W - fw) / 2f; fieldT = (H - fh) / 2f;
            // The judgement line sits at 86% of the field height.
            judgeY = fieldT + fieldH * 0.86f;
            // The radius shrinks linearly with chart.osuCS, using 5 when no chart is set. For
            // example, CS 4 gives 54.4 - 17.92 = 36.48 units, which is then scaled by fieldW/512
            // and by 0.62.
            float osuR = 54.4f - 4.48f * (chart == null ? 5f : chart.osuCS);
            fruitR = (fieldW / 512f) * osuR * 0.62f;
            // The catcher is 4.2 fruit radii wide; catch tolerances in update are fractions of
            // this width.
            catcherW = fruitR * 4.2f;
            recomputeTiming();
            geomReady = false; staticDirty = true;
        }
    }

    /**
     * Applies a floor of 0.28 s that takes effect above 3.75x. For example, speed 5 gives 0.21 s,
     * which is raised to 0.28 s.
     */
    private void recomputeTiming() {
        double baseFall = 1.05;
        fallTime = Math.max(0.28, baseFall / Math.max(0.4f, speedMul));
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        boolean flip;
        synchronized (lock) { flip = upsideDown; }
        // Upside-down mode rotates the whole canvas 180° around the view centre. The finally block
        // restores the canvas even if drawing throws, and onTouchEvent mirrors x to match.
        if (flip) {
            c.save();
            c.rotate(180f, W / 2f, H / 2f);
        }
        try {
            double songTime;
            synchronized (lock) {
                songTime = currentSongTime();
                prepareGeometry();
                if (staticDirty) buildStaticLayer();
                // Judgement is driven from the draw pass, so it advances once per frame and stops
                // while paused or finished.
                if (!paused && !finished) update(songTime);
                if (staticLayer != null && !staticLayer.isRecycled()) c.drawBitmap(staticLayer, 0, 0, null);
                else c.drawColor(0xFF0B0E15);
                drawCatcher(c, songTime);
                drawFruits(c, songTime);
                drawFxs(c);
                drawHud(c, songTime);
                if (finished) c.drawRect(0, 0, W, H, pDim);
            }
            if (!paused && !finished) maybeFinish(songTime);
        } finally {
            if (flip) c.restore();
        }
    }

    /**
     * Renders a cover-scaled background, a dark overlay, the judgement line and the shaded area
     * below it into a full-size bitmap. If allocation fails, staticLayer becomes null and onDraw
     * fills a solid colour instead. The old bitmap is recycled only after the new one has been
     * assigned.
     */
    private void buildStaticLayer() {
        if (W <= 1 || H <= 1) return;
        Bitmap layer = null;
        try {
            layer = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(layer);
            if (bmpBg != null) {
                float bw = bmpBg.getWidth(), bh = bmpBg.getHeight();
                // Cover scaling example: a 1280x720 image on a 1920x1200 view takes max(1.5,
                // 1.667) = 1.667, giving 2133x1200 at left -106.7, cropped equally on both sides.
                float scale = Math.max(W / bw, H / bh);
                float dw = bw * scale, dh = bh * scale;
                float left = (W - dw) / 2f, top = (H - dh) / 2f;
                srcRect.set(0, 0, (int) bw, (int) bh);
                dstRect.set(left, top, left + dw, top + dh);
                cv.drawBitmap(bmpBg, srcRect, dstRect, pSprite);
            } else cv.drawColor(0xFF0B0E15);
            cv.drawColor(0x9E0A0E16);
            // 判定线
            Paint line = new Paint(Paint.ANTI_ALIAS_FLAG); line.setColor(0x66FFFFFF); line.setStrokeWidth(2f * density);
            cv.drawLine(fieldL, judgeY, fieldL + fieldW, judgeY, line);
            // 细微区域底色
            Paint pad = new Paint(); pad.setColor(0x22000000);
            cv.drawRect(fieldL, judgeY, fieldL + fieldW, fieldT + fieldH, pad);
        } catch (Exception | OutOfMemoryError e) { layer = null; }
        if (staticLayer != null && staticLayer != layer && !staticLayer.isRecycled()) staticLayer.recycle();
        staticLayer = layer;
        staticDirty = false;
    }

    // ============================== 绘制 ==============================
    // 百分比坐标（0~200）转屏幕 x（4:3 区，已考虑 mirror）
    private float sx(float pct) {
        // Maps 0..200 onto the field width, inset by one fruit radius on each side so fruit at the
        // extremes stay inside. With fieldL 268.8, fieldW 1382.4 and fruitR 20, pct 100 maps to
        // 268.8 + 20 + 0.5 × 1342.4 = 960.
        float p = mirror ? (200f - pct) : pct;
        return fieldL + fruitR + (p / 200f) * (fieldW - fruitR * 2f);
    }

    // 按 hitTime 与当前 songTime 算 y（从顶部匀速落向判定线；落线时刻恰 songTime==hitTime）
    private float syFor(double hitTime, double songTime) {
        // Position is linear in time: prog is 0 exactly fallTime before hitTime and 1 at hitTime,
        // and it keeps growing past the line. With fallTime 1.05, a note 0.525 s early is halfway
        // between the top and judgeY.
        double dt = hitTime - songTime;           // >0 未到线
        double prog = 1.0 - (dt / fallTime);      // 0 顶部 → 1 判定线
        float top = fieldT + fruitR;
        return (float) (top + (judgeY - top) * prog);
    }

    /**
     * Draws the catcher centred on judgeY, catcherW wide and 1.5 fruit radii tall, outlined and
     * marked in the first combo colour. Nothing is drawn while catcherX is still unset.
     */
    private void drawCatcher(Canvas c, double songTime) {
        if (catcherX < 0) return;
        int col = comboColors[0];
        float w = catcherW, h = fruitR * 1.5f;
        // 碗（圆角矩形）
        pFill.setColor(0xFFEAF4FF);
        dstRect.set(catcherX - w / 2, judgeY - h / 2, catcherX + w / 2, judgeY + h / 2);
        c.drawRoundRect(dstRect, h / 2, h / 2, pFill);
        pRing.setColor(withAlpha(col, 235)); pRing.setStrokeWidth(3.2f * density);
        c.drawRoundRect(dstRect, h / 2, h / 2, pRing);
        pFill.setColor(withAlpha(col, 120));
        float gw = w * 0.42f;
        dstRect.set(catcherX - gw / 2, judgeY - h * 0.22f, catcherX + gw / 2, judgeY + h * 0.22f);
        c.drawRoundRect(dstRect, h * 0.22f, h * 0.22f, pFill);
    }

    private void drawFruits(Canvas c, double songTime) {
        // Requires notes sorted by hitTime. The two lowerBound calls limit drawing to notes
        // hitting between 12 s ago and fallTime + 0.15 s ahead; as in update, the long look-back
        // keeps long juice streams and bananas drawn until their end.
        if (notes == null || bufX == null) return;
        // 仅绘制可见窗口
        int to = lowerBound(songTime + fallTime + 0.15);
        int from = lowerBound(songTime - 12.0);   // 留给糖水尾巴/香蕉
        if (to > notes.size()) to = notes.size();
        for (int i = from; i < to; i++) {
            Note n = notes.get(i);
            if (n.missed) continue;
            if (n.kind == 2) { drawBananas(c, n, songTime); continue; }   // 香蕉
            if (n.kind == 1) { drawJuice(c, i, n, songTime); continue; }   // 糖水
            if (n.judged) continue;
            // Hidden mode removes plain fruit during the last 0.18 s before they reach the line.
            if (hidden && n.kind == 0 && n.hitTime - songTime < 0.18) continue;
            float x = bufX[i], y = syFor(n.hitTime, songTime);
            if (y < fieldT - fruitR || y > judgeY + fruitR * 2) continue;
            drawFruitAt(c, x, y, fruitR, comboIndex(n));
        }
    }

    private void drawFruitAt(Canvas c, float x, float y, float r, int ci) {
        // ci wraps by min(8, palette length) to stay within the cached tints. A missing tint falls
        // back to the plain sprite, and a missing sprite falls back to a filled circle.
        Bitmap bmp = tintFruit[ci % Math.min(8, comboColors.length)];
        if (bmp == null) bmp = bmpFruit;
        if (bmp != null) {
            srcRect.set(0, 0, bmp.getWidth(), bmp.getHeight());
            dstRect.set(x - r, y - r, x + r, y + r);
            c.drawBitmap(bmp, srcRect, dstRect, pSprite);
        } else { pFill.setColor(comboColors[ci % comboColors.length]); c.drawCircle(x, y, r, pFill); }
    }

    // 糖水串：从轨迹采样一串水滴沿线下落（接住一个加一点连击）
    private void drawJuice(Canvas c, int i, Note n, double songTime) {
        // 已判定的糖水不再绘制
        if (n.judged) return;
        // Samples six drops at evenly spaced times from hitTime to endTime, with the span forced
        // to at least 0.08 s; each drop falls on its own schedule. For hitTime 10 and endTime 11,
        // the drops are due at 10.0, 10.2, … 11.0 s.
        double dur = Math.max(0.08, n.endTime - n.hitTime);
        int drops = 5;                                  // 共 drops+1 个采样点（起点~终点）
        for (int k = 0; k <= drops; k++) {
            double t = n.hitTime + dur * k / drops;
            // Skips drops not yet inside the fall window, and drops more than 0.25 s past their
            // time.
            if (t - songTime > fallTime || songTime - t > 0.25) continue;
            float pct = pathXAt(n, (float) k / drops);
            float x = sx(pct);
            float y = syFor(t, songTime);
            if (y < fieldT - fruitR || y > judgeY + fruitR * 2) continue;
            // Only the end drops are drawn at near full size; the middle drops are about half
            // size.
            float r = (k == 0 || k == drops) ? fruitR * 0.86f : fruitR * 0.52f;
            drawFruitAt(c, x, y, r, comboIndex(n));
        }
    }

    // 香蕉：在窗口内显示一簇旋转水果
    private void drawBananas(Canvas c, Note n, double songTime) {
        // Decorative only: eight fruits orbit an ellipse in the upper field. The angle comes from
        // uptime, not song time, so they keep spinning while paused. Drawn from 0.6 s before to
        // 0.2 s after the banana span.
        if (songTime < n.hitTime - 0.6 || songTime > n.endTime + 0.2) return;
        float cx = fieldL + fieldW / 2f, cy = (fieldT + judgeY) / 2f;
        float rr = Math.min(fieldW, judgeY - fieldT) * 0.30f;
        long ms = SystemClock.uptimeMillis();
        for (int k = 0; k < 8; k++) {
            double ang = ms / 420.0 + k * Math.PI / 4;
            float x = (float) (cx + Math.cos(ang) * rr), y = (float) (cy + Math.sin(ang) * rr * 0.6);
            drawFruitAt(c, x, y, fruitR * 0.6f, k % comboColors.length);
        }
        pRing.setStrokeWidth(3 * density); pRing.setColor(0x66FFD24D);
        c.drawCircle(cx, cy, rr, pRing);
    }

    private void drawFxs(Canvas c) {
        long now = SystemClock.uptimeMillis();
        for (int i = fxs.size() - 1; i >= 0; i--) {
            Fx f = fxs.get(i);
            // Iterates backwards so removing expired effects does not skip the next one. p runs
            // from 0 to 1 over 300 ms, growing the ring to 1.9 radii while it fades and thins.
            float p = (now - f.start) / 300f;
            if (p >= 1f) { fxs.remove(i); continue; }
            pRing.setColor(f.color); pRing.setAlpha((int) ((1f - p) * 200));
            pRing.setStrokeWidth((1f - p) * 6 * density + 1.5f);
            c.drawCircle(f.x, f.y, fruitR * (1f + 0.9f * p), pRing);
        }
        pRing.setAlpha(255);
    }

    private void drawHud(Canvas c, double songTime) {
        // Draws a top progress bar whose filled width is songTime / durationSec, clamped to 0..1.
        // The bar is omitted when the chart has no duration.
        double dur = chart != null ? chart.durationSec : 0;
        if (dur > 0) {
            float prog = (float) Math.max(0, Math.min(1, songTime / dur));
            pSolid.setColor(0x55FFFFFF); c.drawRect(0, 0, W, 3.5f * density, pSolid);
            pSolid.setColor(0xFFFFD24D); c.drawRect(0, 0, W * prog, 3.5f * density, pSolid);
        }
        if (autoMode) {
            pHudSub.setColor(0xFF7FE3A0); pHudSub.setTextSize(13 * density);
            c.drawText("AUTO", 24 * density, 74 * density, pHudSub);
            pHudSub.setColor(0xB0AFC0D6);
        }
    }

    // ============================== 几何预计算 ==============================
    private void prepareGeometry() {
        // Caches each note's screen x from its 0..200 x, reallocating the buffers only when the
        // note count changes. Skipped until layout gives the field a positive width.
        if (geomReady || notes == null || fieldW <= 0) return;
        int n = notes.size();
        if (bufX == null || bufX.length != n) { bufX = new float[n]; sliderPaths = new Path[n]; }
        for (int i = 0; i < n; i++) {
            Note nt = notes.get(i);
            bufX[i] = sx(nt.x);
            if (nt.sliderX != null && nt.sliderY != null && nt.sliderX.length >= 2) {
                Path p = new Path();
                p.moveTo(sx(nt.sliderX[0]), 0);
                for (int k = 1; k < nt.sliderX.length; k++) p.lineTo(sx(nt.sliderX[k]), 0);
                sliderPaths[i] = p;
            } else sliderPaths[i] = null;
        }
        geomReady = true;
    }

    /**
     * Java's % keeps the sign of a negative comboIndex, so such values are mapped to 0.
     */
    private int comboIndex(Note n) { int idx = n.comboIndex % Math.max(1, comboColors.length); return idx < 0 ? 0 : idx; }

    // 沿滑条轨迹（百分比坐标的分段折线，不含 repeat 反向）取进度 f 的 x（百分比）
    private float pathXAt(Note n, float f) {
        if (n.sliderX == null || n.sliderX.length < 2) return n.x;
        f = Math.max(0f, Math.min(1f, f));
        float total = 0;
        for (int i = 1; i < n.sliderX.length; i++) total += Math.abs(n.sliderX[i] - n.sliderX[i - 1]);
        // A zero total means every point shares one x, so the start x is returned.
        if (total <= 0) return n.sliderX[0];
        // Distance is measured horizontally only. For sliderX {0, 100, 50}: total is 150, and f
        // 0.8 gives a target of 120. That lies 20 into the 50-long second segment, so lf is 0.4
        // and the result is 100 - 50 × 0.4 = 80.
        float target = f * total, acc = 0;
        for (int i = 1; i < n.sliderX.length; i++) {
            float seg = Math.abs(n.sliderX[i] - n.sliderX[i - 1]);
            if (acc + seg >= target) {
                float lf = seg <= 0 ? 0 : (target - acc) / seg;
                return n.sliderX[i - 1] + (n.sliderX[i] - n.sliderX[i - 1]) * lf;
            }
            acc += seg;
        }
        return n.sliderX[n.sliderX.length - 1];
    }

    /**
     * Returns the first index whose hitTime is at least t, or the list size if there is none.
     */
    private int lowerBound(double t) {
        if (notes == null) return 0;
        int lo = 0, hi = notes.size();
        while (lo < hi) { int mid = (lo + hi) >>> 1; if (notes.get(mid).hitTime < t) lo = mid + 1; else hi = mid; }
        return lo;
    }

    private void update(double songTime) {
        if (notes == null) return;
        // Clamps the song-time step to 1..50 ms, so a seek or stall cannot fling the catcher
        // across the field.
        double dt = lastTick < 0 ? 1.0 / 60 : Math.max(0.001, Math.min(0.05, songTime - lastTick));
        lastTick = songTime;

        // 碗平滑移动（逐帧限速）
        if (catcherTarget >= 0) {
            float dx = catcherTarget - catcherX;
            // Top speed is 2.3 field widths per second times catcherSens. With fieldW 1382.4,
            // sensitivity 1 and dt 1/60, that is about 53 px per frame, rising to 127 px when the
            // gap exceeds 55% of the field.
            float maxStep = (float) (fieldW * 2.3f * catcherSens * dt);
            if (autoMode) maxStep = Math.abs(dx);                    // 自动直接对齐
            else if (Math.abs(dx) > fieldW * 0.55f) maxStep *= 2.4f; // 甩屏快速跟随
            if (Math.abs(dx) <= maxStep) catcherX = catcherTarget; else catcherX += Math.signum(dx) * maxStep;
        }
        // 碗限制在游戏区内
        if (catcherX < fieldL + catcherW / 2) catcherX = fieldL + catcherW / 2;
        if (catcherX > fieldL + fieldW - catcherW / 2) catcherX = fieldL + fieldW - catcherW / 2;

        if (autoMode) doAuto(songTime);

        // Scans notes hitting between 12 s ago and 20 ms ahead. The long look-back keeps long
        // juice streams and bananas in range while they are still being judged. Notes not yet due
        // are skipped by the hitTime check below.
        int to = lowerBound(songTime + 0.02);
        int from = lowerBound(songTime - 12.0);
        for (int i = from; i < to && i < notes.size(); i++) {
            Note n = notes.get(i);
            if (n.judged || n.missed) continue;
            if (songTime >= n.hitTime) {
                // A plain fruit first reached more than 0.6 s late, for example after a stall, is
                // rejected without checking the catcher.
                if (n.kind == 0 && songTime - n.hitTime > 0.6) {
                    reject(n, bufX[i]);                      // 过线太久未判定 → 脱靶
                } else if (n.kind == 1) {
                    // 糖水本质是“串状水果”：沿轨迹逐点采样，接到一个加一点连击。
                    double dur = Math.max(0.08, n.endTime - n.hitTime);
                    int drops = 5;
                    int need = drops + 1;                  // 共 6 个采样点（起点~终点）
                    if (n.hitCount < need && songTime >= n.hitTime) {
                        // 按已过时间补算应判定的点
                        int should = (int) Math.min(need, Math.floor((songTime - n.hitTime) / dur * drops) + 1);
                        while (n.hitCount < should) {
                            int k = n.hitCount;
                            float pct = pathXAt(n, k / (float) drops);
                            float fx = sx(pct);
                            // The end drops need the catcher within 0.6 catcher widths; middle
                            // drops allow 0.78.
                            float tol = (k == 0 || k == drops) ? catcherW * 0.60f : catcherW * 0.78f;
                            boolean got = Math.abs(fx - catcherX) <= tol;
                            if (autoMode) got = true;
                            int jd = (k == 0) ? J_FRUIT : (k == drops ? J_TINY : J_DROP);
                            if (got) award(n, jd, fx, judgeY);
                            else { breakCombo(combo); combo = 0; cMiss++; loseHp(0.048f); notifyScore(); }
                            n.hitCount++;
                        }
                    }
                    // The stream is retired 0.2 s after endTime, which also stops drawJuice from
                    // drawing it.
                    if (songTime > n.endTime + 0.2) n.judged = true;
                } else if (n.kind == 2) {
                    // 香蕉：时段内触屏（或 AUTO）逐帧计数，结束时计数超过 4 记为接住
                    if (songTime <= n.endTime) { if (autoMode || touchActive) n.hitCount++; }
                    else { n.judged = true; if (n.hitCount > 4) award(n, J_FRUIT, sx(n.x), judgeY); else reject(n, sx(n.x)); }
                } else {
                    // Judged on the first frame at or after hitTime, within 0.6 catcher widths of
                    // the fruit.
                    float fx = bufX[i];
                    boolean got = Math.abs(fx - catcherX) <= catcherW * 0.6f;
                    if (autoMode) got = true;
                    n.judged = true;
                    if (got) award(n, J_FRUIT, fx, judgeY); else reject(n, fx);
                }
            }
        }
    }

    // AUTO：碗追踪最近一个未处理水果/糖水起点
    private void doAuto(double songTime) {
        // Aims at the first non-missed fruit, or the start of a juice stream, hitting between 50
        // ms ago and 0.6 s ahead. Bananas are skipped, and if nothing is in range the previous
        // target is kept.
        int idx = lowerBound(songTime - 0.05);
        for (int i = idx; i < notes.size(); i++) {
            Note n = notes.get(i);
            if (n.hitTime - songTime > 0.6) break;
            if (n.missed || n.kind == 2) continue;
            catcherTarget = (n.kind == 1) ? sx(pathXAt(n, 0f)) : bufX[i]; return;
        }
    }

    // ---- 生命值模式 ----
    public float getHp() { synchronized (lock) { return hp; } }
    public boolean isFailed() { return failed; }

    /**
     * Sets failed and finished together when hp first reaches 0, so onFinish fires once. The call
     * runs inside the draw lock.
     */
    private void loseHp(float amount) {
        if (!lifeMode) return;
        hp = Math.max(0f, hp - amount);
        if (hp <= 0f && !failed && !finished) {
            failed = true; finished = true;
            if (listener != null) listener.onFinish();
        }
    }

    private void gainHp(float amount) {
        if (lifeMode) hp = Math.min(1f, hp + amount);
    }

    /**
     * The combo-break sound plays only when at least 10 combo is lost.
     */
    private void breakCombo(int comboBefore) {
        if (comboBefore >= 10) Sfx.comboBreak(getContext(), comboBefore);
    }

    // 判定结果：kind 0 大（接住主体水果/糖水）/1 淋水（糖水中段）/2 小水滴（糖水终点）/3 Miss
    private void award(Note n, int kind, float x, float y) {
        // Score adds the base value plus twice the new combo. For example, a fruit caught at combo
        // 9 raises combo to 10 and adds 300 + 20 = 320.
        int base;
        switch (kind) {
            case J_FRUIT: base = 300; cFruit++; stats.add300(); break;
            case J_DROP: base = 100; cDrop++; break;
            case J_TINY: base = 50; cTiny++; break;
            case J_MISS: default: base = 0; cMiss++; stats.addMiss(); break;
        }
        if (kind == J_MISS) { int b = combo; combo = 0; breakCombo(b); loseHp(HP_MISS); }
        else { combo++; if (combo > maxCombo) maxCombo = combo; gainHp(kind == J_FRUIT ? HP_HIT_HIGH : HP_HIT); }
        score += combo * 2 + base;
        int color = kind == J_FRUIT ? 0xFF7FE3A0 : (kind == J_DROP ? 0xFF9BD8FF : 0xFFFFD24D);
        Fx f = new Fx(); f.color = color; f.start = SystemClock.uptimeMillis(); f.x = x; f.y = y;
        // Caps the effects list at 14 by dropping the oldest ring.
        fxs.add(f); if (fxs.size() > 14) fxs.remove(0);
        Sfx.hit(getContext()); notifyScore();
    }

    /**
     * Marking the note missed removes it from drawing and from later judgement passes.
     */
    private void reject(Note n, float x) { n.missed = true; breakCombo(combo); combo = 0; loseHp(HP_MISS); cMiss++; stats.addMiss(); notifyScore(); }

    private void notifyScore() { if (listener != null) listener.onScore(score, combo, maxCombo); }

    // 触屏横向拖动控制碗（按手指位移相对移动）。
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Control is relative: the target moves by the finger's horizontal displacement, not to
        // the finger itself, and only pointer 0 is read. Every event is consumed, including those
        // ignored during AUTO, pause or finish.
        boolean abort;
        synchronized (lock) { abort = paused || finished || autoMode; }
        if (abort) return true;
        int act = ev.getActionMasked();
        if (act == MotionEvent.ACTION_DOWN || act == MotionEvent.ACTION_MOVE || act == MotionEvent.ACTION_POINTER_DOWN) {
            float x = ev.getX(0);
            boolean flip;
            synchronized (lock) { flip = upsideDown; }
            // Mirrors x while the canvas is rotated, so the catcher still follows the finger on
            // screen.
            if (flip) x = W - x;
            synchronized (lock) {
                touchActive = true;
                // On a new press, an unset catcher jumps under the finger and the target snaps to
                // the current catcher position. Later moves add the finger's displacement to the
                // target.
                if (act == MotionEvent.ACTION_DOWN) { lastTouchX = x; if (catcherX < 0) catcherX = x; catcherTarget = catcherX; }
                else if (lastTouchX >= 0) { catcherTarget += (x - lastTouchX); lastTouchX = x; }
                if (catcherTarget < fieldL + catcherW / 2) catcherTarget = fieldL + catcherW / 2;
                if (catcherTarget > fieldL + fieldW - catcherW / 2) catcherTarget = fieldL + fieldW - catcherW / 2;
            }
        } else if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
            // Releasing the finger clears touchActive, which stops banana counting, and forgets
            // the last x so the next drag starts fresh.
            synchronized (lock) { touchActive = false; lastTouchX = -1; }
        }
        return true;
    }

    /**
     * Finishes when song time is more than 2 s past durationSec, or when the player has stopped
     * after the first 2 s. Setting finished inside the lock makes onFinish fire once, and it is
     * called after the lock is released.
     */
    private void maybeFinish(double songTime) {
        boolean done = false;
        synchronized (lock) {
            if (finished || paused) return;
            double endT = chart != null ? chart.durationSec : 0;
            if (endT > 0 && songTime > endT + 2.0) done = true;
            if (!done && player != null) { try { if (!player.isPlaying() && songTime > 2.0) done = true; } catch (Exception ignored) {} }
            if (done) finished = true;
        }
        // 回调在锁外执行
        if (done && listener != null) listener.onFinish();
    }

    /**
     * Returns 0 without a player or on any player error; otherwise returns the sampled position
     * minus offsetSec.
     */
    private double currentSongTime() {
        if (player == null) return 0;
        try { return aClock.sample(player.getCurrentPosition(), paused) - offsetSec; }
        catch (Exception e) { return 0; }
    }

    /**
     * Replaces only the alpha byte; for example, a = 120 puts 0x78 in the top byte.
     */
    private static int withAlpha(int color, int a) { return (color & 0x00FFFFFF) | (a << 24); }
}

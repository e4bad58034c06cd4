/*
 * Plays a taiko chart on screen and judges full-screen taps against it. frameTick invalidates the
 * view on every animation frame. onDraw samples song time from the PcmPlayer through AudioClock,
 * rebuilds the cached static layer when it is marked dirty, runs auto-play and miss detection,
 * then draws rolls, notes, effects and the HUD. Taps pass through onTouchEvent to handleHit, which
 * scores rolls, big notes and normal notes; resolve applies each judgement to score, combo, HP and
 * stats. Game state is guarded by lock, and maybeFinish fires onFinish outside it. Every window
 * search uses the binary lowerBound, so notes must be sorted by hitTime.
 */
package com.example.musicgame.taiko;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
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
import com.example.musicgame.Sfx;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 太鼓谱游玩视图：音符从右往左（镜像时从左往右）飞向判定圈。
 * 全屏触摸：左半边=咚(红)，右半边=咔(蓝)。大音符要敲两次。
 * 打击音效走 Sfx.taiko*。
 */
public class TaikoPlayView extends View {

    /** 时间判定窗口（秒）。 */
    private static final double W_PERFECT = 0.045;
    /**
     * A judgement compares the absolute tap offset with <=, so a 0.090 s offset is Great and 0.091
     * s is Good.
     */
    private static final double W_GREAT = 0.090;
    /**
     * Past 0.140 s no note can be matched by a tap, and updateMisses marks it missed.
     */
    private static final double W_GOOD = 0.140;

    /** HP 获得 / 损失（仅 lifeMode） */
    private static final float HP_HIT = 0.012f;    // 非 Perfect 命中回复
    private static final float HP_HIT_HIGH = 0.020f;       // Perfect 多回一点
    /**
     * A miss costs 0.085 HP. Winning that back takes 8 non-Perfect hits (0.085 / 0.012 ≈ 7.1) or 5
     * Perfects (0.085 / 0.020 ≈ 4.3).
     */
    private static final float HP_MISS = 0.085f;   // 漏音/误敲扣血

    /**
     * Codes run from best to worst, and resolve relies on this order: it reports a good hit to the
     * listener with judge <= J_GREAT.
     */
    private static final int J_PERFECT = 0;
    private static final int J_GREAT = 1;
    private static final int J_GOOD = 2;
    private static final int J_MISS = 3;

    /**
     * ARGB colours. C_ROLL fills roll capsules. C_DON and C_KA paint note bodies and the side
     * feedback, and the rim colours paint note outlines.
     */
    private static final int C_ROLL = 0xFFE8A33D;
    private static final int C_DON = 0xFFE8433F;
    private static final int C_KA = 0xFF2FA8E8;
    private static final int C_DON_RIM = 0xFFFF7A6E;
    private static final int C_KA_RIM = 0xFFE8F6FF;

    /**
     * durationSec drives the progress bar and the end check. notes is the chart's own list, and
     * its per-note judged, missed and hitCount fields are changed in place and reset by startGame.
     */
    private Chart chart;
    private List<Note> notes;
    /**
     * All song time comes from this player's position; while it is null, currentSongTime returns 0
     * and nothing scrolls.
     */
    private PcmPlayer player;

    /** 游戏事件回调。 */
    public interface Listener {
        /**
         * onScore follows every score or combo change. onFinish fires at chart end or when HP runs
         * out. onHit fires once per resolved note and is true for Perfect or Great.
         */
        void onScore(int score, int combo, int maxCombo);
        void onFinish();
        void onHit(boolean hit);
    }

    private Listener listener;
    /**
     * Every setter, onDraw and the touch handler take this monitor before they touch game state,
     * notes or effect lists.
     */
    private final Object lock = new Object();

    /**
     * Pixel geometry below is derived by recomputeGeometry from W, H, mirror and speedMul.
     */
    private float laneH;        // 轨道条高度
    private float centerY;
    private float judgeX;       // 判定圈 X
    private float pxPerSec;
    private float noteD;

    /**
     * Starts true, so no time-based update runs until startGame clears it.
     */
    private volatile boolean paused = true;
    /**
     * Turns the player's position and the paused flag into the song time used for every frame.
     */
    private final AudioClock aClock = new AudioClock();
    private volatile boolean finished = false;

    /** 播放设置 */
    private boolean autoMode = false;
    private boolean mirror = false;       // 左右镜像：音符从左往右流，判定圈移到右侧
    private boolean upsideDown = false;   // 上下颠倒：整个画面旋转 180°（触屏左右随之交换）
    private boolean lifeMode = false;     // 血条模式：HP 耗尽即结束（默认关）
    private boolean hidden = false;       // 隐藏：音符临近判定圈时不再显示
    /**
     * Subtracted from the player position. For example, a position of 10.00 s with offset 0.05
     * gives a song time of 9.95 s.
     */
    private double offsetSec = 0;
    /**
     * Kept in 0.4..5.0 by setSpeed; a higher value shortens the time a note spends crossing the
     * lane.
     */
    private float speedMul = 1.0f;

    // 成绩
    private int score = 0;
    private int combo = 0;
    private int maxCombo = 0;

    // 逐音准确统计
    private final AccuracyStats stats = new AccuracyStats();

    /** HP 血条：0..1（仅 lifeMode 生效） */
    private float hp = 1f;

    /**
     * These counters feed getAccuracy, the getters and accuracyText, and resetStats zeroes them.
     */
    private int perfectCount = 0;
    private int greatCount = 0;
    private int goodCount = 0;
    private int missCount = 0;
    /**
     * Kept at least 1, so the geometry and the half-screen split never work on a zero size.
     */
    private int W = 1, H = 1;
    private float density = 1f;

    /**
     * Set by chart, background, mirror and size changes, and cleared by buildStaticLayer when
     * onDraw next runs.
     */
    private boolean staticDirty = true;
    /** 静态背景+轨道预渲染层（staticDirty 时重建）。 */
    private Bitmap staticLayer;

    /** 全屏触摸反馈：记录左右半边的按下时刻和按住状态，onDraw 画半幅高亮 + 脉冲环。 */
    private final long[] sideDownAt = new long[2];
    /**
     * Index 0 is the left or don half and 1 is the right or ka half. sideDownAt stays 0 until the
     * first press, and drawSideFeedback uses that to skip the pulse.
     */
    private final boolean[] sideHeld = new boolean[2];
    private Bitmap bmpBg;
    /**
     * fxs is capped at 12 by addFx; judge texts are dropped by drawJudges after 520 ms.
     */
    private final List<Fx> fxs = new ArrayList<>();
    private final List<JudgeText> texts = new ArrayList<>();

    // 画笔（复用，不在循环里 new）
    private final Paint pSolid = new Paint();
    private final Paint pCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pRing = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pRim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pScore = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pCombo = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Translucent overlay that onDraw paints over everything once the game has finished.
     */
    private final Paint pDim = new Paint();

    /**
     * One shared rect that drawRolls and buildStaticLayer reuse, so no allocation happens per
     * frame.
     */
    private final RectF tmp = new RectF();

    public TaikoPlayView(Context c) { super(c); init(c); }
    public TaikoPlayView(Context c, AttributeSet a) { super(c, a); init(c); }

    private void init(Context c) {
        // Display density scales every stroke width, text size and offset that is written in dp.
        density = c.getResources().getDisplayMetrics().density;
        setFocusable(true);
        // 硬件层
        setLayerType(LAYER_TYPE_HARDWARE, null);
        pRing.setStyle(Paint.Style.STROKE);
        pRim.setStyle(Paint.Style.STROKE);
        pFill.setStyle(Paint.Style.FILL);
        pText.setTextAlign(Paint.Align.CENTER);
        pText.setFakeBoldText(true);
        pScore.setTextAlign(Paint.Align.LEFT);
        pScore.setFakeBoldText(true);
        pCombo.setTextAlign(Paint.Align.CENTER);
        pCombo.setFakeBoldText(true);
        pDim.setColor(0xAA000000);
    }

    // ====================== 配置 ======================

    public void setListener(Listener l) { listener = l; }

    /**
     * Swaps the chart and player, clears scores and pauses. Per-note flags are left as they are
     * until startGame resets them.
     */
    public void setChart(Chart c, PcmPlayer mp) {
        synchronized (lock) {
            this.chart = c;
            this.notes = c == null ? null : c.notes;
            this.player = mp;
            resetStats();
            this.finished = false;
            this.paused = true;
            staticDirty = true;
        }
    }

    /**
     * A positive offset makes song time lag behind the audio, so notes reach the judge circle
     * later.
     */
    public void setOffset(double off) { synchronized (lock) { this.offsetSec = off; } }

    /** 背景图（可 null），设置后重建静态层。 */
    public void setBackground(Bitmap bg) {
        // A new background only marks the static layer dirty; the bitmap is rebuilt on the next
        // frame.
        synchronized (lock) { this.bmpBg = bg; staticDirty = true; }
    }

    public void setSpeed(float mul) {
        // For example, setSpeed(8) clamps to 5.0, which gives an approach time of 1.35 / 5 = 0.27
        // s.
        synchronized (lock) { this.speedMul = clamp(mul, 0.4f, 5.0f); recomputeGeometry(); }
    }

    public void setAutoMode(boolean b) {
        // Resetting lastAutoRollAt lets the first roll tick fire at once when auto-play is turned
        // on during a roll.
        synchronized (lock) { this.autoMode = b; lastAutoRollAt = -1; }
    }

    /** 左右镜像：音符从左往右流，判定圈移到右侧。 */
    public void setMirror(boolean b) {
        // Moving the judge circle changes both the cached layer and the travel distance, so both
        // are redone.
        synchronized (lock) { this.mirror = b; staticDirty = true; recomputeGeometry(); }
    }

    /** 上下颠倒：画面旋转 180°，触屏左右随之交换。 */
    public void setUpsideDown(boolean b) {
        // Only onDraw and onTouchEvent read this flag, and both apply the rotation live, so
        // nothing needs rebuilding.
        synchronized (lock) { this.upsideDown = b; }
    }

    /** 隐藏：音符临近判定时不再显示。 */
    public void setHidden(boolean b) {
        synchronized (lock) { this.hidden = b; }
    }

    /** 血条模式：HP 耗尽即结束。 */
    public void setLifeMode(boolean b) {
        // Restores HP to full and clears failed, so a later lifeMode run starts alive.
        synchronized (lock) { this.lifeMode = b; this.hp = 1f; this.failed = false; }
    }

    public boolean isAutoMode() { synchronized (lock) { return autoMode; } }

    /**
     * Resets scores, note flags, effects and the roll timer under lock, then seeks the player to 0
     * and starts it outside the lock.
     */
    public void startGame() {
        synchronized (lock) {
            resetStats();
            if (notes != null) for (Note n : notes) { n.judged = false; n.missed = false; n.hitCount = 0; }
            fxs.clear(); texts.clear();
            lastAutoRollAt = -1;
            finished = false;
            paused = false;
        }
        if (player != null) {
            // Player errors are swallowed, and song time then falls back to whatever the player
            // reports.
            try { player.seekTo(0); player.start(); } catch (Exception ignored) {}
        }
        running = true;
        // Any pending tick is removed before posting, so only one frameTick chain runs.
        removeCallbacks(frameTick);
        postOnAnimation(frameTick);
    }

    public void pauseGame() {
        // The frame loop keeps running while paused; onDraw just skips doAuto, updateMisses and
        // maybeFinish.
        synchronized (lock) { paused = true; }
        if (player != null) { try { player.pause(); } catch (Exception ignored) {} }
    }

    public void resumeGame() {
        // A finished game cannot be resumed, and in that case neither the player nor the frame
        // loop is restarted.
        synchronized (lock) { if (finished) return; paused = false; }
        if (player != null) { try { player.start(); } catch (Exception ignored) {} }
        running = true;
        removeCallbacks(frameTick);
        postOnAnimation(frameTick);
    }

    public boolean isPaused() { return paused; }
    public boolean isFinished() { return finished; }
    public int getScore() { synchronized (lock) { return score; } }
    public int getCombo() { synchronized (lock) { return combo; } }

    /** 逐音精度统计。 */
    public AccuracyStats getStats() { return stats; }

    /** 当前倍速。 */
    public float getSpeed() { synchronized (lock) { return speedMul; } }
    public int getMaxCombo() { synchronized (lock) { return maxCombo; } }
    public int getPerfectCount() { synchronized (lock) { return perfectCount; } }
    public int getGreatCount() { synchronized (lock) { return greatCount; } }
    public int getGoodCount() { synchronized (lock) { return goodCount; } }
    public int getMissCount() { synchronized (lock) { return missCount; } }

    /** 精度 0..1（Perfect/Great/Good/Miss 加权）。 */
    public double getAccuracy() {
        synchronized (lock) {
            int total = perfectCount + greatCount + goodCount + missCount;
            if (total <= 0) return 1;
            return (perfectCount + greatCount * 0.5) / total;
        }
    }

    public void stopGame() {
        // Only ends the redraw loop; the player and the game flags are left as they are.
        running = false;
        removeCallbacks(frameTick);
    }

    /**
     * Callers hold lock; this also refills HP and clears failed.
     */
    private void resetStats() {
        score = 0; combo = 0; maxCombo = 0;
        perfectCount = 0; greatCount = 0; goodCount = 0; missCount = 0;
        hp = 1f; failed = false;
        stats.reset();
    }

    // ====================== 布局 ======================

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        synchronized (lock) {
            // A zero-size layout is raised to 1 so that the geometry and the bitmap checks stay
            // well defined.
            W = Math.max(1, w);
            H = Math.max(1, h);
            recomputeGeometry();
            staticDirty = true;
        }
    }

    private void recomputeGeometry() {
        // The lane is 30% of the height, limited to 26% of the width. For example, with W=1000 and
        // H=600, laneH = min(180, 260) = 180, centerY = 264 and noteD = 126.
        laneH = Math.min(H * 0.30f, W * 0.26f);
        centerY = H * 0.44f;
        // 判定圈在左(0.2)或右(0.8)：音符从远离判定圈的一侧流入。
        judgeX = W * (mirror ? 0.80f : 0.20f);

        noteD = laneH * 0.70f;
        float travel = Math.max(1f, mirror ? judgeX : W - judgeX); // 音符从远侧流到判定圈的距离
        // The base approach is 1.35 s divided by the speed. With W=1000 and no mirror, travel is
        // 800 px, so at speed 1 pxPerSec is 800 / 1.35 ≈ 592.6.
        float approach = 1.35f / Math.max(0.4f, speedMul); // 基准提前 1.35s
        pxPerSec = travel / approach;
    }

    /** 构建/重建 staticLayer：背景、轨道、判定圈、中线。
     *  每帧只需 {@code drawBitmap(staticLayer,...)}。 */
    private void buildStaticLayer() {
        // Returns before clearing staticDirty, so the build is tried again once the view has a
        // real size.
        if (W <= 1 || H <= 1) return;
        Bitmap layer = null;
        try {
            // On any exception or out-of-memory error the layer becomes null and onDraw falls back
            // to a flat fill.
            layer = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(layer);
            // 背景
            if (bmpBg != null && !bmpBg.isRecycled()) {
                float bw = bmpBg.getWidth(), bh = bmpBg.getHeight();
                // Cover scaling: the larger ratio fills the view and crops the overflow. For
                // example, a 500×500 image on 1000×600 scales by 2 to 1000×1000 and is drawn at
                // top = -200.
                float sc = Math.max(W / bw, H / bh);
                float dw = bw * sc, dh = bh * sc;
                float l = (W - dw) / 2f, t = (H - dh) / 2f;
                Rect src = new Rect(0, 0, (int) bw, (int) bh);
                RectF dst = new RectF(l, t, l + dw, t + dh);
                cv.drawBitmap(bmpBg, src, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
                // A translucent fill over the background image keeps notes readable on top of it.
                cv.drawColor(0xB80A0E16);
            } else {
                cv.drawColor(0xFF101420);
            }
            // 轨道胶囊 + 边框
            float half = laneH / 2f;
            tmp.set(0, centerY - half, W, centerY + half);
            Paint lane = new Paint(Paint.ANTI_ALIAS_FLAG); lane.setColor(0x22FFFFFF);
            cv.drawRoundRect(tmp, half * 0.5f, half * 0.5f, lane);
            Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
            edge.setStyle(Paint.Style.STROKE); edge.setStrokeWidth(1.5f * density); edge.setColor(0x33FFFFFF);
            cv.drawRoundRect(tmp, half * 0.5f, half * 0.5f, edge);
            // 判定圈（两道）
            Paint jr = new Paint(Paint.ANTI_ALIAS_FLAG);
            jr.setStyle(Paint.Style.STROKE); jr.setColor(0x66FFFFFF);
            jr.setStrokeWidth(4f * density);
            cv.drawCircle(judgeX, centerY, noteD * 0.62f, jr);
            jr.setStrokeWidth(6f * density);
            cv.drawCircle(judgeX, centerY, noteD * 0.52f, jr);
            // 细中分线
            Paint mid = new Paint();
            mid.setColor(0x14FFFFFF); mid.setStrokeWidth(1f * density);
            cv.drawLine(0, centerY, W, centerY, mid);
        } catch (Exception | OutOfMemoryError e) {
            layer = null;
        }
        // The old bitmap is recycled only after the new one is assigned, so onDraw never meets a
        // recycled current layer.
        if (staticLayer != null && staticLayer != layer && !staticLayer.isRecycled()) staticLayer.recycle();
        staticLayer = layer;
        // Cleared even when the build failed, so a failed build waits for the next dirtying
        // change.
        staticDirty = false;
    }

    // ====================== 绘制 ======================

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        // 上下颠倒：整个绘制做 180° 旋转（逻辑坐标 (x,y)→(W-x,H-y)）。
        boolean flip;
        synchronized (lock) { flip = upsideDown; }
        if (flip) {
            c.save();
            // Rotating about the centre maps each logical point (x,y) to (W-x, H-y). onTouchEvent
            // undoes the same mapping for taps.
            c.rotate(180f, W / 2f, H / 2f);
        }
        try {
        double songTime;
        synchronized (lock) {
            // Song time is sampled once per frame, and the same value drives the updates and all
            // drawing, so they agree.
            songTime = currentSongTime();
            if (staticDirty) buildStaticLayer();
            if (!paused && !finished) {
                // Auto-play runs before miss detection, so notes it reaches this frame are scored
                // before any window check can expire them.
                if (autoMode) doAuto(songTime);
                updateMisses(songTime);
            }
        }
        // maybeFinish: 在锁外调用，onFinish 回调不在锁内触发
        if (running && !paused) {
            // maybeFinish takes lock itself and calls onFinish after releasing it.
            maybeFinish(songTime);
        }
        synchronized (lock) {

        // —— 背景/轨道：预渲染静态层 ——
        if (staticLayer != null && !staticLayer.isRecycled()) {
            // The cached background, lane and judge rings are drawn in one call instead of being
            // redrawn every frame.
            c.drawBitmap(staticLayer, 0, 0, null);
        } else {
            c.drawColor(0xFF101420);
        }

        // —— 全屏触摸半分幅反馈 + 脉冲环 + combo ——
        drawSideFeedback(c);

        // —— 连打（横长胶囊 + 斜纹）——
        drawRolls(c, songTime);

        // —— 音符 ——
        drawNotes(c, songTime);

        // —— 判定圈闪环 ——
        drawFx(c);

        // —— 判定文字 ——
        drawJudges(c);

        // —— HUD ——
        drawHud(c, songTime);

        // Drawn last, so the dim covers the notes and the HUD.
        if (finished) c.drawRect(0, 0, W, H, pDim);
        } // synchronized — draw section

        } finally {
            // Restores the rotation even if a draw step throws.
            if (flip) c.restore(); // 任何提前退出也恢复画布
        }
    }

    private void drawRolls(Canvas c, double songTime) {
        if (notes == null) return;
        // Only rolls starting up to 5 s ahead are considered, from the first note on, since a roll
        // may have started long ago; a roll is dropped 0.3 s after its end.
        int to = lowerBound(songTime + 5.0);
        for (int i = 0; i < to; i++) {
            Note n = notes.get(i);
            if (!n.isRoll()) continue;
            if (songTime > n.endTime + 0.3) continue;

            float x0 = xAt(n.hitTime, songTime);
            float x1 = xAt(n.endTime, songTime);
            float h = noteD * 0.52f;
            // Sorting the ends makes the capsule work in both flow directions.
            float l = Math.min(x0, x1), r = Math.max(x0, x1);
            tmp.set(l, centerY - h / 2f, r, centerY + h / 2f);
            // 底色胶囊
            pCircle.setColor(C_ROLL);
            pCircle.setStyle(Paint.Style.FILL);
            c.drawRoundRect(tmp, h / 2f, h / 2f, pCircle);
            // 斜纹
            int save = c.save();
            // Clipping keeps the diagonal stripes inside the capsule rectangle.
            c.clipRect(tmp);
            pRing.setColor(0x33FFFFFF);
            pRing.setStrokeWidth(2f * density);
            float step = 18f * density;
            // Stripe starts are limited to the view plus 20 dp, so long rolls do not draw lines
            // far off screen.
            for (float xx = Math.max(tmp.left, -20 * density); xx < Math.min(tmp.right, W + 20 * density); xx += step) {
                c.drawLine(xx, tmp.bottom, xx + 14 * density, tmp.top, pRing);
            }
            c.restoreToCount(save);
        }
    }

    private void drawNotes(Canvas c, double songTime) {
        if (notes == null) return;
        // The look-ahead is the time a note needs to cross from the far edge, plus 0.2 s. For
        // example, 800 / 592.6 + 0.2 ≈ 1.55 s.
        double leadMax = (mirror ? judgeX : W - judgeX) / Math.max(1f, pxPerSec) + 0.20;
        int to = lowerBound(songTime + leadMax);
        int from = lowerBound(songTime - 1.0);
        if (to > notes.size()) to = notes.size();

        pRim.setStyle(Paint.Style.STROKE);
        pFill.setStyle(Paint.Style.FILL);
        pRing.setStyle(Paint.Style.STROKE);

        for (int i = from; i < to; i++) {
            Note n = notes.get(i);
            if (n.judged || n.isRoll()) continue;
            float x = xAt(n.hitTime, songTime);
            // Notes more than two diameters off screen are skipped before any paint work.
            if (x < -noteD * 2 || x > W + noteD * 2) continue;
            // 隐藏：距判定不足 220ms 的音符不画。
            if (hidden && (n.hitTime - songTime) < 0.22) continue;

            // Big notes are 1.32 times larger. For example, with noteD=126 the radius is 63, or
            // 83.16 for a big note.
            float r = (noteD / 2f) * (n.isBig() ? 1.32f : 1f);
            boolean ka = n.isKatsu();

            // 本体
            pCircle.setColor(ka ? C_KA : C_DON);
            c.drawCircle(x, centerY, r, pCircle);
            // 外圈
            pRim.setStrokeWidth(Math.max(2f, r * 0.12f));
            pRim.setColor(ka ? C_KA_RIM : C_DON_RIM);
            c.drawCircle(x, centerY, r, pRim);
            // 中心浅圈（太鼓纹）
            if (ka) {
                pFill.setColor(0xCCFFFFFF);
                c.drawCircle(x, centerY, r * 0.44f, pFill);
            } else {
                pFill.setColor(0x33FFFFFF);
                c.drawCircle(x, centerY, r * 0.56f, pFill);
            }
            if (n.isBig()) {
                pRing.setStrokeWidth(3f * density);
                pRing.setColor(0xFFFFF3C4);
                c.drawCircle(x, centerY, r * 1.12f, pRing);
            }
        }
    }

    private void drawFx(Canvas c) {
        // Each ring lives 320 ms. Its radius grows from 0.5 to 1.4 noteD while alpha falls from
        // 200 to 0. The list is walked backwards so that removals do not skip entries.
        long now = SystemClock.uptimeMillis();
        pRing.setStyle(Paint.Style.STROKE);
        for (int i = fxs.size() - 1; i >= 0; i--) {
            Fx f = fxs.get(i);
            float t = (now - f.start) / 320f;
            if (t >= 1f) { fxs.remove(i); continue; }
            pRing.setColor(f.color);
            pRing.setAlpha((int) (200 * (1f - t)));
            pRing.setStrokeWidth(8f * (1f - t) * density + 2f);
            c.drawCircle(judgeX, centerY, noteD * (0.5f + 0.9f * t), pRing);
        }
        // pRing is shared with the other draw steps, so its alpha is restored to opaque.
        pRing.setAlpha(255);
    }

    private void drawJudges(Canvas c) {
        long now = SystemClock.uptimeMillis();
        pText.setTextSize(22f * density);
        for (int i = texts.size() - 1; i >= 0; i--) {
            JudgeText t = texts.get(i);
            // Each label fades over 520 ms and rises by up to 14 dp above the lane.
            float p = (now - t.start) / 520f;
            if (p >= 1f) { texts.remove(i); continue; }
            pText.setColor(t.color);
            pText.setAlpha((int) (255 * (1f - p)));
            c.drawText(t.text, judgeX, centerY - laneH * 0.62f - 14f * p * density, pText);
        }
        pText.setAlpha(255);
    }

    private void drawHud(Canvas c, double songTime) {
        // 进度条
        double dur = chart != null ? chart.durationSec : 0;
        if (dur > 0) {
            // The fraction is clamped to 0..1, so a negative or overrunning song time still draws
            // a valid bar.
            float p = (float) clamp(songTime / dur, 0, 1);
            pSolid.setColor(0x66FFFFFF);
            c.drawRect(0, 0, W, 4 * density, pSolid);
            pSolid.setColor(0xFFFFE9A8);
            c.drawRect(0, 0, W * p, 4 * density, pSolid);
        }

        if (chart != null) {
            // READY shows until 1.9 s before the first note. With no notes firstNoteTime is 0, so
            // it shows only while song time is below -1.9.
            if (songTime < firstNoteTime() - 1.9) {
                pText.setColor(0xCCFFFFFF);
                pText.setTextSize(18f * density);
                c.drawText("READY", W / 2f, centerY + laneH * 0.75f, pText);
            }
        }
    }

    // ====================== 触摸（全屏半分幅敲击） ======================

    /** 全屏分幅触摸：左半边=咚(红)，右半边=咔(蓝)。事件总是被消费。 */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean ignoreTouch;
        synchronized (lock) { ignoreTouch = paused || finished || autoMode; }
        // Every event is consumed, so taps never fall through to views underneath, even when they
        // are ignored.
        if (ignoreTouch) return true; // automode/暂停/结束：吞触摸，画面不被误敲。

        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            // ACTION_DOWN always belongs to pointer 0; for extra fingers the action index picks
            // the pointer that went down.
            int idx = (action == MotionEvent.ACTION_POINTER_DOWN) ? ev.getActionIndex() : 0;
            float rx = ev.getX(idx), ry = ev.getY(idx);
            // The raw tap is mapped back through the 180° rotation, so don and ka follow the
            // halves as drawn.
            if (upsideDown) { rx = W - rx; ry = H - ry; } // 画面颠倒了，点了哪侧按逻辑坐标判
            boolean don = rx < W / 2f;
            int side = don ? 0 : 1;
            // Song time is read before taking the lock, the same way onDraw samples it.
            double songTime = currentSongTime(); // 先在锁外取时间
            // The press time and held flag feed drawSideFeedback; handleHit then does the scoring
            // under the same lock.
            synchronized (lock) { sideDownAt[side] = SystemClock.uptimeMillis(); sideHeld[side] = true; handleHit(don, songTime); }
            return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_CANCEL) {
            // The lift position decides which half's held flag is cleared.
            int idx = (action == MotionEvent.ACTION_POINTER_UP) ? ev.getActionIndex() : 0;
            float rx = ev.getX(idx);
            if (upsideDown) rx = W - rx; // 与按下时同样按逻辑坐标判侧
            int side = rx < W / 2f ? 0 : 1;
            synchronized (lock) { sideHeld[side] = false; }
            return true;
        }
        return true;
    }

    /** 全屏反馈层：左右半幅按住高亮 + 按下脉冲环 + 连击数。 */
    private void drawSideFeedback(Canvas c) {
        // Each half gets a held tint, a 260 ms press pulse and a ring that is always drawn at the
        // half's centre.
        long now = SystemClock.uptimeMillis();
        float half = W / 2f;
        pRing.setStyle(Paint.Style.STROKE);
        pFill.setStyle(Paint.Style.FILL);
        for (int side = 0; side < 2; side++) {
            float x0 = side == 0 ? 0 : half, cx0 = x0 + half / 2f;
            int col = side == 0 ? C_DON : C_KA;
            // 半分幅：按住持续亮
            if (sideHeld[side]) {
                pFill.setColor(withAlpha(col, 0x2C));
                c.drawRect(x0, 0, x0 + half, H, pFill);
            }
            // 按下脉冲扩散
            long age = now - sideDownAt[side];
            if (sideDownAt[side] > 0 && age < 260) {
                // For example, at age 130 ms p = 0.5, so the radius is 1.3 noteD and alpha is 95.
                float p = age / 260f;
                float r = noteD * (0.5f + 1.6f * p);
                pRing.setColor(withAlpha(col, (int) (190 * (1f - p))));
                pRing.setStrokeWidth(6f * (1f - p) * density + 1.5f);
                c.drawCircle(cx0, centerY, r, pRing);
            }
            // 半分幅中心的常驻圆环
            pRing.setColor(withAlpha(col, sideHeld[side] ? 150 : 60));
            pRing.setStrokeWidth(2f * density);
            c.drawCircle(cx0, centerY, noteD * 0.9f, pRing);
        }
        // 连击数
        if (combo >= 2) {
            // The combo number is drawn only from 2 upward, centred on the judge circle.
            float r = noteD * 0.9f;
            pCombo.setTextAlign(Paint.Align.CENTER);
            pCombo.setFakeBoldText(true);
            pCombo.setColor(0xFFFFF0C2);
            pCombo.setTextSize(r * 0.44f);
            Paint.FontMetrics fm = pCombo.getFontMetrics();
            // Shifting the baseline by half of ascent plus descent centres the glyphs vertically
            // on centerY.
            float base = centerY - (fm.ascent + fm.descent) / 2f;
            c.drawText(String.valueOf(combo), judgeX, base, pCombo);
        }
    }

    /**
     * Replaces the alpha byte of an ARGB colour and keeps its RGB. For example, a = 0x2C gives a
     * faint tint.
     */
    private static int withAlpha(int col, int a) { return (a << 24) | (col & 0x00FFFFFF); }

    /** HP 血条（0..1）。 */
    public float getHp() { synchronized (lock) { return hp; } }
    public boolean isFailed() { return failed; }

    private void loseHp(float amt) {
        // Outside lifeMode HP never changes.
        if (!lifeMode) return;
        hp = Math.max(0f, hp - amt);
        // The failed and finished guards make this fire onFinish only once per run.
        if (hp <= 0f && !failed && !finished) {
            failed = true;
            finished = true;
            if (listener != null) listener.onFinish();
        }
    }

    private void gainHp(float amt) {
        // Regained HP is capped at 1.
        if (lifeMode) hp = Math.min(1f, hp + amt);
    }

    /** 断连提示：combo≥10 时播放断连音效。 */
    private void breakCombo(int endedCombo) {
        // Combos shorter than 10 end silently.
        if (endedCombo >= 10) Sfx.comboBreak(getContext(), endedCombo);
    }

    private void handleHit(boolean don, double songTime) {
        if (notes == null) return;

        // 先看是否落在连打区间内 → 连打计数
        // The search starts at the first note, since a roll that is still running may have started
        // long ago.
        int rollTo = lowerBound(songTime + W_GOOD);
        for (int i = 0; i < rollTo && i < notes.size(); i++) {
            Note n = notes.get(i);
            if (n.judged || !n.isRoll()) continue;
            // A roll hit is accepted from 0.02 s before its start until its end time. Either
            // colour counts; don only picks the effect colour and sound.
            if (songTime < n.hitTime - 0.02) continue;
            if (songTime > n.endTime) continue;
            n.hitCount++;
            score += 100;
            combo++;
            maxCombo = Math.max(maxCombo, combo);
            addFx(don ? 0xFFFFB4A8 : 0xFF9BD8FF);
            Sfx.taiko(getContext(), !don);
            notifyScore();
            return;
        }

        // 找最近的同色音符
        Note match = null;
        double bestDt = 1e9;
        int to = lowerBound(songTime + W_GOOD);
        int from = lowerBound(songTime - W_GOOD);
        Note wrongSide = null;
        double wsDt = 1e9;
        // Judged, missed and roll notes are skipped. Among the rest, the nearest note of the
        // tapped colour within W_GOOD wins.
        for (int i = from; i < to && i < notes.size(); i++) {
            Note n = notes.get(i);
            if (n.judged || n.missed || n.isRoll()) continue;
            double dt = Math.abs(songTime - n.hitTime);
            if (dt > W_GOOD) continue;
            // A don tap on a ka note, or a ka tap on a don note, is a colour mismatch; the nearest
            // such note is kept as a fallback.
            if (n.isKatsu() == don) {
                // 敲错颜色：记一个被误敲的音
                if (dt < wsDt) { wsDt = dt; wrongSide = n; }
                continue;
            }
            if (dt < bestDt) { bestDt = dt; match = n; }
        }

        if (match != null) {
            // 大音符需要敲两次
            if (match.isBig() && match.hitCount == 0) {
                match.hitCount = 1;
                combo++;
                maxCombo = Math.max(maxCombo, combo);
                score += 100;
                addFx(match.isKatsu() ? 0xFF9BD8FF : 0xFFFFB4A8);
                Sfx.taikoBig(getContext(), match.isKatsu());
                notifyScore();
                return;
            }
            int judge;
            // For example, a tap 0.060 s from the note is past 0.045 but within 0.090, so it is
            // judged Great.
            if (bestDt <= W_PERFECT) judge = J_PERFECT;
            else if (bestDt <= W_GREAT) judge = J_GREAT;
            else judge = J_GOOD;
            // The delta is signed in ms and is positive when late. For example, a tap at 10.03 s
            // on a note at 10.00 s gives +30.
            resolve(match, judge, true, 1000.0 * (songTime - match.hitTime));
            return;
        }

        // 敲错颜色：算一次 miss
        if (wrongSide != null) {
            // Only reached when no note of the right colour is in range; the nearest wrong-colour
            // note is used up as a miss.
            wrongSide.judged = true;
            wrongSide.missed = true;
            breakCombo(combo);
            combo = 0;
            loseHp(HP_MISS);
            missCount++;
            stats.addMiss();
            texts.add(new JudgeText("不可", 0xFFFF6B6B, SystemClock.uptimeMillis()));
            Sfx.taiko(getContext(), wrongSide.isKatsu());
            notifyScore();
        }
        // 敲空：不惩罚
    }

    private void resolve(Note n, int judge, boolean playSfx, double deltaMs) {
        // The second tap on a big note already played its sound in handleHit, so the sound is
        // skipped here.
        if (playSfx && n.isBig() && n.hitCount > 0) playSfx = false; // 大音符已敲过一下则不再放音效
        n.judged = true;
        int pts;
        switch (judge) {
            case J_PERFECT: pts = 300; perfectCount++; stats.add300(); break;
            case J_GREAT: pts = 200; greatCount++; stats.add100(); break;
            case J_GOOD: pts = 100; goodCount++; stats.add50(); break;
            default: pts = 0; missCount++; stats.addMiss(); break;
        }
        // Timing offsets are recorded only for hits, so misses never skew the offset statistics.
        if (judge != J_MISS) stats.addOffset(deltaMs);
        if (judge != J_MISS) {
            combo++;
            maxCombo = Math.max(maxCombo, combo);
            gainHp(judge == J_PERFECT ? HP_HIT_HIGH : HP_HIT);
        } else {
            int ended = combo; combo = 0; breakCombo(ended);
            loseHp(HP_MISS);
        }
        // The bonus uses the updated combo. For example, a Perfect that lifts the combo from 9 to
        // 10 adds 300 + 20 = 320. A miss adds 0 because combo is already 0.
        score += pts + combo * 2;

        int col;
        if (judge == J_PERFECT) col = 0xFFFFD24D;
        else if (judge == J_GREAT) col = 0xFF7FE3A0;
        else if (judge == J_GOOD) col = 0xFF9BD8FF;
        else col = 0xFFFF6B6B;
        addFx(col);
        texts.add(new JudgeText(judgeText(judge), col, SystemClock.uptimeMillis()));

        if (playSfx) Sfx.taiko(getContext(), n.isKatsu());
        if (listener != null) listener.onHit(judge <= J_GREAT);
        notifyScore();
    }

    /**
     * Perfect and Great share one label and are told apart only by the colour set in resolve.
     */
    private String judgeText(int judge) {
        switch (judge) {
            case J_PERFECT: return "良";
            case J_GREAT: return "良";
            case J_GOOD: return "可";
            default: return "不可";
        }
    }

    private void notifyScore() {
        if (listener != null) listener.onScore(score, combo, maxCombo);
    }

    private void addFx(int color) {
        Fx f = new Fx();
        f.color = color;
        f.start = SystemClock.uptimeMillis();
        fxs.add(f);
        // The oldest ring is dropped first once more than 12 are alive.
        if (fxs.size() > 12) fxs.remove(0);
    }

    // ====================== AUTO ======================

    private double lastAutoRollAt = -1;
    /**
     * At 0.09 s between ticks, auto-play taps a roll about 11 times per second.
     */
    private static final double AUTO_ROLL_STEP = 0.09; // 连打自动节奏

    /**
     * Roll ticks are throttled by lastAutoRollAt to one per frame, no closer than AUTO_ROLL_STEP.
     * Single notes are handled once their hit time has passed: a big note takes its first tap on
     * one frame and resolves as Perfect on a later frame.
     */
    private void doAuto(double songTime) {
        if (notes == null) return;

        // 连打：按固定间隔自动敲击
        if (lastAutoRollAt < 0 || (songTime - lastAutoRollAt) >= AUTO_ROLL_STEP) {
            // From the first note on, so a roll that started long ago still gets its ticks.
            int to = lowerBound(songTime + 0.05);
            for (int i = 0; i < to && i < notes.size(); i++) {
                Note n = notes.get(i);
                if (n.judged || !n.isRoll() || songTime < n.hitTime || songTime > n.endTime) continue;
                n.hitCount++;
                score += 100;
                combo++;
                maxCombo = Math.max(maxCombo, combo);
                addFx(0xFFFFB4A8);
                // Odd and even tick counts alternate the sound flag, so roll sounds switch between
                // the two drums.
                Sfx.taiko(getContext(), (n.hitCount & 1) == 1);
                lastAutoRollAt = songTime;
                notifyScore();
                break;
            }
        }

        // 单音：精准点中
        int to = lowerBound(songTime + 0.02);
        int from = lowerBound(songTime - 0.5);
        for (int i = from; i < to && i < notes.size(); i++) {
            Note n = notes.get(i);
            if (n.judged || n.missed || n.isRoll() || songTime < n.hitTime) continue;
            if (n.isBig() && n.hitCount == 0) {
                n.hitCount = 1;
                combo++;
                maxCombo = Math.max(maxCombo, combo);
                score += 100;
                addFx(n.isKatsu() ? 0xFF9BD8FF : 0xFFFFB4A8);
                Sfx.taiko(getContext(), n.isKatsu());
                notifyScore();
            } else {
                resolve(n, J_PERFECT, true, 0);
            }
        }
    }

    // ====================== miss 检测 ======================

    private void updateMisses(double songTime) {
        if (notes == null) return;
        // Notes before this index have hit times more than W_GOOD in the past, so their window is
        // over. Only the last 32 are scanned to bound the per-frame cost. For example, at 10.00 s
        // this covers notes before 9.86 s.
        int to = lowerBound(songTime - W_GOOD);
        int from = Math.max(0, to - 32);
        for (int i = from; i < to && i < notes.size(); i++) {
            Note n = notes.get(i);
            if (n.judged || n.isRoll()) continue;
            if (songTime - n.hitTime > W_GOOD) {
                n.judged = true;
                n.missed = true;
                breakCombo(combo);
                combo = 0;
                loseHp(HP_MISS);
                missCount++;
                stats.addMiss();
                texts.add(new JudgeText("不可", 0xFFFF6B6B, SystemClock.uptimeMillis()));
                notifyScore();
            }
        }
    }

    // ====================== 工具 ======================

    private int lowerBound(double t) {
        // Returns the first index whose hitTime is at least t, or the list size when none is. For
        // example, with times [1,2,3], t=2 gives 1 and t=2.5 gives 2.
        if (notes == null) return 0;
        int lo = 0, hi = notes.size();
        while (lo < hi) {
            // The unsigned shift halves the sum without int overflow.
            int mid = (lo + hi) >>> 1;
            if (notes.get(mid).hitTime < t) lo = mid + 1; else hi = mid;
        }
        return lo;
    }

    private double firstNoteTime() {
        // An empty or missing chart reports 0.
        if (notes == null || notes.isEmpty()) return 0;
        return notes.get(0).hitTime;
    }

    private float xAt(double hitTime, double songTime) {
        // 未来的音符在判定圈远侧：常规从右往左 (dir=+1)，镜像从左往右 (dir=-1)。
        float dir = mirror ? -1f : 1f;
        // For example, a note at 11 s seen at 10 s, with pxPerSec 592.6 and judgeX 200, sits at x
        // ≈ 792.6; mirror flips the sign.
        return judgeX + (float) (hitTime - songTime) * pxPerSec * dir;
    }

    private void maybeFinish(double songTime) {
        // 锁内只设 finished，onFinish 在锁外回调。
        boolean trigger = false;
        synchronized (lock) {
            if (finished || paused) return;
            // The game ends 2 s after durationSec, or once the player has stopped after more than
            // 2 s of song time. Errors from isPlaying are ignored.
            double end = chart != null ? chart.durationSec : 0;
            if (end > 0 && songTime > end + 2.0) trigger = true;
            if (!trigger && player != null) {
                try {
                    if (!player.isPlaying() && songTime > 2.0) trigger = true;
                } catch (Exception ignored) {}
            }
            if (trigger) finished = true;
        }
        // The listener is called after lock is released, so it can call back into this view.
        if (trigger && listener != null) listener.onFinish();
    }

    private double currentSongTime() {
        if (player == null) return 0;
        double pos;
        try {
            // Any player error yields 0, so one bad read gives a zero-time frame instead of a
            // crash.
            pos = aClock.sample(player.getCurrentPosition(), paused);
        } catch (Exception e) {
            return 0;
        }
        return pos - offsetSec;
    }

    private String accuracyText() {
        int total = perfectCount + greatCount + goodCount + missCount;
        if (total <= 0) return "100.00%";
        double acc = (perfectCount + greatCount * 0.5) / total;
        // Locale.US keeps the decimal point a dot regardless of the device locale.
        return String.format(Locale.US, "%.2f%%", acc * 100.0);
    }

    private static double clamp(double v, double a, double b) { return v < a ? a : (v > b ? b : v); }
    private static float clamp(float v, float a, float b) { return v < a ? a : (v > b ? b : v); }

    /** 每帧重绘，running 为 false 时停止。 */
    private final Runnable frameTick = new Runnable() {
        @Override public void run() {
            // Each tick reposts itself for the next frame; clearing running ends the chain.
            if (!running) return;
            invalidate();
            postOnAnimation(this);
        }
    };
    /**
     * volatile, because stopGame, the frame runnable and onDraw read it without lock.
     */
    private volatile boolean running = false;
    /** HP 耗尽标记（lifeMode）。 */
    private volatile boolean failed = false;

    /**
     * start is an uptimeMillis timestamp that drawFx compares against the 320 ms lifetime.
     */
    private static class Fx { int color; long start; }
    /**
     * start is an uptimeMillis timestamp that drawJudges uses for its 520 ms fade.
     */
    private static class JudgeText { final String text; final int color; final long start;
        JudgeText(String t, int c, long s) { text = t; color = c; start = s; }
    }
}

/*
 * Draws one frame of a rhythm-game demo video onto an Android Canvas for a given song time, driven
 * only by a Chart and never by live input. The constructor reads settings through Prefs and fixes
 * the perspective geometry, colours, paints, particle seeds, a sorted hit-time array and a score
 * prefix table. draw then paints, in order, the background, particles, notes, judge labels,
 * progress bar, centre combo and HUD. Every note counts as a PERFECT hit, so combo and score at
 * time t come from a binary search over the sorted hit times. When DemoRendererModes.create
 * returns a renderer, draw, comboAt and scoreAt hand off to it instead; draw also mutates shared
 * paints, paths and buffers on every call.
 */
package com.example.musicgame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * 演示视频渲染器（独立模块，与游戏画面解耦）。
 *
 * 画面包含：封面底图 + 渐变背景、透视轨道、判定线辉光、漂浮微粒、
 * 判定文字与命中光环、中央 combo、进度条与 HUD。
 * 仅用原生 Canvas，零新依赖。
 *
 * 模式演示（DemoRendererModes 返回非空时）交由独立渲染器绘制。
 */
public class DemoRenderer {

    private static final float JUDGE_TEXT_SIZE = 18f;
    private static final double APPROACH = 1.0;
    /**
     * Seconds after a note's hit time during which its PERFECT label is drawn, fading linearly
     * from opaque to transparent.
     */
    private static final double JUDGE_SHOW = 0.30;
    /**
     * Length in seconds of the expanding ring and spark effect measured from the hit time; k = age
     * / HIT_FX drives its growth.
     */
    private static final double HIT_FX = 0.34;
    /**
     * Also fixes the length of the four per-particle arrays below.
     */
    private static final int PARTICLE_COUNT = 16;

    /**
     * Canvas size in pixels, never below 2 so that later divisions and bitmap creation get a
     * positive size.
     */
    private final int W, H;
    /** 缩放因子 d = H/800，限制在 0.25~3 */
    private final float d;

    /**
     * May be null; every use of chart or chart.notes checks for that first.
     */
    private final Chart chart;
    private final String title, artist;
    /** 原封面，Renderer 只读不 recycle */
    private final Bitmap cover;

    /**
     * At least 1, so the bottomW / columns divisions never divide by zero; 4 when there is no
     * chart.
     */
    private final int columns;
    /**
     * Song length in seconds: 0 without a chart, which hides the progress bar, otherwise at least
     * 0.1.
     */
    private final double duration;

    // 设置
    private final boolean mirror;
    /**
     * Size multiplier for slide heads and free-fall notes, clamped to 0.5–2.
     */
    private final float slideKeyScale;

    // 演示模式独立分支
    private final DemoRendererModes.Base modeDemo;
    /**
     * When set, notes with x >= 0 are placed by their x value through noteX / freeXToScreen
     * instead of by column, and the column lines are not drawn.
     */
    private final boolean freeFall;

    // ===== 预缓存 / 透视常量 =====
    private final float centerX, bottomY, topY, spawnY;
    /**
     * Track width at the judge line and at topY; widthAt interpolates between them and
     * extrapolates above topY.
     */
    private final float bottomW, topW;
    /**
     * Judge band height, note height and progress bar height, all scaled by d.
     */
    private final float judgeBandH, noteH, topBarH;
    /**
     * Seconds of look-ahead mapped onto the full approach distance in anchorY; for example speed 1
     * gives 1 / 0.4 = 2.5 s.
     */
    private final float lead;   // 由速度设置换算的提前量（秒），与速度成反比

    // 颜色（按设置预设）
    private int cNote, cActive, cDim, cEdge, cJudge, cLine;

    /**
     * Hit times of all notes in ascending order; countAt on this array gives the combo at any
     * time.
     */
    private final double[] hitTimes;       // 升序
    /**
     * scorePrefix[k] is the total score after k hits; index 0 is 0 and the length is
     * hitTimes.length + 1.
     */
    private final long[] scorePrefix;      // 全 PERFECT 时的累计分数前缀和

    // 画笔（预分配复用）
    private final Paint pBg = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Bitmap filtering keeps the scaled cover smooth; the alpha set in applyPaints also applies
     * while scaleCover draws through this paint.
     */
    private final Paint pCover = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint pCoverDim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pTrack = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pGlow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pJudge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pNote = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pNoteActive = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pNoteDim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pNoteEdge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pDragFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pDragDim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pDragEdge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pPath = new Paint(Paint.ANTI_ALIAS_FLAG);
    // --- 判定线辉光 / 侧向发光 / 微粒 / 文字 ---
    private final Paint pJudgeGlow = new Paint(Paint.ANTI_ALIAS_FLAG); // 判定线外晕（带 Shader）
    private final Paint pJudgeCore = new Paint(Paint.ANTI_ALIAS_FLAG); // 判定线核心细线/亮点
    private final Paint pEdgeGlow = new Paint(Paint.ANTI_ALIAS_FLAG);  // 轨道侧边流光（带 Shader）
    private final Paint pEdgeLine = new Paint(Paint.ANTI_ALIAS_FLAG);  // 轨道侧向亮线
    private final Paint pSpark = new Paint(Paint.ANTI_ALIAS_FLAG);     // 上飘微粒
    private final Paint pCorner = new Paint(Paint.ANTI_ALIAS_FLAG);    // 判定段落角点
    private final Paint pProg = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pCombo = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by drawCenterCombo so that no FontMetrics object is allocated per frame.
     */
    private final Paint.FontMetrics comboFm = new Paint.FontMetrics();
    /**
     * Rewound and rebuilt for every track outline, hold segment and slide line instead of being
     * allocated per frame.
     */
    private final Path trackPath = new Path();
    private final Path holdPath = new Path();
    private final Path slidePathScratch = new Path();
    /**
     * Scratch rectangle shared by note drawing and scaleCover; its contents are only valid until
     * the next call that sets it.
     */
    private final RectF tmp = new RectF();
    private final Rect srcRect = new Rect();

    // 漂浮微粒（固定种子 RNG 预生成）
    private final float[] pX = new float[PARTICLE_COUNT];
    /**
     * Starting y of each particle; drawParticles moves it upward by pSpeed * t and wraps it.
     */
    private final float[] pY0 = new float[PARTICLE_COUNT];
    private final float[] pSpeed = new float[PARTICLE_COUNT];
    /**
     * Per-particle opacity in the range 0.12–0.36, turned into 0–255 at draw time.
     */
    private final float[] pAlpha = new float[PARTICLE_COUNT];

    // 自由落体轴范围
    private float freeXMin = 0f, freeXMax = 200f;

    // 滑条路径点复用缓冲，避免逐帧分配
    private final float[] slideXs = new float[64];
    /**
     * Slide path buffers hold up to 64 points; longer slides get a fresh array in drawSlidePath.
     */
    private final float[] slideYs = new float[64];

    /**
     * Constant because every hit in the demo is treated as PERFECT.
     */
    private final String accText = "100.00%";
    /**
     * Title shortened once in the constructor to fit 62% of the width, so drawHud never measures
     * text per frame.
     */
    private String fittedTitle = "";

    public DemoRenderer(Context ctx, Chart chart, String title, String artist,
                        Bitmap cover, int width, int height) {
        // The order of the constructor steps matters: colours before paints, hit times (which also
        // set the free-fall x range) before the score table.
        this.W = Math.max(2, width);
        this.H = Math.max(2, height);
        // Scale factor from height: H = 1600 gives d = 2, and H = 100 gives 0.125, which is raised
        // to the 0.25 floor.
        this.d = Math.max(0.25f, Math.min(3f, H / 800f));
        this.chart = chart;
        this.title = title == null ? "" : title;
        this.artist = artist == null ? "" : artist;
        this.cover = cover;
        // Read before DemoRendererModes.create and the geometry so that buildHitTimes can use it
        // to compute the free-fall x range.
        this.freeFall = chart != null && chart.freeFall;

        // 模式演示分支：非空时由独立渲染器绘制
        this.modeDemo = DemoRendererModes.create(ctx, chart, title, artist, cover, W, H);

        // Column count falls back to 4 for a null chart and to 1 when chart.columnCount is 0 or
        // negative.
        this.columns = Math.max(1, chart == null ? 4 : Math.max(chart.columnCount, 1));
        this.duration = chart == null ? 0.0 : Math.max(chart.durationSec, 0.1);
        this.mirror = Prefs.getBoolean(ctx, "mirror", false);
        // Stored settings are clamped so that out-of-range values cannot shrink or inflate slide
        // keys beyond 0.5–2.
        this.slideKeyScale = Math.max(0.5f, Math.min(2.0f,
                Prefs.getFloat(ctx, "slide_key_size", 1.0f)));
        // Speed clamped to 0.4–5, which gives a lead between 1 / (0.4 * 5) = 0.5 s and 1 / (0.4 *
        // 0.4) = 6.25 s.
        float speed = Math.max(0.4f, Math.min(5f, Prefs.getFloat(ctx, "speed", 1.0f)));
        // 轨道宽度比例（影响轨道占屏宽）
        float trackW = Math.max(0.5f, Math.min(1.0f, Prefs.getFloat(ctx, "track_width", 1f)));
        // 透视比例（顶/底轨宽比）
        float trackSlant = Math.max(0.2f, Math.min(1.0f, Prefs.getFloat(ctx, "track_slant", 0.354f)));

        // Fixed perspective frame: the judge line sits at 90% of the height and topY at 6%.
        this.centerX = W / 2f;
        this.bottomY = H * 0.90f;
        this.topY = H * 0.06f;
        // Spawn point lies far above the screen, 1.5 track heights over topY: with H = 800,
        // bottomY = 720, topY = 48 and spawnY = 48 − 672 × 1.5 = −960.
        this.spawnY = topY - (bottomY - topY) * 1.5f;
        // Bottom width is 96% of the screen times the track_width setting, never wider than W.
        this.bottomW = Math.min(W, W * 0.96f * trackW);
        // Top width is the bottom width times the slant setting, so it never exceeds bottomW.
        this.topW = Math.min(bottomW, bottomW * trackSlant);
        this.judgeBandH = 44f * d;
        this.noteH = 16f * d;
        this.topBarH = 5f * d;

        // lead = 1/(speed*0.4)
        this.lead = (float) (1.0 / (0.4f * speed));

        // applyColorPreset must come first because applyPaints copies the cNote, cActive and
        // related colour fields into the paints.
        applyColorPreset(ctx);
        applyPaints(App.font(ctx));
        initParticles();
        // buildHitTimes also narrows freeXMin / freeXMax, which noteX relies on later.
        this.hitTimes = buildHitTimes();
        // The table length follows the hit count, so the prefix index matches the combo returned
        // by countAt.
        this.scorePrefix = buildScorePrefix(hitTimes.length);

        // 标题 fitText 预算
        pHud.setTypeface(App.font(ctx));
        // pHud is a field with an initializer, so it already exists here even though it is
        // declared further down.
        pHud.setFakeBoldText(true);
        pHud.setTextSize(16f * d);
        // Measured with the same size and boldness that drawHud later uses for the title, so the
        // cut point matches what is drawn.
        fittedTitle = fitText(this.title, W * 0.62f, pHud);
    }

    // ===== 设置 =====

    private void applyColorPreset(Context ctx) {
        // Colourblind mode is applied after the scheme, so it overrides the judge and edge colours
        // of any scheme.
        boolean cb = Prefs.getBoolean(ctx, "colorblind_mode", false);
        int scheme = Prefs.getInt(ctx, "skin_color_set", 0);
        // Unknown scheme values fall through to the default blue set.
        switch (scheme) {
            case 1:
                cNote = 0xFFB44DFF; cActive = 0xFFD58BFF; cDim = 0xFF4A3557; cEdge = 0xFFE3B8FF;
                cJudge = 0xFFFF9F0A; cLine = 0xFF5A3A7A;
                break;
            case 2:
                cNote = 0xFFFFB83D; cActive = 0xFFFFD98A; cDim = 0xFF574A35; cEdge = 0xFFFFE3B8;
                cJudge = 0xFFFF5F3D; cLine = 0xFF7A5A2A;
                break;
            case 0: // 默认
            default:
                cNote = 0xFF3A7BFF; cActive = 0xFF7FB0FF; cDim = 0xFF43485E; cEdge = 0xFF9EC1FF;
                cJudge = 0xFFFF9F0A; cLine = 0xFF2A2A33;
                break;
        }
        // 色盲模式：橙色判定 + 白边
        if (cb) {
            // Only cJudge and cEdge change; note fill colours keep the scheme's values.
            cJudge = 0xFFE69F00;
            cEdge = 0xFFFFFFFF;
        }
    }

    private void applyPaints(Typeface tf) {
        // Vertical background gradient over the full height, created once because H never changes.
        pBg.setShader(new LinearGradient(0, 0, 0, H,
                Color.parseColor("#0b0d1a"), Color.parseColor("#05060c"), Shader.TileMode.CLAMP));
        // Low alpha keeps the cover art dim behind the track.
        pCover.setAlpha(95);                                   // 曲绘底图偏暗（压主体）
        pCoverDim.setColor(Color.parseColor("#0a0a10"));
        pCoverDim.setAlpha(135);
        // Track gradient spans topY to bottomY; the part of the track above topY uses the clamped
        // top colour.
        pTrack.setShader(new LinearGradient(0, topY, 0, bottomY,
                Color.parseColor("#1d1f2a"), Color.parseColor("#0c0d14"), Shader.TileMode.CLAMP));
        pLine.setColor(cLine);
        pLine.setStrokeWidth(2 * d);
        pGlow.setColor(cActive);
        pGlow.setAlpha(70);
        pGlow.setStyle(Paint.Style.FILL);
        pJudge.setColor(cJudge);
        pJudge.setAlpha(90);
        pJudge.setStyle(Paint.Style.FILL);
        pNote.setColor(cNote);
        pNote.setStyle(Paint.Style.FILL);
        pNoteActive.setColor(cActive);
        pNoteActive.setStyle(Paint.Style.FILL);
        pNoteDim.setColor(cDim);
        pNoteDim.setStyle(Paint.Style.FILL);
        pNoteEdge.setColor(cEdge);
        pNoteEdge.setStyle(Paint.Style.STROKE);
        pNoteEdge.setStrokeWidth(2 * d);
        pDragFill.setColor(0xFFF5E06B); pDragFill.setStyle(Paint.Style.FILL);
        pDragDim.setColor(0xFFB9A23E); pDragDim.setStyle(Paint.Style.FILL);
        pDragEdge.setColor(0xFFFFF0A8); pDragEdge.setStyle(Paint.Style.STROKE); pDragEdge.setStrokeWidth(2 * d);
        pPath.setColor(0xFF34D399);
        pPath.setStyle(Paint.Style.STROKE);
        pPath.setStrokeCap(Paint.Cap.ROUND);
        pEdgeLine.setStyle(Paint.Style.STROKE);
        pEdgeLine.setStrokeWidth(1.6f * d);
        pEdgeLine.setColor(0xFFBFE0FF);
        pSpark.setStyle(Paint.Style.FILL);
        pCorner.setStyle(Paint.Style.STROKE);
        pCorner.setStrokeWidth(2.2f * d);
        pCorner.setColor(0xFFFFC46B);
        pProg.setColor(Color.parseColor("#ff9f0a"));
        pText.setTextAlign(Paint.Align.CENTER);
        pText.setFakeBoldText(true);
        pCombo.setTextAlign(Paint.Align.CENTER);
        pCombo.setFakeBoldText(true);
        if (tf != null) { pText.setTypeface(tf); pCombo.setTypeface(tf); }
    }

    /**
     * A fixed seed makes every render produce the same particle layout and speeds.
     */
    private void initParticles() {
        Random rnd = new Random(20260211L);
        for (int i = 0; i < PARTICLE_COUNT; i++) {
            pX[i] = rnd.nextFloat() * W;
            pY0[i] = rnd.nextFloat() * H;
            // Rise speed of 12–52 px/s, scaled by d but never by less than 0.6 so particles still
            // move on small canvases.
            pSpeed[i] = (12f + rnd.nextFloat() * 40f) * Math.max(0.6f, d); // 自下而上漂浮
            pAlpha[i] = 0.12f + rnd.nextFloat() * 0.24f;
        }
    }

    // ===== chart 预缓存 =====

    private double[] buildHitTimes() {
        // No chart or no notes yields an empty array, so countAt returns 0 and the combo and score
        // stay at zero.
        if (chart == null || chart.notes == null || chart.notes.isEmpty()) return new double[0];
        double[] arr = new double[chart.notes.size()];
        for (int i = 0; i < chart.notes.size(); i++) arr[i] = chart.notes.get(i).hitTime;
        // Sorted because chart.notes may be in any order and countAt needs ascending values.
        Arrays.sort(arr);
        if (freeFall) {
            // Finds the smallest and largest non-negative x among note positions and hold points;
            // negative values mean "no x" and are skipped.
            float mn = Float.MAX_VALUE, mx = -Float.MAX_VALUE;
            for (Note n : chart.notes) {
                if (n.x >= 0) { mn = Math.min(mn, n.x); mx = Math.max(mx, n.x); }
                if (n.holdX != null) for (float hx : n.holdX) {
                    if (hx >= 0) { mn = Math.min(mn, hx); mx = Math.max(mx, hx); }
                }
            }
            // The range is adopted only when at least two distinct x values exist; otherwise the
            // default 0–200 range stays.
            if (mx > mn) { freeXMin = mn; freeXMax = mx; }
        }
        return arr;
    }

    /**
     * The i-th hit is worth 300 + 5·i, so n = 3 gives 305, 615 and 930 as running totals.
     */
    private static long[] buildScorePrefix(int n) {
        long[] sp = new long[n + 1];
        for (int i = 1; i <= n; i++) sp[i] = sp[i - 1] + 300L + 5L * i;
        return sp;
    }

    /**
     * Seconds; 0 when the renderer was built without a chart.
     */
    public double getDuration() { return duration; }

    // ===== 绘制入口 =====

    public void draw(Canvas c, double songTime) {
        // 模式演示由独立渲染器绘制；其余走这套主渲染。
        if (modeDemo != null) { modeDemo.draw(c, songTime); return; }

        // 动画时钟限幅到 ≥0
        float t = (float) Math.max(0.0, songTime);

        // Call order is the layer order: each later call paints over the earlier ones.
        drawBackground(c, t);        // 渐变背景 + 曲绘底图 + 透视轨道 + 判定带装饰
        drawParticles(c, t);          // 漂浮微粒（在背景之上、音符之下）
        // Notes and judge labels need a non-empty chart; progress, combo and HUD still draw
        // without one.
        if (chart != null && chart.notes != null && !chart.notes.isEmpty()) {
            drawNotes(c, t);
            drawJudgeTexts(c, t);
        }
        drawProgress(c, t);           // 顶部进度条
        drawCenterCombo(c, t);       // 中央大号 COMBO
        drawHud(c, t);                // score / acc / title
    }

    /** 渐变背景 → 曲绘底图（暗层叠底）→ 透视轨道/分格线 → 判定带 → 判定线辉光 → 侧边装饰 → 判定带下沿 */
    private void drawBackground(Canvas c, float t) {
        // drawPaint fills the whole canvas, which also clears the previous frame's content.
        c.drawPaint(pBg);

        // The cover is scaled once into coverScaled and rebuilt only if that copy is missing or
        // recycled; a failed scale yields null and is retried on the next frame.
        if (cover != null && !cover.isRecycled()) {
            if (coverScaled == null || coverScaled.isRecycled()) coverScaled = scaleCover(cover);
            if (coverScaled != null) {
                c.drawBitmap(coverScaled, 0, 0, pCover);
                // A translucent dark layer drawn over the cover so the track and notes stay
                // readable.
                c.drawRect(0, 0, W, H, pCoverDim);
            }
        }

        // 透视轨道：底边在判定线，向上延伸到屏幕顶部
        float wTop = widthAt(0f);
        // widthAt(0) is evaluated above topY, so the width is extrapolated past topW: with H =
        // 800, t = 720 / 672 ≈ 1.07, making the top edge a little narrower than topW.
        trackPath.rewind();
        trackPath.moveTo(centerX - bottomW / 2f, bottomY);
        trackPath.lineTo(centerX + bottomW / 2f, bottomY);
        trackPath.lineTo(centerX + wTop / 2f, 0);
        trackPath.lineTo(centerX - wTop / 2f, 0);
        trackPath.close();
        c.drawPath(trackPath, pTrack);

        // Column lines run from their bottom position to the matching fraction of the top edge, so
        // they converge with the perspective.
        if (!freeFall) {
            // 透视分格线 + 侧向发光副线（自由落体不画分格）
            for (int i = 0; i <= columns; i++) {
                float xb = centerX - bottomW / 2f + i * (bottomW / columns);
                float xt = centerX - wTop / 2f + i * (wTop / columns);
                c.drawLine(xb, bottomY, xt, 0, pLine);
                // The side glow line borrows pGlow at alpha 60 and restores alpha 70 afterwards.
                pGlow.setAlpha(60);
                c.drawLine(xb + 2 * d, bottomY, xt + 2 * d, 0, pGlow);
                pGlow.setAlpha(70);
            }
        }

        // 判定带（矩形）
        c.drawRect(centerX - bottomW / 2f, bottomY - judgeBandH / 2f,
                centerX + bottomW / 2f, bottomY + judgeBandH / 2f, pJudge);

        // Drawn after the judge band so the glow and core line sit on top of it.
        drawJudgeHighlight(c, t);      // 判定线双层辉光 + 命中闪光
        drawTrackSideDecor(c, t);      // 轨道侧边流光 + 侧向火花 + 角点

        // 判定带下沿描边
        pLine.setStrokeWidth(1.5f * d);
        c.drawLine(centerX - bottomW / 2f, bottomY + judgeBandH / 2f,
                centerX + bottomW / 2f, bottomY + judgeBandH / 2f, pLine);
        pLine.setStrokeWidth(2 * d);
    }

    private void drawJudgeHighlight(Canvas c, float t) {
        // Breathing factor in 0–1 with a period of 2π / 2.4 ≈ 2.6 s.
        float breathe = 0.5f + 0.5f * (float) Math.sin(t * 2.4f);
        // 1 at the instant of a hit, decaying to 0 within 0.31 s; see hitFlash.
        float flash = hitFlash(t);                    // 最近一次命中刚过 → 闪亮
        float left = centerX - bottomW / 2f, right = centerX + bottomW / 2f;
        // 判定线外晕：两端透明、中间暖色的渐变，整体随 breathe 呼吸，命中瞬间加亮
        float pad = judgeBandH * 1.9f;
        // The shader is built once on first use, which works because bottomY and pad never change
        // after construction.
        if (judgeGlowShader == null) {
            judgeGlowShader = new LinearGradient(0, bottomY - pad, 0, bottomY + pad,
                    new int[]{0x00FFD9A0, 0xFFFFC46B, 0x00FFD9A0},
                    new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
        }
        pJudgeGlow.setShader(judgeGlowShader);
        // Alpha is 26–56 when idle and reaches up to 206 when flash is 1.
        pJudgeGlow.setAlpha((int) (30f * breathe + 26f + 150f * flash));
        c.drawRect(left - 12 * d, bottomY - pad, right + 12 * d, bottomY + pad, pJudgeGlow);
        // The shader is detached so pJudgeGlow does not carry it outside this draw.
        pJudgeGlow.setShader(null);
        // 判定线核心亮线（命中闪光时变粗）
        float coreW = (2.2f + 1.4f * breathe + 3.2f * flash) * d;
        pJudgeCore.setStyle(Paint.Style.STROKE);
        pJudgeCore.setStrokeWidth(coreW);
        pJudgeCore.setColor(0xFFFFF6E4);
        pJudgeCore.setAlpha((int) (200 + 55 * flash));
        c.drawLine(left, bottomY, right, bottomY, pJudgeCore);
        // 两端高光点（命中瞬间更亮更大）
        float dotR = (3.2f + 1.6f * breathe + 4f * flash) * d;
        pJudgeCore.setStyle(Paint.Style.FILL);
        pJudgeCore.setColor(0xFFFFD08A);
        pJudgeCore.setAlpha((int) (180 + 75 * flash));
        c.drawCircle(left, bottomY, dotR, pJudgeCore);
        c.drawCircle(right, bottomY, dotR, pJudgeCore);
        // 命中扫光：一道从中央向两侧散开的亮线
        if (flash > 0.05f) {
            // The sweep widens as the flash fades: flash 1 covers 15% of the track, and flash 0.05
            // covers about 96%.
            float sweepW = (right - left) * (0.15f + 0.85f * (1f - flash));
            pJudgeCore.setAlpha((int) (70 * flash));
            pJudgeCore.setColor(0xFFFFFFFF);
            pJudgeCore.setStyle(Paint.Style.STROKE);
            pJudgeCore.setStrokeWidth(1.5f * d);
            c.drawLine(centerX - sweepW / 2f, bottomY - 3 * d, centerX + sweepW / 2f, bottomY - 3 * d, pJudgeCore);
            // Style is reset to FILL because the dot circles on the next frame assume it.
            pJudgeCore.setStyle(Paint.Style.FILL);
        }
    }

    private void drawTrackSideDecor(Canvas c, float t) {
        float left = centerX - bottomW / 2f, right = centerX + bottomW / 2f;
        // Width of each side glow strip, scaled by d.
        float edgeW = 9f * d;
        // 轨道侧边流光：左右各一条宽渐消纵向发光带
        if (edgeGradLeft == null) {
            // Both gradients are created once, which depends on left and right being fixed for the
            // renderer's lifetime.
            edgeGradLeft = new LinearGradient(left - edgeW, 0, left + 1, 0,
                    new int[]{0x0088C4FF, 0x3388C4FF, 0x0048A0FF},
                    new float[]{0f, 0.65f, 1f}, Shader.TileMode.CLAMP);
            edgeGradRight = new LinearGradient(right + edgeW, 0, right - 1, 0,
                    new int[]{0x0088C4FF, 0x3388C4FF, 0x0048A0FF},
                    new float[]{0f, 0.65f, 1f}, Shader.TileMode.CLAMP);
        }
        pEdgeGlow.setShader(edgeGradLeft);
        // Glow strips run from the top of the screen down to the judge line, one on each outer
        // track edge.
        c.drawRect(left - edgeW, 0, left + 1, bottomY, pEdgeGlow);
        pEdgeGlow.setShader(edgeGradRight);
        c.drawRect(right - 1, 0, right + edgeW, bottomY, pEdgeGlow);
        pEdgeGlow.setShader(null);
        // 侧向亮线（从顶部到判定线）
        pEdgeLine.setAlpha(110);
        float wallY = bottomY;
        c.drawLine(left, 0, left, wallY, pEdgeLine);
        c.drawLine(right, 0, right, wallY, pEdgeLine);
        // 侧向火花：小火花沿两侧墙自判定线向上漂（3 颗错峰）
        float cycle = bottomY;
        float phase = t * 0.30f;
        for (int side = 0; side < 2; side++) {
            float sx = side == 0 ? left : right;
            for (int i = 0; i < 3; i++) {
                // The i·0.333 term staggers the three sparks a third of a cycle apart, and
                // side·0.17 shifts the right wall so the two sides do not mirror each other.
                float p = ((phase + i * 0.333f + side * 0.17f) % 1f);
                float y = bottomY - cycle * p;
                // Opacity follows sin(p·π): invisible at both ends of the climb and brightest
                // halfway up.
                float a = (float) Math.sin(p * Math.PI);
                int al = (int) (150 * a * a);
                // Nearly invisible sparks are skipped without drawing.
                if (al <= 2) continue;
                pSpark.setColor(0xFFD9ECFF);
                pSpark.setAlpha(al);
                c.drawCircle(sx, y, (2.0f + 1.4f * a) * d, pSpark);
                // 微拖尾
                pSpark.setAlpha(al / 3);
                c.drawCircle(sx, y + 7f * d * (0.4f + a), 1.4f * d, pSpark);
            }
        }
        // 判定段落角点（左下、右下两处斜线点缀）
        pCorner.setAlpha(170);
        float cs = 10f * d;          // 角点臂长
        // Corner marks sit just below the judge band at 0.9 band heights under the judge line.
        float hb = judgeBandH * 0.9f;
        c.drawLine(left - cs, bottomY + hb, left, bottomY + hb - cs * 0.55f, pCorner);
        c.drawLine(right + cs, bottomY + hb, right, bottomY + hb - cs * 0.55f, pCorner);
    }

    /**
     * Lazily built shaders reused across frames; see drawJudgeHighlight and drawTrackSideDecor.
     */
    private Shader edgeGradLeft, edgeGradRight, judgeGlowShader;

    /** 距最近一次命中的衰减闪光强度（0~1，命中瞬间=1，0.31s 内衰减到 0） */
    private float hitFlash(float t) {
        // Example: last hit at 10.0 s and t = 10.1 s gives 1 − 0.1 / 0.31 ≈ 0.68.
        double last = lastHitTime(t);
        if (last < 0) return 0f;
        float age = (float) (t - last);
        // No hit yet, or a hit older than 0.31 s, means no flash.
        if (age < 0 || age > 0.31f) return 0f;
        return 1f - age / 0.31f;
    }

    private double lastHitTime(float t) {
        // A hit exactly at t counts; returns −1 when no hit time is at or before t.
        int idx = countAt(hitTimes, t);
        return idx <= 0 ? -1 : hitTimes[idx - 1];
    }

    private void drawParticles(Canvas c, float t) {
        for (int i = 0; i < PARTICLE_COUNT; i++) {
            // Particles rise from their seeded start as t grows.
            float y = pY0[i] - pSpeed[i] * t;      // 自下而上
            // Java's % keeps the sign, so y wraps into the range −20 to H + 20; with H = 800, y =
            // −900 becomes −60 and then 780.
            y = (y % (H + 40)) ; if (y < -20) y += H + 40; // 循环回到底部外
            float x = pX[i] + (float) Math.sin(t * 0.7f + i * 1.37f) * (6f * d); // 轻微横漂
            // Radii cycle through four sizes from 1 to 2.65 times d.
            float r = (1.0f + (i % 4) * 0.55f) * d;
            int al = (int) (pAlpha[i] * 255f);
            if (al <= 2) continue;
            pSpark.setColor(i % 3 == 0 ? 0xFFDCEBFF : 0xFFFFE7C2);
            pSpark.setAlpha(al);
            c.drawCircle(x, y, r, pSpark);
        }
        // Alpha is restored because drawTrackSideDecor and drawJudgeTexts also set colour and
        // alpha on pSpark.
        pSpark.setAlpha(255);
    }

    /** 按镜像映射后的列绘制各类音符（单点 / 长按 / 滑条 / 拖动） */
    private void drawNotes(Canvas c, float t) {
        // Notes are drawn in list order, so later notes paint over earlier ones.
        final List<Note> notes = chart.notes;
        final int n = notes.size();
        for (int ni = 0; ni < n; ni++) {
            Note note = notes.get(ni);
            // Notes outside 0..columns−1 are skipped in every mode, free fall included.
            if (note.column < 0) continue;
            if (note.column >= columns) continue;
            // Mirror flips the column index, so column 0 of 4 is drawn as column 3.
            int cn = mirror ? columns - 1 - note.column : note.column;

            // Hold note: the tail comes from endTime and the head from hitTime, and the body
            // shrinks toward the judge line while held.
            if (note.type == 1) {
                // long
                if (t >= note.endTime) continue;
                float yTop = anchorY(note.endTime - t);
                boolean holding = t >= note.hitTime;
                float yBot = holding ? bottomY : anchorY(note.hitTime - t);
                // The note is culled only when both ends are off the same side of the screen.
                if (yTop < -noteH && yBot < -noteH) continue;
                if (yTop > H + noteH && yBot > H + noteH) continue;
                if (freeFall && note.x >= 0) {
                    drawHoldSegFree(c, note, t);
                } else {
                    // While held, the bottom edge is pinned to the judge line so the body appears
                    // consumed from below.
                    drawHoldSeg(c, yTop, holding ? bottomY : Math.min(yBot, bottomY), cn,
                            holding ? pNoteActive : pNote);
                }
            } else if (note.type == 2) {
                // slide
                if (t >= note.endTime) continue;
                // The slide head position comes from its hit time; a head below the screen is
                // skipped.
                float s0 = anchorY(note.hitTime - t);
                if (s0 > H + noteH) continue;
                boolean holding = t >= note.hitTime;
                // A faint path (alpha 0.22) is shown before the hit, and a brighter one (0.6) is
                // drawn while it is held.
                if (!holding) drawSlidePath(c, note, cn, t, 0.22f);
                float scx, shw;
                // Slides with an x value are placed by noteX whether or not free fall is on.
                if (note.x >= 0) {
                    scx = noteX(note, s0);
                    shw = widthAt(s0) * 0.10f * note.size * slideKeyScale;
                } else {
                    float slx = colLeftAt(s0, cn), srx = colRightAt(s0, cn);
                    scx = (slx + srx) / 2f; shw = (srx - slx) / 2f * slideKeyScale;
                }
                float snh = noteH * slideKeyScale;
                tmp.set(scx - shw, s0 - snh, scx + shw, s0);
                c.drawRect(tmp, holding ? pNoteActive : pNote);
                c.drawRect(tmp, pNoteEdge);
                if (holding) {
                    // A floor of 1 ms keeps the progress division finite for zero-length slides.
                    double durS = Math.max(note.endTime - note.hitTime, 0.001);
                    float prog = clamp((float) ((t - note.hitTime) / durS), 0f, 1f);
                    int colNow = mirror ? columns - 1 - note.slideColumnAt(prog) : note.slideColumnAt(prog);
                    // Within the slide, hitTime + prog·durS equals t, so tNow is 0 and anchorY
                    // puts the marker on the judge line.
                    float tNow = (float) (note.hitTime + prog * durS - t);
                    float yNow = anchorY(tNow);
                    float cx = (colLeftAt(yNow, colNow) + colRightAt(yNow, colNow)) / 2f;
                    pNoteActive.setAlpha(160);
                    c.drawCircle(cx, yNow, noteH * 0.9f * slideKeyScale, pNoteActive);
                    pNoteActive.setAlpha(255);
                    drawSlidePath(c, note, cn, t, 0.6f);
                }
            } else if (note.type == 0 || note.type == 3) {
                // drag / single
                if (t >= note.hitTime) continue;
                float y = anchorY(note.hitTime - t);
                if (y < -noteH || y > H + noteH) continue;
                float lx, rx;
                if (freeFall && note.x >= 0) {
                    float cx = noteX(note, y);
                    // Free-fall width is a fraction of the local track width: 9% for drags and 10%
                    // for taps, times note size and key scale.
                    float hw = widthAt(y) * (note.type == 3 ? 0.09f : 0.10f) * note.size * slideKeyScale;
                    lx = cx - hw; rx = cx + hw;
                } else {
                    lx = colLeftAt(y, cn); rx = colRightAt(y, cn);
                }
                // Drags in free fall are half-height bars scaled by size and drawn in the drag
                // colours.
                if (note.type == 3 && freeFall) {
                    float h = noteH * 0.5f * note.size;
                    tmp.set(lx, y - h, rx, y);
                    c.drawRect(tmp, pDragFill);
                    c.drawRect(tmp, pDragEdge);
                } else {
                    tmp.set(lx, y - noteH, rx, y);
                    c.drawRect(tmp, pNote);
                    c.drawRect(tmp, pNoteEdge);
                }
            }
        }
    }

    /** 按列绘制长按梯形（填充 + 描边） */
    private void drawHoldSeg(Canvas c, float yTop, float yBot, int col, Paint fill) {
        // A zero or inverted span draws nothing.
        if (yBot <= yTop) return;
        float lxBot = colLeftAt(yBot, col), rxBot = colRightAt(yBot, col);
        float lxTop = colLeftAt(yTop, col), rxTop = colRightAt(yTop, col);
        holdPath.rewind();
        holdPath.moveTo(lxBot, yBot);
        holdPath.lineTo(rxBot, yBot);
        holdPath.lineTo(rxTop, yTop);
        holdPath.lineTo(lxTop, yTop);
        holdPath.close();
        c.drawPath(holdPath, fill);
        c.drawPath(holdPath, pNoteEdge);
    }

    private void drawHoldSegFree(Canvas c, Note n, float t) {
        // Without hold points the note falls back to a straight segment at x from hitTime to
        // endTime.
        float[] xs = n.holdX != null ? n.holdX : new float[]{n.x, n.x};
        double[] ts = n.holdT != null ? n.holdT : new double[]{n.hitTime, n.endTime};
        // Only as many points as both arrays share are used; fewer than two cannot form a segment.
        int m = Math.min(xs.length, ts.length);
        if (m < 2) return;

        Paint fill = t >= n.hitTime ? pNoteActive : pNote;

        // The clip hides everything below the judge line, so the part already consumed is not
        // shown.
        int save = c.save();
        c.clipRect(0, 0, W, bottomY);

        // Each segment is split into slices of about 8·d px so that the curved perspective stays
        // smooth.
        float sub = Math.max(2f, 8f * d);
        for (int i = 0; i < m - 1; i++) {
            float sy0 = anchorY(ts[i] - t), sy1 = anchorY(ts[i + 1] - t);
            float dy = sy1 - sy0;
            // Example: dy = 100 px with d = 1 gives ceil(100 / 8) = 13 slices.
            int steps = Math.max(1, (int) Math.ceil(Math.abs(dy) / sub));
            for (int s = 0; s < steps; s++) {
                float f0 = s / (float) steps, f1 = (s + 1) / (float) steps;
                float yy0 = sy0 + dy * f0, yy1 = sy0 + dy * f1;
                // x is interpolated linearly in chart units and projected per slice by
                // freeXToScreen.
                float xx0 = xs[i] + (xs[i + 1] - xs[i]) * f0, xx1 = xs[i] + (xs[i + 1] - xs[i]) * f1;
                float sxx0 = freeXToScreen(xx0, yy0), sxx1 = freeXToScreen(xx1, yy1);
                // The half-width is at least 1 px so that thin far sections stay visible.
                float h0 = Math.max(1f, holdHalfW(yy0, n.size));
                float h1 = Math.max(1f, holdHalfW(yy1, n.size));
                holdPath.rewind();
                holdPath.moveTo(sxx0 - h0, yy0);
                holdPath.lineTo(sxx0 + h0, yy0);
                holdPath.lineTo(sxx1 + h1, yy1);
                holdPath.lineTo(sxx1 - h1, yy1);
                holdPath.close();
                c.drawPath(holdPath, fill);
                c.drawLine(sxx0 - h0, yy0, sxx1 - h1, yy1, pNoteEdge);
                c.drawLine(sxx0 + h0, yy0, sxx1 + h1, yy1, pNoteEdge);
            }
        }
        // Restores the canvas state from before the clip.
        c.restoreToCount(save);
    }

    private void drawSlidePath(Canvas c, Note note, int cn, float t, float alpha) {
        // The path has slideSteps() points; point 0 uses the starting column, and point i reads
        // slidePath entry i − 1.
        int steps = note.slideSteps();
        if (steps < 2) return;
        // The shared 64-entry buffers are used when they fit; otherwise a fresh array is allocated
        // for this call.
        float[] xs = steps <= slideXs.length ? slideXs : new float[steps];
        float[] ys = steps <= slideYs.length ? slideYs : new float[steps];
        double dur = Math.max(note.endTime - note.hitTime, 0.001);
        for (int i = 0; i < steps; i++) {
            // Points are spaced evenly in time from hitTime to endTime, and each is then projected
            // through anchorY.
            double tt = note.hitTime + i * dur / (steps - 1);
            float y = anchorY(tt - t);
            int col = (i == 0) ? cn : (mirror ? columns - 1 - note.slidePath.get(i - 1) : note.slidePath.get(i - 1));
            ys[i] = y;
            xs[i] = (colLeftAt(y, col) + colRightAt(y, col)) / 2f;
        }
        // The alpha argument scales the green path's opacity.
        pPath.setColor(Color.argb((int) (255 * alpha), 0x34, 0xD3, 0x99));
        pPath.setStrokeWidth(3f * d);
        slidePathScratch.rewind();
        slidePathScratch.moveTo(xs[0], ys[0]);
        for (int i = 1; i < steps; i++) slidePathScratch.lineTo(xs[i], ys[i]);
        c.drawPath(slidePathScratch, pPath);
    }

    // ===== 判定文字 + 命中光环 =====

    private void drawJudgeTexts(Canvas c, float t) {
        final List<Note> notes = chart.notes;
        final int n = notes.size();
        for (int i = 0; i < n; i++) {
            Note note = notes.get(i);
            // Labels show only during the JUDGE_SHOW seconds after the hit time, including for
            // notes that mirror maps out of range.
            if (t < note.hitTime) continue;
            float age = (float) (t - note.hitTime);
            if (age > JUDGE_SHOW) continue;
            int cn = mirror ? columns - 1 - note.column : note.column;
            float alpha = 1f - age / (float) JUDGE_SHOW;
            pText.setTextSize(JUDGE_TEXT_SIZE * d);
            pText.setColor(Color.argb((int) (255 * alpha), 0x34, 0xD3, 0x99));

            float jx;
            // Free-fall notes put the label over their projected x at the judge line; others use
            // the column centre, or the screen centre when the column is invalid.
            if (freeFall && note.x >= 0) jx = noteX(note, bottomY);
            else if (cn >= 0 && cn < columns) jx = centerX - bottomW / 2f + (bottomW / columns) * (cn + 0.5f);
            else jx = centerX;
            // The label baseline sits one band height plus 10·d above the judge line.
            float jy = bottomY - judgeBandH - 10f * d;
            c.drawText("PERFECT", jx, jy, pText);

            // 命中光环：短促环形扩散 + 4 向微粒
            if (age <= HIT_FX && cn >= 0 && cn < columns) {
                float k = age / (float) HIT_FX;   // 0→1 扩散
                float cx = centerX - bottomW / 2f + (bottomW / columns) * (cn + 0.5f);
                float cy = bottomY;
                // Ring radius grows from 8·d to 42·d as k goes from 0 to 1.
                float r = (8f + k * 34f) * d;
                // Quadratic fade: k = 0.5 gives an alpha of 37.
                int ra = (int) (150 * (1f - k) * (1f - k));
                if (ra > 3) {
                    pSpark.setColor(0xFF7FB0FF); pSpark.setAlpha(ra);
                    pSpark.setStyle(Paint.Style.STROKE); pSpark.setStrokeWidth(2.4f * d);
                    c.drawCircle(cx, cy, r, pSpark);
                    pSpark.setStyle(Paint.Style.FILL);
                    // 爆点微粒（4 向散开）
                    for (int s = 0; s < 4; s++) {
                        // The four sparks are spaced 90° apart and rotate by up to 1.2 rad as the
                        // ring expands.
                        double ang = s * Math.PI * 2 / 4 + k * 1.2f;
                        float sx = cx + (float) Math.cos(ang) * r * 0.8f;
                        // Vertical offsets are squashed to 0.45 of the radius, giving a flattened
                        // ellipse that matches the track's perspective.
                        float sy = cy + (float) Math.sin(ang) * r * 0.45f;
                        c.drawCircle(sx, sy, (2.2f - 1.4f * k) * d, pSpark);
                    }
                }
            }
        }
    }

    // ===== 进度条 / combo / HUD =====

    private void drawProgress(Canvas c, float t) {
        // No chart means a duration of 0, and the bar is skipped.
        if (duration <= 0) return;
        // Progress is clamped so the bar never overfills after the song ends.
        float prog = clamp(t / (float) duration, 0f, 1f);
        // The full-width track is drawn at low alpha, then the filled part at full alpha.
        pProg.setAlpha(38);
        c.drawRect(0, 0, W, topBarH, pProg);
        pProg.setAlpha(255);
        c.drawRect(0, 0, W * prog, topBarH, pProg);
    }

    // ===== 中央 COMBO（弹出缩放）=====

    private void drawCenterCombo(Canvas c, float t) {
        // Combo equals the number of hit times at or before t.
        int combo = countAt(hitTimes, t);
        // A combo of 0 or 1 is not shown.
        if (combo < 2) return;
        // 最近一次命中距 t 的时间 → 弹出缩放（0.17s 内从大弹回 1.0）
        double lastHit = lastHitTime(t);
        float pop = 1.0f;
        if (lastHit >= 0) {
            float dt = (float) (t - lastHit);
            if (dt < 0.17f) {
                // Example: 0.085 s after a hit, k = 0.5 and the scale is 1 + 0.16 × 0.25 = 1.04.
                float k = 1f - dt / 0.17f;
                pop = 1f + 0.16f * k * k;   // 最大 1.16 → 1.0
            }
        }
        float size = 18f * d;
        pCombo.setTextSize(size);
        pCombo.getFontMetrics(comboFm);
        float lineH = size * 1.30f;
        // Half of ascent + descent centres each line on its target y; ascent is negative, so this
        // is usually a small negative offset.
        float baseAdj = (comboFm.ascent + comboFm.descent) / 2f;
        float cx = W / 2f;
        float cy = H / 2f;
        // 弹出：对画布按中心缩放（仅两行文字，局部变换代价可忽略）
        int save = c.save();
        // Scaling around the screen centre keeps both lines centred while they pop.
        c.scale(pop, pop, cx, cy);
        pCombo.setColor(0xFFFFC46B);
        c.drawText("COMBO", cx, cy - lineH / 2f - baseAdj, pCombo);
        // The shared StringBuilder avoids creating a String for the number each frame.
        sb.setLength(0); sb.append(combo);
        pCombo.setColor(0xFFFFFFFF);
        c.drawText(sb, 0, sb.length(), cx, cy + lineH / 2f - baseAdj, pCombo);
        // Restores the canvas state from before the scale.
        c.restoreToCount(save);
    }

    private final StringBuilder sb = new StringBuilder(16);
    /**
     * Used in the constructor for measuring the title, then reconfigured for each HUD line.
     */
    private final Paint pHud = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** 左上分数、右上正确率、左下曲名 */
    private void drawHud(Canvas c, float t) {
        float pad = 6f * d;
        int combo = countAt(hitTimes, t);
        // min keeps the index inside the table.
        long score = scorePrefix[Math.min(combo, scorePrefix.length - 1)];

        // 分数（左上）/ 正确率（右上）
        pHud.setTextAlign(Paint.Align.LEFT);
        pHud.setTextSize(18f * d);
        pHud.setColor(0xFFFFFFFF);
        sb.setLength(0); sb.append(score);
        c.drawText(sb, 0, sb.length(), pad, pad + 18f * d, pHud);

        pHud.setTextAlign(Paint.Align.RIGHT);
        pHud.setTextSize(15f * d);
        pHud.setColor(0xFF7FB0FF);
        // Accuracy always shows the fixed 100.00% text.
        c.drawText(accText, W - pad, 18f * d + pad, pHud);

        // 左下曲名（仅标题，带阴影衬底）
        pHud.setTextAlign(Paint.Align.LEFT);
        pHud.setTextSize(16f * d);
        pHud.setColor(0xFFFFFFFF);
        // The shadow is set only for the title and cleared right after, so the score and accuracy
        // are drawn without it.
        pHud.setShadowLayer(6f * d, 0, 0, 0xFF000000);
        c.drawText(fittedTitle, 16 * d, H - 12 * d, pHud);
        pHud.clearShadowLayer();
    }

    // ===== 透视几何 =====

    private float anchorY(double deltaSec) {
        // Time until the hit as a fraction of lead, clamped to −0.6..1: p = 1 places the note at
        // spawnY, and p = 0 at the judge line.
        double p = deltaSec / lead;
        if (p < -0.6) p = -0.6; else if (p > 1.0) p = 1.0;
        // Example with lead 2.5 s and delta 1.25 s: p = 0.5 and f = 0.875; p = −0.6 gives f ≈
        // −3.1, which lands below the judge line.
        float f = 1f - (float) Math.pow(1 - p, 3); // ease-out cubic
        return bottomY - (bottomY - spawnY) * f;
    }

    private float widthAt(float y) {
        // Perspective parameter: 0 at the judge line and 1 at topY; only the lower bound is
        // clamped, so above topY the width keeps narrowing.
        float t = (bottomY - y) / (bottomY - topY);
        if (t < 0) t = 0;
        return bottomW + (topW - bottomW) * t;
    }
    /**
     * Column edges split the local width evenly, so column boundaries follow the perspective
     * taper.
     */
    private float colLeftAt(float y, int col) { float w = widthAt(y); return centerX - w / 2f + col * (w / columns); }
    private float colRightAt(float y, int col) { float w = widthAt(y); return centerX - w / 2f + (col + 1) * (w / columns); }
    private float holdHalfW(float y, float size) {
        // Width ratio to the bottom raised to 1.4, so hold bodies narrow faster than the track as
        // they recede.
        float w = widthAt(y); float frac = bottomW > 0 ? (w / bottomW) : 1f;
        return bottomW * 0.10f * size * (float) Math.pow(frac, 1.4f);
    }
    private float noteX(Note n, float y) {
        float t;
        // With a known x range, x maps to 10%–90% of the local width; otherwise x / 200 maps to
        // 5%–95%.
        if (freeXMax > freeXMin) t = 0.10f + clamp((n.x - freeXMin) / (freeXMax - freeXMin), 0f, 1f) * 0.8f;
        else t = 0.05f + clamp(n.x / 200f, 0f, 1f) * 0.9f;
        float w = widthAt(y); return centerX - w / 2f + t * w;
    }
    /**
     * Same mapping as noteX, applied to a raw x value from hold interpolation.
     */
    private float freeXToScreen(float xVal, float y) {
        float t;
        if (freeXMax > freeXMin) t = 0.10f + clamp((xVal - freeXMin) / (freeXMax - freeXMin), 0f, 1f) * 0.8f;
        else t = 0.05f + clamp(xVal / 200f, 0f, 1f) * 0.9f;
        float w = widthAt(y); return centerX - w / 2f + t * w;
    }

    // ===== 工具 =====

    /** 升序数组中 <= t 的元素个数（二分查找） */
    private static int countAt(double[] sorted, double t) {
        // Upper-bound binary search: returns the count of values at or below t, or 0 for an empty
        // array.
        int lo = 0, hi = sorted.length;
        // The unsigned shift halves lo + hi without an int overflow.
        while (lo < hi) { int mid = (lo + hi) >>> 1; if (sorted[mid] <= t) lo = mid + 1; else hi = mid; }
        return lo;
    }

    private Bitmap scaleCover(Bitmap src) {
        try {
            // Centre-crop scale: a 1000×1000 cover on 1080×1920 gives scale 1.92 and a crop of
            // 563×1000 starting at x = 218.
            float scale = Math.max((float) W / src.getWidth(), (float) H / src.getHeight());
            int sw = Math.min(src.getWidth(), Math.round(W / scale));
            int sh = Math.min(src.getHeight(), Math.round(H / scale));
            int sx = (src.getWidth() - sw) / 2, sy = (src.getHeight() - sh) / 2;
            srcRect.set(sx, sy, sx + sw, sy + sh);
            // RGB_565 has no alpha channel and half the memory of ARGB_8888.
            Bitmap out = Bitmap.createBitmap(W, H, Bitmap.Config.RGB_565);
            Canvas oc = new Canvas(out);
            tmp.set(0, 0, W, H);
            oc.drawBitmap(src, srcRect, tmp, pCover);
            return out;
        } catch (Throwable ignore) { return null; }
    }

    /**
     * Returns the text unchanged when it fits; otherwise it finds the longest prefix that still
     * fits with "…" appended.
     */
    private String fitText(String text, float maxW, Paint p) {
        if (text == null) return "";
        if (p.measureText(text) <= maxW) return text;
        String ell = "…";
        int l = 0, r = text.length();
        while (l < r) { int m = (l + r + 1) / 2; String cand = text.substring(0, m) + ell;
            // Binary search on the prefix length; the midpoint rounds up so that l = m always
            // makes progress.
            if (p.measureText(cand) <= maxW) l = m; else r = m - 1; }
        // When not even one character fits, the result is just "…".
        return text.substring(0, Math.max(0, l)) + ell;
    }

    /**
     * Scaled cover owned by this renderer; it is built from cover, which is only read and never
     * recycled here.
     */
    private Bitmap coverScaled;

    private static float clamp(float v, float lo, float hi) { return v < lo ? lo : (v > hi ? hi : v); }

    /** 背景主色 */
    public static int backgroundColor() { return Color.parseColor("#0b0d1a"); }
    /** 备用底色 */
    public static int fallbackColor() { return Color.parseColor("#0e0e12"); }

    /** 指定时刻的连击数 / 分数（与画面同源） */
    public int comboAt(double t) { return modeDemo != null ? modeDemo.comboAt(t) : countAt(hitTimes, (float) t); }
    /**
     * Score after comboAt(t) hits, from the same table the HUD uses, so exported values match the
     * drawn frame.
     */
    public long scoreAt(double t) {
        if (modeDemo != null) return modeDemo.scoreAt(t);
        return scorePrefix[Math.min(comboAt(t), scorePrefix.length - 1)];
    }
    /**
     * Minutes and seconds truncated toward zero: 125.7 gives "2:05".
     */
    public static String formatTime(double sec) {
        return String.format(Locale.US, "%d:%02d", (int) (sec / 60), (int) (sec % 60));
    }
}

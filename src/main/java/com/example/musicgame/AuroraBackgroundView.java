/*
 * Draws an animated pastel background in layers: a diagonal base gradient, a shared texture scaled
 * to cover the view, four drifting radial blobs, a slanted highlight band swept across every 11 s,
 * rising dust specks and a vertical veil gradient. All motion comes from a time value advanced in
 * onDraw by real elapsed time, and while running the view reschedules itself about every 33 ms.
 * onSizeChanged builds the size-dependent shaders and blob layout that onDraw uses. The texture is
 * decoded at most once per process into a static bitmap, in a background thread or on first draw.
 */
package com.example.musicgame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * 浅色柔和的动态背景。
 *
 * 层次（自底向上）：
 *   1. 浅色渐变底
 *   2. 极光纹理（低透明度铺满）
 *   3. 4 个缓慢漂移的"软块"（中心约 35% 透明度，向边缘淡出）
 *   4. 高光扫影带（亮段，长周期）
 *   5. 微尘点（细小、点缀）
 *   6. 顶层白雾
 *
 * 所有动态 Y/X 轴缓慢漂移、长周期渐变过渡。
 */
public class AuroraBackgroundView extends View {

    private static final long FRAME_MS = 33;     // ≈30fps
    private static final int BLOB_COUNT = 4;
    private static final int DUST_COUNT = 30;    // 微尘数量

    // 基底渐变色
    private static final int BASE_TOP     = 0xFFFFFBF5;
    private static final int BASE_BOTTOM  = 0xFFFDF3FA;
    private static final int BASE_EDGE    = 0xFFF7FBF9;

    // 4 个缓慢漂移的"软块"基色（配合低透明度渲染）
    private static final int[] BLOB_COLOR = {
        0xFFFFC98B,   // 淡杏橙
        0xFF9CC9FF,   // 淡天蓝
        0xFFFFA8D8,   // 淡粉
        0xFF9BE8CE,   // 淡薄荷绿
    };

    private final Paint pBase = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pBlob  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pBand  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pDust  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pVeil  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint[] blobPaint = new Paint[BLOB_COUNT];

    // 软块坐标与参数
    private final float[] blobX   = new float[BLOB_COUNT];
    private final float[] blobY   = new float[BLOB_COUNT];
    private final float[] blobR   = new float[BLOB_COUNT];
    private final float[] blobPhase = new float[BLOB_COUNT];
    private final float[] blobDriftX = new float[BLOB_COUNT];
    private final float[] blobDriftY = new float[BLOB_COUNT];

    // 微尘
    private final float[] dustX = new float[DUST_COUNT];
    private final float[] dustY = new float[DUST_COUNT];
    private final float[] dustR = new float[DUST_COUNT];
    private final float[] dustV = new float[DUST_COUNT];
    private final float[] dustA = new float[DUST_COUNT];
    private final float[] dustPhase = new float[DUST_COUNT];

    // 扫影高光
    private final Path bandPath = new Path();
    private float bandHalfW = 0;

    // 纹理背景：极光纹理，以较低透明度铺满画面。
    private static Bitmap sTexture;                // 静态共享，避免每实例 decode 一次
    /**
     * Set before decoding starts, so at most one decode is attempted per process, even if it
     * fails.
     */
    private static boolean sTextureTried = false;
    private Bitmap texture;                        // 实例指针
    private final Paint pTexture = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final android.graphics.Rect texDst = new android.graphics.Rect();

    private float time = 0f;
    private long lastFrameMs = 0;
    private int lastW = -1, lastH = -1;
    private boolean running = false;
    private float intensity = 1.0f;     // 整体亮度系数，由外部调节

    public AuroraBackgroundView(Context context) { this(context, null); }

    public AuroraBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        pBase.setStyle(Paint.Style.FILL);
        pBlob.setStyle(Paint.Style.FILL);
        pBand.setStyle(Paint.Style.FILL);
        pDust.setStyle(Paint.Style.FILL);
        pVeil.setStyle(Paint.Style.FILL);
        for (int i = 0; i < BLOB_COUNT; i++) {
            blobPaint[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
            blobPaint[i].setStyle(Paint.Style.FILL);
            // Phases 0, π/2, π and 3π/2 keep the four blobs drifting and breathing out of step.
            blobPhase[i] = (float) (i * Math.PI / 2);
        }
        seedDust();
    }

    /** 由外部调节整体亮度，范围 0.2~1.6 */
    public void setIntensity(float v) {
        // For example 2.0 becomes 1.6; intensity scales the texture, band and dust alpha, but not
        // the base, blobs or veil.
        intensity = Math.max(0.2f, Math.min(1.6f, v));
        invalidate();
    }

    /** 由外部控制是否运行动画 */
    public void setRunning(boolean run) {
        if (this.running == run) return;
        this.running = run;
        // Clearing lastFrameMs makes the next frame use dt 0, so time does not jump by the stopped
        // interval; only starting posts a frame, since onDraw stops rescheduling once running is
        // false.
        lastFrameMs = 0;
        if (run) postInvalidateOnAnimation();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attaching always restarts the animation, even after an earlier setRunning(false).
        running = true;
        lastFrameMs = 0;
        postInvalidateOnAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        running = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0) return;
        lastW = w; lastH = h;
        layoutBlobs(w, h);
        // Reseeded because positions set in the constructor used an assumed 1080×1920 area.
        seedDust();
        buildBaseShader(w, h);
    }

    /**
     * All three gradients use absolute pixel coordinates, so they are rebuilt on every size
     * change; the band gradient is centred on x 0 because drawSweepBand translates the canvas to
     * the band centre. Until this first runs, bandHalfW stays 0 and no band is drawn.
     */
    private void buildBaseShader(int w, int h) {
        // 基础渐变：浅暖白 → 浅蓝 → 浅粉 → 浅绿白
        pBase.setShader(new LinearGradient(
                0, 0, w, h,
                new int[]{BASE_TOP, 0xFFF3F8FF, BASE_BOTTOM, BASE_EDGE},
                new float[]{0f, 0.42f, 0.76f, 1f},
                Shader.TileMode.CLAMP));

        // 顶层白雾：上下两端较亮，中间透明
        pVeil.setShader(new LinearGradient(
                0, 0, 0, h,
                new int[]{0x66FFFFFF, 0x00FFFFFF, 0x00FFFFFF, 0x33EDE6FF},
                new float[]{0f, 0.28f, 0.72f, 1f},
                Shader.TileMode.CLAMP));

        // 扫影带：两端透明 + 中央白色微亮
        bandHalfW = w * 0.21f;
        pBand.setShader(new LinearGradient(
                -bandHalfW, 0, bandHalfW, 0,
                new int[]{0x00FFFFFF, 0xFFFFFFFF, 0x00FFFFFF},
                new float[]{0f, 0.5f, 1f},
                Shader.TileMode.CLAMP));
    }

    /**
     * Positions and radii are fractions of the view size and drift is scaled by density; e.g. blob
     * 0 on a 1920×1080 view sits at about (346, 173) with radius 0.72 × 1080 ≈ 778 px. Gradients
     * are centred at 0,0 because onDraw translates to each blob centre.
     */
    private void layoutBlobs(int w, int h) {
        float minDim = Math.min(w, h);
        float[] xs = {0.18f, 0.86f, 0.62f, 0.30f};
        float[] ys = {0.16f, 0.28f, 0.88f, 0.72f};
        float[] rs = {0.72f, 0.62f, 0.70f, 0.55f};
        float[] dx = {14f, -11f, 9f, 7f};
        float[] dy = {9f, 13f, -8f, 10f};
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < BLOB_COUNT; i++) {
            blobX[i] = xs[i] * w;
            blobY[i] = ys[i] * h;
            blobR[i] = rs[i] * minDim;
            blobDriftX[i] = dx[i] * density;
            blobDriftY[i] = dy[i] * density;
            int c = BLOB_COLOR[i];
            // 中心 alpha 约 35% → 边缘 0，柔和融入
            int center = (c & 0x00FFFFFF) | 0x5A000000;
            int edge = (c & 0x00FFFFFF) | 0x00000000;
            blobPaint[i].setShader(new RadialGradient(
                    0, 0, blobR[i],
                    new int[]{center, (c & 0x00FFFFFF) | 0x20000000, edge},
                    new float[]{0f, 0.55f, 1f},
                    Shader.TileMode.CLAMP));
        }
    }

    private void seedDust() {
        // Before the first size is known, as when called from the constructor, a 1080×1920 area is
        // assumed.
        int w = lastW > 0 ? lastW : 1080;
        int h = lastH > 0 ? lastH : 1920;
        for (int i = 0; i < DUST_COUNT; i++) {
            dustX[i] = (float) (Math.random() * w);
            dustY[i] = (float) (Math.random() * h);
            // Ranges: radius 1.2–3.8 px, rise speed 8–34 px/s, base alpha 0.18–0.52, phase 0–2π.
            dustR[i] = (float) (1.2 + Math.random() * 2.6);
            dustV[i] = (float) (8 + Math.random() * 26);
            dustA[i] = (float) (0.18 + Math.random() * 0.34);
            dustPhase[i] = (float) (Math.random() * Math.PI * 2);
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;

        long now = SystemClock.uptimeMillis();
        // A zero lastFrameMs marks the first frame after a start, giving dt 0; capping dt at 0.12
        // s keeps a long stall from jumping the animation.
        if (lastFrameMs == 0) lastFrameMs = now;
        float dt = (now - lastFrameMs) / 1000f;
        if (dt < 0) dt = 0;
        if (dt > 0.12f) dt = 0.12f;
        lastFrameMs = now;
        time += dt;

        // 1) 基底
        c.drawRect(0, 0, w, h, pBase);

        // 1.5) 极光纹理：cover-fit 居中裁切铺满屏幕，alpha 由 intensity 决定
        drawTexture(c, w, h);

        // 2) 软块缓慢漂移
        float minDim = Math.min(w, h);
        for (int i = 0; i < BLOB_COUNT; i++) {
            // Amplitude is drift × 6, e.g. blob 0 at density 2 swings 14 × 2 × 6 = 168 px
            // horizontally, with periods near 22 s horizontally and 29 s vertically.
            float offX = (float) (Math.sin(time * 0.28f + blobPhase[i]) * blobDriftX[i] * 6);
            float offY = (float) (Math.cos(time * 0.22f + blobPhase[i] * 1.3f) * blobDriftY[i] * 6);
            float cx = blobX[i] + offX;
            float cy = blobY[i] + offY;
            // 微微呼吸
            float breathe = 1f + (float) Math.sin(time * 0.5f + blobPhase[i]) * 0.06f;
            // The breathing scale runs between 0.94 and 1.06 over about 12.6 s; save and restore
            // keep this translate and scale from affecting later layers.
            c.save();
            c.translate(cx, cy);
            c.scale(breathe, breathe);
            c.drawCircle(0, 0, blobR[i], blobPaint[i]);
            c.restore();
        }

        // 3) 扫影高光带：每 11 秒一趟
        drawSweepBand(c, w, h);

        // 4) 微尘
        drawDust(c, w, h, dt);

        // 5) 顶层白雾
        c.drawRect(0, 0, w, h, pVeil);

        if (running) postInvalidateDelayed(FRAME_MS);
    }

    // ---------- 私有绘制 ----------

    /** 解码纹理到静态共享位图，只尝试一次。 */
    private static synchronized void ensureTexture(android.content.Context ctx) {
        if (sTextureTried) return;
        sTextureTried = true;
        try {
            // inScaled=false：按原始像素解码，不被 drawable 密度缩放干扰
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inScaled = false;
            // RGB_565：不带 alpha 通道，节省内存
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            sTexture = BitmapFactory.decodeResource(ctx.getApplicationContext()
                    .getResources(), R.drawable.bg_aurora_texture, opt);
        } catch (Throwable t) {
            sTexture = null;
        }
    }

    /** 后台预热：在后台线程解码纹理，避免首次绘制时阻塞主线程。 */
    public static void preloadTexture(android.content.Context ctx) {
        if (ctx == null || sTextureTried) return;
        final android.content.Context app = ctx.getApplicationContext();
        Thread t = new Thread(() -> {
            try { ensureTexture(app); } catch (Throwable ignore) {}
        }, "aurora-tex");
        t.setPriority(Thread.NORM_PRIORITY - 1);
        t.start();
    }

    private void drawTexture(Canvas c, int w, int h) {
        // Decodes on the drawing thread only if no decode was ever attempted; while a background
        // decode is under way, frames skip the texture until sTexture is set.
        if (sTexture == null && !sTextureTried) {
            ensureTexture(getContext());
        }
        texture = sTexture;
        if (texture == null || texture.isRecycled()) return;
        // cover-fit：scale = max(w/bw, h/bh)，超出部分被中心裁切
        float scale = Math.max((float) w / texture.getWidth(),
                               (float) h / texture.getHeight());
        // Example: a 1000×1000 texture on a 1920×1080 view gives scale max(1.92, 1.08) = 1.92, a
        // 1920×1920 destination and oy = −420, so 420 px are cropped at top and bottom.
        int dw = Math.round(texture.getWidth() * scale);
        int dh = Math.round(texture.getHeight() * scale);
        int ox = (w - dw) / 2;
        int oy = (h - dh) / 2;
        texDst.set(ox, oy, ox + dw, oy + dh);
        // 基线 alpha ≈ 0.18，按 intensity 微调
        int a = (int) (46f * intensity);
        // Alpha runs from 9 at intensity 0.2 to 73 at 1.6.
        pTexture.setAlpha(a);
        c.drawBitmap(texture, null, texDst, pTexture);
    }

    /** 高光扫影带：每 11 秒从左到右扫过一遍。 */
    private void drawSweepBand(Canvas c, int w, int h) {
        if (bandHalfW <= 0) return;
        float period = 11f;
        // Example: at time 16.5 s, u is 0.5, so the centre sits at −0.5w + 0.9w = 0.4w and vis
        // peaks; over each period the centre moves from −0.5w to 1.3w.
        float u = (time % period) / period;     // 0..1 循环
        float travel = w * 1.8f;
        float cx = -w * 0.5f + u * travel;
        // 这里借由 alpha 调制，中点最亮
        float vis = (float) Math.sin(u * Math.PI);   // 0 → 1 → 0
        vis = 0.55f + 0.45f * vis;
        // At intensity 1 this runs from 14 at the start and end of a sweep to 26 at its middle.
        int a = (int) (26f * intensity * vis);       // 最亮 ~10% alpha——柔光而非光柱
        if (a <= 0) return;
        pBand.setAlpha(a);
        // 用 path 画一条倾斜的竖带
        float sk = h * 0.35f;
        // The bottom edge is shifted right by 0.35 h relative to the top, and the path reaches
        // 0.35 h beyond the top and bottom of the view, so the slanted ends stay off screen.
        bandPath.rewind();
        bandPath.moveTo(-bandHalfW, -sk);
        bandPath.lineTo( bandHalfW, -sk);
        bandPath.lineTo( bandHalfW + sk, h + sk);
        bandPath.lineTo(-bandHalfW + sk, h + sk);
        bandPath.close();
        c.save();
        c.translate(cx, 0);
        c.drawPath(bandPath, pBand);
        c.restore();
        pBand.setAlpha(255);
    }

    /** 微尘上浮，点缀 + 透明度呼吸。 */
    private void drawDust(Canvas c, int w, int h, float dt) {
        for (int i = 0; i < DUST_COUNT; i++) {
            // Each speck rises by speed × dt and, once 12 px above the top, reappears 12 px below
            // the bottom at a new random x.
            dustY[i] -= dustV[i] * dt;
            if (dustY[i] < -12) {
                dustY[i] = h + 12;
                dustX[i] = (float) (Math.random() * w);
            }
            // 轻微 X 方向呼吸
            float ox = dustX[i] + (float) Math.sin(time * 0.6f + dustPhase[i]) * 6f;
            float a = dustA[i] * intensity *
                    (0.6f + 0.4f * (float) Math.sin(time * 1.6f + dustPhase[i]));
            // Alpha is clamped to 0–1 before scaling to 0–255, and specks at 2 or below are
            // skipped; indices 0, 3, 6 and so on use the blue colour.
            int alpha = (int) (Math.max(0, Math.min(1, a)) * 255);
            if (alpha <= 2) continue;
            // 暖黄主调，每隔 3 颗点一颗浅蓝色
            int col = (i % 3 == 0) ? 0xFFCFE3FF : 0xFFFFE9C8;
            pDust.setColor(col);
            pDust.setAlpha(alpha);
            c.drawCircle(ox, dustY[i], dustR[i], pDust);
        }
        pDust.setAlpha(255);
    }
}

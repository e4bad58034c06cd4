/*
 * Runs an osu-style tap game on a View: notes from a Chart are placed in a 4:3 playfield, judged
 * against the song time read from a PcmPlayer, and drawn every animation frame. startGame resets
 * the notes and posts frameTick, which invalidates each frame. onDraw then reads the song time,
 * rebuilds any stale geometry or background caches, runs update (auto play, slider and spinner
 * holds, expired notes), draws, and checks for the end of the song. Touch events feed onPress and
 * startSliderIfAny, which call award to update score, combo, HP and AccuracyStats and notify the
 * Listener. Nearly all mutable state is read and written under lock by both touch handling and
 * drawing.
 */
package com.example.musicgame.osu;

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

import java.util.ArrayList;
import java.util.List;

/**
 * Game logic has no timer of its own: judging, misses and the finish check all run inside onDraw,
 * so they advance only while frames are being drawn.
 */
public class OsuPlayView extends View {

    /**
     * Callbacks fired from touch handling or drawing. onScore runs after every score or combo
     * change while lock is held. onFinish runs at most once per game, because both callers check
     * and set the finished flag first.
     */
    public interface Listener {
        void onScore(int score, int combo, int maxCombo);
        void onFinish();
    }

    // 타이밍 창은 WINDOW_SCALE 적용(기본보다 넉넉)
    private static final double WINDOW_SCALE = 1.08; // 판정 창 배율
    /**
     * Judgment codes from best to worst. award turns J_300, J_100 and J_50 into 300, 100 and 50
     * points, and any other value into a miss.
     */
    private static final int J_300 = 0, J_100 = 1, J_50 = 2, J_MISS = 3;

    // 플레이필드/상태
    private final Object lock = new Object();
    /**
     * Set only by setChart. A null chart makes the chartAr, chartOd and chartCs getters and
     * applyDifficulty fall back to AR 8, OD 8 and CS 4.
     */
    private Chart chart;
    /**
     * The chart's own list, so judging writes Note flags into the chart. lowerBound needs this
     * list sorted by ascending hitTime.
     */
    private List<Note> notes;
    private PcmPlayer player;
    /**
     * Cleared by stopGame, after which frameTick stops reposting itself.
     */
    private volatile boolean running;
    /**
     * Starts true so that no judging happens until startGame runs.
     */
    private volatile boolean paused = true;
    private final AudioClock aClock = new AudioClock();
    private volatile boolean finished = false;
    /**
     * Subtracted from the audio position to get song time. With 0.05, an audio position of 10.00 s
     * gives song time 9.95 s, so every note is judged 50 ms later in real time.
     */
    private double offsetSec = 0.0;
    /**
     * setSpeed clamps this to 0.4–5. applyDifficulty divides by at least 0.5, so speeds below 0.5
     * give the same preempt as 0.5.
     */
    private float speedMul = 1.0f;   // 배속 (0.4~5). 배속이 오를수록 preempt가 짧아져 노트가 빨리 옴

    // 판정 윈도(초)/프리엠 — 판정 창이 기존보다 넉넉(scale 1.08)
    private double w300, w100, w50;
    /**
     * Seconds a note is shown with its approach circle before its hitTime. Set by applyDifficulty.
     */
    private double preempt; // AR 기반 노트 등장 →판정까지 시간
    /**
     * HP lost per miss in life mode. From full HP, the twelfth miss empties the bar, because 1 /
     * 0.085 ≈ 11.8.
     */
    private static final float HP_MISS = 0.085f;
    /**
     * HP restored per hit in life mode, capped at 1.
     */
    private static final float HP_HIT = 0.012f, HP_HIT_HIGH = 0.020f; // 300은 더 크게 회복
    // 판정모드: 0=분리(에임 분리, 넓은 히트 반경), 1=마우스
    private int judgeMode = 1;
    /**
     * Radius in screen pixels. It is also the unit for hit radii, follow distances and sprite
     * sizes.
     */
    private float circleR;    // 원 반지름 (픽셀, CS 기반)

    private int score = 0, combo = 0, maxCombo = 0;
    /**
     * Raw judgment counts that getAccuracy weights.
     */
    private int c300 = 0, c100 = 0, c50 = 0, cMiss = 0;
    private final AccuracyStats stats = new AccuracyStats();

    // 라이프바(체력)
    private float hp = 1f;
    /**
     * Set only by loseHp when HP reaches zero. Cleared by resetStats and setLifeMode.
     */
    private volatile boolean failed = false;

    // 캔버스
    private int W = 1, H = 1;
    /**
     * Display density, used to scale strokes and text to dp.
     */
    private float density = 1f;

    // 필드(4:3, 노트 좌표를 이 안으로 매핑)
    private float fieldL, fieldT, fieldW, fieldH;

    // 비트맵 (res/drawable에서 로드)
    private Bitmap bmpBg, bmpCircle, bmpOverlay, bmpLight;
    /**
     * Any of these stays null if decoding fails, and each draw routine checks for null before
     * using it.
     */
    private Bitmap bmpApproach, bmpBall, bmpArrow, bmpSpinner;

    // 테마 색상 (콤보별)
    private static final int[] DEFAULT_COLORS = {
            0xFF5FC8FF, 0xFF8CE99A, 0xFFFFD24D, 0xFFFFA94D, 0xFFFF7A9C, 0xFFB39DFF
    };
    /**
     * Replaced by the chart's colors when the chart has any. The tint caches below hold only eight
     * entries.
     */
    private int[] comboColors = DEFAULT_COLORS;
    // 콤보색으로 틴트한 스프라이트 캐시 (onDraw에서 new Paint 금지!)
    private Bitmap[] tintCircle = new Bitmap[8];    // 판정 전 (밝게)
    /**
     * The same sprite multiplied by the combo color darkened to 50%.
     */
    private Bitmap[] tintCircleDim = new Bitmap[8]; // 판정된 본체 (50%)
    private Bitmap[] tintBall = new Bitmap[8];
    private Bitmap[] tintArrow = new Bitmap[8];
    // onDraw 재사용 객체 (할당 금지)
    private final Paint pSprite = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Used for approach circles and hit flashes. Callers change its alpha and color filter and
     * always set them back to 255 and null.
     */
    private final Paint pTint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /**
     * Hit flash effects, appended by award and removed by drawFxs after 320 ms. The list holds at
     * most 14 entries.
     */
    private final List<Fx> fxs = new ArrayList<>();

    // 자동재생
    private boolean autoMode = false;
    /**
     * Applied to note and slider x wherever field space becomes screen space (prepareGeometry,
     * posAt, the reverse arrow and hit flashes). upsideDown is applied instead by rotating the
     * canvas and flipping touch coordinates.
     */
    private boolean mirror = false;      // 좌우 반전
    private boolean upsideDown = false;  // 상하 반전(캔버스 180°)
    /**
     * Only when true do loseHp and gainHp change HP, so only then can a run fail.
     */
    private boolean lifeMode = false;    // true=생명치(실패 가능), false=미스시 콤보만 (기본)
    /**
     * When true, drawObjects skips unheld notes that are within 30% of preempt of their hit time.
     */
    private boolean hidden = false;      // 사라지는 음표(판정 직전 구간에서 숨김)
    /**
     * A negative value means the chart's value is used. applyDifficulty checks each one with >= 0.
     */
    private float ovAr = -1f, ovOd = -1f, ovCs = -1f; // 사용자 난이도 오버라이드(-1=맵값)
    // 연습모드: 0 꺼짐 / 1 조준만 하면 자동 타격 / 2 조준 안내 + 무제한 히트 반경
    private int practiceMode = 0;
    /**
     * Increased on every non-miss award. onTouchEvent compares it before and after a press to tell
     * whether anything was hit.
     */
    private int awardTick = 0; // 적중 판정마다 증가 → 빈 클릭음 중복 재생 방지
    /**
     * True while any finger is down. Slider follow checks and spinner accumulation read it.
     */
    private boolean touching = false;
    // 다중터치 분리(판정모드 0): 내 터치(aim)는 조준/연타, 다른 손은 노트 타격
    private boolean aimOnly = false;
    /**
     * A negative aimX means no aim point has been set yet. autoRelaxTick and drawAimCursor wait
     * until one exists.
     */
    private float aimX = -1f, aimY = -1f;
    /**
     * Pointer id of the aiming finger in split mode, or -1 when there is none.
     */
    private int aimPointerId = -1;
    // 조준 잔상 트레일(판정모드 0)
    private final float[] trailX = new float[24];
    /**
     * The last 24 aim positions, oldest first. pushTrail shifts them once the arrays are full.
     */
    private final float[] trailY = new float[24];
    /**
     * Number of valid trail points. It is reset to 0 when all fingers lift.
     */
    private int trailCount = 0;
    /**
     * Last touch position in unrotated view coordinates, used for slider follow checks.
     */
    private float touchX = -1f, touchY = -1f;
    /**
     * The one slider whose body is being tracked. update finishes it or drops it.
     */
    private Note heldSlider = null;
    /**
     * The one active spinner. Time counts toward it while a finger is down.
     */
    private Note heldSpinner = null;
    /**
     * Seconds of spinning credited to heldSpinner. finishSpinner compares it with the spinner's
     * length.
     */
    private double spinnerAccum = 0;
    /**
     * -1 makes update use a zero time step on the first frame after startGame.
     */
    private double lastTickTime = -1;

    // 그리기 페인트 (onDraw에서 new Paint 금지)
    private final Paint pDim = new Paint();
    /**
     * Shared by the combo numbers on notes and by the combo counter. Each user sets its own size,
     * color and alignment.
     */
    private final Paint pNum = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pTrack = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pFollow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pHud = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pHudSub = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pProgress = new Paint();
    private final Paint pAim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pArc = new Paint(Paint.ANTI_ALIAS_FLAG);

    // 재사용 Rect/RectF (onDraw에서 new 금지)
    private final Rect srcRect = new Rect();
    private final RectF dstRect = new RectF();
    private final RectF arcRect = new RectF();
    private final StringBuilder sb = new StringBuilder(16);

    /**
     * Reposts itself on every animation frame while running is true. Each invalidate leads to
     * onDraw, which also drives all judging. startGame removes any pending copy before posting so
     * that two chains never run at once.
     */
    private final Runnable frameTick = new Runnable() {
        public void run() {
            if (!running) return;
            invalidate();
            postOnAnimation(this);
        }
    };

    /**
     * Both constructors run the same setup, which also decodes the sprite bitmaps.
     */
    public OsuPlayView(Context c) { super(c); init(c); }
    public OsuPlayView(Context c, AttributeSet a) { super(c, a); init(c); }

    /**
     * Configures the reusable paints once, so that onDraw only changes color, width and alpha.
     */
    private void init(Context c) {
        density = c.getResources().getDisplayMetrics().density;
        setFocusable(true);
        // 하드웨어 레이어 사용
        setLayerType(LAYER_TYPE_HARDWARE, null);
        // Dimming veil drawn over the whole view after the game has finished.
        pDim.setColor(0xAA000000);
        pTrack.setStyle(Paint.Style.STROKE);
        pTrack.setStrokeCap(Paint.Cap.ROUND);
        pTrack.setStrokeJoin(Paint.Join.ROUND);
        pFollow.setStyle(Paint.Style.STROKE);
        pFollow.setStrokeWidth(1.5f * density);
        pFollow.setColor(0x55FFFFFF);
        pText.setTextAlign(Paint.Align.CENTER);
        pText.setFakeBoldText(true);
        pNum.setTextAlign(Paint.Align.CENTER);
        pNum.setFakeBoldText(true);
        pHud.setTextAlign(Paint.Align.LEFT);
        pHud.setFakeBoldText(true);
        pHud.setColor(0xFFFFFFFF);
        pHudSub.setTextAlign(Paint.Align.LEFT);
        pHudSub.setColor(0xB0AFC0D6);
        pProgress.setColor(0x55FFFFFF);
        pArc.setStyle(Paint.Style.STROKE);
        pArc.setStrokeCap(Paint.Cap.BUTT);
        // pGuide is declared further down, but field initializers run before any constructor body,
        // so it already exists here.
        pGuide.setStyle(Paint.Style.STROKE);
        pGuide.setStrokeCap(Paint.Cap.ROUND);
        // Must come last in setup: it decodes the sprites and then builds the tinted copies, which
        // need both the bitmaps and comboColors.
        loadSprites();
    }

    /**
     * Decodes each drawable into the field shown. After that, the combo tint caches are built from
     * bmpCircle, bmpBall and bmpArrow.
     */
    private void loadSprites() {
        bmpCircle = getRes(R.drawable.osu_hitcircle);
        bmpOverlay = getRes(R.drawable.osu_hitcircle_overlay);
        bmpApproach = getRes(R.drawable.osu_approachcircle);
        bmpBall = getRes(R.drawable.osu_sliderball);
        bmpArrow = getRes(R.drawable.osu_reversearrow);
        bmpLight = getRes(R.drawable.osu_hitlight);
        bmpSpinner = getRes(R.drawable.osu_spinner);
        rebuildComboPaints();
    }

    /**
     * Returns null instead of throwing, so a missing or broken drawable leaves its sprite unset.
     */
    private Bitmap getRes(int id) {
        try { return BitmapFactory.decodeResource(getResources(), id); }
        catch (Exception e) { return null; }
    }

    /**
     * Fills the four tint caches for the first eight combo colors, at most. Slots beyond the color
     * count keep whatever they held before.
     */
    private void rebuildComboPaints() {
        // 콤보색별 틴트 캐시: 원(밝게/50%), 공, 화살표
        for (int i=0; i<comboColors.length && i<8; i++) {
            int col = comboColors[i];
            tintCircle[i] = tint(bmpCircle, col, 1.0f);      // 판정 전: 선명하게
            tintCircleDim[i] = tint(bmpCircle, col, 0.5f);   // 판정 후: 50% 본체
            tintBall[i] = tint(bmpBall, col, 1.0f);
            tintArrow[i] = tint(bmpArrow, col, 1.0f);
        }
    }

    /**
     * Copies src through a MULTIPLY color filter, so white pixels take the color and darker pixels
     * stay darker. A factor below 1 first darkens the color: 0xFF5FC8FF at 0.5 becomes 0xFF2F647F.
     * Returns null for a null source and the untinted source if drawing fails.
     */
    private static Bitmap tint(Bitmap src, int color, float factor) {
        if (src == null) return null;
        try {
            // ARGB_8888 keeps the sprite's transparency in the copy.
            Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(out);
            Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
            int c = (factor >= 1f) ? color : darken(color, factor);
            p.setColorFilter(new PorterDuffColorFilter(c, PorterDuff.Mode.MULTIPLY));
            cv.drawBitmap(src, 0, 0, p);
            return out;
        } catch (Exception e) { return src; }
    }

    // ---- 외부 API ----
    public void setListener(Listener l) { this.listener = l; }

    /**
     * Swaps in a chart and player, resets stats, marks geometry stale and leaves the game paused,
     * so startGame must follow. Timing windows and circle size are recomputed only by
     * applyDifficulty, which onSizeChanged, setSpeed and setDifficultyOverride call, so one of
     * those must run for the chart's AR, OD and CS to apply.
     */
    public void setChart(Chart c, PcmPlayer mp) {
        synchronized (lock) {
            chart = c;
            notes = (c == null) ? null : c.notes;
            player = mp;
            // A null or empty color list keeps the previous colors and tint caches.
            if (c != null && c.comboColors != null && !c.comboColors.isEmpty()) {
                int[] arr = new int[c.comboColors.size()];
                for (int i=0;i<arr.length;i++) arr[i] = c.comboColors.get(i);
                comboColors = arr;
                rebuildComboPaints();
            }
            // Forces prepareGeometry to recompute screen positions and combo numbers for the new
            // note list.
            geomReady = false;
            resetStats();
            finished = false;
            paused = true;
        }
    }

    // 미리 렌더한 배경(필드 밖 어둡게+필드 색) — 프레임마다 비트맵/Paint 할당 방지
    private Bitmap staticLayer; private boolean staticDirty = true;

    /**
     * The bitmap is only drawn into the static layer, which is rebuilt on the next frame.
     */
    public void setBackground(Bitmap bg) {
        synchronized (lock) {
            bmpBg = bg;
            staticDirty = true;
        }
    }

    /**
     * Pre-renders the background once per size or background change: a cover-scaled image or a
     * solid fill, then a dark veil over everything, then a faint rectangle over the playfield.
     * onDraw blits the result each frame.
     */
    private void buildStaticLayer() {
        // Before layout W and H are 1. The layer stays dirty, and onDraw fills a solid color until
        // a real size arrives.
        if (W <= 1 || H <= 1) return;
        Bitmap layer;
        try {
            layer = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(layer);
            if (bmpBg != null) {
                // 비율 유지하며 뷰를 채우고 가운데 기준으로 잘림
                float bw = bmpBg.getWidth(), bh = bmpBg.getHeight();
                // Cover scaling: the larger ratio fills both axes. For a 1080×1920 view and a
                // 1920×1080 image, sc = max(0.5625, 1.778) = 1.778. The image is drawn 3413 px
                // wide starting at x = -1166, which crops it around the center.
                float sc = Math.max(W / bw, H / bh);
                float dw = bw * sc, dh = bh * sc;
                float dl = (W - dw) / 2f, dtp = (H - dh) / 2f;
                srcRect.set(0, 0, (int) bw, (int) bh);
                dstRect.set(dl, dtp, dl + dw, dtp + dh);
                cv.drawBitmap(bmpBg, srcRect, dstRect, pSprite);
            } else {
                cv.drawColor(0xFF0B0E15);
            }
            // Translucent veil over the whole layer, image included, to keep notes readable.
            cv.drawColor(0x9E0A0E16);
            dstRect.set(fieldL, fieldT, fieldL + fieldW, fieldT + fieldH);
            // A Paint is created here, but only when the layer is rebuilt, not every frame.
            Paint f = new Paint(); f.setColor(0x2A000000);
            cv.drawRect(dstRect, f);
        } catch (Exception | OutOfMemoryError e) {
            // On any failure, including running out of memory, no layer is kept and onDraw falls
            // back to a solid fill.
            layer = null;
        }
        // Recycles the previous layer only after the new one exists and differs from it, so the
        // bitmap being drawn is never recycled.
        if (staticLayer != null && staticLayer != layer && !staticLayer.isRecycled()) staticLayer.recycle();
        staticLayer = layer; staticDirty = false;
    }
    /**
     * Takes effect on the next currentSongTime call. Nothing cached depends on it.
     */
    public void setOffset(double off) { synchronized (lock) { offsetSec = off; } }
    public void setSpeed(float mul) {
        synchronized (lock) {
            // 7 becomes 5 and 0.2 becomes 0.4. applyDifficulty then shortens preempt to match.
            speedMul = Math.max(0.4f, Math.min(5.0f, mul));
            applyDifficulty();
        }
    }
    public void setJudgeMode(int mode) { synchronized (lock) { judgeMode = mode; } }
    public void setMirror(boolean b) { synchronized (lock) { mirror = b; geomReady = false; } }
    public void setUpsideDown(boolean b) { synchronized (lock) { upsideDown = b; } }
    // 사용자 난이도 오버라이드(-1 = 맵 값 사용). CS/OD/AR을 onDraw가 아닌 setter에서 갱신(원 크기 즉시 반영)
    public void setDifficultyOverride(float ar, float od, float cs) {
        // Recomputes the windows, preempt and circleR at once, so the next frame already uses the
        // new circle size.
        synchronized (lock) {
            ovAr = ar; ovOd = od; ovCs = cs;
            applyDifficulty();
            staticDirty = true;
        }
    }
    public float getOverrideAr() { synchronized (lock) { return ovAr; } }
    public float getOverrideOd() { synchronized (lock) { return ovOd; } }
    public float getOverrideCs() { synchronized (lock) { return ovCs; } }
    /**
     * These unsynchronized getters use the same fallbacks as applyDifficulty when no chart is set.
     */
    public float chartAr() { return chart == null ? 8f : chart.osuAR; }
    public float chartOd() { return chart == null ? 8f : chart.osuOD; }
    public float chartCs() { return chart == null ? 4f : chart.osuCS; }
    // 연습모드 설정/조회
    public void setPractice(int mode) { synchronized (lock) { practiceMode = mode; } }
    public int getPractice() { synchronized (lock) { return practiceMode; } }
    public void setHidden(boolean b) { synchronized (lock) { hidden = b; } }
    /**
     * Toggling the mode refills HP and clears the failed flag mid-game.
     */
    public void setLifeMode(boolean b) {
        synchronized (lock) {
            lifeMode = b;
            hp = 1f; failed = false;
        }
    }
    public int getJudgeMode() { synchronized (lock) { return judgeMode; } }
    public void setAutoMode(boolean b) { synchronized (lock) { autoMode = b; } }
    public boolean isAutoMode() { synchronized (lock) { return autoMode; } }

    // ---- 난이도 환산 ----
    private void applyDifficulty() {
        // Each value is the user override if it is non-negative, otherwise the chart's value,
        // otherwise the fixed default.
        float od = (ovOd >= 0) ? ovOd : (chart == null ? 8f : chart.osuOD);
        float ar = (ovAr >= 0) ? ovAr : (chart == null ? 8f : chart.osuAR);
        float cs = (ovCs >= 0) ? ovCs : (chart == null ? 4f : chart.osuCS);
        // 판정창(초): OD 기반 값 × WINDOW_SCALE
        w300 = (80f - 6f * od) / 1000.0 * WINDOW_SCALE;
        // At OD 8 the three windows are 32, 76 and 120 ms, scaled by 1.08 to 34.6, 82.1 and 129.6
        // ms. Each one is the largest allowed time error in either direction.
        w100 = (140f - 8f * od) / 1000.0 * WINDOW_SCALE;
        w50 = (200f - 10f * od) / 1000.0 * WINDOW_SCALE;
        // AR below 5 lengthens the 1200 ms base by 120 ms per step, and AR above 5 shortens it by
        // 150 ms per step. AR 3 gives 1440 ms and AR 8 gives 750 ms. The result is floored at 220
        // ms.
        double pre = (ar < 5f) ? (1200 + (5f - ar) * 600f / 5.0) : (ar == 5f ? 1200 : 1200 - (ar - 5f) * 750f / 5.0);
        pre = Math.max(220, pre);
        // 배속(speedMul)이 클수록 노트가 더 빨리 등장 → preempt를 배속으로 나눔 (x2→1/2, x5→1/5)
        preempt = pre / 1000.0 / Math.max(0.5f, speedMul);
        // Radius in 512-unit field space, scaled to pixels by the field width. CS 4 gives 36.48
        // units, which is 72.96 px on a 1024 px field.
        float osuR = 54.4f - 4.48f * cs;
        // Before layout fieldW is 0 and the scale is 1. onSizeChanged calls this again once the
        // field is known.
        float sc = (fieldW > 0) ? fieldW / 512f : 1f;
        circleR = osuR * sc;
    }

    // ---- 게임 시작/정지 ----
    public void startGame() {
        // Clears the hit state of every note so the same chart can be replayed from the start.
        synchronized (lock) {
            if (notes != null) for (Note n : notes) {
                n.judged = false; n.missed = false; n.holding = false; n.hitCount = 0;
            }
            resetStats();
            fxs.clear();
            heldSlider = null; heldSpinner = null; spinnerAccum = 0; lastTickTime = -1;
            finished = false;
            paused = false;
        }
        // Player errors are swallowed, and song time then comes from whatever position the player
        // reports.
        if (player != null) try { player.seekTo(0); player.start(); } catch (Exception e) {}
        running = true;
        // Removing first prevents a second frameTick chain, which would invalidate twice per
        // frame.
        removeCallbacks(frameTick);
        postOnAnimation(frameTick);
    }

    /**
     * Stopping the clock also stops judging, because update is skipped while paused. The frame
     * loop keeps redrawing.
     */
    public void pauseGame() {
        synchronized (lock) { paused = true; }
        if (player != null) try { player.pause(); } catch (Exception e) {}
    }
    /**
     * A finished game cannot resume. Only startGame restarts it.
     */
    public void resumeGame() {
        synchronized (lock) {
            if (finished) return;
            paused = false;
        }
        if (player != null) try { player.start(); } catch (Exception e) {}
    }
    public boolean isPaused() { return paused; }

    public int getScore() { synchronized (lock) { return score; } }
    public int getCombo() { synchronized (lock) { return combo; } }
    public AccuracyStats getStats() {
        return stats;
    }

    public float getSpeed() { synchronized (lock) { return speedMul; } }
    public int getMaxCombo() { synchronized (lock) { return maxCombo; } }
    public int getCount300() { synchronized (lock) { return c300; } }
    public int getCount100() { synchronized (lock) { return c100; } }
    public int getCount50() { synchronized (lock) { return c50; } }
    public int getCountMiss() { synchronized (lock) { return cMiss; } }
    /**
     * Weighted accuracy. With 10 300s, 2 100s and 1 miss: (3000 + 200) / (300 × 13) = 0.8205. With
     * no judgments it returns 1.0.
     */
    public double getAccuracy() {
        synchronized (lock) {
            int tot = c300 + c100 + c50 + cMiss;
            if (tot <= 0) return 1.0;
            return (300.0 * c300 + 100.0 * c100 + 50.0 * c50) / (300.0 * tot);
        }
    }
    /**
     * Caller must hold lock. HP and the failed flag reset here too, so every new chart or game
     * starts at full HP.
     */
    private void resetStats() {
        score = 0; combo = 0; maxCombo = 0;
        c300 = c100 = c50 = cMiss = 0;
        hp = 1f; failed = false;
        stats.reset();
    }

    // ---- 레이아웃 ----
    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        // Fits the largest 4:3 field into 96% of the width and 94% of the height, centered. On
        // 1920×1080 the height limits it: 1353.6×1015.2 at (283.2, 32.4). On 1080×1920 the width
        // limits it: 1036.8×777.6.
        super.onSizeChanged(w, h, ow, oh);
        synchronized (lock) {
            W = Math.max(1, w); H = Math.max(1, h);
            // 4:3 필드 (캔버스에 맞춤)
            float r = 4f / 3f;
            float maxW = W * 0.96f, maxH = H * 0.94f;
            float fh = maxH, fw = fh * r;
            // The height-based width is too wide, so width becomes the limit and height follows
            // from the 4:3 ratio.
            if (fw > maxW) { fw = maxW; fh = fw / r; }
            fieldW = fw; fieldH = fh;
            fieldL = (W - fw) / 2f; fieldT = (H - fh) / 2f;
            // circleR depends on fieldW, so difficulty is recomputed after every size change.
            applyDifficulty();
            geomReady = false;
            staticDirty = true;
        }
    }

    /**
     * Only the frame loop stops. Since judging and the finish check run in onDraw, nothing more is
     * judged after this.
     */
    public void stopGame() {
        running = false;
        removeCallbacks(frameTick);
    }

    // ---- 시간 ----
    private double currentSongTime() {
        // Returns 0 with no player or on any error. That keeps update and drawing valid, but every
        // note then stays in the future.
        if (player == null) return 0;
        // Song time is the clock's sample of the player position minus offsetSec.
        try { return aClock.sample(player.getCurrentPosition(), paused) - offsetSec; }
        catch (Exception e) { return 0; }
    }

    /**
     * Marks the game finished once, then calls onFinish outside lock so the listener can call back
     * into this view.
     */
    private void maybeFinish(double ct) {
        boolean done;
        synchronized (lock) {
            if (finished || paused) return;
            double end = chart != null ? chart.durationSec : 0;
            // With a 120 s song, this fires once song time passes 122.5 s, leaving time for late
            // misses and effects.
            done = (end > 0 && ct > end + 2.5);
            if (!done && player != null) {
                // A player that has stopped also ends the game, but only after 2 s of song time,
                // so a player that has not started yet does not count.
                try { if (!player.isPlaying() && ct > 2.0) done = true; }
                catch (Exception ignored) {}
            }
            if (done) finished = true;
        }
        // finished was set under lock, so a second caller sees it and returns before reaching this
        // line.
        if (done && listener != null) listener.onFinish();
    }

    // ---- 좌표 캐시 ----
    private float[] bufX, bufY;
    // 슬라이더 경로 캐시: 프레임마다 drawPath로 트랙을 그린다.
    private Path[] sliderPaths;
    /**
     * Cleared whenever the note list, mirror setting or field size changes.
     */
    private boolean geomReady = false;

    /**
     * Combo numbers are drawn on the front of each circle.
     */
    private int[] bufCombo; // i번째 음표의 콤보 번호(1-based). 음표 정면 숫자 렌더용
    // 음표 화면좌표·슬라이더 경로는 geomReady가 풀릴 때까지 1회만 계산한다.
    private void prepareGeometry() {
        // Runs once per cache invalidation and does nothing before layout or without notes.
        if (geomReady || notes == null || fieldW <= 0) return;
        int n = notes.size();
        // Buffers are reallocated only when the note count changes. Otherwise every entry is
        // overwritten below.
        if (bufX == null || bufX.length != n) {
            bufX = new float[n]; bufY = new float[n]; bufCombo = new int[n]; sliderPaths = new Path[n];
        }
        // 콤보 번호 1-based: 새 combo가 시작될 때마다 1부터, 콤보 내부에서 순증가.
        int lastCi = Integer.MIN_VALUE, num = 0;
        // Numbering restarts whenever comboIndex changes from the previous note. Indices 0,0,0,1,1
        // give the numbers 1,2,3,1,2.
        for (int i=0;i<n;i++) {
            Note nt = notes.get(i);
            if (nt.comboIndex != lastCi) { lastCi = nt.comboIndex; num = 0; }
            bufCombo[i] = ++num;
        }
        for (int i=0;i<n;i++) {
            Note nt = notes.get(i);
            // Note coordinates span 0–200 on both axes. With mirroring, x = 50 becomes 150.
            float px = mirror ? (200 - nt.x) : nt.x; // 좌우 반전은 뷰 좌표에서 처리
            // Maps note space onto the field. On a field at x 283.2 that is 1353.6 wide, x = 100
            // lands at 960.
            float cx = fieldL + (px / 200f) * fieldW;
            float cy = fieldT + (nt.y / 200f) * fieldH;
            bufX[i] = cx; bufY[i] = cy;
            // 슬라이더 경로: 한 번 만들어 두고 프레임마다 drawPath로 그림
            if (nt.sliderX != null && nt.sliderY != null && nt.sliderX.length >= 2) {
                // Straight segments through the slider's control points, stored in screen
                // coordinates.
                Path p = new Path();
                p.moveTo(fieldL + ((mirror ? 200 - nt.sliderX[0] : nt.sliderX[0]) / 200f) * fieldW,
                        fieldT + (nt.sliderY[0] / 200f) * fieldH);
                for (int k=1;k<nt.sliderX.length;k++) {
                    p.lineTo(fieldL + ((mirror ? 200 - nt.sliderX[k] : nt.sliderX[k]) / 200f) * fieldW,
                            fieldT + (nt.sliderY[k] / 200f) * fieldH);
                }
                sliderPaths[i] = p;
            } else {
                sliderPaths[i] = null;
            }
        }
        geomReady = true;
    }

    // ---- 판정 ----
    // 음표 kind: 0=원, 1=슬라이더, 2=스피너
    // hitTime >= t 인 첫 index (정렬되어 있음)
    private int lowerBound(double t) {
        // Binary search for the first note with hitTime >= t. For hit times [1.0, 1.5, 2.0], t =
        // 1.5 gives 1 and t = 2.1 gives 3, the list size. Every time-window scan starts here.
        int lo = 0, hi = notes.size();
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (notes.get(mid).hitTime < t) lo = mid + 1; else hi = mid;
        }
        return lo;
    }

    /**
     * Consumes every event. Nothing is judged while paused, finished or in auto mode.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean dead;
        synchronized (lock) { dead = paused || finished || autoMode; }
        if (dead) return true;
        int action = ev.getActionMasked();
        // The song time is sampled once per event, so every pointer in the event is judged at the
        // same time.
        double t = currentSongTime();

        // 판정모드 0(에임분리): 내 터치(aimPointerId)는 에임 전용, 다른 손은 타격만.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            // For a second or later finger, the action index picks the pointer that just went
            // down.
            int idx = (action == MotionEvent.ACTION_POINTER_DOWN) ? ev.getActionIndex() : 0;
            float x = ev.getX(idx), y = ev.getY(idx);
            boolean flip; synchronized (lock) { flip = upsideDown; }
            // The canvas is rotated 180° around the center, so touches are flipped back. On a
            // 1080-wide view, a tap at x = 100 is judged at x = 980.
            if (flip) { x = W - x; y = H - y; }
            // Snapshot of the hit counter. If it has not changed after the press, nothing was hit.
            int before; synchronized (lock) { before = awardTick; }
            synchronized (lock) {
                touching = true; touchX = x; touchY = y;
                // In split mode the first finger sets the aim point and the others strike at that
                // point. In other modes each tap strikes where it lands.
                if (judgeMode == 0) {
                    if (action == MotionEvent.ACTION_DOWN) {
                        // 최초 손 = 내 에임 손: 조준점 기록
                        aimPointerId = ev.getPointerId(0);
                        aimX = x; aimY = y; pushTrail(x, y); aimOnly = true;
                        onPress(x, y, t); // 에임 지점에 이미 붙은 음표는 즉시 타격
                        startSliderIfAny(x, y, t); // 에임 지점 슬라이더도 탭 시작
                    } else {
                        // 나머지 손가락 = 타격 액션: 현재 에임 지점에서 타격
                        onPress(aimX, aimY, t);
                        // Additional fingers strike at the stored aim point, not at their own
                        // location.
                        startSliderIfAny(aimX, aimY, t); // 슬라이더 탭 시작
                    }
                } else {
                    aimOnly = false;
                    onPress(x, y, t);
                }
            }
            // 리듬게임형: 음표가 안 쳐져도 클릭음 1회
            if (judgeMode != 0 && awardTick == before) {
                // Plays a click for a tap that hit nothing outside split mode, because award
                // already plays the sound on a hit.
                com.example.musicgame.Sfx.hit(getContext());
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Read separately because the block below also uses it while holding lock.
            boolean flip; synchronized (lock) { flip = upsideDown; }
            // Move는 에임 포인터(없으면 포인터 0) 기준
            synchronized (lock) {
                // aim 손은 aimPointerId로 직접 특정(내 손가락만 에임, 다른 손은 타격 전용)
                int aidx = (aimPointerId >= 0) ? ev.findPointerIndex(aimPointerId) : -1;
                // If the aim finger is not in this event, pointer 0 still updates the touch point
                // used by slider tracking.
                int pidx = (aidx >= 0) ? aidx : 0;
                float mx = ev.getX(pidx), my = ev.getY(pidx);
                if (flip) { mx = W - mx; my = H - my; }
                touchX = mx; touchY = my;
                // Only the aim finger moves the aim point and extends the trail. Striking fingers
                // leave it alone.
                if (judgeMode == 0 && aidx >= 0) { // 에임 손일 때만 조준점/트레일 추종(타격 손은 무시)
                    aimX = mx; aimY = my;
                    pushTrail(mx, my);
                }
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP
                || action == MotionEvent.ACTION_CANCEL) {
            // Lifting one finger keeps play going. Lifting the last one, or a cancel, ends every
            // hold.
            synchronized (lock) {
                // 에임 손가락이 떼어지면 aim을 남은 손으로 승계(내 조준도 그 손을 따라감)
                if (action == MotionEvent.ACTION_POINTER_UP) {
                    // When the aim finger lifts, the first remaining finger takes over as the aim
                    // and its position becomes the new aim point.
                    int up = ev.getPointerId(ev.getActionIndex());
                    if (up == aimPointerId) {
                        aimPointerId = -1;
                        for (int pi = 0; pi < ev.getPointerCount(); pi++) {
                            int pid = ev.getPointerId(pi);
                            if (pid != up) { aimPointerId = pid;
                                float ax = ev.getX(pi), ay = ev.getY(pi);
                                if (upsideDown) { ax = W - ax; ay = H - ay; }
                                aimX = ax; aimY = ay; break; }
                        }
                    }
                    // Other fingers are still down, so sliders and spinners keep being held.
                    touching = true; // 다른 손이 남아 있으므로 유지
                } else {
                    aimPointerId = -1;
                    touching = false; trailCount = 0; // 조준 중단 → 트레일 초기화
                    // The hold ends and the slider stops being tracked, so update no longer scores
                    // its body or end.
                    heldSlider = null;
                    // A spinner is scored at once from the time spun so far.
                    if (heldSpinner != null) { finishSpinner(heldSpinner); heldSpinner = null; }
                }
                // Cleared on every kind of release.
                aimOnly = false;
            }
        }
        return true;
    }

    // 판정창 안에서 터치 반경 내, 타이밍이 가장 가까운 원/슬라이더 머리를 타격
    private void onPress(float x, float y, double t) {
        // Presses arriving before any chart is loaded are ignored.
        if (notes == null) return;
        // Makes sure bufX and bufY exist before the distance checks below.
        prepareGeometry();
        // 진행 중 스피너 홀드 유지
        for (int i = 0; i < notes.size(); i++) {
            // Looks for a spinner under way at t or starting within 0.6 s of it; the scan starts at
            // the first note because a spinner may have begun long before t. An active spinner
            // takes the whole press, so circles under it cannot be hit.
            Note n = notes.get(i);
            if (n.hitTime - t > 0.6) break;
            if (n.judged || n.kind != Note.OSU_SPINNER) continue;
            // A spinner accepts presses from w50 before its start until its end.
            if (t < n.hitTime - w50 || t > n.endTime) continue;
            heldSpinner = n;
            // Time that has passed since the spinner started counts as spun. For a spinner at
            // 10–14 s pressed at 11 s, the count starts at 1.0.
            spinnerAccum = Math.max(0, t - n.hitTime);
            // Marking the spinner judged on the first press keeps the miss sweep and auto play
            // away from it.
            if (!n.holding) { n.holding = true; n.judged = true; }
            return;
        }
        // Practice mode 2 removes the distance limit, leaving only timing.
        boolean overlay = practiceMode == 2;
        Note best = null; double bestDt = 1e9;
        // 히트 반경 배율: 연습모드 2는 사실상 무제한, 분리 모드 1.85, 마우스 1.5
        float hitMul = overlay ? 1_000_000f : (judgeMode == 0 ? 1.85f : 1.5f);
        // Among circles and slider heads within ±w50 and within the hit radius, keeps the one
        // closest in time, not the nearest in space.
        for (int i = lowerBound(t - w50); i < notes.size(); i++) {
            Note n = notes.get(i);
            if (n.hitTime - t > w50) break;
            if (n.judged || n.missed || n.kind == Note.OSU_SPINNER) continue;
            float dx = x - bufX[i], dy = y - bufY[i];
            float rad = circleR * hitMul;
            // Squared distances avoid a square root. The radius is circleR times 1.85 in split
            // mode or 1.5 otherwise.
            if (dx * dx + dy * dy > rad * rad) continue;
            double dt = Math.abs(t - n.hitTime);
            if (dt < bestDt) { bestDt = dt; best = n; }
        }
        if (best == null) return;
        // At OD 8, a press 50 ms late misses the 34.6 ms 300 window but falls inside the 82.1 ms
        // 100 window, so it scores J_100.
        int j = bestDt <= w300 ? J_300 : (bestDt <= w100 ? J_100 : J_50);
        // Positive means late, negative means early. This value feeds AccuracyStats' offset
        // tracking.
        double offMs = (t - best.hitTime) * 1000.0; // +면 늦게, -면 빠르게
        best.judged = true;
        best.hitCount = 1;
        // A slider head earns half the points and starts the body hold that update tracks.
        if (best.kind == Note.OSU_SLIDER) {
            best.holding = true;
            heldSlider = best;
            award(best, j, 0.5f, offMs);
        } else {
            award(best, j, 1f, offMs);
        }
    }

    /**
     * Scores a spinner from the share of its length that was held. A 4 s spinner held for 2 s has
     * a ratio of 0.5 and gets J_100. Below 0.15 it counts as a miss.
     */
    private void finishSpinner(Note n) {
        if (n == null || n.missed) return;
        // Very short spinners are treated as at least 0.2 s long, so the ratio does not divide by
        // zero or jump to huge values.
        double need = Math.max(0.2, n.endTime - n.hitTime);
        double ratio = spinnerAccum / need;
        n.holding = false;
        int j;
        if (ratio >= 0.75) j = J_300;
        else if (ratio >= 0.4) j = J_100;
        else if (ratio >= 0.15) j = J_50;
        else {
            n.missed = true;
            // This miss path updates counts, combo and HP directly instead of going through award.
            breakCombo(combo); combo = 0; cMiss++;
            loseHp(HP_MISS);
            notifyScore();
            return;
        }
        award(n, j, 1f);
    }

    // ---- 라이프바 & 콤보 브레이크 ----
    public float getHp() { synchronized (lock) { return hp; } }
    /**
     * Unsynchronized read of the volatile flag.
     */
    public boolean isFailed() { return failed; }

    // 생명치 모드(lifeMode)에서만 HP 변화. 기본은 미스 시 콤보만 끊김.
    private void loseHp(float amount) {
        // Outside life mode, misses only break combo.
        if (!lifeMode) return;
        hp = Math.max(0f, hp - amount);
        // A failed run ends the game immediately through onFinish. finished being set stops
        // further updates and dims the screen.
        if (hp <= 0 && !failed && !finished) {
            failed = true;
            finished = true; // 실패 시 곡 종료(결과 화면으로)
            if (listener != null) listener.onFinish();
        }
    }
    /**
     * HP refills only in life mode and never above 1.
     */
    private void gainHp(float amount) {
        if (lifeMode) hp = Math.min(1f, hp + amount);
    }
    // 10 이상 이어진 콤보가 끊길 때만 콤보 브레이크 효과음
    private void breakCombo(int prevCombo) {
        // A combo of 10 or more is needed before breaking it plays the combo-break sound.
        if (prevCombo >= 10) com.example.musicgame.Sfx.comboBreak(getContext(), prevCombo);
    }

    /**
     * Overload for judgments without a timing offset, such as auto play and spinners, which record
     * an offset of 0.
     */
    private void award(Note n, int j, float frac) { award(n, j, frac, 0); }
    /**
     * Central scoring. It updates counts, stats, combo and HP, adds a hit flash and a sound, then
     * notifies the listener. Caller must hold lock.
     */
    private void award(Note n, int j, float frac, double offMs) {
        int gain;
        switch (j) {
            case J_300: gain = 300; c300++; stats.add300(); break;
            case J_100: gain = 100; c100++; stats.add100(); break;
            case J_50: gain = 50; c50++; stats.add50(); break;
            default: gain = 0; cMiss++; stats.addMiss(); break;
        }
        // Offsets are recorded only for hits, so misses do not skew the timing bias.
        if (j != J_MISS) stats.addOffset(offMs); // 미스는 편향 계산 제외
        if (j != J_MISS) {
            // Combo rises before the score line below, so a hit's bonus already includes itself.
            combo++; if (combo > maxCombo) maxCombo = combo;
            gainHp(j == J_300 ? HP_HIT_HIGH : HP_HIT);
        } else {
            int prev = combo; combo = 0; breakCombo(prev);
            loseHp(HP_MISS);
        }
        // Points are the base value times frac, plus 3 per combo. A J_100 that brings the combo to
        // 5 adds 100 + 15 = 115. A slider head J_300 at combo 1 adds 150 + 3. A miss adds 0.
        score += (int) (gain * frac) + combo * 3;
        int col;
        if (j == J_300) col = 0xFF7FE3A0;
        else if (j == J_100) col = 0xFF9BD8FF;
        else if (j == J_50) col = 0xFFFFD24D;
        else col = 0xFFFF6B6B;
        // The flash is placed at the note's field position with the judgment's color. drawFxs
        // fades it out.
        Fx f = new Fx();
        f.color = col;
        f.start = SystemClock.uptimeMillis();
        f.x = fieldL + ((mirror ? 200 - n.x : n.x) / 200f) * fieldW;
        f.y = fieldT + (n.y / 200f) * fieldH;
        fxs.add(f);
        // Drops the oldest flash once more than 14 are alive.
        if (fxs.size() > 14) fxs.remove(0);
        // Only hits raise awardTick, so onTouchEvent's empty-click check ignores misses.
        if (j != J_MISS) { awardTick++; com.example.musicgame.Sfx.hit(getContext()); } // 적중 시에만 틱
        notifyScore();
    }

    /**
     * Caller holds lock, so the listener sees a consistent score, combo and max combo.
     */
    private void notifyScore() {
        if (listener != null) listener.onScore(score, combo, maxCombo);
    }

    /**
     * Set by setListener and read without lock.
     */
    private Listener listener;

    /**
     * Used in split mode after onPress. It takes the first slider head in the timing window and
     * within the radius that is still unjudged, always as a J_300 worth half points, and starts
     * its hold.
     */
    private void startSliderIfAny(float x, float y, double t) {
        // Needs geometry from an earlier prepareGeometry, and does nothing before it exists.
        if (notes == null || bufX == null) return;
        // Practice mode 2's unlimited radius is not applied here.
        float hitMul = (judgeMode == 0) ? 1.85f : 1.5f; // onPress와 동일 완충폭
        for (int i = lowerBound(t - w50); i < notes.size(); i++) {
            Note n = notes.get(i);
            if (n.hitTime - t > w50) break;
            if (n.judged || n.missed || n.kind != Note.OSU_SLIDER) continue;
            float dx = x - bufX[i], dy = y - bufY[i];
            float rad = circleR * hitMul;
            if (dx * dx + dy * dy > rad * rad) continue;
            n.judged = true; n.hitCount = 1; n.holding = true; heldSlider = n;
            award(n, J_300, 0.5f, (t - n.hitTime) * 1000.0);
            return;
        }
    }

    // ---- 에임 이펙트(조준 잔상 + 과녁) ----
    private void pushTrail(float x, float y) {
        // Fills the arrays until they are full. After that each new point shifts everything left,
        // dropping the oldest.
        if (trailCount < trailX.length) {
            trailX[trailCount] = x; trailY[trailCount] = y; trailCount++;
        } else {
            System.arraycopy(trailX, 1, trailX, 0, trailX.length - 1);
            System.arraycopy(trailY, 1, trailY, 0, trailY.length - 1);
            trailX[trailX.length - 1] = x; trailY[trailY.length - 1] = y;
        }
    }

    /**
     * Draws a fading trail and a crosshair at the aim point in split mode. In practice mode 2 it
     * draws the crosshair at the next target instead.
     */
    private void drawAimCursor(Canvas c, double ct) {
        float cx, cy;
        // In practice mode 2 the cursor shows the target, not the finger, and disappears when
        // nothing is due.
        if (practiceMode == 2) {
            float[] t = autoAimTarget(ct);
            if (t == null) return;
            cx = t[0]; cy = t[1];
        } else {
            // Outside split mode and practice mode 2 there is no separate aim point to show.
            if (judgeMode != 0) return; // 분리 모드에서만 표시
            if (aimX < 0) return;
            cx = aimX; cy = aimY;
        }
        // 잔상 트레일(먼 쪽이 페이드)
        pAim.setStyle(Paint.Style.STROKE);
        // Segments run from oldest to newest, so the newest one is drawn last and brightest.
        for (int i = 1; i < trailCount; i++) {
            // With 24 points, segment 12 has f = 12/23 ≈ 0.52, giving alpha 78 and a width of
            // about 2.1 dp + 1 px.
            float f = (float) i / Math.max(1, trailCount - 1);
            // The alpha byte is placed on top of a fixed light-blue RGB.
            pAim.setColor(((int)(150 * f) << 24) | 0xB9E4FF);
            pAim.setStrokeWidth(4f * f * density + 1f);
            c.drawLine(trailX[i-1], trailY[i-1], trailX[i], trailY[i], pAim);
        }
        // 과녁(원형 조준선)
        pAim.setColor(0xCCFFFFFF);
        // Crosshair: a circle of 13 dp plus four ticks running from 0.5 to 1.6 of that radius.
        pAim.setStrokeWidth(1.6f * density);
        float sz = 13f * density;
        c.drawCircle(cx, cy, sz, pAim);
        c.drawLine(cx - sz * 1.6f, cy, cx - sz * 0.5f, cy, pAim);
        c.drawLine(cx + sz * 0.5f, cy, cx + sz * 1.6f, cy, pAim);
        c.drawLine(cx, cy - sz * 1.6f, cx, cy - sz * 0.5f, pAim);
        c.drawLine(cx, cy + sz * 0.5f, cx, cy + sz * 1.6f, pAim);
    }

    // 연습모드 1: 조준점이 원 안에 있고 히트창 안이면 클릭 없이 자동 타격(스피너 제외), 한 번에 1개만.
    private void autoRelaxTick(double ct) {
        // Strikes at most one note per frame, always as J_300, when the aim point is within 1.85
        // circle radii. aimX is written only by split-mode touch handling, so this follows the
        // split-mode aim point.
        if (notes == null || bufX == null || aimX < 0) return; // 조준 전에는 대기
        for (int i = lowerBound(ct - w50); i < notes.size(); i++) {
            Note n = notes.get(i);
            if (n.hitTime - ct > w50) break;
            if (n.judged || n.missed || n.kind == Note.OSU_SPINNER) continue;
            float dx = aimX - bufX[i], dy = aimY - bufY[i];
            // Spinners are excluded above, and slider heads start a hold here just as a tap would.
            float rad = circleR * 1.85f; // 분리 모드 완충폭과 동일
            if (dx * dx + dy * dy > rad * rad) continue;
            if (n.kind == Note.OSU_SLIDER) {
                n.judged = true; n.hitCount = 1; n.holding = true; heldSlider = n;
                award(n, J_300, 0.5f, (ct - n.hitTime) * 1000.0);
            } else {
                n.judged = true; n.hitCount = 1;
                award(n, J_300, 1f, (ct - n.hitTime) * 1000.0);
            }
            return;
        }
    }
    // 연습모드 2용 에임 안내 — 다음 유효 타깃 좌표
    private float[] autoAimTarget(double ct) {
        // Returns the first unjudged circle or slider head within w50 behind and 2·w50 ahead of
        // ct, or null. A new array is allocated on every call.
        if (notes == null || bufX == null) return null;
        for (int i = lowerBound(ct - w50); i < notes.size(); i++) {
            Note n = notes.get(i);
            // The double lookahead lets the guide move to the next note slightly before its window
            // opens.
            if (n.hitTime - ct > w50 * 2) break;
            if (n.judged || n.missed || n.kind == Note.OSU_SPINNER) continue;
            return new float[]{bufX[i], bufY[i]};
        }
        return null;
    }

    // ---- 자동재생: 음표에 정확히 타격 ----
    private void doAuto(double ct) {
        // Scans notes whose hit time has passed, going back up to 0.5 s, and judges each one at
        // once as J_300 with a zero offset.
        int hi = lowerBound(ct + 0.02);
        for (int i = lowerBound(ct - 0.5); i < hi && i < notes.size(); i++) {
            Note n = notes.get(i);
            if (n.judged || n.missed) continue;
            // Notes in the 20 ms lookahead are skipped until their exact hit time arrives.
            if (ct < n.hitTime) continue;
            if (n.kind == Note.OSU_SPINNER) {
                // Auto play takes only one spinner at a time and credits it as though the screen
                // were held.
                if (heldSpinner == null && ct <= n.endTime) {
                    heldSpinner = n; n.judged = true; n.holding = true; spinnerAccum = 0;
                }
                continue;
            }
            if (n.kind == Note.OSU_SLIDER) {
                // While another slider is being tracked, a new slider head waits for a later
                // frame.
                if (heldSlider != null && heldSlider != n) continue;
                n.judged = true; n.hitCount = 1; n.holding = true; heldSlider = n;
                award(n, J_300, 0.5f);
                continue;
            }
            n.judged = true; n.hitCount = 1;
            award(n, J_300, 1f);
        }
    }

    // ---- 프레임 로직 ----
    private void update(double ct) {
        // Runs once per frame under lock, only while playing. It does auto play and practice
        // strikes first, then slider and spinner tracking, then the sweep for expired notes.
        if (notes == null) return;
        // The frame step is capped at 0.1 s. Frames at 10.000 s and 10.250 s credit only 0.1 s of
        // spinning.
        double dt = (lastTickTime < 0) ? 0 : Math.max(0, Math.min(0.1, ct - lastTickTime));
        lastTickTime = ct;

        // Auto play and practice strikes run before hold tracking, so a slider they start is
        // tracked in the same frame.
        if (autoMode) doAuto(ct);
        if (practiceMode == 1) autoRelaxTick(ct); // 연습모드 1: 조준 지점 자동 타격

        // Progress through the slider body runs from 0 at the head's hitTime to 1 at endTime. For
        // a slider from 5 s to 7 s, ct = 6 gives 0.5.
        if (heldSlider != null) {
            Note h = heldSlider;
            double need = Math.max(0.001, h.endTime - h.hitTime);
            double prog = (ct - h.hitTime) / need;
            // At the end, the finger must be within 2.4 circle radii of the final ball position,
            // or auto play must be on.
            if (prog >= 1.0) {
                float[] p = posAt(h, 1f);
                boolean ok = autoMode || (touching && dist(touchX, touchY, p[0], p[1]) <= circleR * 2.4f);
                if (ok) {
                    // A tracked end is worth 200 plus the combo bonus. The combo itself does not
                    // rise.
                    score += combo * 3 + 200;
                    if (h.hitCount < 2) h.hitCount = 2;  // 끝까지 추적
                    com.example.musicgame.Sfx.hit(getContext()); // 슬라이더 끝 성공음
                } else {
                    // A missed end counts as a miss and breaks combo, but is not recorded in
                    // AccuracyStats.
                    int prev = combo; combo = 0; cMiss++; breakCombo(prev); // 끝 추적 실패도 콤보 끊김
                    loseHp(HP_MISS);
                }
                h.holding = false;
                heldSlider = null;
                notifyScore();
            } else if (prog > 0) {
                // Mid-body, the follow rule is looser: the finger may be up to 2.8 radii from the
                // ball.
                float[] p = posAt(h, (float) prog);
                // Lifting or straying drops the slider, breaks combo and costs half the HP of a
                // miss, without adding to the miss count.
                if (!autoMode && (!touching || dist(touchX, touchY, p[0], p[1]) > circleR * 2.8f)) {
                    h.holding = false; heldSlider = null;
                    int prev = combo; combo = 0; breakCombo(prev);  // 슬라이더 이탈 = 콤보 끊김
                    loseHp(HP_MISS * 0.5f);
                } else if (h.hitCount < 2 && prog > 0.5) {
                    // 절반 이상 추적: 보너스 100점
                    h.hitCount = 2;
                    // Tracking past the halfway point pays 100 once. hitCount 2 marks that the
                    // bonus was paid.
                    score += 100;
                    notifyScore();
                }
            }
        }
        // A spinner past its end is scored. Otherwise it accumulates time only while a finger is
        // down or auto play is on.
        if (heldSpinner != null) {
            if (ct > heldSpinner.endTime) {
                finishSpinner(heldSpinner);
                heldSpinner = null;
            } else if (touching || autoMode) {
                // Uses the capped frame step, so hitches cannot overfill the spin time.
                spinnerAccum += dt;
            }
        }

        // 못 친 음표 처리(진행 중인 슬라이더 제외)
        for (int i = lowerBound(ct - w50 - 0.05); i < notes.size(); i++) {
            // The scan starts 50 ms before the oldest note whose w50 window could have just
            // closed.
            Note n = notes.get(i);
            // Notes still in the future cannot have expired, and the list is sorted, so the scan
            // stops here.
            if (n.hitTime > ct) break;
            if (n.judged || n.missed) continue;
            // Spinners are scored only through finishSpinner, never by this sweep.
            if (n.kind == Note.OSU_SPINNER) continue;
            // A note more than w50 past its hit time with no judgment becomes a miss.
            if (ct - n.hitTime > w50) {
                // A slider whose head was hit and whose body is still held is left to the hold
                // tracking above.
                if (n.kind == Note.OSU_SLIDER && n.holding) continue; // 진행 중
                n.judged = true; n.missed = true;
                int prev = combo; combo = 0; cMiss++; breakCombo(prev);
                loseHp(HP_MISS);
                notifyScore();
            }
        }
    }

    // ---- 그리기 ----
    @Override
    protected void onDraw(Canvas c) {
        // Order matters: song time, then caches, then update, then drawing. That way the frame
        // shows note states settled at the same instant.
        super.onDraw(c);
        boolean flipUp;
        synchronized (lock) { flipUp = upsideDown; }
        // Upside-down play rotates the whole canvas about its center. onTouchEvent mirrors touch
        // points to match.
        if (flipUp) { c.save(); c.rotate(180, W / 2f, H / 2f); }
        try {
            double ct;
            // Logic and drawing share one lock section, so touch events cannot change notes
            // halfway through a frame.
            synchronized (lock) {
                ct = currentSongTime();
                prepareGeometry();  // 1) 좌표/경로 캐시 준비
                // The static layer is rebuilt lazily here, after onSizeChanged or a background or
                // difficulty change marks it dirty.
                if (staticDirty) buildStaticLayer();

                // While paused or finished, notes freeze, but the frame is still drawn.
                if (!paused && !finished) update(ct);  // 2) 판정 로직(음표 상태 확정)

                // 3) 그리기 — 상태 확정 '후'에 그림
                if (staticLayer != null && !staticLayer.isRecycled()) c.drawBitmap(staticLayer, 0, 0, null);
                else c.drawColor(0xFF0B0E15);

                // Draw order from back to front: objects, aim cursor, hit flashes, then HUD.
                drawObjects(c, ct);
                drawAimCursor(c, ct);  // 조준 트레일/과녁(판정모드 0) or 연습모드 2 안내
                drawFxs(c);
                drawHud(c, ct);

                // Dims the final frame once the game has ended, whether the song completed or HP
                // ran out.
                if (finished) c.drawRect(0, 0, W, H, pDim);
            }
            // Called outside lock because it takes lock itself and then calls onFinish.
            if (!paused && !finished) maybeFinish(ct);
        } finally { if (flipUp) c.restore(); }
    }

    /**
     * Draws notes from 2.5 s in the past to preempt + 0.6 s ahead. A circle's body therefore
     * appears about 0.6 s before its approach circle begins to shrink.
     */
    private void drawObjects(Canvas c, double ct) {
        if (notes == null || bufX == null) return;
        // The upper index is found from the list itself, so the min below only guards it.
        int hi = lowerBound(ct + preempt + 0.6);
        int lo = lowerBound(ct - 2.5);
        if (hi > notes.size()) hi = notes.size();
        // With preempt 0.75 s, unheld notes vanish once they are within 225 ms of their hit time,
        // and stay hidden after it passes.
        double hiddenFrom = preempt * 0.3; // HD: 이 시간 내로 가까워진 음표는 사라짐(판정중은 유지)
        // 음표 아래에 가이드선 — 먼저 그려 원/어프로치 아래에 깔림
        drawNoteGuides(c, ct);
        // Judged notes disappear unless they are still being held, as a slider body is.
        for (int i = lo; i < hi; i++) {
            Note n = notes.get(i);
            if (n.missed) continue;
            if (n.judged && !n.holding) continue;
            if (hidden && !n.holding && n.hitTime - ct < hiddenFrom) continue;
            if (n.kind == Note.OSU_SPINNER) drawSpinner(c, n, ct);
            else if (n.kind == Note.OSU_SLIDER) drawSlider(c, i, n, ct);
            else drawCircle(c, i, n, ct);
        }
    }

    /**
     * Wraps comboIndex onto the color table, including negative values. With 6 colors, index -1
     * maps to 5.
     */
    private int comboPaintIndex(Note n) {
        int i = n.comboIndex % comboColors.length;
        return i < 0 ? i + comboColors.length : i;
    }

    // 연달아 나오는 일반 원 음표 사이에 가이드선: 어두운 검정 띠 위에 얇은 흰 선,
    // 다음 음표가 다가올수록 밝아짐.
    private void drawNoteGuides(Canvas c, double ct) {
        // Links consecutive unjudged circles whose second note is inside its approach window. The
        // line gets brighter as that note nears.
        if (notes == null || bufX == null || bufY == null) return;
        int size = notes.size();
        int hi = lowerBound(ct + preempt);
        if (hi > size) hi = size;
        // Starts 0.6 s back so a circle that is slightly late can still be linked to the next one.
        int lo = lowerBound(ct - 0.6);
        for (int i = lo; i + 1 < hi; i++) {
            Note a = notes.get(i), b = notes.get(i + 1);
            if (a.kind != Note.OSU_CIRCLE || b.kind != Note.OSU_CIRCLE) continue; // 일반 원 음표끼리만
            if (a.judged || a.missed || b.judged || b.missed) continue; // 처리된 음표는 가이드 생략
            double dt = b.hitTime - ct;
            // The link shows only while the next note is approaching, not once it is due.
            if (dt <= 0 || dt > preempt) continue; // 다음 음표가 접근창 안일 때만
            float f = (float)(dt / preempt); // 1(멀음) → 0(가까움)
            // At halfway through the approach (f = 0.5) alpha is 97. The black band underneath
            // gets 55% of that, 53.
            int alpha = (int)(45 + 105 * (1f - f)); // 약45(멀 때) → 약150(가까울 때)
            float ax = bufX[i], ay = bufY[i], bx = bufX[i + 1], by = bufY[i + 1];
            // setColor also resets alpha, so alpha has to be set after each color change.
            pGuide.setColor(0xFF000000); // 검정 띠
            pGuide.setAlpha((int)(alpha * 0.55f));
            pGuide.setStrokeWidth(3.6f * density);
            c.drawLine(ax, ay, bx, by, pGuide);
            pGuide.setColor(0xFFFFFFFF); // 위에 얇은 흰 선
            pGuide.setAlpha(alpha);
            pGuide.setStrokeWidth(1.5f * density);
            c.drawLine(ax, ay, bx, by, pGuide);
        }
        // Leaves the paint opaque for the next frame.
        pGuide.setAlpha(255); // 복원
    }
    private final Paint pGuide = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Draws a circle's approach ring, its combo-tinted body, the overlay sprite and its combo
     * number, in that order.
     */
    private void drawCircle(Canvas c, int i, Note n, double ct) {
        float cx = bufX[i], cy = bufY[i];
        int pi = comboPaintIndex(n);

        // 판정 전: 콤보색 풀밝기, 판정 후: 50% 어두운 본체
        final boolean inFlight = n.hitCount == 0; // 아직 판정 안 된 음표
        // hitCount 0 means the note has not been judged yet, so it uses the bright tint. If the
        // cache is missing, the untinted sprite is used.
        Bitmap circle = inFlight ? tintCircle[pi] : tintCircleDim[pi];
        if (circle == null) circle = bmpCircle;

        // 접근선: 판정 시각 전 preempt 구간
        double dt = n.hitTime - ct;
        // The approach ring is shown only during the preempt interval before the hit time.
        if (dt > 0 && dt <= preempt && bmpApproach != null) {
            float k = (float)(dt / preempt); // 1 → 0
            // k falls from 1 to 0 over the approach, so the ring shrinks from 2.35 radii to
            // exactly the circle's edge at the hit time.
            float ar = circleR * (1f + 1.35f * k);
            // Opacity grows from about 58 to 235 as the ring closes in.
            pTint.setAlpha((int)(235 * (0.25f + 0.75f * (1f - k))));
            srcRect.set(0, 0, bmpApproach.getWidth(), bmpApproach.getHeight());
            dstRect.set(cx - ar, cy - ar, cx + ar, cy + ar);
            c.drawBitmap(bmpApproach, srcRect, dstRect, pTint);
            pTint.setAlpha(255);
        }

        if (circle != null) {
            srcRect.set(0, 0, circle.getWidth(), circle.getHeight());
            dstRect.set(cx - circleR, cy - circleR, cx + circleR, cy + circleR);
            c.drawBitmap(circle, srcRect, dstRect, pSprite);
        }
        if (bmpOverlay != null) {
            srcRect.set(0, 0, bmpOverlay.getWidth(), bmpOverlay.getHeight());
            dstRect.set(cx - circleR, cy - circleR, cx + circleR, cy + circleR);
            c.drawBitmap(bmpOverlay, srcRect, dstRect, pSprite);
        }
        // 콤보 순번 숫자
        drawComboNumber(c, cx, cy, i);
    }

    // 음표 정면 중앙에 콤보 순번 숫자(1,2,3...). 배경이 밝아도 읽히도록 검은 외곽선 + 흰 채움.
    private void drawComboNumber(Canvas c, float cx, float cy, int i) {
        // Nothing is drawn before prepareGeometry has numbered the notes.
        if (bufCombo == null || i >= bufCombo.length) return;
        int num = bufCombo[i];
        if (num <= 0) return;
        // Smaller text for more digits. With circleR = 73: 7 gets 33.6 px, 12 gets 29.2 px and 120
        // gets 24.8 px.
        float size = circleR * (num >= 100 ? 0.34f : (num >= 10 ? 0.40f : 0.46f)); // 자릿수 늘면 살짝 축소
        pNum.setTextSize(size);
        pNum.setFakeBoldText(true);
        pNum.setStyle(Paint.Style.FILL);
        pNum.setTextAlign(Paint.Align.CENTER);
        // 정확한 수직 중심: ascent/descent 중심을 cy에 맞춤
        Paint.FontMetrics fm = pNum.getFontMetrics();
        // ascent is negative and descent positive. With -28 and 7, the baseline sits 10.5 px below
        // cy, which centers the glyphs vertically.
        float baseline = cy - (fm.ascent + fm.descent) / 2f;
        // 외곽선(가독성): 어두운 색으로 stroke
        pNum.setColor(0xB0000000);
        pNum.setStyle(Paint.Style.STROKE);
        // The dark outline is drawn first and the white fill over it, so the digits stay readable
        // on any color.
        pNum.setStrokeWidth(Math.max(1.2f, size * 0.12f));
        c.drawText(String.valueOf(num), cx, baseline, pNum);
        // 본문: 흰색 채움
        pNum.setStyle(Paint.Style.FILL);
        pNum.setColor(0xFFFFFFFF);
        c.drawText(String.valueOf(num), cx, baseline, pNum);
    }

    /**
     * Draws the track, then the head while it is unhit, a reverse arrow, and the moving ball with
     * its follow ring.
     */
    private void drawSlider(Canvas c, int i, Note n, double ct) {
        float cx = bufX[i], cy = bufY[i];
        int pi = comboPaintIndex(n);
        int col = comboColors[pi % comboColors.length];
        // ---- 경로 트랙: 3겹 stroke ----
        Path path = (sliderPaths != null) ? sliderPaths[i] : null;
        // A slider with no length is treated as 1 ms long, which avoids dividing by zero.
        double need = Math.max(0.001, n.endTime - n.hitTime);
        double prog = (ct - n.hitTime) / need;
        // Three overlapping strokes of the cached path: a dark rim, a wider translucent
        // combo-color body, and a narrower inner highlight.
        if (path != null) {
            // 외곽: 어두운 곡선
            pTrack.setStrokeWidth(circleR * 1.74f);
            // Drawn first, so the wider body stroke after it covers it and blends over it.
            pTrack.setColor(0xE00E1420);
            c.drawPath(path, pTrack);
            // 본체(콤보색)
            pTrack.setStrokeWidth(circleR * 1.86f);
            // withAlpha keeps the combo color's RGB and replaces its alpha.
            pTrack.setColor(withAlpha(col, 110));
            c.drawPath(path, pTrack);
            // 안쪽 하이라이트
            pTrack.setStrokeWidth(circleR * 1.54f);
            pTrack.setColor(withAlpha(col, 70));
            c.drawPath(path, pTrack);
        }
        // 머리: 판정 전에만 접근선 + 클릭원 비트맵
        if (!n.judged) {
            // The head looks like a circle note: approach ring, bright tinted body, overlay. It
            // disappears once judged.
            double hdt = n.hitTime - ct;
            if (hdt > 0 && hdt <= preempt && bmpApproach != null) {
                float k = (float)(hdt / preempt);
                float ar = circleR * (1f + 1.35f * k);
                pTint.setAlpha((int)(235 * (0.25f + 0.75f * (1f - k))));
                srcRect.set(0, 0, bmpApproach.getWidth(), bmpApproach.getHeight());
                dstRect.set(cx - ar, cy - ar, cx + ar, cy + ar);
                c.drawBitmap(bmpApproach, srcRect, dstRect, pTint);
                pTint.setAlpha(255);
            }
            // 클릭원 비트맵(본체)을 콤보색으로 틴트 + 오버레이
            Bitmap headBmp = (tintCircle[pi] != null) ? tintCircle[pi] : bmpCircle;
            // If the tinted head is missing, the plain sprite is used, and if that is missing too,
            // nothing is drawn.
            if (headBmp != null) {
                srcRect.set(0, 0, headBmp.getWidth(), headBmp.getHeight());
                dstRect.set(cx - circleR, cy - circleR, cx + circleR, cy + circleR);
                c.drawBitmap(headBmp, srcRect, dstRect, pSprite);
            }
            if (bmpOverlay != null) {
                srcRect.set(0, 0, bmpOverlay.getWidth(), bmpOverlay.getHeight());
                dstRect.set(cx - circleR, cy - circleR, cx + circleR, cy + circleR);
                c.drawBitmap(bmpOverlay, srcRect, dstRect, pSprite);
            }
        }

        // 역방향 슬라이더 → 끝에 화살표
        if (n.repeats > 1 && bmpArrow != null && n.sliderX != null && n.sliderX.length > 0) {
            // The arrow sits on the path's last control point whenever the slider repeats.
            int last = n.sliderX.length - 1;
            float tx = fieldL + ((mirror ? 200 - n.sliderX[last] : n.sliderX[last]) / 200f) * fieldW;
            float ty = fieldT + (n.sliderY[last] / 200f) * fieldH;
            float ar = circleR * 0.72f;
            srcRect.set(0, 0, bmpArrow.getWidth(), bmpArrow.getHeight());
            dstRect.set(tx - ar, ty - ar, tx + ar, ty + ar);
            Bitmap arr = (tintArrow[pi] != null) ? tintArrow[pi] : bmpArrow;
            c.drawBitmap(arr, srcRect, dstRect, pSprite);
        }

        // 움직이는 공 + 팔로우 링
        if (prog >= -0.02 && prog <= 1.05) {
            // The ball appears slightly before and after the body interval. Its position is
            // clamped to the path ends.
            float p = (float) clamp(prog, 0, 1);
            float[] pt = posAt(n, p);
            // The ball is drawn at 0.62 of the circle radius.
            float br = circleR * 0.62f; // 공을 음표보다 작게
            pFollow.setStrokeWidth(1.6f * density);
            // The follow ring is drawn at 1.95 radii, inside the 2.4 and 2.8 radius follow limits
            // that update checks.
            c.drawCircle(pt[0], pt[1], circleR * 1.95f, pFollow); // 팔로우 링
            Bitmap ball = (tintBall[pi] != null) ? tintBall[pi] : bmpBall; // 항상 콤보색
            if (ball != null) {
                srcRect.set(0, 0, ball.getWidth(), ball.getHeight());
                dstRect.set(pt[0] - br, pt[1] - br, pt[0] + br, pt[1] + br);
                c.drawBitmap(ball, srcRect, dstRect, pSprite);
            }
        }
    }

    /**
     * Draws every spinner at the field center, with a radius of 36% of the field's shorter side
     * and a shrinking ring that shows elapsed time.
     */
    private void drawSpinner(Canvas c, Note n, double ct) {
        float cx = fieldL + fieldW / 2f, cy = fieldT + fieldH / 2f;
        // On a 1353.6×1015.2 field the radius is 365.5 px.
        float r = Math.min(fieldW, fieldH) * 0.36f;
        if (bmpSpinner != null) {
            srcRect.set(0, 0, bmpSpinner.getWidth(), bmpSpinner.getHeight());
            dstRect.set(cx - r, cy - r, cx + r, cy + r);
            c.drawBitmap(bmpSpinner, srcRect, dstRect, pSprite);
        }
        double need = Math.max(0.2, n.endTime - n.hitTime);
        // The ring shrinks with elapsed time, not with spin credit. Halfway through, it is at half
        // the radius.
        float prog = (float) clamp((ct - n.hitTime) / need, 0, 1);
        // 스피너: 바깥 링 -> 진행에 따라 안쪽으로 좁아지는 링(글로우 + 본체)
        pArc.setStrokeWidth(2.0f * density);
        // Fixed outer ring marking the full spinner size.
        pArc.setColor(0x66FFFFFF);
        c.drawCircle(cx, cy, r, pArc);
        float ar = r * (1f - prog);
        // Once the ring is smaller than 0.4 px it is skipped.
        if (ar > 0.4f) {
            pArc.setColor(0x44FFFFFF);
            pArc.setStrokeWidth((8f - 2f * prog) * density);
            c.drawCircle(cx, cy, ar, pArc);
            pArc.setColor(0xF0FFFFFF);
            pArc.setStrokeWidth((3.2f - 1.4f * prog) * density);
            c.drawCircle(cx, cy, ar, pArc);
        }
        pArc.setStrokeWidth(9f * density);
        pArc.setColor(0xFF7FE3A0);
    }

    /**
     * Iterates backwards so that removing an expired flash does not skip the next one.
     */
    private void drawFxs(Canvas c) {
        long now = SystemClock.uptimeMillis();
        for (int i = fxs.size()-1; i >= 0; i--) {
            Fx f = fxs.get(i);
            // Each flash lives 320 ms. At 160 ms, p = 0.5.
            float p = (now - f.start) / 320f;
            if (p >= 1f) { fxs.remove(i); continue; }
            if (bmpLight != null) {
                // The flash grows from 1 to 2.3 radii while alpha falls off quadratically: 200 at
                // the start, 50 at p = 0.5.
                float r = circleR * (1f + 1.3f * p);
                pTint.setAlpha((int)(200 * (1f - p) * (1f - p)));
                pTint.setColorFilter(new PorterDuffColorFilter(f.color, PorterDuff.Mode.MULTIPLY));
                srcRect.set(0, 0, bmpLight.getWidth(), bmpLight.getHeight());
                dstRect.set(f.x - r, f.y - r, f.x + r, f.y + r);
                c.drawBitmap(bmpLight, srcRect, dstRect, pTint);
                pTint.setColorFilter(null);
                pTint.setAlpha(255);
            }
        }
    }

    // 곡 휴식 구간 여부(BREAK 표시용)
    private boolean isInBreak(double ct) {
        // Break intervals are pairs of start and end times in seconds, and both ends count as
        // inside.
        if (chart == null || chart.breaks == null) return false;
        for (double[] b : chart.breaks) if (ct >= b[0] && ct <= b[1]) return true;
        return false;
    }

    /**
     * Draws the break label, the song progress bar and the combo counter.
     */
    private void drawHud(Canvas c, double ct) {
        // BREAK 표시: 휴식 구간이면 중앙에
        if (isInBreak(ct)) {
            pText.setColor(0xCCFFFFFF); pText.setTextSize(26 * density); pText.setAlpha(255);
            c.drawText("BREAK", fieldL + fieldW / 2f, fieldT + fieldH * 0.5f, pText);
        }

        // 곡 진행 바(상단)
        double dur = chart != null ? chart.durationSec : 0;
        // The bar is hidden when the chart has no duration. Song time 30 s in a 120 s song fills a
        // quarter of the width.
        if (dur > 0) {
            float frac = (float) clamp(ct / dur, 0, 1);
            c.drawRect(0, 0, W, 3.5f * density, pProgress);
            // The same paint draws the track and then the fill, and its color is restored for the
            // next frame's track.
            pProgress.setColor(0xFF7FE3A0);
            c.drawRect(0, 0, W * frac, 3.5f * density, pProgress);
            pProgress.setColor(0x55FFFFFF);
        }

        // 콤보 = 좌측 하단(판정 영역과 겹치지 않게 가장자리에)
        drawComboBottomLeft(c);
    }

    private void drawComboBottomLeft(Canvas c) {
        // A combo of 0 or 1 is not shown.
        if (combo < 2) return;
        float pad = 20f * density;
        float bottomPad = 18f * density;
        // Shares pNum with the note numbers, so alignment is set here and returned to CENTER at
        // the end.
        pNum.setTextAlign(Paint.Align.LEFT);
        pNum.setColor(0xFFFFF0C2);
        pNum.setTextSize(38f * density);
        float tx = pad;
        // The number sits 15 dp above the caption, which is drawn at the bottom padding line.
        float ty = H - bottomPad - 15f * density;
        c.drawText(String.valueOf(combo), tx, ty, pNum);
        // "COMBO" 캡션(숫자 아래)
        pNum.setColor(0xFFB9C2D0); pNum.setTextSize(13f * density);
        c.drawText("COMBO", pad, H - bottomPad, pNum);
        pNum.setTextAlign(Paint.Align.CENTER);
    }

    // ---- helpers ----
    private float[] posAt(Note n, float prog) {
        // Returns the screen position at a fraction of a slider's body, measured by path length,
        // folded back and forth across repeats and mirrored like the rest of the field.
        // Non-sliders return the note's own position. A new array is allocated on every call.
        float[] sx = n.sliderX, sy = n.sliderY;
        if (sx == null || sy == null || sx.length < 2) {
            return new float[] { fieldL + ((mirror ? 200 - n.x : n.x) / 200f) * fieldW, fieldT + (n.y / 200f) * fieldH };
        }
        // Progress outside 0–1 is pinned to the path ends.
        prog = clamp(prog, 0, 1);
        // repeats(역방향 슬라이더) 처리: 0..n-1 경로 순회 후 다시 역행
        if (n.repeats > 1) {
            // Each pass takes 1/repeats of the progress, and odd passes run backwards. With 3
            // repeats, 0.4 falls in pass 1 at local 0.2, which becomes 0.8 along the path.
            float span = 1f / n.repeats;
            int seg = (int)(prog / span);
            // At progress exactly 1 the pass index would equal repeats, so it is pulled back to
            // the last pass.
            if (seg >= n.repeats) seg = n.repeats - 1;
            float local = (prog - seg * span) / span;
            if (seg % 2 == 1) local = 1f - local; // 역방향
            prog = local;
        }
        // 폴리라인 위 전체 길이 기준 보간
        float total = 0;
        // Total length of the polyline in note units.
        for (int i=1;i<sx.length;i++) total += (float) Math.hypot(sx[i]-sx[i-1], sy[i]-sy[i-1]);
        // If every point is the same, the position is the first point.
        if (total <= 0) return new float[] { fieldL + ((mirror ? 200 - sx[0] : sx[0]) / 200f) * fieldW, fieldT + (sy[0] / 200f) * fieldH };
        float target = prog * total;
        float walked = 0;
        for (int i=1;i<sx.length;i++) {
            float sl = (float) Math.hypot(sx[i]-sx[i-1], sy[i]-sy[i-1]);
            // With points (0,0), (30,0), (30,40) the total is 70. Progress 0.5 targets 35, which
            // lands in the second segment at f = 5/40, the point (30,5).
            if (walked + sl >= target) {
                float f = sl <= 0 ? 0 : (target - walked) / sl;
                float px = sx[i-1] + (sx[i]-sx[i-1]) * f;
                float py = sy[i-1] + (sy[i]-sy[i-1]) * f;
                return new float[] { fieldL + ((mirror ? 200 - px : px) / 200f) * fieldW, fieldT + (py / 200f) * fieldH };
            }
            walked += sl;
        }
        // Reached only when rounding leaves the target past the final segment. The position is
        // then the last point.
        int l = sx.length - 1;
        return new float[] { fieldL + ((mirror ? 200 - sx[l] : sx[l]) / 200f) * fieldW, fieldT + (sy[l] / 200f) * fieldH };
    }

    private static float dist(float ax, float ay, float bx, float by) {
        return (float) Math.hypot(ax - bx, ay - by);
    }
    /**
     * Replaces the top byte: withAlpha(0xFF5FC8FF, 110) gives 0x6E5FC8FF.
     */
    private static int withAlpha(int color, int a) { return (a << 24) | (color & 0xFFFFFF); }
    /**
     * Pins v to [a, b], for example clamp(1.2, 0, 1) = 1.
     */
    private static double clamp(double v, double a, double b) { return v < a ? a : (v > b ? b : v); }

    // 어둡게: RGB * factor(0..1), 알파는 불투명
    private static int darken(int color, float f) {
        // Scales each RGB channel and forces full alpha. 0xFF5FC8FF at 0.5 becomes 0xFF2F647F.
        int r = (int)(((color >> 16) & 0xFF) * f);
        int g = (int)(((color >> 8) & 0xFF) * f);
        int b = (int)((color & 0xFF) * f);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
    /**
     * Float overload used by posAt and the slider ball.
     */
    private static float clamp(float v, float a, float b) { return v < a ? a : (v > b ? b : v); }

    // ---- effect records ----
    private static class Fx { int color; float x, y; long start; }
}

/*
 * Plays a lane ("mania") or slide (free-fall) chart and judges touches against it. Once it has a
 * chart, a player and a size it starts its own opening: a wall clock counts in from before the
 * start position, then onGameStart lets GameActivity start the audio, and after enableAudioClock
 * song time comes from the PcmPlayer through AudioClock. frameTick runs update on every animation
 * frame (replayed input, auto-play, drags, holds, misses, the practice loop and the end check)
 * and then invalidates; onDraw only paints. The perspective track, note shapes, centre combo and
 * score table follow DemoRenderer, so play and the demo video look alike. Game state is guarded
 * by lock; onGameStart and onGameEnd are called after it is released. Every listener call happens
 * on the UI thread, because frames and touches both run there.
 */
package com.example.musicgame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 下落式游玩视图：4~7 轨（或自由落下）音符沿透视轨道落向判定线。
 * 五档判定 PERFECT/GREAT/GOOD/BAD/MISS，BAD 与 MISS 断连。
 */
public class GameView extends View {

    /** 游戏事件回调（GameActivity 实现）。 */
    public interface GameListener {
        /** After every judgement and after each reset, so the HUD can show 0. */
        void onScore(int score, int combo, int maxCombo);
        /** Label of each judgement and the combo after it. */
        void onJudge(String text, int combo);
        /** Each hit that is not a miss: whether it was PERFECT, and its lane. */
        void onHit(boolean perfect, int column);
        /** The opening reached the start position: the audio should play from there. */
        void onGameStart();
        /** Once per run: the chart ended, or HP ran out in life mode. */
        void onGameEnd();
    }

    /**
     * One recorded touch of a manual run. time is song time, action one of the A_* codes and u the
     * touch position across the track at the judge line (0 = left edge, 1 = right edge), so a
     * replay lands on the same lanes whatever the view size.
     */
    public static class ReplayEvent {
        public final double time;
        public final int action, pointerId;
        public final float u;
        public ReplayEvent(double time, int action, int pointerId, float u) {
            this.time = time; this.action = action; this.pointerId = pointerId; this.u = u;
        }
    }
    private static final int A_DOWN = 0, A_MOVE = 1, A_UP = 2;

    /** 判定档：越小越好。 */
    private static final int J_PERFECT = 0, J_GREAT = 1, J_GOOD = 2, J_BAD = 3, J_MISS = 4;
    private static final String[] LABELS = {"PERFECT", "GREAT", "GOOD", "BAD", "MISS"};
    private static final int[] J_COLORS = {0xFFFFD24D, 0xFF7FE3A0, 0xFF9BD8FF, 0xFFE69F00, 0xFFFF6B6B};
    /**
     * Judge windows in seconds for the normal level: PERFECT, GREAT, GOOD, BAD. Past the BAD
     * window a note can no longer be hit and counts as MISS. easy widens them by 1.3, hard narrows
     * them to 0.7.
     */
    private static final double[] WINDOWS = {0.045, 0.090, 0.135, 0.180};
    /**
     * Base points per grade; hits that keep the combo add 5 per combo, so an all-PERFECT run
     * scores exactly DemoRenderer's table (300 + 5·i for the i-th hit).
     */
    private static final int[] POINTS = {300, 200, 100, 50, 0};

    /** HP 回复 / 损失（仅 lifeMode），与太鼓相同。 */
    private static final float HP_PERFECT = 0.020f, HP_HIT = 0.012f, HP_BAD = 0.040f, HP_MISS = 0.085f;

    private final Object lock = new Object();
    private Chart chart;
    private List<Note> notes;
    private PcmPlayer player;
    private GameListener listener;
    private final AccuracyStats stats = new AccuracyStats();
    private final AudioClock aClock = new AudioClock();
    private final HitEffects hitFx = new HitEffects();

    // —— 设置 ——
    private boolean autoMode, mirror, upsideDown, lifeMode, hidden, showFps;
    private float speedMul = 1f, shieldFrac = 0f, trackWidth = 1f, trackSlant = 0.354f, slideKeySize = 1f;
    private double offsetSec = 0;
    private String judgeLevel = "normal";
    private double bpm = 120;
    private Bitmap cover, coverScaled;
    private boolean simplifyFx, comboInCanvas = true;

    // —— 运行状态 ——
    private volatile boolean paused = false, finished = false, running = false;
    private volatile boolean opening = false, replayMode = false;
    private boolean autoStartPosted = false, failed = false;
    /** Start position (startTime extra or loop start) and the practice loop bounds, in seconds. */
    private double startFrom = 0, loopStart = -1, loopEnd = -1;
    /**
     * Wall clock: audio time wallBase at wallNs (SystemClock.elapsedRealtimeNanos). It stands in
     * for the audio during the opening, and after a seek until the player reads plausibly again.
     * While paused it holds still at wallBase.
     */
    private double wallBase;
    private long wallNs;
    /** Set by enableAudioClock; audioLive once a player reading matched the wall clock. */
    private boolean audioEnabled, audioLive;
    /** Song time of the latest frame (audio time minus offset). */
    private double songTime;

    private int score, combo, maxCombo, perfectCount, greatCount, goodCount, badCount, missCount;
    private float hp = 1f;

    /** 光标：下一个待自动击打 / 待判漏的音符下标（音符按 hitTime 排序）。 */
    private int autoCursor, missCursor;
    /** Holds and slides whose head was hit and whose end is still to come. */
    private final List<Hold> holds = new ArrayList<>();
    /** Touch position (track fraction u) of every finger that is down, by pointer id. */
    private final SparseArray<Float> pointerU = new SparseArray<>();

    /** 回放：上一局手动输入的记录；回放时按时间重新送入同一输入路径。 */
    private List<ReplayEvent> recorded = new ArrayList<>();
    private List<ReplayEvent> replaySource;
    private int replayIdx;

    private static class Hold {
        final Note note; final int grade; final double deltaMs;
        /** Finger holding it, or -1 for auto-play (and holds carried over a pause). */
        int pointer;
        Hold(Note n, int g, double d, int p) { note = n; grade = g; deltaMs = d; pointer = p; }
    }

    // —— 几何（与 DemoRenderer 相同的透视轨道）——
    private int W = 1, H = 1;
    private float d = 1f, density = 1f;
    private float centerX, bottomY, topY, spawnY, bottomW, topW, judgeBandH, noteH;
    private double lead = 2.5;
    private int columns = 4;
    private float freeXMin = 0f, freeXMax = 200f;

    // —— 画面反馈 ——
    private long[] laneDownAt = new long[4];
    private String judgeText;
    private int judgeColor;
    private long judgeAt, comboAt;
    private int fpsFrames;
    private long fpsSince;
    private float fps;

    // 颜色（applySkinStyle 按预设设置）
    private int cNote, cActive, cEdge, cJudge, cLine;

    private final Paint pBg = new Paint();
    private final Paint pCover = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint pFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pTrack = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pNote = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pNoteActive = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pNoteEdge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pDrag = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pPath = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pDim = new Paint();
    private final Path path = new Path();
    private final RectF tmp = new RectF();

    /** 打击特效帧：经典 fx_perfect / fx_good 各 16 帧，首次绘制时解码。 */
    private static final int[][] FX_IDS = {
            {R.drawable.fx_perfect_0, R.drawable.fx_perfect_1, R.drawable.fx_perfect_2, R.drawable.fx_perfect_3,
             R.drawable.fx_perfect_4, R.drawable.fx_perfect_5, R.drawable.fx_perfect_6, R.drawable.fx_perfect_7,
             R.drawable.fx_perfect_8, R.drawable.fx_perfect_9, R.drawable.fx_perfect_10, R.drawable.fx_perfect_11,
             R.drawable.fx_perfect_12, R.drawable.fx_perfect_13, R.drawable.fx_perfect_14, R.drawable.fx_perfect_15},
            {R.drawable.fx_good_0, R.drawable.fx_good_1, R.drawable.fx_good_2, R.drawable.fx_good_3,
             R.drawable.fx_good_4, R.drawable.fx_good_5, R.drawable.fx_good_6, R.drawable.fx_good_7,
             R.drawable.fx_good_8, R.drawable.fx_good_9, R.drawable.fx_good_10, R.drawable.fx_good_11,
             R.drawable.fx_good_12, R.drawable.fx_good_13, R.drawable.fx_good_14, R.drawable.fx_good_15}};
    private Bitmap[][] classicFx;
    private final HitEffects.Frames fxFrames = new HitEffects.Frames() {
        @Override public boolean skinMode() { return false; }
        @Override public Bitmap[] customFx() { return null; }
        @Override public Bitmap[][] skinFx() { return null; }
        @Override public Bitmap[][] classicFx() {
            if (classicFx == null) {
                classicFx = new Bitmap[FX_IDS.length][];
                for (int r = 0; r < FX_IDS.length; r++) {
                    classicFx[r] = new Bitmap[FX_IDS[r].length];
                    for (int i = 0; i < FX_IDS[r].length; i++) {
                        try { classicFx[r][i] = BitmapFactory.decodeResource(getResources(), FX_IDS[r][i]); }
                        catch (Exception ignored) { }
                    }
                }
            }
            return classicFx;
        }
    };

    public GameView(Context c) { super(c); init(c); }
    public GameView(Context c, AttributeSet a) { super(c, a); init(c); }

    private void init(Context c) {
        density = c.getResources().getDisplayMetrics().density;
        setFocusable(true);
        setLayerType(LAYER_TYPE_HARDWARE, null);
        pNote.setStyle(Paint.Style.FILL);
        pNoteActive.setStyle(Paint.Style.FILL);
        pNoteEdge.setStyle(Paint.Style.STROKE);
        pDrag.setColor(0xFFF5E06B);
        pPath.setStyle(Paint.Style.STROKE);
        pPath.setStrokeCap(Paint.Cap.ROUND);
        pText.setTextAlign(Paint.Align.CENTER);
        pText.setFakeBoldText(true);
        Typeface tf = App.font(c);
        if (tf != null) pText.setTypeface(tf);
        pDim.setColor(0xAA000000);
        applySkinStyle();
    }

    // ====================== 配置 ======================

    public void setAudioPlayer(PcmPlayer p) { synchronized (lock) { player = p; } postAutoStart(); }

    public void setChart(Chart c, double bpm) {
        synchronized (lock) {
            chart = c;
            notes = c == null ? null : c.notes;
            this.bpm = bpm > 0 ? bpm : 120;
            columns = Math.max(1, c == null ? 4 : c.columnCount);
            laneDownAt = new long[columns];
            freeXMin = 0f; freeXMax = 200f;
            if (c != null && c.freeFall && notes != null) {
                // Same x range as DemoRenderer: the smallest and largest x of notes and hold points.
                float mn = Float.MAX_VALUE, mx = -Float.MAX_VALUE;
                for (Note n : notes) {
                    if (n.x >= 0) { mn = Math.min(mn, n.x); mx = Math.max(mx, n.x); }
                    if (n.holdX != null) for (float hx : n.holdX) if (hx >= 0) { mn = Math.min(mn, hx); mx = Math.max(mx, hx); }
                }
                if (mx > mn) { freeXMin = mn; freeXMax = mx; }
            }
        }
        postAutoStart();
    }

    public void setListener(GameListener l) { listener = l; }

    /** Notes before sec are skipped, and the player is sought there before onGameStart. */
    public void setStartFrom(double sec) { synchronized (lock) { startFrom = Math.max(0, sec); } }

    public void setPracticeLoop(double start, double end) { synchronized (lock) { loopStart = start; loopEnd = end; } }

    public void setSpeedMultiplier(float v) { synchronized (lock) { speedMul = clamp(v, 0.4f, 5f); recomputeGeometry(); } }
    public float getSpeedMultiplier() { synchronized (lock) { return speedMul; } }
    /** Seconds: song time = audio time − offset. */
    public void setOffset(double sec) { synchronized (lock) { offsetSec = sec; } }
    public double getOffset() { synchronized (lock) { return offsetSec; } }
    public void setShieldFrac(float f) { synchronized (lock) { shieldFrac = clamp(f, 0f, 1f); } }
    public float getShieldFrac() { synchronized (lock) { return shieldFrac; } }
    public void setTrackWidth(float w) { synchronized (lock) { trackWidth = w; recomputeGeometry(); } }
    public float getTrackWidth() { synchronized (lock) { return trackWidth; } }
    public void setTrackSlant(float s) { synchronized (lock) { trackSlant = s; recomputeGeometry(); } }
    public float getTrackSlant() { synchronized (lock) { return trackSlant; } }
    public void setAutoMode(boolean b) { synchronized (lock) { autoMode = b; } }
    public boolean isAutoMode() { synchronized (lock) { return autoMode; } }
    public void setMirror(boolean b) { synchronized (lock) { mirror = b; } }
    public void setJudgeLevel(String l) { synchronized (lock) { judgeLevel = l == null ? "normal" : l; } }
    /** The raw preference value; GameActivity keys high scores with it. */
    public String getJudgeLevel() { synchronized (lock) { return judgeLevel; } }
    public void setShowFps(boolean b) { synchronized (lock) { showFps = b; } }
    public void setUpsideDown(boolean b) { synchronized (lock) { upsideDown = b; } }
    public void setLifeMode(boolean b) { synchronized (lock) { lifeMode = b; hp = 1f; failed = false; } }
    public boolean isLifeMode() { synchronized (lock) { return lifeMode; } }
    public void setHidden(boolean b) { synchronized (lock) { hidden = b; } }
    /** Size of slide heads and free-fall notes, clamped to 0.5–2 like DemoRenderer. */
    public void setSlideKeySize(float s) { synchronized (lock) { slideKeySize = clamp(s, 0.5f, 2f); } }
    /** The bitmap is only read (GameActivity shows it on the result card too). */
    public void setCover(Bitmap b) { synchronized (lock) { cover = b; coverScaled = null; } }
    public boolean isFreeFall() { synchronized (lock) { return chart != null && chart.freeFall; } }

    /**
     * Reads the look from the preferences: colour preset (0 blue, 1 purple, 2 gold, as
     * DemoRenderer), colour-blind judge and edge colours, reduced effects and the combo HUD bit.
     */
    public void applySkinStyle() {
        Context ctx = getContext();
        synchronized (lock) {
            switch (Prefs.getInt(ctx, Prefs.KEY_COLOR_SET, 0)) {
                case 1: cNote = 0xFFB44DFF; cActive = 0xFFD58BFF; cEdge = 0xFFE3B8FF; cJudge = 0xFFFF9F0A; cLine = 0xFF5A3A7A; break;
                case 2: cNote = 0xFFFFB83D; cActive = 0xFFFFD98A; cEdge = 0xFFFFE3B8; cJudge = 0xFFFF5F3D; cLine = 0xFF7A5A2A; break;
                default: cNote = 0xFF3A7BFF; cActive = 0xFF7FB0FF; cEdge = 0xFF9EC1FF; cJudge = 0xFFFF9F0A; cLine = 0xFF2A2A33; break;
            }
            if (Prefs.getBoolean(ctx, Prefs.KEY_COLORBLIND, false)) { cJudge = 0xFFE69F00; cEdge = 0xFFFFFFFF; }
            simplifyFx = Prefs.getBoolean(ctx, Prefs.KEY_SIMPLIFY_FX, false);
            comboInCanvas = Prefs.hudOn(ctx, Prefs.HUD_COMBO);
            pNote.setColor(cNote);
            pNoteActive.setColor(cActive);
            pNoteEdge.setColor(cEdge);
            pLine.setColor(cLine);
        }
    }

    // ====================== 运行控制 ======================

    public boolean isPaused() { return paused; }
    public boolean isOpening() { return opening; }
    public boolean isReplayMode() { return replayMode; }

    /** Freezes the clocks and judging; the activity has already paused the player. */
    public void pauseGame() {
        synchronized (lock) {
            if (paused) return;
            long now = nowNs();
            wallBase = wallAudioTime(now);
            wallNs = now;
            paused = true;
            // A hold in progress stays held: its finger's release is not seen while paused.
            for (Hold h : holds) h.pointer = -1;
            pointerU.clear();
        }
        if (player != null) { try { if (player.isPlaying()) player.pause(); } catch (Exception ignored) {} }
    }

    /** Unfreezes; the activity starts the player unless the opening is still running. */
    public void resumeGame() {
        synchronized (lock) {
            if (!paused) return;
            wallNs = nowNs();
            paused = false;
        }
    }

    /** A fresh run from the start position, with the same settings. */
    public void restartGame() {
        synchronized (lock) { replayMode = false; }
        beginRun();
    }

    /** Reruns the recorded input with the given auto flag, after the same reset as restart. */
    public void startReplay(List<ReplayEvent> events, boolean auto) {
        synchronized (lock) {
            replayMode = true;
            autoMode = auto;
            replaySource = events;
        }
        beginRun();
    }

    public List<ReplayEvent> getReplayEvents() { synchronized (lock) { return recorded; } }

    /** Ends the frame loop; the player is left to its owner. */
    public void stopGame() {
        running = false;
        removeCallbacks(frameTick);
        removeCallbacks(autoStart);
    }

    /** From now on song time follows the player once a reading agrees with the wall clock. */
    public void enableAudioClock() { synchronized (lock) { audioEnabled = true; audioLive = false; } }

    private final Runnable autoStart = () -> {
        boolean ready;
        synchronized (lock) { ready = chart != null && player != null && W > 1 && H > 1 && !running; }
        if (ready) beginRun();
    };

    /**
     * GameActivity never starts the game: the first run begins once chart, player and size are
     * known. It is posted, so the start position, loop and settings set after setChart apply.
     */
    private void postAutoStart() {
        if (autoStartPosted) return;
        autoStartPosted = true;
        post(autoStart);
    }

    private void beginRun() {
        synchronized (lock) {
            resetRun();
            if (!replayMode) recorded = new ArrayList<>();
            replayIdx = 0;
            opening = true;
            paused = false;
            finished = false;
            audioEnabled = false;
            audioLive = false;
            double beat = 60.0 / clamp(bpm, 40, 300);
            setWall(startFrom - clamp(4 * beat, 1.5, 3.0), nowNs());
            songTime = wallBase - offsetSec;
            running = true;
        }
        // The activity seeks to 0 itself for a normal start; start-from and loop runs rely on this.
        if (player != null) {
            try {
                if (player.isPlaying()) player.pause();
                player.seekTo((int) Math.round(startFrom * 1000));
            } catch (Exception ignored) {}
        }
        notifyScore();
        removeCallbacks(frameTick);
        postOnAnimation(frameTick);
    }

    /** Callers hold lock. Clears scores, HP, effects and per-note state; skips notes before the start. */
    private void resetRun() {
        score = 0; combo = 0; maxCombo = 0;
        perfectCount = greatCount = goodCount = badCount = missCount = 0;
        hp = 1f; failed = false;
        stats.reset();
        hitFx.clear();
        holds.clear();
        pointerU.clear();
        judgeText = null;
        resetNotesFrom(startFrom);
        // Notes before the start are skipped, not missed.
        if (notes != null) for (int i = 0; i < autoCursor; i++) notes.get(i).judged = true;
    }

    /** Callers hold lock. Notes from t on become unplayed again, and the cursors point at them. */
    private void resetNotesFrom(double t) {
        int from = lowerBound(t);
        if (notes != null) for (int i = from; i < notes.size(); i++) {
            Note n = notes.get(i);
            n.judged = false; n.missed = false; n.holding = false; n.hitCount = 0;
        }
        autoCursor = missCursor = from;
    }

    // ====================== 时钟 ======================

    private static long nowNs() { return SystemClock.elapsedRealtimeNanos(); }

    private void setWall(double audioSec, long now) { wallBase = audioSec; wallNs = now; }

    private double wallAudioTime(long now) { return paused ? wallBase : wallBase + (now - wallNs) / 1e9; }

    /**
     * Audio time of this instant. PcmPlayer reads 0 (or a stale position) for a moment after start
     * and after a seek, so the player is trusted only once a reading lands within 0.3 s of the
     * wall clock; from then on AudioClock smooths it. Callers hold lock.
     */
    private double sampleAudioTime() {
        long now = nowNs();
        double wall = wallAudioTime(now);
        if (!audioEnabled || player == null) return wall;
        long pos;
        try { pos = player.getCurrentPosition(); } catch (Exception e) { return wall; }
        if (!audioLive) {
            if (pos <= 0 || Math.abs(pos / 1000.0 - wall) > 0.3) return wall;
            aClock.reset();
            audioLive = true;
        }
        double t = aClock.sample(pos, paused, now);
        // The wall clock follows, so a later seek can carry on from here.
        if (!paused) setWall(t, now);
        return t;
    }

    // ====================== 帧循环 ======================

    private final Runnable frameTick = new Runnable() {
        @Override public void run() {
            if (!running) return;
            update();
            invalidate();
            // The 1 ms delay puts each tick on a later frame even where the choreographer runs a
            // posted callback at once (as under Robolectric), which would loop without end.
            postOnAnimationDelayed(this, 1);
        }
    };

    private void update() {
        boolean fireStart = false, fireEnd = false;
        synchronized (lock) {
            // After the end the picture stays where the run stopped.
            if (finished || notes == null) return;
            double audio = sampleAudioTime();
            songTime = audio - offsetSec;
            if (paused) return;
            if (opening && audio >= startFrom) { opening = false; fireStart = true; }
            double t = songTime;
            feedReplay(t);
            if (autoMode) doAuto(t);
            updateDrags(t);
            updateHolds(t);
            updateMisses(t);
            if (loopEnd > loopStart && loopStart >= 0 && !opening && t >= loopEnd) doLoop();
            if (!finished && !opening && isOver(audio, t)) finished = true;
            fireEnd = finished;
        }
        if (fireStart && listener != null) listener.onGameStart();
        if (fireEnd && listener != null) listener.onGameEnd();
    }

    /** The chart ended 2 s ago, or the audio has played out. Callers hold lock. */
    private boolean isOver(double audio, double t) {
        if (chart != null && t > chart.durationSec + 2.0) return true;
        try { return player != null && player.isCompletion() && audio * 1000 >= player.getDuration(); }
        catch (Exception e) { return false; }
    }

    /** Practice loop: back to the loop start, with its notes unplayed again. Callers hold lock. */
    private void doLoop() {
        resetNotesFrom(loopStart);
        holds.clear();
        hitFx.clear();
        setWall(loopStart, nowNs());
        audioLive = false;
        if (player != null) { try { player.seekTo((int) Math.round(loopStart * 1000)); } catch (Exception ignored) {} }
    }

    // ====================== 判定 ======================

    private double window(int grade) {
        double f = "easy".equals(judgeLevel) ? 1.3 : "hard".equals(judgeLevel) ? 0.7 : 1.0;
        return WINDOWS[grade] * f;
    }

    private int gradeOf(double absDt) {
        for (int g = J_PERFECT; g <= J_BAD; g++) if (absDt <= window(g)) return g;
        return J_MISS;
    }

    /** Applies one judgement to counts, score, combo, HP, stats and feedback. Callers hold lock. */
    private void resolve(Note n, int grade, double deltaMs, boolean timed) {
        n.judged = true;
        n.holding = false;
        n.missed = grade == J_MISS;
        switch (grade) {
            case J_PERFECT: perfectCount++; stats.add300(); break;
            case J_GREAT: greatCount++; stats.add100(); break;
            case J_GOOD: goodCount++; stats.add50(); break;
            case J_BAD: badCount++; stats.add50(); break;
            default: missCount++; stats.addMiss(); break;
        }
        if (timed && grade != J_MISS) stats.addOffset(deltaMs);
        if (grade <= J_GOOD) {
            combo++;
            maxCombo = Math.max(maxCombo, combo);
            score += POINTS[grade] + 5 * combo;
            comboAt = SystemClock.uptimeMillis();
            gainHp(grade == J_PERFECT ? HP_PERFECT : HP_HIT);
        } else {
            score += POINTS[grade];
            Sfx.comboBreak(getContext(), combo);
            combo = 0;
            loseHp(grade == J_BAD ? HP_BAD : HP_MISS);
        }
        judgeText = LABELS[grade];
        judgeColor = grade == J_PERFECT ? cJudge : J_COLORS[grade];
        judgeAt = SystemClock.uptimeMillis();
        if (grade != J_MISS) {
            if (!simplifyFx || grade == J_PERFECT) hitFx.spawn(noteScreenX(n, bottomY), bottomY, judgeColor, 0.5f);
            if (listener != null) listener.onHit(grade == J_PERFECT, n.column);
        }
        if (listener != null) listener.onJudge(LABELS[grade], combo);
        notifyScore();
    }

    private void playHitSound(Note n) {
        if (n.sound != null) Sfx.playNote(getContext(), n.sound); else Sfx.hit(getContext());
    }

    private void gainHp(float v) { if (lifeMode) hp = Math.min(1f, hp + v); }

    private void loseHp(float v) {
        if (!lifeMode) return;
        hp = Math.max(0f, hp - v);
        // update reports the end once finished is set; a practice loop ends here too.
        if (hp <= 0f && !failed) { failed = true; finished = true; }
    }

    private void notifyScore() {
        GameListener l = listener;
        int s, c, m;
        synchronized (lock) { s = score; c = combo; m = maxCombo; }
        if (l != null) l.onScore(s, c, m);
    }

    /** A finger went down at track fraction u. Callers hold lock. */
    private void press(int pointer, float u, double t) {
        pointerU.put(pointer, u);
        laneDownAt[screenLane(u)] = SystemClock.uptimeMillis();
        Note best = null;
        double bestDt = Double.MAX_VALUE;
        double w = window(J_BAD);
        for (int i = lowerBound(t - w), to = lowerBound(t + w); i < to; i++) {
            Note n = notes.get(i);
            if (n.judged || n.holding || n.type == Note.DRAG || !touches(n, u, n.hitTime)) continue;
            double dt = Math.abs(t - n.hitTime);
            if (dt < bestDt) { bestDt = dt; best = n; }
        }
        if (best == null) return;
        int grade = gradeOf(bestDt);
        double deltaMs = 1000.0 * (t - best.hitTime);
        playHitSound(best);
        if (best.type == Note.HOLD || best.type == Note.SLIDE) startHold(best, grade, deltaMs, pointer);
        else resolve(best, grade, deltaMs, true);
    }

    /** A finger went up. Callers hold lock. */
    private void release(int pointer, double t) {
        pointerU.remove(pointer);
        for (int i = holds.size() - 1; i >= 0; i--) if (holds.get(i).pointer == pointer) letGo(i, t);
    }

    /** Ends hold i: let go before the last GOOD window of its end, it counts BAD. */
    private void letGo(int i, double t) {
        Hold h = holds.remove(i);
        resolve(h.note, t >= h.note.endTime - window(J_GOOD) ? h.grade : J_BAD, h.deltaMs, true);
    }

    private void startHold(Note n, int grade, double deltaMs, int pointer) {
        n.holding = true;
        holds.add(new Hold(n, grade, deltaMs, pointer));
    }

    /**
     * Whether track fraction u is on the note at song time t: its lane (slides: the lane of their
     * path at t, one lane either side allowed), or for free-fall notes their x within the note's
     * half width plus a margin.
     */
    private boolean touches(Note n, float u, double t) {
        if (isFreeNote(n)) {
            float x = n.type == Note.HOLD ? n.holdXAt(t) : n.x;
            float hw = bottomW * 0.10f * n.size * slideKeySize + bottomW * 0.05f;
            return Math.abs(uToX(u) - freeXToScreen(x, bottomY)) <= hw;
        }
        int lane = laneOfU(u);
        if (n.type == Note.SLIDE) {
            double dur = Math.max(n.endTime - n.hitTime, 0.001);
            return Math.abs(lane - n.slideColumnAt((float) ((t - n.hitTime) / dur))) <= 1;
        }
        return lane == n.column;
    }

    private boolean anyFingerOn(Note n, double t) {
        for (int i = 0; i < pointerU.size(); i++) if (touches(n, pointerU.valueAt(i), t)) return true;
        return false;
    }

    /** Auto-play: every note is hit exactly on time and held to its end. */
    private void doAuto(double t) {
        while (autoCursor < notes.size() && notes.get(autoCursor).hitTime <= t) {
            Note n = notes.get(autoCursor++);
            if (n.judged || n.holding) continue;
            playHitSound(n);
            if (n.type == Note.HOLD || n.type == Note.SLIDE) startHold(n, J_PERFECT, 0, -1);
            else resolve(n, J_PERFECT, 0, true);
        }
    }

    /** Drags need no tap: a finger on the note when it reaches the judge line is PERFECT. */
    private void updateDrags(double t) {
        for (int i = lowerBound(t - window(J_BAD)), to = lowerBound(t); i < to; i++) {
            Note n = notes.get(i);
            if (n.type == Note.DRAG && !n.judged && anyFingerOn(n, t)) resolve(n, J_PERFECT, 0, false);
        }
    }

    /** Holds end with their head grade; a finger that leaves a slide's path or a free-fall hold lets go. */
    private void updateHolds(double t) {
        for (int i = holds.size() - 1; i >= 0; i--) {
            Hold h = holds.get(i);
            if (t >= h.note.endTime) {
                holds.remove(i);
                resolve(h.note, h.grade, h.deltaMs, true);
            } else if (h.pointer >= 0 && (h.note.type == Note.SLIDE || isFreeNote(h.note))) {
                Float u = pointerU.get(h.pointer);
                if (u != null && !touches(h.note, u, t)) letGo(i, t);
            }
        }
    }

    private void updateMisses(double t) {
        double w = window(J_BAD);
        while (missCursor < notes.size() && notes.get(missCursor).hitTime < t - w) {
            Note n = notes.get(missCursor++);
            if (!n.judged && !n.holding) resolve(n, J_MISS, 0, false);
        }
    }

    private void feedReplay(double t) {
        if (!replayMode || replaySource == null) return;
        while (replayIdx < replaySource.size() && replaySource.get(replayIdx).time <= t) {
            ReplayEvent e = replaySource.get(replayIdx++);
            // Judged at the recorded time, so the replay grades match the run.
            applyInput(e.action, e.pointerId, e.u, e.time);
        }
    }

    private void applyInput(int action, int pointer, float u, double t) {
        if (action == A_DOWN) press(pointer, u, t);
        else if (action == A_MOVE) pointerU.put(pointer, u);
        else release(pointer, t);
    }

    // ====================== 触摸 ======================

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        synchronized (lock) {
            // Auto, replay, pause and the end swallow touches.
            if (paused || finished || autoMode || replayMode || notes == null || !running) return true;
            double t = sampleAudioTime() - offsetSec;
            int act = ev.getActionMasked();
            int action = act == MotionEvent.ACTION_DOWN || act == MotionEvent.ACTION_POINTER_DOWN ? A_DOWN
                    : act == MotionEvent.ACTION_MOVE ? A_MOVE : A_UP;
            // MOVE reports every finger; the others only the one at the action index.
            int from = action == A_MOVE ? 0 : ev.getActionIndex();
            int to = action == A_MOVE ? ev.getPointerCount() : from + 1;
            for (int i = from; i < to; i++) {
                float x = upsideDown ? W - ev.getX(i) : ev.getX(i);
                float u = (x - (centerX - bottomW / 2f)) / bottomW;
                int id = ev.getPointerId(i);
                recorded.add(new ReplayEvent(t, action, id, u));
                applyInput(action, id, u, t);
            }
        }
        return true;
    }

    // ====================== 几何 ======================

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        synchronized (lock) {
            W = Math.max(1, w);
            H = Math.max(1, h);
            coverScaled = null;
            recomputeGeometry();
        }
        if (w > 1 && h > 1) post(autoStart);
    }

    /** DemoRenderer's frame: judge line at 90 % of the height, lead = 1 / (0.4 · speed) s. */
    private void recomputeGeometry() {
        d = clamp(H / 800f, 0.25f, 3f);
        centerX = W / 2f;
        bottomY = H * 0.90f;
        topY = H * 0.06f;
        spawnY = topY - (bottomY - topY) * 1.5f;
        bottomW = Math.min(W, W * 0.96f * clamp(trackWidth, 0.5f, 1.2f));
        topW = Math.min(bottomW, bottomW * clamp(trackSlant, 0.1f, 1f));
        judgeBandH = 44f * d;
        noteH = 16f * d;
        lead = 1.0 / (0.4 * speedMul);
        pNoteEdge.setStrokeWidth(2 * d);
        pLine.setStrokeWidth(2 * d);
        pTrack.setShader(new LinearGradient(0, topY, 0, bottomY,
                Color.parseColor("#1d1f2a"), Color.parseColor("#0c0d14"), Shader.TileMode.CLAMP));
        pBg.setShader(new LinearGradient(0, 0, 0, H,
                Color.parseColor("#0b0d1a"), Color.parseColor("#05060c"), Shader.TileMode.CLAMP));
    }

    /** Ease-out cubic fall from spawnY to the judge line over lead seconds. */
    private float anchorY(double deltaSec) {
        double p = deltaSec / lead;
        if (p < -0.6) p = -0.6; else if (p > 1.0) p = 1.0;
        float f = 1f - (float) Math.pow(1 - p, 3);
        return bottomY - (bottomY - spawnY) * f;
    }

    private float widthAt(float y) {
        float t = (bottomY - y) / (bottomY - topY);
        if (t < 0) t = 0;
        return bottomW + (topW - bottomW) * t;
    }

    /** Screen lane for a logical column (mirror flips it). */
    private int displayLane(Note n) { return mirror ? columns - 1 - n.column : n.column; }
    private float colLeftAt(float y, int col) { float w = widthAt(y); return centerX - w / 2f + col * (w / columns); }
    private float colRightAt(float y, int col) { float w = widthAt(y); return centerX - w / 2f + (col + 1) * (w / columns); }

    private boolean isFreeNote(Note n) { return chart != null && chart.freeFall && n.x >= 0; }

    /** Chart x (0..200 or the chart's own range) to screen x at height y; mirror reflects it. */
    private float freeXToScreen(float xVal, float y) {
        float t;
        if (freeXMax > freeXMin) t = 0.10f + clamp((xVal - freeXMin) / (freeXMax - freeXMin), 0f, 1f) * 0.8f;
        else t = 0.05f + clamp(xVal / 200f, 0f, 1f) * 0.9f;
        if (mirror) t = 1f - t;
        float w = widthAt(y);
        return centerX - w / 2f + t * w;
    }

    private float noteScreenX(Note n, float y) {
        if (isFreeNote(n)) return freeXToScreen(n.x, y);
        int c = displayLane(n);
        return (colLeftAt(y, c) + colRightAt(y, c)) / 2f;
    }

    private float uToX(float u) { return centerX - bottomW / 2f + u * bottomW; }

    /** Screen lane under track fraction u; touches beyond the edges count for the outer lanes. */
    private int screenLane(float u) { return Math.max(0, Math.min(columns - 1, (int) Math.floor(u * columns))); }

    /** Chart lane under track fraction u (mirror flips it). */
    private int laneOfU(float u) { return mirror ? columns - 1 - screenLane(u) : screenLane(u); }

    // ====================== 绘制 ======================

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        synchronized (lock) {
            int save = c.save();
            if (upsideDown) c.rotate(180f, W / 2f, H / 2f);
            double t = songTime;
            drawBackground(c);
            if (notes != null) drawNotes(c, t);
            drawShield(c);
            hitFx.draw(c, fxFrames, density);
            drawTexts(c, t);
            c.restoreToCount(save);
            if (finished) c.drawRect(0, 0, W, H, pDim);
        }
    }

    private void drawBackground(Canvas c) {
        c.drawRect(0, 0, W, H, pBg);
        if (cover != null && !cover.isRecycled()) {
            if (coverScaled == null) coverScaled = scaleCover(cover);
            if (coverScaled != null) {
                pCover.setAlpha(95);
                c.drawBitmap(coverScaled, 0, 0, pCover);
                pFill.setColor(0x870A0A10);
                c.drawRect(0, 0, W, H, pFill);
            }
        }
        float wTop = widthAt(0f);
        path.rewind();
        path.moveTo(centerX - bottomW / 2f, bottomY);
        path.lineTo(centerX + bottomW / 2f, bottomY);
        path.lineTo(centerX + wTop / 2f, 0);
        path.lineTo(centerX - wTop / 2f, 0);
        path.close();
        c.drawPath(path, pTrack);
        long now = SystemClock.uptimeMillis();
        // Free-fall charts have no lanes to draw.
        for (int i = 0; i <= columns && !isFreeFall(); i++) {
            float xb = centerX - bottomW / 2f + i * (bottomW / columns);
            float xt = centerX - wTop / 2f + i * (wTop / columns);
            c.drawLine(xb, bottomY, xt, 0, pLine);
            // Pressed lanes light up for 150 ms.
            if (i < columns && now - laneDownAt[i] < 150) {
                pFill.setColor(cActive);
                pFill.setAlpha((int) (90 * (1f - (now - laneDownAt[i]) / 150f)));
                path.rewind();
                path.moveTo(colLeftAt(bottomY, i), bottomY);
                path.lineTo(colRightAt(bottomY, i), bottomY);
                path.lineTo(colRightAt(topY, i), topY);
                path.lineTo(colLeftAt(topY, i), topY);
                path.close();
                c.drawPath(path, pFill);
            }
        }
        pFill.setColor(cJudge);
        pFill.setAlpha(90);
        c.drawRect(centerX - bottomW / 2f, bottomY - judgeBandH / 2f, centerX + bottomW / 2f, bottomY + judgeBandH / 2f, pFill);
        pFill.setColor(0xFFFFF6E4);
        c.drawRect(centerX - bottomW / 2f, bottomY - 1.5f * d, centerX + bottomW / 2f, bottomY + 1.5f * d, pFill);
    }

    private void drawNotes(Canvas c, double t) {
        // Notes from 1 s ago (holds still running) up to the top of the fall are drawn.
        for (int i = lowerBound(t - 1.0), to = lowerBound(t + lead); i < to; i++) drawNote(c, notes.get(i), t);
        for (Hold h : holds) if (h.note.hitTime < t - 1.0) drawNote(c, h.note, t);
    }

    private void drawNote(Canvas c, Note n, double t) {
        if (n.judged || n.column < 0 || n.column >= columns && !isFreeNote(n)) return;
        // Hidden: a note shows as it enters the track and vanishes in its lower half.
        if (hidden && !n.holding && anchorY(n.hitTime - t) > (topY + bottomY) / 2f) return;
        int cn = displayLane(n);
        Paint fill = n.holding ? pNoteActive : pNote;
        if (n.type == Note.HOLD || n.type == Note.SLIDE) {
            float yTop = anchorY(n.endTime - t);
            float yBot = n.holding ? bottomY : Math.min(anchorY(n.hitTime - t), bottomY);
            if (yBot <= yTop) return;
            if (isFreeNote(n)) {
                float hwTop = bottomW * 0.10f * n.size * widthAt(yTop) / bottomW;
                float hwBot = bottomW * 0.10f * n.size * widthAt(yBot) / bottomW;
                float xTop = freeXToScreen(n.holdXAt(n.endTime), yTop);
                float xBot = freeXToScreen(n.holdXAt(n.holding ? t : n.hitTime), yBot);
                quad(c, xBot - hwBot, xBot + hwBot, yBot, xTop + hwTop, xTop - hwTop, yTop, fill);
            } else if (n.type == Note.HOLD) {
                quad(c, colLeftAt(yBot, cn), colRightAt(yBot, cn), yBot, colRightAt(yTop, cn), colLeftAt(yTop, cn), yTop, fill);
            } else {
                drawSlidePath(c, n, t, n.holding ? 0.6f : 0.22f);
                float x = n.holding ? laneCenter(yBot, slideLaneAt(n, t)) : noteScreenX(n, yBot);
                float hw = (colRightAt(yBot, cn) - colLeftAt(yBot, cn)) / 2f * slideKeySize;
                float nh = noteH * slideKeySize;
                tmp.set(x - hw, yBot - nh, x + hw, yBot);
                c.drawRect(tmp, fill);
                c.drawRect(tmp, pNoteEdge);
            }
            return;
        }
        float y = anchorY(n.hitTime - t);
        float lx, rx;
        if (isFreeNote(n)) {
            float cx = freeXToScreen(n.x, y);
            float hw = widthAt(y) * (n.type == Note.DRAG ? 0.09f : 0.10f) * n.size * slideKeySize;
            lx = cx - hw; rx = cx + hw;
        } else {
            lx = colLeftAt(y, cn); rx = colRightAt(y, cn);
        }
        float h = n.type == Note.DRAG ? noteH * 0.5f : noteH;
        tmp.set(lx, y - h, rx, y);
        c.drawRect(tmp, n.type == Note.DRAG ? pDrag : fill);
        c.drawRect(tmp, pNoteEdge);
    }

    private int slideLaneAt(Note n, double t) {
        double dur = Math.max(n.endTime - n.hitTime, 0.001);
        int col = n.slideColumnAt((float) clamp((t - n.hitTime) / dur, 0, 1));
        return mirror ? columns - 1 - col : col;
    }

    private float laneCenter(float y, int lane) { return (colLeftAt(y, lane) + colRightAt(y, lane)) / 2f; }

    private void drawSlidePath(Canvas c, Note n, double t, float alpha) {
        int steps = n.slideSteps();
        if (steps < 2) return;
        double dur = Math.max(n.endTime - n.hitTime, 0.001);
        path.rewind();
        for (int i = 0; i < steps; i++) {
            float y = anchorY(n.hitTime + i * dur / (steps - 1) - t);
            int col = i == 0 ? n.column : n.slidePath.get(i - 1);
            float x = laneCenter(y, mirror ? columns - 1 - col : col);
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        pPath.setColor(Color.argb((int) (255 * alpha), 0x34, 0xD3, 0x99));
        pPath.setStrokeWidth(3f * d);
        c.drawPath(path, pPath);
    }

    private void quad(Canvas c, float x0, float x1, float y0, float x2, float x3, float y1, Paint fill) {
        path.rewind();
        path.moveTo(x0, y0);
        path.lineTo(x1, y0);
        path.lineTo(x2, y1);
        path.lineTo(x3, y1);
        path.close();
        c.drawPath(path, fill);
        c.drawPath(path, pNoteEdge);
    }

    /** Lane cover from the top of the track down shieldFrac of the way to the judge line. */
    private void drawShield(Canvas c) {
        if (shieldFrac <= 0f) return;
        float y = bottomY * shieldFrac, w0 = widthAt(0f), w1 = widthAt(y);
        path.rewind();
        path.moveTo(centerX - w0 / 2f, 0);
        path.lineTo(centerX + w0 / 2f, 0);
        path.lineTo(centerX + w1 / 2f, y);
        path.lineTo(centerX - w1 / 2f, y);
        path.close();
        pFill.setColor(0xFF101018);
        c.drawPath(path, pFill);
    }

    private void drawTexts(Canvas c, double t) {
        long now = SystemClock.uptimeMillis();
        // 进度条
        double dur = chart != null ? chart.durationSec : 0;
        if (dur > 0) {
            pFill.setColor(0x26FF9F0A);
            c.drawRect(0, 0, W, 5f * d, pFill);
            pFill.setColor(0xFFFF9F0A);
            c.drawRect(0, 0, (float) (W * clamp(t / dur, 0, 1)), 5f * d, pFill);
        }
        // 判定文字：0.3 s 淡出
        if (judgeText != null && now - judgeAt < 300) {
            pText.setTextSize(18f * d);
            pText.setColor(judgeColor);
            pText.setAlpha((int) (255 * (1f - (now - judgeAt) / 300f)));
            c.drawText(judgeText, centerX, bottomY - judgeBandH - 10f * d, pText);
            pText.setAlpha(255);
        }
        // 中央 combo（命中后 0.17 s 内弹出缩放）
        if (comboInCanvas && combo >= 2) {
            float k = Math.max(0f, 1f - (now - comboAt) / 170f);
            int save = c.save();
            c.scale(1f + 0.16f * k * k, 1f + 0.16f * k * k, W / 2f, H / 2f);
            pText.setTextSize(18f * d);
            pText.setColor(0xFFFFC46B);
            c.drawText("COMBO", W / 2f, H / 2f - 12f * d, pText);
            pText.setColor(0xFFFFFFFF);
            c.drawText(String.valueOf(combo), W / 2f, H / 2f + 12f * d, pText);
            c.restoreToCount(save);
        }
        // 开场倒数：按谱面 BPM 数拍
        if (opening) {
            int beats = (int) Math.ceil((startFrom - (t + offsetSec)) * bpm / 60.0);
            pText.setTextSize(28f * d);
            pText.setColor(0xEEFFFFFF);
            c.drawText(beats >= 1 && beats <= 4 ? String.valueOf(beats) : "READY", W / 2f, H * 0.4f, pText);
        }
        if (showFps) {
            fpsFrames++;
            if (now - fpsSince >= 500) { fps = fpsFrames * 1000f / Math.max(1, now - fpsSince); fpsFrames = 0; fpsSince = now; }
            pText.setTextSize(12f * d);
            pText.setColor(0xFF7FE3A0);
            c.drawText(String.format(Locale.US, "%.0f FPS", fps), W - 36f * d, H - 8f * d, pText);
        }
    }

    private Bitmap scaleCover(Bitmap src) {
        try {
            float s = Math.max((float) W / src.getWidth(), (float) H / src.getHeight());
            int sw = Math.min(src.getWidth(), Math.round(W / s)), sh = Math.min(src.getHeight(), Math.round(H / s));
            int sx = (src.getWidth() - sw) / 2, sy = (src.getHeight() - sh) / 2;
            Bitmap out = Bitmap.createBitmap(W, H, Bitmap.Config.RGB_565);
            new Canvas(out).drawBitmap(src, new Rect(sx, sy, sx + sw, sy + sh), new RectF(0, 0, W, H), pCover);
            return out;
        } catch (Throwable e) { return null; }
    }

    // ====================== 成绩 ======================

    public int getPerfectCount() { synchronized (lock) { return perfectCount; } }
    public int getGreatCount() { synchronized (lock) { return greatCount; } }
    public int getGoodCount() { synchronized (lock) { return goodCount; } }
    public int getBadCount() { synchronized (lock) { return badCount; } }
    public int getMissCount() { synchronized (lock) { return missCount; } }
    public int getMaxCombo() { synchronized (lock) { return maxCombo; } }
    public int getScore() { synchronized (lock) { return score; } }
    public AccuracyStats getStats() { return stats; }
    public float getHp() { synchronized (lock) { return hp; } }

    /** Percent with GameActivity's result weights; 100 before anything is judged. */
    public double getLiveAccuracy() {
        synchronized (lock) {
            int total = perfectCount + greatCount + goodCount + badCount + missCount;
            if (total == 0) return 100;
            return (perfectCount + greatCount * 0.8 + goodCount * 0.5 + badCount * 0.2) / total * 100;
        }
    }

    // ====================== 工具 ======================

    /** First index whose hitTime is at least t (notes are sorted by hitTime). */
    private int lowerBound(double t) {
        if (notes == null) return 0;
        int lo = 0, hi = notes.size();
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (notes.get(mid).hitTime < t) lo = mid + 1; else hi = mid;
        }
        return lo;
    }

    private static float clamp(float v, float a, float b) { return v < a ? a : (v > b ? b : v); }
    private static double clamp(double v, double a, double b) { return v < a ? a : (v > b ? b : v); }
}

/*
 * Plays a lane ("mania") or slide (free-fall) chart and judges touches against it. First version:
 * every member GameActivity uses, with simple bodies; the play loop follows.
 */
package com.example.musicgame;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class GameView extends View {

    /** 游戏事件回调（GameActivity 实现）。 */
    public interface GameListener {
        void onScore(int score, int combo, int maxCombo);
        void onJudge(String text, int combo);
        void onHit(boolean perfect, int column);
        void onGameStart();
        void onGameEnd();
    }

    /** One recorded touch of a manual run, replayed by startReplay. */
    public static class ReplayEvent {
        public final double time;
        public final int action, pointerId;
        public final float x, y;
        public ReplayEvent(double time, int action, int pointerId, float x, float y) {
            this.time = time; this.action = action; this.pointerId = pointerId; this.x = x; this.y = y;
        }
    }

    private final Object lock = new Object();
    private Chart chart;
    private PcmPlayer player;
    private GameListener listener;
    private final AccuracyStats stats = new AccuracyStats();
    private List<ReplayEvent> replayEvents = new ArrayList<>();

    private volatile boolean paused = false, opening = false, replayMode = false;
    private boolean autoMode, mirror, upsideDown, lifeMode, hidden, showFps;
    private float speedMul = 1f, shieldFrac = 0f, trackWidth = 1f, trackSlant = 0.354f, slideKeySize = 1f;
    private double offsetSec = 0;
    private String judgeLevel = "normal";
    private Bitmap cover;
    private int score, combo, maxCombo, perfectCount, greatCount, goodCount, badCount, missCount;
    private float hp = 1f;

    public GameView(Context c) { super(c); }
    public GameView(Context c, AttributeSet a) { super(c, a); }

    public void setAudioPlayer(PcmPlayer p) { synchronized (lock) { player = p; } }
    public void setChart(Chart c, double bpm) { synchronized (lock) { chart = c; } }
    public void setListener(GameListener l) { listener = l; }
    public void setStartFrom(double sec) { }
    public void setPracticeLoop(double start, double end) { }
    public void setSpeedMultiplier(float v) { synchronized (lock) { speedMul = v; } }
    public float getSpeedMultiplier() { synchronized (lock) { return speedMul; } }
    public void setOffset(double sec) { synchronized (lock) { offsetSec = sec; } }
    public double getOffset() { synchronized (lock) { return offsetSec; } }
    public void setShieldFrac(float f) { synchronized (lock) { shieldFrac = f; } }
    public float getShieldFrac() { synchronized (lock) { return shieldFrac; } }
    public void setTrackWidth(float w) { synchronized (lock) { trackWidth = w; } }
    public float getTrackWidth() { synchronized (lock) { return trackWidth; } }
    public void setTrackSlant(float s) { synchronized (lock) { trackSlant = s; } }
    public float getTrackSlant() { synchronized (lock) { return trackSlant; } }
    public void setAutoMode(boolean b) { synchronized (lock) { autoMode = b; } }
    public boolean isAutoMode() { synchronized (lock) { return autoMode; } }
    public void setMirror(boolean b) { synchronized (lock) { mirror = b; } }
    public void setJudgeLevel(String l) { synchronized (lock) { judgeLevel = l == null ? "normal" : l; } }
    public String getJudgeLevel() { synchronized (lock) { return judgeLevel; } }
    public void applySkinStyle() { }
    public void setShowFps(boolean b) { synchronized (lock) { showFps = b; } }
    public void setUpsideDown(boolean b) { synchronized (lock) { upsideDown = b; } }
    public void setLifeMode(boolean b) { synchronized (lock) { lifeMode = b; hp = 1f; } }
    public boolean isLifeMode() { synchronized (lock) { return lifeMode; } }
    public void setHidden(boolean b) { synchronized (lock) { hidden = b; } }
    public void setSlideKeySize(float s) { synchronized (lock) { slideKeySize = s; } }
    public void setCover(Bitmap b) { synchronized (lock) { cover = b; } }

    public boolean isPaused() { return paused; }
    public boolean isOpening() { return opening; }
    public void pauseGame() { paused = true; }
    public void resumeGame() { paused = false; }
    public void restartGame() { paused = false; }
    public void stopGame() { }
    public void enableAudioClock() { }
    public List<ReplayEvent> getReplayEvents() { return replayEvents; }
    public void startReplay(List<ReplayEvent> events, boolean auto) { replayMode = true; autoMode = auto; }
    public boolean isReplayMode() { return replayMode; }

    public int getPerfectCount() { synchronized (lock) { return perfectCount; } }
    public int getGreatCount() { synchronized (lock) { return greatCount; } }
    public int getGoodCount() { synchronized (lock) { return goodCount; } }
    public int getBadCount() { synchronized (lock) { return badCount; } }
    public int getMissCount() { synchronized (lock) { return missCount; } }
    public int getMaxCombo() { synchronized (lock) { return maxCombo; } }
    public int getScore() { synchronized (lock) { return score; } }
    public AccuracyStats getStats() { return stats; }
    public float getHp() { synchronized (lock) { return hp; } }
    public double getLiveAccuracy() { return 100; }
    public boolean isFreeFall() { synchronized (lock) { return chart != null && chart.freeFall; } }
}

/*
 * Holds the data for one chart note: lane and timing, judging state, drum kind, position and
 * osu-style slider data. The small helpers answer kind checks and work out a slide note's lane or
 * a hold note's X position at a given moment from the path fields.
 */
package com.example.musicgame;

import java.util.List;

public class Note {
    public int column;
    public int type;
    public double hitTime;
    public double endTime;      // 終点 (hold/drag)
    public boolean judged = false;
    // 長押し/ドラッグを押し続けているか
    public boolean holding = false;
    public boolean missed = false;

    public static final int TAP = 0, HOLD = 1, SLIDE = 2, DRAG = 3;

    // ドン種類: DON/KATSUは普通の音符、BIG_*は大きい版、ROLL/DENDENは連打音符。
    public static final int KIND_DON = 0, KIND_KATSU = 1, KIND_BIG_DON = 2, KIND_BIG_KATSU = 3, KIND_ROLL = 4, KIND_DENDEN = 5;
    /**
     * Only the kind helpers read this; it defaults to a plain don.
     */
    public int kind = KIND_DON;

    // osu! 用の情報
    public static final int OSU_CIRCLE = 0, OSU_SLIDER = 1, OSU_SPINNER = 2;
    public float y = -1f;        // Y座標（未指定は -1）
    public float[] sliderX = null, sliderY = null;  // osu スライダーの座標列
    public int repeats = 1;
    public int comboIndex = 0;
    public int hitSound = 0;
    public int hitCount = 0;
    /**
     * Lanes visited after column, in order; null or empty means the note stays in column.
     */
    public List<Integer> slidePath = null;
    public String sound = null;
    public float vol = 0;
    public float x = -1f;       // X座標（未指定は -1）
    public float size = 1f;    // 各ノートの大きさ

    /**
     * Matching arrays of X positions and their times, used by holdXAt; holdT is expected to rise.
     */
    public float[] holdX = null;
    public double[] holdT = null;
    /**
     * Counts column plus each path entry, so a path of two lanes gives 3 steps.
     */
    public int slideSteps() { return slidePath != null ? 1 + slidePath.size() : 1; }

    public boolean isKatsu() { return kind == KIND_KATSU || kind == KIND_BIG_KATSU; }
    public boolean isBig() { return kind == KIND_BIG_DON || kind == KIND_BIG_KATSU; }
    public boolean isRoll() { return kind == KIND_ROLL || kind == KIND_DENDEN; }

    public Note(int column, int type, double hitTime, double endTime) {
        this.column = column;
        this.type = type;
        this.hitTime = hitTime;
        this.endTime = endTime;
    }

    /**
     * Maps progress from 0 to 1 onto the path and picks the nearer step. For example, column 0
     * with path [2,4] and f01 0.6 gives e=1.2 and lane 2, while f01 1 gives lane 4.
     */
    public int slideColumnAt(float f01) {
        if (slidePath == null || slidePath.isEmpty()) return column;
        int steps = slideSteps();
        float e = clamp(f01, 0, 1) * (steps - 1);
        int i0 = (int) Math.floor(e);
        if (i0 >= steps - 1) return slidePath.get(slidePath.size() - 1);
        int c0 = (i0 == 0) ? column : slidePath.get(i0 - 1), c1 = slidePath.get(i0);
        return (e - i0 < 0.5f) ? c0 : c1;
    }

    private static float clamp(float v, float lo, float hi) { return v < lo ? lo : (v > hi ? hi : v); }

    /**
     * Interpolates X in a straight line between the surrounding points and holds the end values
     * outside them. For example, holdT [0,1] and holdX [10,30] at t 0.25 give 15.
     */
    public float holdXAt(double t) {
        if (holdX == null || holdT == null || holdX.length == 0) return x;
        if (t <= holdT[0]) return holdX[0];
        int e = holdT.length - 1;
        if (t >= holdT[e]) return holdX[e];
        for (int i = 1; i <= e; i++) if (t <= holdT[i]) {
            double u = (t - holdT[i - 1]) / (holdT[i] - holdT[i - 1]);
            return holdX[i - 1] + (holdX[i] - holdX[i - 1]) * (float) u;
        }
        return holdX[e];
    }
}

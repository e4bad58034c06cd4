/*
 * Local score history of lane and slide plays. Each chart source keeps one JSON array in a private
 * SharedPreferences file; every entry holds the score, the accuracy in percent, the judge level and
 * tempo it was played at, and the time. Newest entries come first and the oldest fall off past
 * MAX_ENTRIES. Reads never throw: a damaged or missing history reads as empty.
 */
package com.example.musicgame;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 本地成绩记录（按谱面 + 判定 + 速度）。 */
public final class ScoreStore {

    private static final String PREFS = "flariance_scores";
    private static final int MAX_ENTRIES = 100;

    private ScoreStore() {}

    /** 一条成绩记录；acc 为百分比 0..100。 */
    public static final class Entry {
        public final int score;
        public final double acc;
        public final String judge;
        public final float tempo;
        public final long time;

        Entry(int score, double acc, String judge, float tempo, long time) {
            this.score = score;
            this.acc = acc;
            this.judge = judge;
            this.tempo = tempo;
            this.time = time;
        }
    }

    /** 记一局成绩（最新在前）。 */
    public static synchronized void record(Context context, String chartSource, String judgeLevel,
                                           float tempo, int score, double acc) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            JSONObject e = new JSONObject();
            e.put("score", score);
            e.put("acc", acc);
            e.put("judge", judgeLevel == null ? "normal" : judgeLevel);
            e.put("tempo", tempo);
            e.put("time", System.currentTimeMillis());
            JSONArray out = new JSONArray();
            out.put(e);
            JSONArray old = new JSONArray(sp.getString(chartSource, "[]"));
            for (int i = 0; i < old.length() && out.length() < MAX_ENTRIES; i++) out.put(old.get(i));
            sp.edit().putString(chartSource, out.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** 该谱面的全部记录，最新在前；没有或读取失败时为空表。 */
    public static List<Entry> history(Context context, String chartSource) {
        List<Entry> list = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(chartSource, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                list.add(new Entry(o.optInt("score"), o.optDouble("acc", 0), o.optString("judge", "normal"),
                        (float) o.optDouble("tempo", 1.0), o.optLong("time")));
            }
        } catch (Exception ignored) {}
        return list;
    }
}

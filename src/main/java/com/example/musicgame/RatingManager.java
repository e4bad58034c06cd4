/*
 * The player's rating, worked out from the local score history: each chart in the library counts
 * its level times its best accuracy (Lv.10 at 95% gives 9.5), and the rating is ten times the sum
 * of the best TOP_CHARTS charts, rounded. It reads a snapshot of App.songs, which may still be
 * loading on another thread, and gives 0 on any failure rather than throwing.
 */
package com.example.musicgame;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 按本地最好成绩与谱面等级计算 Rating。 */
public final class RatingManager {

    private static final int TOP_CHARTS = 20;

    private RatingManager() {}

    public static int computeRating(Context context) {
        try {
            List<Song> songs = new ArrayList<>(App.songs);
            List<Double> values = new ArrayList<>();
            for (Song s : songs) {
                for (Chart c : new ArrayList<>(s.charts)) {
                    if (c.source == null) continue;
                    double best = 0;
                    for (ScoreStore.Entry e : ScoreStore.history(context, c.source)) best = Math.max(best, e.acc);
                    if (best > 0) values.add(c.autoDifficulty() * best / 100.0);
                }
            }
            Collections.sort(values, Collections.reverseOrder());
            double sum = 0;
            for (int i = 0; i < values.size() && i < TOP_CHARTS; i++) sum += values.get(i);
            return (int) Math.round(sum * 10);
        } catch (Throwable t) {
            return 0;
        }
    }
}

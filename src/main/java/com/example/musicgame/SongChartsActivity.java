/*
 * The chart screen of one song (extra songIndex, an App.songs position). It lists the song's
 * charts with mode, level, note count, length and local best; a tap selects a chart, a long press
 * opens it in the editor. Play goes through SongDetailActivity's pre-roll into the game with the
 * play extras, Practice (lane and slide charts) opens PracticeSetupActivity and Demo opens
 * DemoExportActivity, both with songIndex and chartIndex. The selected chart's local history comes
 * from ScoreStore. The list is rebuilt on every resume, because an editor may have removed a chart.
 */
package com.example.musicgame;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** 选谱页。 */
public class SongChartsActivity extends BaseActivity {

    /**
     * song is the object found at songIndex when the screen opened. rebuild compares it by
     * identity with the current entry to notice that the list has changed.
     */
    private int songIndex;
    private Song song;
    /** 当前选中的谱面下标；-1 = 未选。 */
    private int selected = -1;
    /**
     * scorePanelTitle and scoreList make up the history panel, which showHistory refills for the
     * selected chart.
     */
    private TextView songTitle, scorePanelTitle;
    private LinearLayout chartList, scoreList;
    private Button btnPractice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        songIndex = getIntent().getIntExtra("songIndex", -1);
        // An invalid index finishes the screen before any view is set. song stays null, so
        // onResume skips rebuild.
        if (songIndex < 0 || songIndex >= App.songs.size()) { finish(); return; }
        song = App.songs.get(songIndex);
        setContentView(R.layout.activity_song_charts);
        songTitle = findViewById(R.id.songTitle);
        scorePanelTitle = findViewById(R.id.scorePanelTitle);
        chartList = findViewById(R.id.chartList);
        scoreList = findViewById(R.id.scoreList);
        btnPractice = findViewById(R.id.btnPractice);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        // selectedChart shows a toast and returns null when nothing is selected, so each button
        // does nothing more in that case.
        findViewById(R.id.btnStart).setOnClickListener(v -> { Chart c = selectedChart(); if (c != null) play(c); });
        btnPractice.setOnClickListener(v -> { if (selectedChart() != null) openWithIndices(PracticeSetupActivity.class); });
        findViewById(R.id.btnDemo).setOnClickListener(v -> { if (selectedChart() != null) openWithIndices(DemoExportActivity.class); });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // rebuild runs on every resume, so charts changed in the editor show up on return.
        if (song != null) rebuild();
    }

    /** 重建谱面列表与成绩记录。 */
    private void rebuild() {
        // The song may have been deleted or moved while this screen was covered.
        if (songIndex >= App.songs.size() || App.songs.get(songIndex) != song) { finish(); return; }
        // The artist suffix is added only when an artist is present and not empty.
        String artist = song.artist != null && !song.artist.isEmpty() ? "  -  " + song.artist : "";
        songTitle.setText(song.title + artist + "    " + getString(R.string.charts_count, song.charts.size()));
        // A chart removed elsewhere can leave selected past the end, so the selection is cleared
        // instead of indexing out of range.
        if (selected >= song.charts.size()) selected = -1;
        float d = getResources().getDisplayMetrics().density;
        // Old rows are cleared first, because rebuild runs on each resume and each tap.
        chartList.removeAllViews();
        for (int i = 0; i < song.charts.size(); i++) {
            final int idx = i;
            Chart c = song.charts.get(i);
            TextView row = new TextView(this);
            String name = c.displayName().isEmpty() ? getString(R.string.unnamed) : c.displayName();
            // Each row has three lines: the name (or "unnamed"), then mode, level, note count and
            // length, then the local best from best().
            row.setText(name + "\n" + getString(R.string.chart_meta, modeLabel(c),
                    getString(R.string.difficulty_value, c.autoDifficulty()), c.noteCountOrMeta(),
                    SongCardView.formatDur(c.durationSec)) + "\n" + getString(R.string.high_score_label, best(this, c.source, c.playMode())));
            row.setTextSize(14f);
            row.setTextColor(0xFF1B1B24);
            row.setPadding((int) (12 * d), (int) (8 * d), (int) (12 * d), (int) (8 * d));
            row.setBackgroundResource(i == selected ? R.drawable.bg_card_selected : R.drawable.bg_card_noround);
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, giving full-width rows as tall as their
            // text.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.setMargins(0, 0, 0, (int) (6 * d));
            row.setLayoutParams(lp);
            // A tap rebuilds the whole list, which moves the highlight and refreshes the practice
            // button and history.
            row.setOnClickListener(v -> { selected = idx; rebuild(); });
            // A long press opens the editor on this row's index, whatever is currently selected.
            row.setOnLongClickListener(v -> {
                Intent e = new Intent(this, ChartEditorActivity.class);
                e.putExtra("songIndex", songIndex);
                e.putExtra("chartIndex", idx);
                startActivity(e);
                return true;
            });
            chartList.addView(row);
        }
        Chart sel = selected >= 0 ? song.charts.get(selected) : null;
        // Practice loops run only in the lane/slide game.
        boolean lane = sel == null || sel.playMode() <= 1;
        // lane is true when nothing is selected, so Practice stays enabled, and a tap then only
        // shows the select-first toast.
        btnPractice.setEnabled(lane);
        btnPractice.setAlpha(lane ? 1f : 0.4f);
        showHistory(sel);
    }

    private void showHistory(Chart c) {
        scoreList.removeAllViews();
        scorePanelTitle.setText(getString(R.string.chart_history, c == null ? "" : c.displayName()));
        // History is read by chart source alone. Its entries keep their judge and tempo, but all
        // of them are listed together.
        List<ScoreStore.Entry> list = c == null ? Collections.emptyList() : ScoreStore.history(this, c.source);
        if (list.isEmpty()) { scoreList.addView(line(getString(R.string.score_none))); return; }
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        for (ScoreStore.Entry e : list) {
            // acc is stored as a percent, so it is divided by 100 for rankOf: 95.5 becomes 0.955.
            scoreList.addView(line(getString(R.string.score_item, fmt.format(new Date(e.time)), e.score,
                    String.format(Locale.US, "%.2f%%", e.acc), Prefs.rankOf(e.acc / 100.0))));
        }
    }

    private TextView line(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(13f);
        tv.setTextColor(0xFF1B1B24);
        int p = (int) (4 * getResources().getDisplayMetrics().density);
        tv.setPadding(p, p, p, p);
        return tv;
    }

    private Chart selectedChart() {
        // The bounds check also covers a selection made stale by a chart removed since the last
        // rebuild.
        if (selected < 0 || selected >= song.charts.size()) {
            Toast.makeText(this, R.string.select_chart_first, Toast.LENGTH_SHORT).show();
            return null;
        }
        return song.charts.get(selected);
    }

    /**
     * The target screen gets the song and chart by position, not by source.
     */
    private void openWithIndices(Class<?> target) {
        Intent i = new Intent(this, target);
        i.putExtra("songIndex", songIndex);
        i.putExtra("chartIndex", selected);
        startActivity(i);
    }

    /** 开始游戏：经 SongDetailActivity 的预览页进入游戏。 */
    private void play(Chart c) {
        // SongDetailActivity gets everything it needs as extras and does not look the song up
        // again.
        Intent i = new Intent(this, SongDetailActivity.class);
        i.putExtra("chartSource", c.source);
        i.putExtra("playMode", c.playMode());
        i.putExtra("audioSource", song.audioSource);
        i.putExtra("songTitle", song.title);
        i.putExtra("songArtist", song.artist);
        i.putExtra("songCreator", c.creator);
        i.putExtra("chartName", c.displayName());
        i.putExtra("bpm", c.bpm);
        i.putExtra("difficulty", c.autoDifficulty());
        i.putExtra("coverSource", song.coverSource);
        startActivity(i);
    }

    private String modeLabel(Chart c) {
        switch (c.playMode()) {
            case 1: return getString(R.string.lane_label_slide);
            case 2: return getString(R.string.taiko_lane_label);
            case 3: return getString(R.string.osu_lane_label);
            case 4: return getString(R.string.catch_lane_label);
            default: return getString(R.string.lane_label, c.columnCount);
        }
    }

    /** 本地最高分，键与各游戏页写入时一致；SongDetailActivity 的预览页也用它。 */
    static String best(Context ctx, String source, int playMode) {
        int hs;
        // Taiko, osu! and catch bests are read under a fixed label at tempo 1. Lane and slide
        // bests are read under the judge level and tempo currently stored, so the shown best
        // follows the present settings.
        switch (playMode) {
            case 2: hs = Prefs.getHighScore(ctx, source, "taiko", 1f); break;
            case 3: hs = Prefs.getHighScore(ctx, source, "osu", 1f); break;
            case 4: hs = Prefs.getHighScore(ctx, source, "catch", 1f); break;
            default: hs = Prefs.getHighScore(ctx, source, Prefs.getString(ctx, "judge_level", "normal"),
                    Prefs.getFloat(ctx, "game_tempo", 1.0f));
        }
        // A best of 0 or less means no score has been recorded and is shown as a dash.
        return hs > 0 ? String.valueOf(hs) : "—";
    }
}

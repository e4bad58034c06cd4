/*
 * Lets the player pick a time range of one chart and a playback speed, then launches GameActivity
 * with those loop settings. onCreate resolves the song and chart from intent indices, fixes dur,
 * and wires two seek bars, a list of fixed-length segment rows and the speed buttons to the shared
 * fields selStart, selEnd and speed. Every input path updates those fields first and then calls
 * the refresh helpers, so labels, bar positions and the highlighted row always follow the fields.
 * dur must be positive before any bar or segment code runs, since both divide by it.
 */
package com.example.musicgame;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PracticeSetupActivity extends BaseActivity {
    /**
     * Segment length in seconds, used both for the list rows and for the initial selection.
     */
    private static final double SEG_SEC = 8.0;

    private com.example.musicgame.Song song;
    private com.example.musicgame.Chart chart;
    private int songIndex, chartIndex;
    private double dur = 0, selStart = 0, selEnd = 0;
    private float speed = 1.0f;

    private LinearLayout segmentList;
    private TextView practiceTitle, segmentRangeLabel, segmentNoteLabel, startLabel, endLabel, speedLabel;
    private SeekBar startBar, endBar;
    /**
     * Set while applyRangeToBars moves the bars from code, so the listeners do not write the
     * rounded bar position back into selStart and selEnd.
     */
    private boolean suppressSeek = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practice_setup);
        songIndex = getIntent().getIntExtra("songIndex", -1);
        chartIndex = getIntent().getIntExtra("chartIndex", 0);
        // Out-of-range or missing indices close the screen at once; the return keeps the rest of
        // onCreate from touching a null song or chart.
        if (songIndex < 0 || songIndex >= App.songs.size()) { finish(); return; }
        song = App.songs.get(songIndex);
        if (chartIndex < 0 || chartIndex >= song.charts.size()) { finish(); return; }
        chart = song.charts.get(chartIndex);

        if (chart.loadNotes(this)) dur = chart.durationSec;
        // Falls back to the chart's stored duration when notes fail to load, and to 60 s when no
        // positive value exists, so later divisions by dur never see zero.
        if (dur <= 0) dur = chart.durationSec > 0 ? chart.durationSec : 60.0;

        segmentList = findViewById(R.id.segmentList);
        practiceTitle = findViewById(R.id.practiceTitle);
        segmentRangeLabel = findViewById(R.id.segmentRangeLabel);
        segmentNoteLabel = findViewById(R.id.segmentNoteLabel);
        startLabel = findViewById(R.id.startLabel);
        endLabel = findViewById(R.id.endLabel);
        speedLabel = findViewById(R.id.speedLabel);
        startBar = findViewById(R.id.startBar);
        endBar = findViewById(R.id.endBar);

        practiceTitle.setText(song.title + (chart.title != null && !chart.title.isEmpty() ? "  ·  " + chart.title : ""));
        findViewById(R.id.btnPracticeBack).setOnClickListener(v -> finish());

        // The initial selection is the first segment; for a 5 s chart selEnd becomes 5, not 8.
        selStart = 0; selEnd = Math.min(SEG_SEC, dur);
        startBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
                if (suppressSeek) return;
                // Progress is read as per-mille of dur: with dur 120, progress 250 gives 30 s.
                double v = p / 1000.0 * dur;
                // Keeps the start at least 0.5 s before the end: with selEnd 8, a drag to 7.8
                // yields 7.5; the max stops it going negative when selEnd is under 0.5.
                if (v >= selEnd - 0.5) v = Math.max(0, selEnd - 0.5);
                selStart = v; refreshRangeLabels(); markSelectedSegment();
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {}
        });
        endBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
                if (suppressSeek) return;
                double v = p / 1000.0 * dur;
                // Mirrors the start rule: the end stays at least 0.5 s after selStart, capped at
                // dur.
                if (v <= selStart + 0.5) v = Math.min(dur, selStart + 0.5);
                selEnd = v; refreshRangeLabels(); markSelectedSegment();
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {}
        });

        findViewById(R.id.btnPlaySegment).setOnClickListener(v -> startPractice());
        findViewById(R.id.btnSpeedMinus).setOnClickListener(v -> changeSpeed(-0.05f));
        findViewById(R.id.btnSpeedPlus).setOnClickListener(v -> changeSpeed(+0.05f));
        findViewById(R.id.btnSpeedReset).setOnClickListener(v -> { speed = 1.0f; refreshSpeedLabel(); });

        // Order matters: rows must exist before markSelectedSegment can highlight one, and
        // applyRangeToBars runs after the listeners are set, so suppressSeek is what keeps it from
        // altering the selection.
        buildSegments();
        refreshRangeLabels(); refreshSpeedLabel(); applyRangeToBars();
        markSelectedSegment();
    }

    /** 把整曲按 8 秒一段切好、渲染 */
    private void buildSegments() {
        // Splits 0..dur into SEG_SEC rows and drops a short tail: dur 30 gives ceil 4 and a 6 s
        // tail, so rows 0–8, 8–16, 16–24 and 24–30; dur 26 leaves a 2 s tail, so count falls to 3
        // and 24–26 gets no row.
        segmentList.removeAllViews();
        int count = (int) Math.ceil(dur / SEG_SEC);
        if (count <= 0) count = 1;
        // 最后一段不足 4 秒就舍去
        if (count > 1 && dur - (count - 1) * SEG_SEC < 4.0) count--;
        List<double[]> segs = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            double s = i * SEG_SEC;
            double e = Math.min(dur, s + SEG_SEC);
            // Guards against an empty range so no zero-length row is added.
            if (e <= s) break;
            segs.add(new double[]{s, e});
        }
        float d = getResources().getDisplayMetrics().density;
        for (int i = 0; i < segs.size(); i++) {
            final double[] seg = segs.get(i);
            TextView row = new TextView(this);
            row.setText(getString(R.string.practice_segment_item,
                    i + 1, fmt(seg[0]), fmt(seg[1]), notesIn(seg[0], seg[1])));
            row.setTextSize(14f);
            row.setTextColor(0xFF1B1B24);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Padding and margin are given in dp and converted with the display density.
            row.setPadding((int)(10*d), (int)(10*d), (int)(10*d), (int)(10*d));
            row.setBackgroundResource(R.drawable.bg_card_noround);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.setMargins(0, 0, 0, (int)(4*d));
            row.setLayoutParams(lp);
            // The tag carries the row's bounds so markSelectedSegment can compare them with the
            // selection.
            row.setTag(seg);
            row.setOnClickListener(v -> {
                selStart = seg[0]; selEnd = seg[1];
                applyRangeToBars(); refreshRangeLabels(); markSelectedSegment();
            });
            segmentList.addView(row);
        }
    }

    /** 在 [s,e) 内 hitTime 落点的音符数 */
    private int notesIn(double s, double e) {
        // Counts over a half-open range, so a note exactly on a boundary belongs to the later
        // segment and is never counted twice; returns 0 when notes were never loaded.
        if (chart.notes == null) return 0;
        int n = 0;
        for (Note note : chart.notes) if (note.hitTime >= s && note.hitTime < e) n++;
        return n;
    }

    private void applyRangeToBars() {
        suppressSeek = true;
        // Converts seconds back to per-mille; dur is always positive here because of the fallback
        // in onCreate.
        startBar.setProgress((int)Math.round(selStart / dur * 1000));
        endBar.setProgress((int)Math.round(selEnd / dur * 1000));
        suppressSeek = false;
    }

    private void refreshRangeLabels() {
        segmentRangeLabel.setText(getString(R.string.practice_range_label, fmt(selStart), fmt(selEnd)));
        segmentNoteLabel.setText(getString(R.string.practice_note_count, notesIn(selStart, selEnd)));
        startLabel.setText(getString(R.string.practice_start_label, fmt(selStart)));
        endLabel.setText(getString(R.string.practice_end_label, fmt(selEnd)));
    }

    private void refreshSpeedLabel() {
        speedLabel.setText(getString(R.string.practice_speed_label, String.format(Locale.US, "%.2fx", speed)));
    }

    private void changeSpeed(float delta) {
        // Rounding to hundredths stops float drift from repeated 0.05 steps, then the result is
        // clamped to 0.50–2.00; from 0.50 a minus step stays at 0.50.
        speed = Math.round((speed + delta) * 100f) / 100f;
        if (speed < 0.50f) speed = 0.50f;
        if (speed > 2.00f) speed = 2.00f;
        refreshSpeedLabel();
    }

    private void markSelectedSegment() {
        for (int i = 0; i < segmentList.getChildCount(); i++) {
            View v = segmentList.getChildAt(i);
            Object tag = v.getTag();
            // A row is highlighted only when both ends match the selection within 0.05 s, so
            // moving either bar off a segment boundary clears the highlight.
            boolean on = tag instanceof double[]
                    && Math.abs(((double[]) tag)[0] - selStart) < 0.05
                    && Math.abs(((double[]) tag)[1] - selEnd) < 0.05;
            v.setBackgroundResource(on ? R.drawable.bg_card_selected : R.drawable.bg_card_noround);
        }
    }

    private void startPractice() {
        // Both checks must pass before the game starts: a range of at least 0.5 s and a chart with
        // loaded notes.
        if (selEnd - selStart < 0.5) { Toast.makeText(this, R.string.practice_segment_too_short, Toast.LENGTH_SHORT).show(); return; }
        if (chart.notes == null || chart.notes.isEmpty()) { Toast.makeText(this, R.string.practice_no_notes, Toast.LENGTH_SHORT).show(); return; }
        Intent i = new Intent(this, GameActivity.class);
        i.putExtra("chartSource", chart.source);
        i.putExtra("audioSource", song.audioSource);
        i.putExtra("songTitle", song.title);
        i.putExtra("songArtist", song.artist);
        i.putExtra("songCreator", chart.creator);
        i.putExtra("bpm", chart.bpm);
        i.putExtra("difficulty", chart.autoDifficulty());
        i.putExtra("coverSource", song.coverSource);
        // The loop bounds are sent in seconds as doubles and the speed as a float.
        i.putExtra("loopStart", selStart);
        i.putExtra("loopEnd", selEnd);
        i.putExtra("loopSpeed", speed);
        startActivity(i);
    }

    private static String fmt(double sec) {
        if (sec < 0) sec = 0;
        int total = (int) Math.floor(sec);
        int m = total / 60, s = total % 60;
        // Keeps one tenth-of-a-second digit: 75.36 gives total 75, 1 min 15 s and digit 4, so
        // "1:15.4"; 0.97 would round to 10, which is clamped to 9 so the carry never shows as
        // ".10".
        int tenths = (int) Math.round((sec - total) * 10);
        if (tenths > 9) tenths = 9;
        return m + ":" + (s < 10 ? "0" : "") + s + "." + tenths;
    }
}

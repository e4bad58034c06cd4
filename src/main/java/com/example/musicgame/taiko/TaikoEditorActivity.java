/*
 * Runs the Taiko chart editor for one chart of one song from App.songs, which it picks using the
 * song and chart indices passed in the launching intent. A TaikoEditorView inside a ScrollView, a
 * MediaPlayer preview and a SeekBar all follow one shared "lock time" in chart seconds. While
 * audio plays, a 50 ms main-thread tick pushes the player position into the other two. User
 * scrolls and slider drags push the other way and reseek the audio. The autoScrolling and
 * suppressSlider flags stop these paths from echoing each other. A toolbar built in code selects
 * tools, toggles Big, cycles the grid, undoes, saves through SongStore and exits, and an empty
 * freshly created chart is dropped on exit.
 */
package com.example.musicgame.taiko;

import android.app.AlertDialog;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.musicgame.App;
import com.example.musicgame.BaseActivity;
import com.example.musicgame.Chart;
import com.example.musicgame.Prefs;
import com.example.musicgame.R;
import com.example.musicgame.Song;
import com.example.musicgame.SongStore;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Vertical, audio-synced Taiko chart editor. Chart time scrolls by the lock
 * line as audio plays; tools place Don / Katsu / Roll notes, toggle Big and
 * delete notes.
 */
public class TaikoEditorActivity extends BaseActivity {

    private TaikoEditorView editor;
    private ScrollView editorScroll;
    private SeekBar seek;
    private TextView timeLabel;
    private Button btnPlay;
    private Button btnBig;
    private Button btnGrid;

    private MediaPlayer player;
    private boolean playing = false;
    /**
     * True only while scrollToTime calls scrollTo, so the scroll listener ignores scrolls the code
     * makes itself.
     */
    private boolean autoScrolling = false;
    private boolean userMoved = false;
    private boolean suppressSlider = false;
    private double editorOffset = 0.0; // chart seconds = audio seconds - offset

    private Song song;
    private Chart chart;
    /**
     * Read only by cleanupIfEmpty, so only a chart opened with the freshChart extra can be removed
     * on exit.
     */
    private boolean freshChart = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 50 ms whether or not audio is playing, from onCreate until onDestroy
     * removes it. While playing, 12,340 ms with offset 0 becomes 12.34 s, so the slider, in tenths
     * of a second, gets 123.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (playing && player != null) {
                try {
                    double t = player.getCurrentPosition() / 1000.0 - editorOffset;
                    if (t < 0) t = 0;
                    editor.setLockTime(t);
                    updateLabel(t);
                    scrollToTime(t);
                    // Raised around setProgress as a second guard, next to fromUser, so the slider
                    // listener never reseeks audio from this update.
                    suppressSlider = true;
                    if (seek != null) seek.setProgress((int) (t * 10));
                    suppressSlider = false;
                } catch (Exception ignored) {}
            }
            handler.postDelayed(this, 50);
        }
    };

    private float density() { return getResources().getDisplayMetrics().density; }

    @Override
    protected boolean useAuroraBackground() { return false; }

    @Override
    protected boolean handlesConfigChanges() { return true; }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (editor != null) editor.requestLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taiko_editor);

        int songIndex = getIntent().getIntExtra("songIndex", -1);
        int chartIndex = getIntent().getIntExtra("chartIndex", -1);
        // Invalid indices finish the activity and return before any view or player is set up.
        if (songIndex < 0 || songIndex >= App.songs.size()) { finish(); return; }
        song = App.songs.get(songIndex);
        if (chartIndex < 0 || chartIndex >= song.charts.size()) { finish(); return; }
        chart = song.charts.get(chartIndex);
        freshChart = getIntent().getBooleanExtra("freshChart", false);
        chart.loadNotes(this);
        // The editor and cleanupIfEmpty rely on a non-null list even when loading produced none.
        if (chart.notes == null) chart.notes = new ArrayList<>();

        editor = findViewById(R.id.taikoEditor);
        editorScroll = findViewById(R.id.taikoEditorScroll);
        seek = findViewById(R.id.taikoSeek);
        btnPlay = findViewById(R.id.btnTaikoPlay);
        editor.setChart(chart);

        // Audio for preview.
        try { setupPlayer(); }
        catch (Exception e) {
            // A player that failed to prepare is released, so preview is skipped as without audio.
            if (player != null) { player.release(); player = null; }
            Toast.makeText(this, getString(R.string.audio_failed, String.valueOf(e.getMessage())),
                    Toast.LENGTH_LONG).show();
        }
        if (player != null) {
            // Duration is in milliseconds, and the slider counts tenths: 185,000 ms gives a
            // maximum of 1850. The floor of 1 covers a zero or negative duration.
            int dur = player.getDuration();
            editor.setMinDuration(dur / 1000.0);
            seek.setMax(Math.max(1, dur / 100));
        }

        // User scrolling the editor moves the lock line accordingly.
        editorScroll.setOnScrollChangeListener((v, sx, sy, ox, oy) -> {
            if (autoScrolling) return;
            userMoved = true;
            double t = editor.currentLockTime();
            editor.setLockTime(t);
            updateLabel(t);
            suppressSlider = true;
            if (seek != null) seek.setProgress((int) (t * 10));
            suppressSlider = false;
            if (playing && player != null) seekPlayer(t);
        });
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                if (fromUser && !suppressSlider) {
                    // Progress is in tenths of a second, so 457 gives 45.7 s.
                    double t = progress / 10.0;
                    editor.setLockTime(t);
                    updateLabel(t);
                    scrollToTime(t);
                    if (playing) seekPlayer(t);
                }
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {}
        });
        btnPlay.setOnClickListener(v -> togglePlay());

        buildToolbar();

        // Posted so it runs after layout, when the scroll range exists. The editor starts at the
        // bottom of the range, and the lock time is read from there.
        editorScroll.post(() -> {
            editorScroll.fullScroll(View.FOCUS_DOWN);
            double t = editor.currentLockTime();
            editor.setLockTime(t);
            updateLabel(t);
        });
        handler.post(tick);
    }

    /**
     * Accepts "asset:", "uri:" and "file:" prefixes and strips each before use. A null source
     * returns before any player is created, leaving player null, so preview features are skipped.
     * The synchronous prepare makes the duration available right after this returns.
     */
    private void setupPlayer() throws Exception {
        String src = song.audioSource;
        if (src == null) return;
        player = new MediaPlayer();
        player.setAudioStreamType(android.media.AudioManager.STREAM_MUSIC);
        if (src.startsWith("asset:")) {
            AssetFileDescriptor afd = getAssets().openFd(src.substring(6));
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
        } else if (src.startsWith("uri:")) {
            player.setDataSource(this, Uri.parse(src.substring(4)));
        } else if (src.startsWith("file:")) {
            player.setDataSource(src.substring(5));
        } else return;
        player.prepare();
    }

    /**
     * Converts chart seconds to audio milliseconds by adding the offset, clamped at 0: 3.25 s
     * gives 3250 ms.
     */
    private void seekPlayer(double chartT) {
        if (player == null) return;
        try {
            player.seekTo((int) Math.max(0, (editorOffset + chartT) * 1000.0));
        } catch (Exception ignored) {}
    }

    /** Scroll so the time sits exactly at the lock line. */
    private void scrollToTime(double t) {
        // Content y of the time minus the lock line's on-screen offset puts that time under the
        // lock line. It is clamped because a scroll position cannot be negative.
        int y = (int) editor.yForTime(t) - editor.getLockLineScreenY();
        autoScrolling = true;
        editorScroll.scrollTo(0, Math.max(0, y));
        autoScrolling = false;
    }

    private void updateLabel(double t) {
        // timeLabel exists only after buildToolbar has run.
        if (timeLabel == null) return;
        // bpm is floored at 1 to avoid dividing by zero. At 120 bpm a beat is 0.5 s, so t = 3.2
        // shows "♪ 7  3.2s". Locale.US keeps the decimal point a dot.
        double beat = 60.0 / Math.max(1.0, chart.bpm);
        int beatNum = (int) (Math.max(0, t) / beat) + 1;
        timeLabel.setText("♪ " + beatNum + "  " + String.format(Locale.US, "%.1fs", t));
    }

    private void togglePlay() {
        if (player == null) return;
        if (playing) {
            try { player.pause(); } catch (Exception ignored) {}
            playing = false;
            btnPlay.setText(R.string.editor_play);
        } else {
            // Playback resumes from the lock line, so audio matches wherever the user scrolled
            // while paused.
            seekPlayer(editor.currentLockTime());
            try { player.start(); } catch (Exception ignored) {}
            playing = true;
            btnPlay.setText(R.string.editor_pause);
        }
    }

    private void buildToolbar() {
        LinearLayout bar = findViewById(R.id.taikoToolbar);
        TextView title = new TextView(this);
        title.setText(R.string.taiko_editor_title);
        title.setTextColor(0xFFE8EDF5);
        title.setTextSize(12);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, (int) (4 * density()), 0, (int) (6 * density()));
        bar.addView(title);
        timeLabel = new TextView(this);
        timeLabel.setTextColor(0xFFB9C2D0);
        timeLabel.setTextSize(11);
        timeLabel.setGravity(Gravity.CENTER);
        bar.addView(timeLabel);

        addTool(bar, getString(R.string.taiko_tool_don), () -> editor.setTool(TaikoEditorView.TOOL_DON));
        addTool(bar, getString(R.string.taiko_tool_katsu), () -> editor.setTool(TaikoEditorView.TOOL_KATSU));
        addTool(bar, getString(R.string.taiko_tool_roll), () -> editor.setTool(TaikoEditorView.TOOL_ROLL));
        addTool(bar, getString(R.string.delete), () -> editor.setTool(TaikoEditorView.TOOL_DELETE));
        btnBig = addTool(bar, getString(R.string.taiko_tool_big), () -> {
            editor.setBig(!editor.isBig());
            syncBigButton();
        });
        syncBigButton();
        // Cycles 1→2→4→8→16→1. A value of 16 or more wraps to 1, and any other unlisted value such
        // as 3 jumps to 16.
        btnGrid = addTool(bar, gridLabel(), () -> {
            int d = editor.getGridDivision();
            int next;
            if (d >= 16) next = 1;
            else if (d == 1) next = 2;
            else if (d == 2) next = 4;
            else if (d == 4) next = 8;
            else next = 16;
            editor.setGridDivision(next);
            btnGrid.setText(gridLabel());
        });
        addTool(bar, getString(R.string.editor_undo), () -> {
            if (editor.undo()) {
                Toast.makeText(this, R.string.editor_undo, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.editor_undo_empty, Toast.LENGTH_SHORT).show();
            }
        });
        addTool(bar, getString(R.string.editor_save), this::saveChart);
        addTool(bar, getString(R.string.back), this::confirmExit);
    }

    private String gridLabel() {
        return "1/" + editor.getGridDivision();
    }

    private void syncBigButton() {
        if (btnBig == null) return;
        // Big on gives black text on the orange background; off restores the default look.
        btnBig.setTextColor(editor.isBig() ? 0xFF000000 : 0xFF1B1B24);
        btnBig.setBackgroundResource(editor.isBig()
                ? R.drawable.btn_3d_orange : R.drawable.btn_3d);
    }

    /**
     * Each button is full width, 34 dp tall with 2 dp margins. It is returned so callers can
     * restyle or relabel it later.
     */
    private Button addTool(LinearLayout bar, String label, Runnable action) {
        Button b = new Button(this);
        b.setText(label);
        b.setTextSize(11);
        b.setTextColor(0xFF1B1B24);
        b.setAllCaps(false);
        b.setBackgroundResource(R.drawable.btn_3d);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (34 * density()));
        lp.setMargins(0, (int) (2 * density()), 0, (int) (2 * density()));
        b.setLayoutParams(lp);
        b.setMinWidth((int) (92 * density()));
        b.setMinHeight(0);
        b.setPadding(0, 0, 0, 0);
        b.setOnClickListener(v -> action.run());
        bar.addView(b);
        return b;
    }

    private void saveChart() {
        // Derived chart data is refreshed before writing. saveChartToFile returns the new source,
        // or null on failure.
        chart.refreshDerived();
        String oldSource = chart.source;
        String src = SongStore.saveChartToFile(this, chart);
        if (src != null) {
            chart.source = src;
            // High scores are cleared by the previous source string, so a moved file's old entry
            // is cleared rather than left behind.
            if (oldSource != null && !oldSource.isEmpty() && !oldSource.equals(src)) {
                Prefs.clearHighScore(this, oldSource);
            }
            SongStore.save(this);
            // Clearing the dirty flag lets a later exit skip the confirmation dialog.
            editor.clearDirty();
            Toast.makeText(this, R.string.editor_saved, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.editor_save_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A clean editor exits at once. A dirty one asks to save, discard or cancel, and Cancel leaves
     * the dialog with nothing done.
     */
    private void confirmExit() {
        if (!editor.isDirty()) {
            cleanupIfEmpty();
            finish();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.exit_editor_title)
                .setMessage(R.string.exit_editor_msg)
                .setPositiveButton(R.string.editor_save, (d, w) -> {
                    saveChart();
                    // A failed save leaves the editor dirty and open, so the edits are not lost.
                    if (!editor.isDirty()) finish();
                })
                .setNegativeButton(R.string.exit_editor_discard, (d, w) -> {
                    // The edits are dropped: the chart reloads the notes last saved.
                    chart.notes = null;
                    chart.loadNotes(this);
                    cleanupIfEmpty();
                    finish();
                })
                .setNeutralButton(R.string.cancel, null)
                .show();
    }

    /**
     * Removes the chart only when it was opened as fresh and has no notes, then saves the song
     * list. Charts that already existed are never removed here.
     */
    private void cleanupIfEmpty() {
        if (!freshChart || chart == null || song == null) return;
        if (chart.notes != null && !chart.notes.isEmpty()) return;
        song.charts.remove(chart);
        SongStore.save(this);
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the audio stops. The tick keeps running but does nothing until playing is set
        // again.
        if (playing) {
            try { player.pause(); } catch (Exception ignored) {}
            playing = false;
            if (btnPlay != null) btnPlay.setText(R.string.editor_play);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without removal the self-reposting tick would keep running after the activity is gone.
        handler.removeCallbacks(tick);
        if (player != null) {
            try { player.stop(); } catch (Exception ignored) {}
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
    }
}

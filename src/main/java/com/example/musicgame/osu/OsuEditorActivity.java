/*
 * Edits a circle or catch chart: it picks the song and chart from the global song list by intent
 * indices, hands the chart to OsuEditorView and keeps a MediaPlayer, a seek bar and the view's
 * playhead in step. Chart time is player position in seconds minus editorOffset. While playing, a
 * 50 ms main-thread tick pushes player time into the view, bar and label, and drags on the view or
 * bar seek the player back. Toolbar buttons are built in code. Saving writes the chart file and
 * the song store; leaving prompts when the view is dirty and drops a newly created chart that is
 * still empty.
 */
package com.example.musicgame.osu;

import android.app.AlertDialog;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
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

public class OsuEditorActivity extends BaseActivity {
    static final String EXTRA_PLAY_MODE = "editorPlayMode";

    private OsuEditorView editor;
    private SeekBar seek;
    private TextView timeLabel;
    private Button btnPlay;
    private Button btnGrid;
    private MediaPlayer player;
    private boolean playing = false;
    /**
     * Raised only around code-driven setProgress calls, so the seek bar listener returns early and
     * cannot feed the same time back into the player.
     */
    private boolean suppressSlider = false;

    private Song song;
    private Chart chart;
    /**
     * Seconds of audio before chart time zero; seekPlayer adds it and the tick subtracts it.
     */
    private double editorOffset = 0.0;
    private boolean freshChart = false;  // newly created chart; dropped on exit while it has no notes
    private int editorPlayMode = 3;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (playing && player != null) {
                try {
                    // Example: player at 12 500 ms with offset 0 gives t = 12.5 s, and bar
                    // progress 125, since the bar counts tenths of a second.
                    double t = player.getCurrentPosition() / 1000.0 - editorOffset;
                    // Clamps to zero while the audio is still inside the offset.
                    if (t < 0) t = 0;
                    editor.setPlayhead(t);
                    updateLabel(t);
                    suppressSlider = true;
                    if (seek != null) seek.setProgress((int) (t * 10));
                    suppressSlider = false;
                } catch (Exception ignored) {}
            }
            // Reposts itself every time, so the loop runs for the whole life of the activity,
            // paused or not, until onDestroy removes it.
            handler.postDelayed(this, 50);
        }
    };

    private float density() { return getResources().getDisplayMetrics().density; }

    @Override protected boolean useAuroraBackground() { return false; }
    @Override protected boolean handlesConfigChanges() { return true; }

    @Override public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        // The view is asked to lay itself out again for the new configuration.
        if (editor != null) editor.requestLayout();
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_osu_editor);

        int songIdx = getIntent().getIntExtra("songIndex", -1);
        int chartIdx = getIntent().getIntExtra("chartIndex", -1);
        // A bad index closes the editor at once; the return skips the rest of setup.
        if (songIdx < 0 || songIdx >= App.songs.size()) { finish(); return; }
        song = App.songs.get(songIdx);
        if (chartIdx < 0 || chartIdx >= song.charts.size()) { finish(); return; }
        chart = song.charts.get(chartIdx);
        freshChart = getIntent().getBooleanExtra("freshChart", false);
        editorPlayMode = getIntent().getIntExtra(EXTRA_PLAY_MODE, 3);
        // An existing catch / osu chart keeps its own mode
        if (chart.playMode() == 4) editorPlayMode = 4;
        if (chart.playMode() == 3) editorPlayMode = 3;
        chart.playMode = editorPlayMode;

        chart.loadNotes(this);
        // An empty list lets the view add notes, and lets cleanupIfEmpty treat a chart with no
        // notes the same way whether loading gave null or nothing.
        if (chart.notes == null) chart.notes = new ArrayList<>();
        double incoming = getIntent().getDoubleExtra("detectedBpm", -1);
        // A positive detectedBpm replaces the stored bpm; the -1 default keeps it.
        if (incoming > 0) chart.bpm = incoming;

        editor = findViewById(R.id.osuEditor);
        seek = findViewById(R.id.osuSeek);
        btnPlay = findViewById(R.id.btnOsuEditPlay);

        editor.setChart(chart);
        // The view reports a playhead moved by the user; the player is seeked only while playing,
        // because togglePlay seeks from the playhead when playback starts.
        editor.setListener(t -> {
            suppressSlider = true;
            if (seek != null) seek.setProgress((int) (t * 10));
            suppressSlider = false;
            updateLabel(t);
            if (playing) seekPlayer(t);
        });

        // If the audio fails, the editor still opens without a player, and the play button then
        // does nothing.
        try {
            setupPlayer();
        } catch (Exception e) {
            // A player that failed to open is released, so the editor really runs without one.
            if (player != null) { player.release(); player = null; }
            Toast.makeText(this, getString(R.string.audio_failed, String.valueOf(e.getMessage())), Toast.LENGTH_LONG).show();
        }
        if (player != null) {
            int dur = player.getDuration();
            editor.setMinDuration(dur / 1000.0);
            // The bar works in tenths of a second: 185 000 ms gives a max of 1850; the floor of 1
            // covers durations under 100 ms or a negative duration.
            seek.setMax(Math.max(1, dur / 100));
        }

        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                if (!fromUser || suppressSlider) return;
                // Example: progress 125 becomes a playhead of 12.5 s.
                double t = p / 10.0;
                editor.setPlayhead(t);
                updateLabel(t);
                if (playing) seekPlayer(t);
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });

        btnPlay.setOnClickListener(v -> togglePlay());
        buildToolbar();
        handler.post(tick);
    }

    private void setupPlayer() throws Exception {
        // The source prefix chooses the data source: "asset:" opens a packaged asset, "uri:" a
        // content URI and "file:" a path; a null source leaves no player.
        String src = song.audioSource;
        if (src == null) return;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (src.startsWith("asset:")) {
            AssetFileDescriptor afd = getAssets().openFd(src.substring(6));
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
        } else if (src.startsWith("uri:")) {
            player.setDataSource(this, Uri.parse(src.substring(4)));
        } else if (src.startsWith("file:")) {
            player.setDataSource(src.substring(5));
        } else return;
        // A synchronous prepare, so onCreate can read the duration right after this returns.
        player.prepare();
    }

    private void seekPlayer(double t) {
        if (player == null) return;
        // Example: t = 3.2 s with offset 0 seeks to 3200 ms; negative results are clamped to 0.
        try { player.seekTo((int) Math.max(0, (editorOffset + t) * 1000)); } catch (Exception ignored) {}
    }

    private void updateLabel(double t) {
        // timeLabel stays null until buildToolbar creates it.
        if (timeLabel == null) return;
        timeLabel.setText(String.format(Locale.US, "%.2fs", t));
    }

    private void togglePlay() {
        if (player == null) return;
        if (playing) {
            try { player.pause(); } catch (Exception ignored) {}
            playing = false;
            btnPlay.setText(R.string.editor_play);
        } else {
            // Playback starts from wherever the user left the view's playhead.
            seekPlayer(editor.getPlayhead());
            try { player.start(); } catch (Exception ignored) {}
            playing = true;
            btnPlay.setText(R.string.editor_pause);
        }
    }

    private void buildToolbar() {
        LinearLayout bar = findViewById(R.id.osuToolbar);

        TextView title = new TextView(this);
        title.setText(editorPlayMode == 4 ? R.string.catch_editor_title : R.string.osu_editor_title);
        title.setTextColor(0xFFE8EDF5);
        title.setTextSize(12f);
        title.setGravity(android.view.Gravity.CENTER);
        title.setPadding(0, (int) (4 * density()), 0, (int) (4 * density()));
        bar.addView(title);

        timeLabel = new TextView(this);
        timeLabel.setTextColor(0xFFB9C2D0);
        timeLabel.setTextSize(11f);
        timeLabel.setGravity(android.view.Gravity.CENTER);
        bar.addView(timeLabel);

        // The tool numbers 0 to 3 go to the view as the circle, slider, spinner and delete tools.
        addTool(bar, getString(R.string.osu_tool_circle), () -> editor.setTool(OsuEditorView.TOOL_CIRCLE));
        addTool(bar, getString(R.string.osu_tool_slider), () -> editor.setTool(OsuEditorView.TOOL_SLIDER));
        addTool(bar, getString(R.string.osu_tool_spinner), () -> editor.setTool(OsuEditorView.TOOL_SPINNER));
        addTool(bar, getString(R.string.delete), () -> editor.setTool(OsuEditorView.TOOL_DELETE));
        // The click lambda reads btnGrid only when clicked, after addTool has returned and the
        // field is set.
        btnGrid = addTool(bar, gridLabel(), () -> {
            // Cycle grid division 1 → 2 → 4 → 8 → 16 → 1
            int d = editor.getGridDivision();
            // Example: 4 becomes 8 and 16 becomes 1; a value outside the cycle, such as 3, becomes
            // 16.
            d = d >= 16 ? 1 : (d == 1 ? 2 : (d == 2 ? 4 : (d == 4 ? 8 : 16)));
            editor.setGridDivision(d);
            btnGrid.setText(gridLabel());
        });
        addTool(bar, getString(R.string.editor_undo), () -> {
            if (editor.undo()) Toast.makeText(this, R.string.editor_undo, Toast.LENGTH_SHORT).show();
            else Toast.makeText(this, R.string.editor_undo_empty, Toast.LENGTH_SHORT).show();
        });
        addTool(bar, getString(R.string.editor_save), this::saveChart);
        addTool(bar, getString(R.string.back), this::confirmExit);
    }

    private String gridLabel() { return "1/" + editor.getGridDivision(); }

    private Button addTool(LinearLayout bar, String text, Runnable action) {
        Button b = new Button(this);
        b.setText(text);
        b.setTextSize(11f);
        b.setTextColor(0xFF1B1B24);
        b.setAllCaps(false);
        b.setBackgroundResource(R.drawable.btn_3d);
        // A width of -1 is MATCH_PARENT, so each button fills the toolbar width at 34 dp high.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, (int) (34 * density()));
        lp.setMargins(0, (int) (2 * density()), 0, (int) (2 * density()));
        b.setLayoutParams(lp);
        b.setMinWidth((int) (92 * density()));
        b.setMinHeight(0);
        b.setPadding(0, 0, 0, 0);
        b.setOnClickListener(v -> action.run());
        bar.addView(b);
        return b;
    }

    // ---- save / exit -------------------------------------------------

    private void saveChart() {
        // Derived chart data is refreshed before the chart is written, so the file holds current
        // values.
        chart.refreshDerived();
        String oldSource = chart.source;
        String src = SongStore.saveChartToFile(this, chart);
        if (src != null) {
            chart.source = src;
            // When the save moves the chart to a new source, the high score kept under the old
            // source key is cleared.
            if (oldSource != null && !oldSource.isEmpty() && !oldSource.equals(src)) {
                Prefs.clearHighScore(this, oldSource);
            }
            // The song store is saved again so it records the new source. The dirty flag is
            // cleared only after a write succeeds, so a failed save still prompts on exit.
            SongStore.save(this);
            editor.clearDirty();
            Toast.makeText(this, R.string.editor_saved, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.editor_save_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void confirmExit() {
        // With nothing unsaved, the editor closes at once, still removing a fresh chart that has
        // no notes.
        if (!editor.isDirty()) {
            cleanupIfEmpty();
            finish();
            return;
        }
        // Save closes the editor once the write succeeds; a failed write shows the failure toast
        // and stays, still dirty. Discard leaves any file on disk untouched and reloads the notes
        // last saved; Cancel just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.exit_editor_title)
                .setMessage(R.string.exit_editor_msg)
                .setPositiveButton(R.string.editor_save, (d, w) -> { saveChart(); if (!editor.isDirty()) finish(); })
                .setNegativeButton(R.string.exit_editor_discard, (d, w) -> {
                    chart.notes = null;
                    chart.loadNotes(this);
                    cleanupIfEmpty();
                    finish();
                })
                .setNeutralButton(R.string.cancel, null)
                .show();
    }

    private void cleanupIfEmpty() {
        // Only a chart created for this session is removed; an existing chart stays even with no
        // notes.
        if (!freshChart || chart == null || song == null) return;
        if (chart.notes != null && !chart.notes.isEmpty()) return;
        song.charts.remove(chart);
        SongStore.save(this);
    }

    /**
     * Back goes through the same unsaved-changes prompt as the toolbar button.
     */
    @Override public void onBackPressed() { confirmExit(); }

    @Override protected void onPause() {
        super.onPause();
        // Audio stops when the activity leaves the foreground; the tick keeps running but does
        // nothing while playing is false.
        if (playing) {
            try { player.pause(); } catch (Exception ignored) {}
            playing = false;
            if (btnPlay != null) btnPlay.setText(R.string.editor_play);
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Ends the tick loop before releasing the player, and the player is set to null after
        // release.
        handler.removeCallbacks(tick);
        if (player != null) {
            try { player.stop(); } catch (Exception ignored) {}
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
    }
}

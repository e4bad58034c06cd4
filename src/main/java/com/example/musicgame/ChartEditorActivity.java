/*
 * Runs the rhythm-chart editor for lane and free-fall charts. It loads the chosen song and chart
 * from App.songs, and it hands taiko, osu and catch charts off to their own editors. Around an
 * EditorView it wires a toolbar, a scroll view, a position slider and a MediaPlayer. The editor's
 * lock time is the one position that the scroll, slider, time label and audio are all kept in step
 * with, through applyMusicTime and settleLockToGrid; the autoScrolling and suppressSlider flags
 * stop those updates from feeding back into their own listeners. Playback is a MediaPlayer polled
 * by a tick that reposts itself on the main handler, with seekPendingMs hiding stale positions
 * after a seek. Edits are written through SongStore, and leaving with unsaved changes offers save,
 * discard (reload or delete the chart) or stay.
 */
package com.example.musicgame;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.example.musicgame.osu.OsuEditorActivity;
import com.example.musicgame.taiko.TaikoEditorActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 谱面编辑器：退出时若有未保存修改弹出提醒；
 * 播放为「音乐暂停/播放 + 谱面滚动」自行模拟。
 */
public class ChartEditorActivity extends BaseActivity {

    /** 工具/对话框文字颜色（深灰）。 */
    private static final int TOOL_TEXT = 0xFF1B1B24;
    private static final int DIALOG_TEXT = 0xFF1B1B24;

    private Song song;
    private Chart chart;
    private EditorView editor;
    private android.widget.TextView timeLabel;
    private Button btnPlayPause;
    private Button btnLaneToggle;
    private Button btnSlideToggle;

    private MediaPlayer player;
    private boolean playing = false;
    /**
     * Main-thread handler shared by tick and snapTask, so both run on the UI thread and can be
     * cancelled with removeCallbacks.
     */
    private final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());

    private android.widget.ImageView editorBackground;
    /**
     * Length in seconds used for the slider range; it starts at 180 and is replaced by the
     * measured audio length in applyAudioDuration.
     */
    private double songDuration = 180.0;
    private ScrollView editorScroll;
    private SeekBar positionSlider;
    /**
     * 0 means the next lock-based copy press records a start time; 1 means it records the end and
     * copies.
     */
    private int copyStep = 0;
    /**
     * True while the code itself is scrolling editorScroll, so the scroll listener and snapTask
     * ignore those events; a post after each scrollTo clears it.
     */
    private boolean autoScrolling = false;
    /**
     * Raised around programmatic setProgress calls so the slider listener does not treat them as
     * user drags.
     */
    private boolean suppressSlider = false;

    /**
     * Seconds between chart time and audio time, with audio = chart + offset; with offset 0.15,
     * chart time 2.0 plays audio at 2.15 s.
     */
    private double editorOffset = 0.0;
    /**
     * Chart time seen by the previous tick; while negative, no hit sounds are checked. It is set
     * to the lock time when playback starts.
     */
    private double lastHitTime = -1.0;
    /**
     * Chart time to return to after a debug playthrough, or negative when none is pending;
     * onResume consumes it once.
     */
    private double pendingDebugReturnTime = -1.0;
    /**
     * True when the intent supplied a BPM, which stops the background BPM detection from
     * overwriting chart.bpm.
     */
    private boolean bpmProvided = false;
    /**
     * Comes from the intent; together with an empty chart it makes discardChanges delete the chart
     * instead of reloading it.
     */
    private boolean freshChart = false;
    // 一旦用户手动定位/拖动就不再自动复位，编辑期间落子才稳定
    private boolean userMoved = false;
    // 未完成的音频 seek 目标（毫秒）：到位前不接管滚动，到位后恢复。
    private int seekPendingMs = -1;
    /**
     * Uptime at which the pending seek was issued, used for the 600 ms give-up in tick.
     */
    private long seekPendingAtMs = 0;
    /**
     * Playback speeds stepped through by cycleSpeed; speedIndex points into this array and is also
     * applied when togglePlay creates the player.
     */
    private final float[] SPEEDS = {1.0f, 0.75f, 0.5f};
    private int speedIndex = 0;
    
    /**
     * Runs on the main handler while playing and reposts itself every 50 ms. Each run reads the
     * audio position, converts it to chart time, plays one hit sound if a note was crossed, and
     * moves the editor there. It stops by itself once playing is false or the player is null.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!playing || player == null) return;
            int posMs = player.getCurrentPosition();
            // 跳转途中：音频还没真正 seek 到位，仍然读到旧位置 —— 丢弃这些
            // “过时读数”，不滚动锁线。到位后下一帧再进入正常跟随。
            if (seekPendingMs >= 0) {
                // A read within 150 ms of the target counts as arrival; for example, target 5000
                // with a read of 4900 ends the wait.
                boolean arrived = Math.abs(posMs - seekPendingMs) <= 150;
                // If the player never reports the target, the wait ends 600 ms after the seek so
                // following resumes anyway.
                boolean timedOut = android.os.SystemClock.uptimeMillis() - seekPendingAtMs > 600;
                if (arrived || timedOut) {
                    seekPendingMs = -1;
                } else {
                    // Polls every 30 ms while waiting, so following resumes soon after the player
                    // arrives.
                    handler.postDelayed(this, 30);
                    return;
                }
            }
            double audioT = posMs / 1000.0;
            // Converts audio time to chart time: 2.15 s of audio with offset 0.15 gives chart time
            // 2.0. Times before the chart start clamp to 0.
            double chartT = audioT - editorOffset;
            if (chartT < 0) chartT = 0;

            // A note sounds when its hit time lies in (lastHitTime, chartT]; with last 1.00, now
            // 1.05 and a note at 1.03, one hit plays. The break limits each tick to one sound even
            // when several notes were crossed.
            if (chart != null && chart.notes != null && lastHitTime >= 0) {
                for (Note n : chart.notes) {
                    if (n.hitTime > lastHitTime && n.hitTime <= chartT) {
                        Sfx.hit(ChartEditorActivity.this);
                        break;
                    }
                }
            }
            // Remembered so the next tick only checks notes after this point, which keeps any note
            // from sounding twice.
            lastHitTime = chartT;

            // Scrolls but does not seek, because this time came from the audio itself.
            applyMusicTime(chartT, true, false);
            handler.postDelayed(this, 50);
        }
    };

    /** 滚动停止一段时间后，把锁线对齐到最近的拍线。 */
    private final Runnable snapTask = () -> {
        // Skipped while a programmatic scroll is in flight, so only positions reached by user
        // scrolling get snapped.
        if (!autoScrolling) settleLockToGrid();
    };

    @Override protected boolean useAuroraBackground() { return false; }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart_editor);

        int songIdx = getIntent().getIntExtra("songIndex", -1);
        int chartIdx = getIntent().getIntExtra("chartIndex", -1);
        // Missing or out-of-range indices (the default is -1) close the editor before anything is
        // built.
        if (songIdx < 0 || songIdx >= App.songs.size()) { finish(); return; }
        song = App.songs.get(songIdx);
        if (chartIdx < 0 || chartIdx >= song.charts.size()) { finish(); return; }
        chart = song.charts.get(chartIdx);
        freshChart = getIntent().getBooleanExtra("freshChart", false);
        chart.loadNotes(this);

        // 太鼓谱面走太鼓编辑器，osu / catch 谱面走 osu 编辑器
        if (chart.isTaiko() || chart.isOsu() || chart.isCatch()) {
            // Taiko charts go to TaikoEditorActivity, and both osu and catch charts go to
            // OsuEditorActivity. The same extras are forwarded, and this activity finishes so it
            // does not stay underneath.
            Class<?> dst = chart.isTaiko() ? TaikoEditorActivity.class : OsuEditorActivity.class;
            Intent i = new Intent(this, dst);
            i.putExtra("editorPlayMode", chart.playMode());
            i.putExtra("songIndex", songIdx);
            i.putExtra("chartIndex", chartIdx);
            i.putExtra("freshChart", getIntent().getBooleanExtra("freshChart", false));
            i.putExtra("detectedBpm", getIntent().getDoubleExtra("detectedBpm", -1));
            i.putExtra("detectedOffset", getIntent().getDoubleExtra("detectedOffset", 0));
            startActivity(i);
            finish();
            return;
        }

        // 传入的检测 BPM / 起始偏移
        double incomingBpm = getIntent().getDoubleExtra("detectedBpm", -1);
        double incomingOffset = getIntent().getDoubleExtra("detectedOffset", 0);
        // An incoming BPM applies only when positive. Its offset goes to editorOffset rather than
        // the chart, and bpmProvided then blocks later detection from replacing the BPM.
        if (incomingBpm > 0) {
            chart.bpm = incomingBpm;
            editorOffset = incomingOffset;
            bpmProvided = true;
        }

        LinearLayout toolbar = findViewById(R.id.toolbar);
        editorScroll = findViewById(R.id.editorScroll);
        editor = findViewById(R.id.editorView);
        editorBackground = findViewById(R.id.editorBackground);
        positionSlider = findViewById(R.id.positionSlider);
        // Reserves 40 dp on the left of the editor view; density() converts dp to pixels.
        editor.setLeftInset(40 * density());
        setupPositionSlider();
        // User scrolling is the main way to move the lock line. The time under the lock line is
        // read back from the scroll position and pushed to the label, the slider and, while
        // playing, the audio. Scrolls the code starts itself raise autoScrolling and return early
        // here.
        editorScroll.setOnScrollChangeListener((v, x, y, ox, oy) -> {
            if (autoScrolling) return;
            // Marks that the user has positioned the editor, so a late audio-duration or BPM
            // result will not reset the position.
            userMoved = true;
            double t = editor.currentLockTime();
            editor.setLockTime(t);
            updateTimeLabel(t);
            suppressSlider = true;
            // Slider units are tenths of a second, so 12.34 s becomes progress 123.
            if (positionSlider != null) positionSlider.setProgress((int) (t * 10));
            suppressSlider = false;
            // 编辑中拖动时间轴：若正在播放，把音频也跳到对应位置（保持跟随）
            if (playing && player != null) seekAudioToChartTime(t);
            // 用户停止拖动后，自动把锁线落到最近的拍线 / 均分线上，这样
            // 暂停时落子就能精确对齐网格
            scheduleSnap();
        });

        timeLabel = new android.widget.TextView(this);
        timeLabel.setTextColor(TOOL_TEXT);
        timeLabel.setTextSize(13);
        timeLabel.setGravity(android.view.Gravity.CENTER);
        toolbar.addView(timeLabel);

        btnLaneToggle = new Button(this);
        btnLaneToggle.setTextSize(14);
        btnLaneToggle.setTextColor(TOOL_TEXT);
        btnLaneToggle.setBackgroundResource(R.drawable.btn_3d);
        LinearLayout.LayoutParams lpl = new LinearLayout.LayoutParams((int) (96 * density()), (int) (44 * density()));
        lpl.setMargins(0, (int) (4 * density()), 0, (int) (4 * density()));
        btnLaneToggle.setLayoutParams(lpl);
        // Cycles the lane count 4 → 5 → 6 → 7 → 4; a count outside that list leaves idx at 0, so
        // the next value is 5. Undo is pushed before the change, and the chart is saved at once.
        btnLaneToggle.setOnClickListener(v -> {
            if (chart == null || chart.freeFall) return;   // 滑下落模式不使用轨道数

            int[] lanes = {4, 5, 6, 7};
            int idx = 0;
            for (int i = 0; i < lanes.length; i++) if (lanes[i] == chart.columnCount) idx = i;
            editor.pushUndo();
            chart.columnCount = lanes[(idx + 1) % lanes.length];
            editor.setChart(chart);
            btnLaneToggle.setText(getString(R.string.lane_label, chart.columnCount));
            chart.refreshDerived();
            saveChart();
            Toast.makeText(this, getString(R.string.lane_label, chart.columnCount), Toast.LENGTH_SHORT).show();
        });
        toolbar.addView(btnLaneToggle);

        btnPlayPause = new Button(this);
        btnPlayPause.setTextSize(14);
        btnPlayPause.setTextColor(TOOL_TEXT);
        btnPlayPause.setBackgroundResource(R.drawable.btn_3d);
        LinearLayout.LayoutParams ppl = new LinearLayout.LayoutParams((int) (96 * density()), (int) (44 * density()));
        ppl.setMargins(0, (int) (4 * density()), 0, (int) (4 * density()));
        btnPlayPause.setLayoutParams(ppl);
        btnPlayPause.setText(R.string.editor_play);
        btnPlayPause.setOnClickListener(v -> togglePlay());
        toolbar.addView(btnPlayPause);

        btnSlideToggle = new Button(this);
        btnSlideToggle.setTextSize(14);
        btnSlideToggle.setTextColor(TOOL_TEXT);
        btnSlideToggle.setBackgroundResource(R.drawable.btn_3d);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams((int) (120 * density()), (int) (44 * density()));
        slp.setMargins(0, (int) (4 * density()), 0, (int) (4 * density()));
        btnSlideToggle.setLayoutParams(slp);
        btnSlideToggle.setOnClickListener(v -> {
            if (chart == null) return;
            editor.pushUndo();
            chart.freeFall = !chart.freeFall;
            // Leaving free-fall always resets the chart to 4 lanes.
            if (!chart.freeFall) chart.columnCount = 4;
            editor.setChart(chart);
            chart.refreshDerived();
            saveChart();
            syncEditorModeButtons();
            Toast.makeText(this, chart.freeFall ? R.string.slide_mode : R.string.editor_fourkey_mode, Toast.LENGTH_SHORT).show();
        });
        // Inserted at index 0, so this button comes before the time label and all other toolbar
        // items.
        toolbar.addView(btnSlideToggle, 0);

        editor.setChart(chart);
        syncEditorModeButtons();
        loadEditorCover();
        // Starts background loading of the audio length and BPM; the results arrive later on the
        // UI thread.
        loadMinDuration();

        addToolButton(toolbar, R.string.mode, this::showModeDialog);
        addToolButton(toolbar, R.string.editor_undo, () -> {
            if (editor.undo()) {
                Toast.makeText(this, R.string.editor_undo, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.editor_undo_empty, Toast.LENGTH_SHORT).show();
            }
        });
        // With a selection, copies it directly. Otherwise two presses mark a range at the lock
        // line: the first stores the start, and the second stores the end and copies the notes in
        // between. An end that is not after the start is rejected, and copyStep stays 1 so another
        // end can be tried.
        addToolButton(toolbar, R.string.editor_copy, () -> {
            if (editor.hasSelection()) { editor.copySelection(); copyStep = 0; return; }
            double t = editor.currentLockTime();
            if (copyStep == 0) {
                editor.setLockStart(t);
                copyStep = 1;
                Toast.makeText(this, getString(R.string.editor_locked, String.format(Locale.US, "起点 %.2fs", t)), Toast.LENGTH_SHORT).show();
            } else {
                Double s = editor.getLockStart();
                if (s == null || t <= s) { Toast.makeText(this, R.string.editor_start_after_end, Toast.LENGTH_SHORT).show(); return; }
                editor.setLockEnd(t);
                editor.copyByLock();
                copyStep = 0;
            }
        });
        addToolButton(toolbar, R.string.editor_paste, () -> {
            if (!editor.pasteByLock()) Toast.makeText(this, R.string.editor_paste_empty, Toast.LENGTH_SHORT).show();
        });
        addToolButton(toolbar, R.string.settings, this::showToolsDialog);
        addToolButton(toolbar, R.string.editor_debug, this::showDebugDialog);
        addToolButton(toolbar, R.string.editor_save, this::saveChart);
        addToolButton(toolbar, R.string.back, this::confirmExit);
    }

    @Override protected void onResume() {
        super.onResume();
        // Returning from a Debug playthrough: snap the editor back to where
        // the user left off so they keep working from the right spot.
        if (pendingDebugReturnTime >= 0) {
            double t = pendingDebugReturnTime;
            pendingDebugReturnTime = -1;
            // Scrolls without seeking the audio, since launchDebug paused playback before leaving.
            applyMusicTime(t, true, false);
        }
    }

    /** 编辑期间调试谱面：弹窗选择从头开始或从当前锁线时间开始。 */
    private void showDebugDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.debug_title)
                .setItems(new String[]{getString(R.string.debug_from_start), getString(R.string.debug_from_current)},
                        (d, which) -> launchDebug(which == 1))
                .setNegativeButton(R.string.cancel, null).show();
    }

    private void launchDebug(boolean fromCurrent) {
        // 先存盘，让 GameActivity 读到最新谱面
        if (editor.isDirty()) saveChart();
        // GameActivity is given chart.source, so a chart that still has no source after saving
        // cannot be debugged.
        if (chart.source == null || chart.source.isEmpty()) {
            Toast.makeText(this, getString(R.string.export_failed, getString(R.string.editor_save_failed)), Toast.LENGTH_SHORT).show();
            return;
        }
        // 暂停编辑器音频（返回后回到起始位置继续）
        if (playing && player != null) {
            // Pauses rather than releases, so the same player is reused when the user comes back
            // and presses play.
            player.pause();
            playing = false;
            if (btnPlayPause != null) btnPlayPause.setText(R.string.editor_play);
        }
        // Starts at 0 or at the lock time; the same value is stored so onResume can restore the
        // position.
        double start = fromCurrent ? editor.getLockTime() : 0;
        pendingDebugReturnTime = start;
        Intent i = new Intent(this, GameActivity.class);
        i.putExtra("chartSource", chart.source);
        i.putExtra("audioSource", song.audioSource);
        i.putExtra("songTitle", song.title);
        i.putExtra("songArtist", song.artist);
        i.putExtra("songCreator", chart.creator);
        i.putExtra("bpm", chart.bpm);
        i.putExtra("difficulty", chart.autoDifficulty());
        i.putExtra("coverSource", song.coverSource);
        i.putExtra("startTime", start);
        i.putExtra("debug", true);
        startActivity(i);
    }

    /** 根据当前谱面模式同步编辑器按钮（节奏 ↔ 滑下落）。 */
    private void syncEditorModeButtons() {
        // In free-fall the lane button is hidden and disabled because the lane count is not used;
        // otherwise it shows the current count.
        if (chart == null) return;
        if (btnSlideToggle != null) btnSlideToggle.setText(chart.freeFall ? R.string.editor_slide_mode : R.string.editor_fourkey_mode);
        if (btnLaneToggle != null) {
            if (chart.freeFall) {
                btnLaneToggle.setVisibility(View.GONE);
                btnLaneToggle.setEnabled(false);
            } else {
                btnLaneToggle.setVisibility(View.VISIBLE);
                btnLaneToggle.setEnabled(true);
                btnLaneToggle.setText(getString(R.string.lane_label, chart.columnCount));
            }
        }
    }

    private interface Action { void run(); }

    private void addToolButton(LinearLayout toolbar, int textRes, Action action) {
        // Appends a 96 × 44 dp button with the shared background and text colour; the order of
        // calls sets the order on the toolbar.
        Button b = new Button(this);
        b.setText(textRes);
        b.setTextSize(14);
        b.setTextColor(TOOL_TEXT);
        b.setBackgroundResource(R.drawable.btn_3d);
        b.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (96 * density()), (int) (44 * density()));
        lp.setMargins(0, (int) (4 * density()), 0, (int) (4 * density()));
        b.setLayoutParams(lp);
        toolbar.addView(b);
    }

    private void setupPositionSlider() {
        if (positionSlider == null) return;
        // 使用 0.1s 精度（10× 分辨率），轻微拖动也能随之移动锁线
        positionSlider.setMax((int) Math.ceil(songDuration * 10));
        positionSlider.setProgress(0);
        positionSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int prog, boolean fromUser) {
                // Ignores changes not made by the user or made while suppressSlider is raised, so
                // setProgress calls from the editor do not loop back.
                if (!fromUser || suppressSlider) return;
                userMoved = true;
                double t = prog / 10.0;
                // Scrolls and also seeks the audio, because this time came from the user rather
                // than the player.
                applyMusicTime(t, true, true);
            }
            @Override public void onStartTrackingTouch(SeekBar sb) { userMoved = true; }
            @Override public void onStopTrackingTouch(SeekBar sb) {
                // 拖动停止后立刻把锁线吸附到最近拍线
                settleLockToGrid();
            }
        });
        fitPositionSlider();
    }

    /** 滑条长度取容器高度，粗细为 40dp。 */
    private void fitPositionSlider() {
        if (positionSlider == null) return;
        final View wrap = findViewById(R.id.sliderWrap);
        if (wrap == null) return;
        // Posted so the container has been laid out; before that its height is 0, and nothing
        // changes. The slider's width takes that height, and its height is fixed at 40 dp.
        wrap.post(() -> {
            if (positionSlider == null) return;
            int h = wrap.getHeight();
            if (h > 0) {
                ViewGroup.LayoutParams lp = positionSlider.getLayoutParams();
                lp.width = h;
                lp.height = (int) (40 * density());
                positionSlider.setLayoutParams(lp);
            }
        });
    }

    @Override protected boolean handlesConfigChanges() { return true; }

    @Override public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The container size can change with the configuration, so the slider is fitted again.
        fitPositionSlider();
    }

    /** 延迟一段时间后把锁线吸附到网格（重复调用时重新计时）。 */
    private void scheduleSnap() {
        // Removing first makes repeated calls restart the 180 ms wait, so the snap only happens
        // once scrolling has been quiet that long.
        handler.removeCallbacks(snapTask);
        handler.postDelayed(snapTask, 180);
    }

    /**
     * 滚动/拖动停顿后，把当前时间落到最近的拍线（均分线），并把滚动位置
     * 同步过去 —— 这样暂停时落子就能精确对齐网格。
     */
    private void settleLockToGrid() {
        // 播放时不接管滚动（由 tick 跟随）；避免与音频定位打架
        if (playing) return;
        autoScrolling = false; // 放行我们主动发起的这一次滚动
        double snapped = editor.snapTime(editor.rawLockTime());
        // autoScrolling is raised before scrollTo so the resulting scroll event does not re-enter
        // the listener, set userMoved or schedule another snap. A post clears the flag after that
        // event.
        autoScrolling = true;
        // The scroll offset that puts a time under the lock line is the content y of that time
        // minus the lock line's screen y.
        int targetY = (int) (editor.yForTime(snapped) - editor.getLockLineScreenY());
        editorScroll.scrollTo(0, targetY);
        editorScroll.post(() -> autoScrolling = false);
        editor.setLockTime(snapped);
        updateTimeLabel(snapped);
        suppressSlider = true;
        if (positionSlider != null) positionSlider.setProgress((int) (snapped * 10));
        suppressSlider = false;
    }

    /**
     * 定位到音乐时间 t：同步锁线时间、时间标签与滑块，可选地滚动谱面，
     * 以及让音频跳转到对应位置（播放中有效）。
     */
    private void applyMusicTime(double t, boolean scroll, boolean seekAudio) {
        // Negative times clamp to 0 before anything is updated.
        t = Math.max(0, t);
        editor.setLockTime(t);
        updateTimeLabel(t);

        suppressSlider = true;
        if (positionSlider != null) positionSlider.setProgress((int) (t * 10));
        suppressSlider = false;

        if (scroll) {
            autoScrolling = true;
            int targetY = (int) (editor.yForTime(t) - editor.getLockLineScreenY());
            editorScroll.scrollTo(0, targetY);
            editorScroll.post(() -> autoScrolling = false);
        }
        // Audio moves only when asked and while playing; a paused player is seeked to the lock
        // time by togglePlay on the next play anyway.
        if (seekAudio && playing && player != null) {
            seekAudioToChartTime(t);
        }
    }

    /** 音频跳到编辑器时间 t（即 t + offset；边界裁剪到 ≥ 0）。 */
    private void seekAudioToChartTime(double chartT) {
        if (player == null) return;
        // Chart time 2.0 s with offset 0.15 seeks to 2150 ms, and negative results clamp to 0. The
        // target is recorded so tick ignores stale positions until the player gets there.
        int ms = (int) Math.max(0, (chartT + editorOffset) * 1000);
        seekPendingMs = ms;
        seekPendingAtMs = android.os.SystemClock.uptimeMillis();
        try {
            player.seekTo(ms);
        } catch (Exception ignored) {
            // A failed seek clears the pending target so tick does not wait on it.
            seekPendingMs = -1;
        }
    }

    private void showModeDialog() {
        String[] labels;
        int[] modes;
        // List positions map to editor mode ids: 0 tap, 1 hold, 2 delete, 3 select, and 4 drag
        // only in free-fall. If the current mode is not listed, the first entry is checked.
        if (chart != null && chart.freeFall) {
            // 滑下落：保留节奏/长按/删除/选择，并加入滑键
            labels = new String[]{getString(R.string.editor_tap), getString(R.string.editor_drag),
                    getString(R.string.editor_hold), getString(R.string.editor_delete),
                    getString(R.string.editor_select)};
            modes = new int[]{EditorView.MODE_TAP, EditorView.MODE_DRAG, EditorView.MODE_HOLD, EditorView.MODE_DELETE, EditorView.MODE_SELECT};
        } else {
            labels = new String[]{getString(R.string.editor_tap), getString(R.string.editor_hold),
                    getString(R.string.editor_delete), getString(R.string.editor_select)};
            modes = new int[]{EditorView.MODE_TAP, EditorView.MODE_HOLD, EditorView.MODE_DELETE, EditorView.MODE_SELECT};
        }
        int current = editor.getMode();
        int checked = 0;
        for (int i = 0; i < modes.length; i++) if (modes[i] == current) { checked = i; break; }
        new AlertDialog.Builder(this).setTitle(R.string.mode).setSingleChoiceItems(labels, checked,
                (d, which) -> { editor.setMode(modes[which]); d.dismiss(); }).setNegativeButton(R.string.cancel, null).show();
    }

    private void showToolsDialog() {
        String[] items = {getString(R.string.edit_info), getString(R.string.editor_time_signature),
                getString(R.string.editor_align), getString(R.string.editor_speed), getString(R.string.export),
                getString(R.string.editor_zoom)};
        new AlertDialog.Builder(this).setTitle(R.string.settings).setItems(items, (d, which) -> {
            // The case numbers must match the order of items in the array above.
            switch (which) {
                case 0: showInfoDialog(); break;
                case 1: showMeasureDialog(); break;
                case 2: showAlignDialog(); break;
                case 3: cycleSpeed(); break;
                case 4: exportChart(); break;
                case 5: showZoomDialog(); break;
            }
        }).setNegativeButton(R.string.cancel, null).show();
    }

    /** 面板缩放：拖动滑条调百分比。 */
    private void showZoomDialog() {
        LinearLayout lay = new LinearLayout(this);
        lay.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * density());
        lay.setPadding(pad, pad, pad, pad);
        android.widget.TextView tv = new android.widget.TextView(this);
        tv.setTextColor(TOOL_TEXT); tv.setTextSize(14);
        tv.setText(getString(R.string.editor_zoom_value, Math.round(editor.getZoom() * 100)));
        lay.addView(tv);
        SeekBar sb = new SeekBar(this);
        sb.setMax(400); // 25% .. 400%
        // 进度 = 百分比，最小 25%
        sb.setProgress(Math.round(editor.getZoom() * 100));
        lay.addView(sb);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int prog, boolean fromUser) {
                // Progress below 25 is shown and applied as 25 %, so 10 becomes zoom 0.25. Only
                // user drags change the zoom, live; neither dialog button changes it further.
                int pct = Math.max(25, prog);
                tv.setText(getString(R.string.editor_zoom_value, pct));
                if (fromUser) editor.setZoom(pct / 100f);
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        new AlertDialog.Builder(this).setTitle(R.string.editor_zoom).setView(lay)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.cancel, null).show();
    }

    private void loadEditorCover() {
        if (song.coverSource == null || song.coverSource.isEmpty()) return;
        final String src = song.coverSource;
        // Editor background decodes the cover at up to 2048px.
        Bitmap cached = CoverLoader.peek(src, 2048);
        if (cached != null) {
            if (editorBackground != null) editorBackground.setImageBitmap(cached);
            return;
        }
        new Thread(() -> {
            final Bitmap bmp = CoverLoader.load(this, src, 2048);
            if (bmp != null && !isFinishing() && !isDestroyed())
                runOnUiThread(() -> { if (editorBackground != null) editorBackground.setImageBitmap(bmp); });
        }).start();
    }

    private void loadMinDuration() {
        new Thread(() -> {
            // Falls back to 180 s when the audio cannot be opened or prepared. A source with
            // none of the prefixes gets no data source, so prepare throws and the fallback applies. This
            // throwaway player only reads the length and is always released.
            double dur = 180; MediaPlayer mp = new MediaPlayer();
            try {
                if (song.audioSource.startsWith("asset:")) { try (AssetFileDescriptor afd = getAssets().openFd(song.audioSource.substring(6))) { mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()); } }
                else if (song.audioSource.startsWith("uri:")) mp.setDataSource(this, Uri.parse(song.audioSource.substring(4)));
                else if (song.audioSource.startsWith("file:")) mp.setDataSource(song.audioSource.substring(5));
                mp.prepare(); dur = mp.getDuration() / 1000.0;
            } catch (Exception ignored) {} finally { try { mp.release(); } catch (Exception ignored) {} }
            final double d = dur; runOnUiThread(() -> applyAudioDuration(d));

            // Estimate the BPM from the audio source.
            double detBpm = -1;
            try {
                // BPM detection runs on the same background thread after the duration is read,
                // with -1 marking failure.
                if (song.audioSource.startsWith("asset:")) { try (AssetFileDescriptor afd = getAssets().openFd(song.audioSource.substring(6))) { detBpm = BpmDetector.detect(afd); } }
                else if (song.audioSource.startsWith("uri:")) detBpm = BpmDetector.detect(this, Uri.parse(song.audioSource.substring(4)));
            } catch (Exception ignored) { detBpm = -1; }
            final double bpm = detBpm;
            runOnUiThread(() -> {
                // The detected BPM applies only if it is positive, no BPM came with the intent,
                // the user has not moved the editor yet, and the chart is still set. The editor is
                // then re-laid out and redrawn, and the label is updated.
                if (bpm > 0 && !bpmProvided && !userMoved && chart != null) {
                    chart.bpm = bpm;
                    editor.requestLayout(); editor.invalidate();
                    updateTimeLabel(editor.getLockTime());
                }
            });
        }).start();
    }

    /** 音频加载完成后按音频时长校准时间/滚动 */
    private void applyAudioDuration(double d) {
        editor.setMinDuration(d); songDuration = d;
        // The slider maximum is at least 10 (1 s) even for a zero length; 95.42 s gives 955.
        if (positionSlider != null) { suppressSlider = true; positionSlider.setMax((int) Math.ceil(Math.max(d, 1.0) * 10)); suppressSlider = false; }
        // 已有用户手动定位/拖动就不动滚动，保留用户的位置
        if (userMoved) return;
        // 自动复位到起点，并清除可能残留的滚动偏移
        editor.setLockTime(0); copyStep = 0;
        if (positionSlider != null) { suppressSlider = true; positionSlider.setProgress(0); suppressSlider = false; }
        updateTimeLabel(0);
        autoScrolling = true;
        // The scroll is posted so it runs on a later main-thread pass after setMinDuration;
        // autoScrolling is raised beforehand and cleared only after the scroll event.
        editorScroll.post(() -> {
            int targetY = (int) (editor.yForTime(0) - editor.getLockLineScreenY());
            editorScroll.scrollTo(0, targetY);
            editorScroll.post(() -> autoScrolling = false);
        });
    }

    private void updateTimeLabel(double chartT) {
        // Beat length in seconds comes from the BPM, floored at 1 so it never divides by zero or a
        // negative. At 120 BPM a beat is 0.5 s, so 1.3 s shows beat 3, counting from 1.
        double beat = 60.0 / Math.max(1, chart.bpm);
        int beatNum = (int) (Math.max(0, chartT) / beat) + 1;
        timeLabel.setText(getString(R.string.editor_measure_label, beatNum, String.format(Locale.US, "%.1fs", chartT)));
    }

    private void showMeasureDialog() {
        int[] values = {1, 2, 3, 4, 6, 8, 12, 16};
        String[] labels = {"1/1", "1/2", "1/3", "1/4", "1/6", "1/8", "1/12", "1/16"};
        // Defaults to 1/4 (index 3) when the editor's division is not one of the listed values.
        int cur = editor.getGridDivision(); int checked = 3;
        for (int i = 0; i < values.length; i++) if (values[i] == cur) checked = i;
        new AlertDialog.Builder(this).setTitle(R.string.editor_time_signature).setSingleChoiceItems(labels, checked,
                (d, which) -> { editor.setGridDivision(values[which]); d.dismiss(); }).setNegativeButton(R.string.cancel, null).show();
    }

    private void showAlignDialog() {
        EditText et = new EditText(this); et.setHint(R.string.offset); et.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL | android.text.InputType.TYPE_NUMBER_FLAG_SIGNED); et.setText(String.valueOf(editorOffset));
        // Unparsable input leaves editorOffset unchanged. The offset lives only in this activity
        // field and is not written into the chart.
        new AlertDialog.Builder(this).setTitle(R.string.editor_align).setView(et).setPositiveButton(R.string.confirm, (d, w) -> { try { editorOffset = Double.parseDouble(et.getText().toString().trim()); } catch (Exception ignored) {} }).setNegativeButton(R.string.cancel, null).show();
    }

    /** 倍速播放按钮：循环切换 1.0× → 0.75× → 0.5× → 1.0× */
    private void cycleSpeed() {
        // Wraps from index 2 back to 0, so three presses return to 1.0×. A player created later
        // picks up the speed in togglePlay.
        speedIndex = (speedIndex + 1) % SPEEDS.length;
        float s = SPEEDS[speedIndex];
        if (player != null) {
            try { player.setPlaybackParams(new android.media.PlaybackParams().setSpeed(s)); } catch (Exception ignored) {}
        }
        Toast.makeText(this, getString(R.string.editor_speed_value, s), Toast.LENGTH_SHORT).show();
    }

    private void showInfoDialog() {
        LinearLayout lay = new LinearLayout(this); lay.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * density()); lay.setPadding(pad, pad, pad, pad);

        EditText etTitle = new EditText(this); etTitle.setHint(R.string.edit_title_hint); etTitle.setText(chart.title); lay.addView(etTitle);
        EditText etArtist = new EditText(this); etArtist.setHint(R.string.edit_artist_hint); etArtist.setText(chart.artist); lay.addView(etArtist);
        EditText etCreator = new EditText(this); etCreator.setHint(R.string.edit_creator_hint); etCreator.setText(chart.creator); lay.addView(etCreator);
        EditText etBpm = new EditText(this); etBpm.setHint(R.string.edit_bpm_hint); etBpm.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL); etBpm.setText(String.valueOf((int) Math.round(chart.bpm))); lay.addView(etBpm);
        EditText etDiff = new EditText(this); etDiff.setHint(R.string.edit_difficulty_hint); etDiff.setInputType(android.text.InputType.TYPE_CLASS_NUMBER); etDiff.setText(String.valueOf(chart.difficulty)); lay.addView(etDiff);
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.addView(lay);

        // An empty title becomes the unnamed string. An unparsable BPM or difficulty keeps its old
        // value, and difficulty is raised to at least 1.
        new AlertDialog.Builder(this).setTitle(R.string.edit_info).setView(scroll).setPositiveButton(android.R.string.ok, (d, w) -> {
            chart.title = etTitle.getText().toString().trim();
            if (chart.title.isEmpty()) chart.title = getString(R.string.unnamed);
            chart.artist = etArtist.getText().toString().trim();
            chart.creator = etCreator.getText().toString().trim();
            try { chart.bpm = Double.parseDouble(etBpm.getText().toString().trim()); } catch (Exception ignored) {}
            try { chart.difficulty = Integer.parseInt(etDiff.getText().toString().trim()); } catch (Exception ignored) {}
        if (chart.difficulty < 1) chart.difficulty = 1;
        editor.requestLayout(); editor.invalidate();
    }).setNegativeButton(R.string.cancel, null).show();
}

    private void saveChart() {
        // Derived fields are refreshed before writing, so the saved file reflects the current
        // notes and settings.
        chart.refreshDerived();
        String oldSource = chart.source;
        // A null result means the write failed; chart.source then stays as it was, and clearDirty
        // is not called.
        String src = SongStore.saveChartToFile(this, chart);
        if (src != null) {
            chart.source = src;
            // 谱面文件变更时清除原谱文件名下的最高分记录
            if (oldSource != null && !oldSource.isEmpty() && !oldSource.equals(src)) {
                Prefs.clearHighScore(this, oldSource);
            }
            // The song list is saved as well so it refers to the chart's current source.
            SongStore.save(this);
            editor.clearDirty();
            Toast.makeText(this, R.string.editor_saved, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.editor_save_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /** 导出谱面为 .zip（chart.txt + 音频 + 封面），可勾选是否带上音频和封面。 */
    private void exportChart() {
        // Saves first so the export reads the latest text through chart.source.
        if (editor.isDirty()) saveChart();
        if (chart.source == null || chart.source.isEmpty()) {
            Toast.makeText(this, getString(R.string.export_failed, getString(R.string.editor_save_failed)), Toast.LENGTH_SHORT).show(); return;
        }

        LinearLayout lay = new LinearLayout(this);
        lay.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * density());
        lay.setPadding(pad, pad, pad, pad);
        android.widget.CheckBox cbAudio = new android.widget.CheckBox(this);
        cbAudio.setText(R.string.export_include_audio);
        cbAudio.setTextColor(TOOL_TEXT); cbAudio.setChecked(true);
        lay.addView(cbAudio);
        android.widget.CheckBox cbCover = new android.widget.CheckBox(this);
        cbCover.setText(R.string.export_include_cover);
        // The cover box starts checked only when the song has a cover source.
        cbCover.setTextColor(TOOL_TEXT); cbCover.setChecked(song.coverSource != null);
        lay.addView(cbCover);

        new AlertDialog.Builder(this)
                .setTitle(R.string.export_title)
                .setView(lay)
                .setPositiveButton(R.string.export, (d, w) -> doExport(cbAudio.isChecked(), cbCover.isChecked()))
                .setNegativeButton(R.string.cancel, null).show();
    }

    private void doExport(boolean includeAudio, boolean includeCover) {
        // Runs on a background thread, and success or failure is reported on the UI thread. The
        // zip goes to the app's external files directory, replacing any file with the same name.
        new Thread(() -> {
            File outDir = getExternalFilesDir(null);
            // Each run of characters that are neither word characters nor in the listed Unicode
            // ranges becomes one underscore, and the name is cut to 60 characters.
            String baseName = (song.title + "_" + chart.title)
                    .replaceAll("[^\\w\\u4e00-\\u9fa5\\u3040-\\u309f\\u30a0-\\u30ff\\uac00-\\ud7af]+", "_");
            if (baseName.length() > 60) baseName = baseName.substring(0, 60);
            File zipFile = new File(outDir, baseName + ".zip");
            try (FileOutputStream fos = new FileOutputStream(zipFile);
                 ZipOutputStream zos = new ZipOutputStream(fos)) {
                // 1. chart.txt
                String chartText = SongStore.readSourceText(this, chart.source);
                zos.putNextEntry(new ZipEntry("chart.txt"));
                zos.write(chartText.getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();

                // 2. 音频（可选）
                if (includeAudio && song.audioSource != null && !song.audioSource.isEmpty()) {
                    String audioName;
                    // Asset audio keeps its file name; other sources become "audio" plus their
                    // extension, so a uri ending in song.ogg gives audio.ogg.
                    if (song.audioSource.startsWith("asset:")) audioName = new File(song.audioSource.substring(6)).getName();
                    else audioName = "audio" + getExtFromUri(song.audioSource);
                    InputStream ais = openSource(song.audioSource, "audio/*");
                    // A source that cannot be opened is skipped, and the zip is still written
                    // without that entry.
                    if (ais != null) { try { zos.putNextEntry(new ZipEntry(audioName)); copyStream(ais, zos); zos.closeEntry(); } finally { ais.close(); } }
                }

                // 3. 封面（可选）
                if (includeCover && song.coverSource != null && !song.coverSource.isEmpty()) {
                    String coverName;
                    // openSource re-encodes drawable covers as PNG, which matches the fixed
                    // cover.png name.
                    if (song.coverSource.startsWith("drawable:")) coverName = "cover.png";
                    else coverName = "cover" + getExtFromUri(song.coverSource);
                    InputStream cis = openSource(song.coverSource, "image/*");
                    if (cis != null) { try { zos.putNextEntry(new ZipEntry(coverName)); copyStream(cis, zos); zos.closeEntry(); } finally { cis.close(); } }
                }
                // Writes the zip's closing directory while the streams are open;
                // try-with-resources then closes both.
                zos.finish();

                runOnUiThread(() -> Toast.makeText(this, getString(R.string.export_success, zipFile.getAbsolutePath()), Toast.LENGTH_LONG).show());
            } catch (final Exception e) {
                runOnUiThread(() -> Toast.makeText(this, getString(R.string.export_failed, e.getMessage()), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    /**
     * Strips the source prefix and returns the last dot and what follows it, so file:/x/a.mp3
     * gives .mp3. No dot, a dot only at the start, or a missing path segment gives an empty
     * string.
     */
    private String getExtFromUri(String source) {
        if (source == null) return "";
        String name;
        if (source.startsWith("asset:")) name = source.substring(6);
        else if (source.startsWith("uri:")) name = Uri.parse(source.substring(4)).getLastPathSegment();
        else if (source.startsWith("file:")) name = source.substring(5);
        else name = source;
        if (name == null) return "";
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot) : "";
    }

    /**
     * Opens a source by its prefix: asset, content uri, file path or drawable resource. Unknown
     * prefixes, missing resources and any exception return null, which callers treat as skip. The
     * caller closes the returned stream.
     */
    private InputStream openSource(String source, String type) {
        try {
            if (source.startsWith("asset:")) return getAssets().open(source.substring(6));
            if (source.startsWith("uri:")) return getContentResolver().openInputStream(Uri.parse(source.substring(4)));
            if (source.startsWith("file:")) return new java.io.FileInputStream(source.substring(5));
            if (source.startsWith("drawable:")) {
                String resName = source.substring("drawable:".length());
                int id = getResources().getIdentifier(resName, "drawable", getPackageName());
                if (id != 0) {
                    // Drawable resources are decoded and compressed again as full-quality PNG into
                    // memory.
                    android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeResource(getResources(), id);
                    if (bmp != null) {
                        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
                        bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, baos);
                        return new java.io.ByteArrayInputStream(baos.toByteArray());
                    }
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    private void copyStream(InputStream in, OutputStream out) throws Exception {
        // Copies in 8 KB chunks until read returns no more bytes; neither stream is closed here.
        byte[] buf = new byte[8192]; int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }

    /** 放弃未保存修改：磁盘谱（已保存）重新载入；新建且为空的谱直接删除。 */
    private void discardChanges() {
        // 除 freshChart 标志外再用内容判断：新建且内容为空的谱面，放弃即删除。
        boolean empty = chart.noteCountOrMeta() <= 0;
        // A fresh chart with no notes or meta is removed from the song. A fresh chart that gained
        // content is reloaded like any saved chart.
        if (chart.source != null && !chart.source.isEmpty() && !(freshChart && empty)) {
            try {
                // Fields are copied into the existing Chart object rather than replacing it, so
                // song.charts keeps the same instance. A read or parse error leaves the in-memory
                // edits in place and says so. Difficulty is recomputed from the note count and
                // duration rather than reloaded.
                Chart reloaded = ChartParser.parse(SongStore.readSourceText(this, chart.source));
                chart.notes = reloaded.notes;
                chart.durationSec = reloaded.durationSec;
                chart.columnCount = reloaded.columnCount;
                chart.title = reloaded.title;
                chart.artist = reloaded.artist;
                chart.creator = reloaded.creator;
                chart.bpm = reloaded.bpm;
                chart.difficulty = Chart.computeDifficulty(chart.notes.size(), chart.durationSec);
            } catch (Exception e) { Toast.makeText(this, getString(R.string.parse_failed, String.valueOf(e.getMessage())), Toast.LENGTH_SHORT).show(); }
        } else {
            // 从未保存过/空新谱：删除这个刚建的谱面
            song.charts.remove(chart);
            // The song list is saved so the removed chart is gone from storage too.
            SongStore.save(this);
        }
    }

    private void togglePlay() {
        if (player == null) {
            // Creates the player on first press, applying the saved music volume and the current
            // speed. Any failure shows an error and releases the half-built player, so the next
            // press tries again from scratch.
            try { player = new MediaPlayer(); player.setAudioStreamType(android.media.AudioManager.STREAM_MUSIC); float v = Prefs.getFloat(this, Prefs.KEY_MUSIC_VOL, 1.0f); player.setVolume(v, v); if (song.audioSource.startsWith("asset:")) { try (AssetFileDescriptor afd = getAssets().openFd(song.audioSource.substring(6))) { player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()); } } else if (song.audioSource.startsWith("uri:")) player.setDataSource(this, Uri.parse(song.audioSource.substring(4))); else if (song.audioSource.startsWith("file:")) player.setDataSource(song.audioSource.substring(5)); player.prepare(); if (SPEEDS[speedIndex] != 1.0f) player.setPlaybackParams(new android.media.PlaybackParams().setSpeed(SPEEDS[speedIndex])); } catch (Exception e) { Toast.makeText(this, getString(R.string.audio_failed, String.valueOf(e.getMessage())), Toast.LENGTH_SHORT).show(); releasePlayer(); return; }
        }
        // Pausing clears any pending seek and snaps the lock line to the grid; settleLockToGrid
        // does nothing while playing, so playing must be false first.
        if (playing) { player.pause(); playing = false; seekPendingMs = -1; settleLockToGrid(); } // 暂停后吸附到拍点
        else {
            // 从锁线当前时间继续播放
            userMoved = true;
            // 音频先 seek 到锁线位置再起播，使谱面与音乐同步
            seekAudioToChartTime(editor.getLockTime());
            player.start(); playing = true;
            // Hit sounds start strictly after the lock time, so a note exactly at the start point
            // does not sound.
            lastHitTime = editor.getLockTime();
            // tick runs once at once and then keeps reposting itself; a tick still queued from the
            // last run is dropped first, so only one loop runs.
            handler.removeCallbacks(tick);
            handler.post(tick);
        }
        if (btnPlayPause != null) btnPlayPause.setText(playing ? R.string.editor_pause : R.string.editor_play);
    }

    /**
     * Errors on release are ignored, and the field is cleared either way so togglePlay builds a
     * new player.
     */
    private void releasePlayer() { if (player != null) { try { player.release(); } catch (Exception ignored) {} player = null; } }
    private float density() { return getResources().getDisplayMetrics().density; }

    private void confirmExit() {
        // Only a dirty editor asks. Save writes and leaves (a failed write stays, still dirty),
        // discard reloads or deletes the chart and leaves, and cancel stays.
        if (editor.isDirty()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.exit_editor_title)
                    .setMessage(R.string.exit_editor_msg)
                    .setPositiveButton(R.string.editor_save, (d, w) -> { saveChart(); if (!editor.isDirty()) finish(); })
                    .setNegativeButton(R.string.exit_editor_discard, (d, w) -> { discardChanges(); finish(); })
                    .setNeutralButton(R.string.cancel, null).show();
        } else finish();
    }

    /**
     * Back goes through the same unsaved-changes check as the toolbar button.
     */
    @Override public void onBackPressed() { confirmExit(); }
    /**
     * playing is cleared and queued ticks are removed before release, so no tick reads a released
     * player.
     */
    @Override protected void onDestroy() { playing = false; handler.removeCallbacks(tick); releasePlayer(); super.onDestroy(); }
}

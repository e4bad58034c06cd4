/*
 * Shows a looping live preview of the chosen song's chart and, on request, renders the same
 * animation into an MP4 with the song's audio on a background thread. The finished file goes to
 * the media gallery, or is copied into the app's external Movies directory. onCreate reads the
 * song and chart indices from the intent, and loadSong resolves them against App.songs and loads
 * the notes and the cover. A factory then gives the preview a DemoRenderer sized to the view.
 * startExport reads the options on the UI thread, then a worker encodes the audio, calls
 * VideoExporter.export and publishes the result. It posts the final state back to the UI thread,
 * while the volatile cancelRequested flag carries cancellation from the UI thread to the worker.
 */
package com.example.musicgame;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * 动画演示视频导出页：实时预览 {@link DemoPreviewView} 播放该谱面的演示；
 * 可选时长/分辨率/帧率导出 MP4 到相册 Movies/Flariance（失败回退 App 外部目录）。
 */
public class DemoExportActivity extends BaseActivity {

    /**
     * Set only by loadSong; export refuses to start while chart is null.
     */
    private Song song;
    private Chart chart;
    private Bitmap cover;
    /**
     * Indices come from the intent and default to -1 when absent; an out-of-range chartIndex is
     * later replaced by 0.
     */
    private int songIndex = -1;
    private int chartIndex = -1;

    private Button btnExport;
    private ProgressBar progress;
    private TextView status;
    private TextView badge;
    private DemoPreviewView preview;

    /**
     * Volatile because the back button and onDestroy write it on the UI thread, while the export
     * worker reads it before audio encoding and in every progress callback.
     */
    private volatile boolean cancelRequested = false;
    /**
     * Read and written only on the UI thread; it blocks a second export, makes back cancel instead
     * of finish, and keeps onResume from restarting the preview mid-export.
     */
    private boolean exporting = false;
    private long exportStartMs = 0;        // 导出开始时间，用于估算剩余时间

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 任何 inflate / 初始化失败都全屏展示堆栈，不闪退
        try {
            setContentView(R.layout.activity_demo_export);
        } catch (Throwable t) {
            // Skip initDemo, because its view lookups need the layout that just failed to inflate.
            showFatal(t);
            return;
        }
        try {
            initDemo();
        } catch (Throwable t) {
            showFatal(t);
        }
    }

    /** 把初始化阶段的异常直接显示在本页，方便排查。 */
    private void showFatal(Throwable t) {
        // Appends to crash_log.txt in the app's external files directory; write failures are
        // swallowed so the on-screen message is still shown.
        try {
            java.io.File dir = getExternalFilesDir(null);
            if (dir != null) {
                java.io.FileWriter w = new java.io.FileWriter(new java.io.File(dir, "crash_log.txt"), true);
                w.write("==== DemoExportActivity init failed: " + new java.util.Date() + " ====\n");
                t.printStackTrace(new java.io.PrintWriter(w));
                w.write("\n");
                w.close();
            }
        } catch (Throwable ignore) {}
        // Builds the error screen in code rather than from XML, since inflation may be what
        // failed.
        try {
            android.widget.LinearLayout lay = new android.widget.LinearLayout(this);
            lay.setOrientation(android.widget.LinearLayout.VERTICAL);
            // Converts 20 dp to pixels, e.g. density 2.0 gives 40 px of padding and top margin.
            int p = (int) (20 * getResources().getDisplayMetrics().density);
            lay.setPadding(p, p, p, p);
            TextView tv = new TextView(this);
            tv.setText(getString(R.string.demo_export_title) + "\n\n" + t);
            tv.setTextColor(0xFF1B1B24);
            tv.setTextSize(13);
            lay.addView(tv);
            Button back = new Button(this);
            back.setText(R.string.back);
            back.setOnClickListener(v -> finish());
            android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = p;
            lay.addView(back, lp);
            setContentView(lay);
        } catch (Throwable ignore) {
            // If even the fallback screen cannot be built, the activity just closes.
            finish();
        }
    }

    private void initDemo() {
        songIndex = getIntent().getIntExtra("songIndex", -1);
        chartIndex = getIntent().getIntExtra("chartIndex", -1);

        btnExport = findViewById(R.id.btnDemoExport);
        progress = findViewById(R.id.demoProgress);
        status = findViewById(R.id.demoStatus);
        badge = findViewById(R.id.demoBadge);
        preview = findViewById(R.id.demoPreview);

        findViewById(R.id.btnDemoBack).setOnClickListener(v -> {
            // 导出进行中：返回键只取消，不退出
            if (exporting) {
                cancelRequested = true;
                Toast.makeText(this, R.string.demo_export_cancelling, Toast.LENGTH_SHORT).show();
            } else {
                finish();
            }
        });

        // Without a loadable song the preview never gets a factory, so it only paints its fallback
        // color, and the disabled button keeps startExport from running.
        if (!loadSong()) {
            status.setText(R.string.demo_export_no_chart);
            btnExport.setEnabled(false);
            return;
        }

        TextView label = findViewById(R.id.demoSongLabel);
        label.setText(String.format(java.util.Locale.US, "%s · %s",
                song.title == null ? "" : song.title,
                chart != null ? "Lv." + chart.difficulty : ""));

        // 预览：在预览视图 onSizeChanged 后（布局完成时）按视图尺寸创建渲染器
        // lambda 抛错由 DemoPreviewView 捕获保底，不会闪退
        preview.setRendererFactory((w, h) -> new DemoRenderer(this, chart, song.title, song.artist, cover, w, h));
        // Starts the frame loop now; frames only render once the view has a size and the factory
        // has built a renderer.
        preview.setPlaying(true);
        // 预览创建若失败（黑屏），把真实异常显示出来便于排查
        preview.postDelayed(() -> {
            String err = preview.lastErrorText();
            if (err != null && !err.isEmpty() && status != null) {
                status.setText(getString(R.string.demo_export_failed, err));
            }
        }, 900);

        btnExport.setOnClickListener(v -> startExport());
    }

    /**
     * Returns false for a bad song index, a missing song, an empty chart list, a null chart or a
     * failed note load, and any exception, including one from CoverLoader, also gives false.
     */
    private boolean loadSong() {
        try {
            if (songIndex < 0 || songIndex >= App.songs.size()) return false;
            song = App.songs.get(songIndex);
            if (song == null || song.charts == null || song.charts.isEmpty()) return false;
            // A bad chart index falls back to the first chart instead of failing.
            if (chartIndex < 0 || chartIndex >= song.charts.size()) chartIndex = 0;
            chart = song.charts.get(chartIndex);
            if (chart == null) return false;
            if (!chart.loadNotes(this)) return false;
            cover = CoverLoader.load(this, song.coverSource, 1024);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    // ---------------------------------------------------------------- 选项
    private double selectedLength() {
        // Length is floored at 0.1 s, and the 30 and 60 options only cap it; e.g. a 45 s chart
        // gives 30 with the 30 option, 45 with the 60 option and 45 otherwise.
        double songSec = chart == null ? 0 : Math.max(0.1, chart.durationSec);
        RadioGroup rg = findViewById(R.id.demoLengthGroup);
        int id = rg.getCheckedRadioButtonId();
        double len = songSec;
        if (id == R.id.demoLen30) len = Math.min(songSec, 30);
        else if (id == R.id.demoLen60) len = Math.min(songSec, 60);
        return len;
    }

    private int[] selectedSize() {
        RadioGroup rg = findViewById(R.id.demoResGroup);
        int id = rg.getCheckedRadioButtonId();
        // Width comes first; any choice other than the 1080 button gives 1280x720.
        if (id == R.id.demoRes1080) return new int[]{1920, 1080};
        return new int[]{1280, 720};
    }

    private int selectedFps() {
        RadioGroup rg = findViewById(R.id.demoFpsGroup);
        int id = rg.getCheckedRadioButtonId();
        // 60 fps only when that button is checked, otherwise 30.
        return id == R.id.demoFps60 ? 60 : 30;
    }

    // ---------------------------------------------------------------- 进度 UI
    private void updateProgress(final int pct, final int doneFrames, final int totalFrames) {
        if (progress != null) progress.setProgress(pct);
        if (badge != null) {
            badge.setText(getString(R.string.demo_badge, pct));
            if (badge.getVisibility() != View.VISIBLE) badge.setVisibility(View.VISIBLE);
        }
        if (status != null) {
            // totalFrames is floored at 1 only for the displayed text.
            String base = getString(R.string.demo_export_progress, pct, doneFrames, Math.max(1, totalFrames));
            // 估算剩余时间：根据已耗时与进度反推
            long elapsed = System.currentTimeMillis() - exportStartMs;
            // The estimate waits for at least 3% and 1.5 s, which also keeps pct from being zero
            // in the division; e.g. 10000 ms elapsed at 20% gives 10000*80/20 = 40000 ms, shown as
            // 40 s.
            if (pct >= 3 && elapsed > 1500) {
                long remainMs = (long) ((elapsed * (100.0 - pct)) / pct);
                base = base + " · " + getString(R.string.demo_eta, DemoRenderer.formatTime(remainMs / 1000.0));
            }
            status.setText(base);
        }
    }

    // ---------------------------------------------------------------- 导出
    private void startExport() {
        if (exporting || chart == null) return;
        exporting = true;
        cancelRequested = false;
        // Start time used for the remaining-time estimate in updateProgress.
        exportStartMs = System.currentTimeMillis();
        btnExport.setEnabled(false);
        // The preview is paused for the duration of the export; every completion path below
        // restarts it.
        preview.setPlaying(false);
        progress.setProgress(0);
        if (badge != null) { badge.setText(getString(R.string.demo_badge, 0)); badge.setVisibility(View.VISIBLE); }
        status.setText(R.string.demo_stage_audio);

        // Options are read here on the UI thread, before the worker starts, because the worker
        // must not touch the views.
        final double length = selectedLength();
        final int[] size = selectedSize();
        final int fps = selectedFps();
        // The sanitized title plus the current milliseconds keeps each output name distinct.
        final String outName = "Flariance_" + safeName(song.title) + "_" + System.currentTimeMillis() + ".mp4";
        final String songAudio = song.audioSource;
        new Thread(() -> {
            try {
                // A single fixed temporary file in the cache directory, removed first so a
                // leftover from an earlier run is not reused.
                java.io.File tmpFile = new java.io.File(getCacheDir(), "demo_export_tmp.mp4");
                if (tmpFile.exists()) tmpFile.delete();
                java.io.File finalFile = tmpFile;
                // A renderer separate from the preview's, built with the application context at
                // the export size.
                DemoRenderer renderer = new DemoRenderer(getApplicationContext(), chart, song.title,
                        song.artist, cover, size[0], size[1]);
                VideoExporter.Listener listener = new VideoExporter.Listener() {
                    @Override public boolean onProgress(int pct, int done, int total) {
                        runOnUiThread(() -> updateProgress(pct, done, total));
                        // Returns false once cancellation is requested or the activity is
                        // finishing.
                        return !cancelRequested && !isFinishing();
                    }
                    @Override public void onStage(int stage) {
                        runOnUiThread(() -> {
                            // Stage messages arriving after exporting was cleared are ignored, so
                            // they cannot overwrite the final result text.
                            if (status == null || !exporting) return;
                            // 阶段 3：封装
                            if (stage == VideoExporter.STAGE_MUX) status.setText(R.string.demo_stage_mux);
                        });
                    }
                };
                // 先尝试编码原曲音频（失败/取消则 audio=null，退化为静音）
                Mp4Audio.Encoded encodedAudio = null;
                // Audio is skipped if already cancelled, and any encoding failure leaves it null;
                // the video is then exported silent and the result message notes the missing
                // audio.
                if (!cancelRequested) {
                    try { encodedAudio = Mp4Audio.encode(getApplicationContext(), songAudio, length); } catch (Throwable ignore) { encodedAudio = null; }
                }
                final boolean audioOk = encodedAudio != null;
                runOnUiThread(() -> { if (status != null && exporting) status.setText(R.string.demo_stage_video); });
                // Runs on this worker thread until encoding ends, is cancelled or fails.
                VideoExporter.Result r = VideoExporter.export(renderer, length, size[0], size[1], fps, finalFile, encodedAudio, listener);

                // 相册发布优先用 MediaStore；失败再回退 App 外部目录
                Uri galleryUri = null;
                String outPath = null;
                // Publishing only happens for a successful export; the gallery is tried first,
                // then a copy into the app's external Movies directory.
                if (r.ok) {
                    galleryUri = publishToGallery(finalFile, outName);
                    if (galleryUri == null) {
                        java.io.File outDir = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
                        if (outDir != null) {
                            if (!outDir.exists()) outDir.mkdirs();
                            java.io.File dst = new java.io.File(outDir, outName);
                            if (copyFile(finalFile, dst)) outPath = dst.getAbsolutePath();
                        }
                    }
                    // After a success the temporary file is removed, whether it was published,
                    // copied or neither.
                    if (finalFile.exists()) finalFile.delete();
                }
                // Copies the results into final locals so the UI lambda can capture them.
                final Uri fUri = galleryUri; final String fPath = outPath;
                runOnUiThread(() -> {
                    exporting = false;
                    btnExport.setEnabled(true);
                    preview.setPlaying(true);
                    if (badge != null) badge.setVisibility(View.GONE);
                    // Cancellation is checked before success, so a cancelled export always shows
                    // the cancelled message.
                    if (r.cancelled) {
                        progress.setProgress(0);
                        status.setText(R.string.demo_export_cancelled);
                    } else if (r.ok) {
                        progress.setProgress(100);
                        // Byte count in MiB, e.g. 5242880 bytes gives "5.0 MB".
                        String mb = String.format(java.util.Locale.US, "%.1f MB", r.bytes / (1024.0 * 1024.0));
                        String msg = getString(R.string.demo_export_done, mb);
                        // Gallery note if published, else the copied path; if both failed only the
                        // size is shown.
                        if (fUri != null) msg = msg + "\n" + getString(R.string.demo_saved_gallery);
                        else if (fPath != null) msg = msg + "\n" + fPath;
                        if (!audioOk) msg = msg + "\n" + getString(R.string.demo_audio_missing);
                        status.setText(msg);
                        Toast.makeText(this, R.string.demo_export_done_toast, Toast.LENGTH_LONG).show();
                    } else {
                        status.setText(getString(R.string.demo_export_failed, r.message == null ? "" : r.message));
                        Toast.makeText(this, R.string.demo_export_failed_toast, Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Throwable t) {
                // Any unexpected throwable on the worker restores the idle UI and shows the error
                // text.
                runOnUiThread(() -> {
                    exporting = false;
                    btnExport.setEnabled(true);
                    preview.setPlaying(true);
                    progress.setProgress(0);
                    if (badge != null) badge.setVisibility(View.GONE);
                    status.setText(getString(R.string.demo_export_failed, String.valueOf(t)));
                    Toast.makeText(this, R.string.demo_export_failed_toast, Toast.LENGTH_LONG).show();
                });
            }
        }, "demo-export").start();
    }

    /**
     * 把生成好的文件发布到相册 Movies/Flariance（MediaStore）。
     * 成功返回可见的 Uri，失败返回 null（调用方会回退 App 外部目录）。
     */
    private Uri publishToGallery(java.io.File src, String display) {
        // RELATIVE_PATH and IS_PENDING need API 29, so older devices always return null and use
        // the copy fallback.
        if (Build.VERSION.SDK_INT < 29) return null;
        Uri uri = null;
        try {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Video.Media.DISPLAY_NAME, display);
            cv.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            cv.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/Flariance");
            // The pending flag keeps the entry hidden from other apps until it is cleared to 0
            // after the bytes are written.
            cv.put(MediaStore.Video.Media.IS_PENDING, 1);
            uri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);
            if (uri == null) return null;
            try (InputStream in = new FileInputStream(src);
                 java.io.OutputStream out = getContentResolver().openOutputStream(uri)) {
                if (out == null) return null;
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            ContentValues done = new ContentValues();
            done.put(MediaStore.Video.Media.IS_PENDING, 0);
            getContentResolver().update(uri, done, null, null);
            return uri;
        } catch (Throwable t) {
            // On an exception the inserted entry is deleted and null is returned, so the caller
            // falls back to copying.
            if (uri != null) try { getContentResolver().delete(uri, null, null); } catch (Exception ignore) {}
            return null;
        }
    }

    /**
     * Copies in 64 KiB chunks and returns false on any error.
     */
    private boolean copyFile(java.io.File src, java.io.File dst) {
        try (InputStream in = new FileInputStream(src);
             java.io.OutputStream out = new java.io.FileOutputStream(dst)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return true;
        } catch (Throwable t) { return false; }
    }

    private String safeName(String s) {
        // Runs of path-illegal characters and whitespace become one underscore, e.g. "A/B  C"
        // gives "A_B_C"; null or empty gives "demo".
        if (s == null || s.isEmpty()) return "demo";
        return s.replaceAll("[\\\\/:*?\"<>|\\s]+", "_");
    }

    // ---------------------------------------------------------------- 生命周期
    @Override
    protected void onDestroy() {
        // Only raises the flag; the worker notices it at its next progress callback.
        cancelRequested = true;          // 页面销毁即取消导出
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (preview != null) preview.setPlaying(false);   // 退到后台停动画
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While exporting, the preview stays paused until the result handler restarts it.
        if (preview != null && !exporting) preview.setPlaying(true);
    }

    @Override
    public void onBackPressed() {
        // During export the back key only requests cancellation and stays on the page.
        if (exporting) { cancelRequested = true;
            Toast.makeText(this, R.string.demo_export_cancelling, Toast.LENGTH_SHORT).show();
        } else super.onBackPressed();
    }
}

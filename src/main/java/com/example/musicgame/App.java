/*
 * Sets up process-wide state at startup: applies the saved language, forces the landscape
 * orientation preference, initialises Sfx, starts the background texture decode, and installs a
 * crash handler last. On an uncaught exception the handler appends a report to crash_log.txt,
 * stores a short summary, and kills the process after scheduling either MainActivity or, after
 * repeated crashes within a minute, CrashReportActivity with that summary. If scheduling fails,
 * the exception goes to the handler that was installed before.
 */
package com.example.musicgame;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.SystemClock;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Application 入口：在此应用用户保存的语言偏好（Locale.setDefault 并更新 Resources 配置）。
 *
 * 同时安装未捕获异常处理器：发生时将堆栈写入外部存储，随后自动重启主界面，
 * 或在短时间内连续崩溃时打开报错页面，便于定位闪退。
 */
public class App extends Application {

    public static final List<Song> songs = new ArrayList<>();

    /** 全局统一字体（汉仪旗黑65简），加载失败时返回 null */
    private static Typeface appFont;
    /**
     * Set on the first call whether or not loading works, so a failed load is never retried and
     * every later call returns null.
     */
    private static boolean fontTried = false;
    public static Typeface font(android.content.Context c) {
        if (!fontTried) {
            fontTried = true;
            try {
                appFont = Typeface.createFromAsset(
                        c.getApplicationContext().getAssets(),
                        "fonts/hanyi_qihei_65jian.ttf");
            } catch (Exception e) { appFont = null; }
        }
        return appFont;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs first so resources looked up later in startup already use the saved language.
        applyLanguage();
        Prefs.setString(this, "orientation", "landscape"); // 锁定横屏
        Sfx.init(this);
        // 后台预加载背景纹理，避免首次绘制时在主线程解码
        AuroraBackgroundView.preloadTexture(this);
        // Installed last, so an exception thrown earlier in onCreate does not go through this
        // handler.
        installCrashHandler();
    }

    /** 把未捕获异常写入 /Android/data/<pkg>/files/crash_log.txt，避免悄悄闪退 */
    private void installCrashHandler() {
        // Kept so the exception can still be passed on when no relaunch could be scheduled.
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                File dir = getExternalFilesDir(null);
                if (dir != null) {
                    File f = new File(dir, "crash_log.txt");
                    // 防止写爆：超过 512KB 就重置
                    if (f.exists() && f.length() > 512 * 1024) f.delete();
                    // Opened in append mode, so each crash adds a block headed by time, thread
                    // name and version, then device details and the full stack trace.
                    FileWriter w = new FileWriter(f, true);
                    w.write("==== " + new java.util.Date() + " (thread=" + t.getName() + ") v" + versionName() + " ====\n");
                    w.write("device: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL
                            + " / Android " + android.os.Build.VERSION.RELEASE
                            + " / API " + android.os.Build.VERSION.SDK_INT + "\n");
                    e.printStackTrace(new PrintWriter(w));
                    w.write("\n");
                    w.close();
                }
            } catch (Throwable ignore) { /* 别在异常处理里再抛 */ }
            // 记录最近一次异常的摘要（类型、消息、首个栈帧）
            String brief = "";
            try {
                StringBuilder sb = new StringBuilder();
                sb.append(e.getClass().getSimpleName());
                if (e.getMessage() != null) sb.append(": ").append(e.getMessage());
                java.lang.StackTraceElement[] st = e.getStackTrace();
                if (st != null && st.length > 0) {
                    sb.append("\n@ ").append(st[0].getClassName())
                            .append(".").append(st[0].getMethodName())
                            .append(":").append(st[0].getLineNumber());
                }
                // The summary is the simple class name, the message if present, and the first
                // stack frame on a new line, e.g. IllegalStateException: bad then @
                // com.example.Foo.run:42; it stays empty if building it fails.
                brief = sb.toString();
                // commit writes before the process is killed below; apply's later write would be lost.
                getSharedPreferences("flariance_crash", MODE_PRIVATE).edit()
                        .putString("last_error", brief).commit();
            } catch (Throwable ignore) { /* ignore */ }
            // 未频繁崩溃时自动重开主界面；短时间内连续崩溃则改为打开报错页面并附上摘要
            if (allowAutoRestart()) {
                // A successful relaunch kills the process and never returns, so the return only
                // matters when scheduling fails, in which case control falls through to the
                // previous handler.
                if (relaunch(MainActivity.class, null)) return;
            } else {
                if (relaunch(CrashReportActivity.class, brief)) return;
            }
            if (prev != null) prev.uncaughtException(t, e);
        });
    }

    /** 安排一次延迟重启并终止当前进程。目标为 MainActivity(标准恢复) 或
     *  CrashReportActivity(弹窗展示报错)，可选携带堆栈摘要。成功返回 true。 */
    private boolean relaunch(Class<?> target, String stack) {
        try {
            Intent i = new Intent(this, target);
            // NEW_TASK lets an activity start from the Application context; CLEAR_TASK makes the
            // target the only activity in the new task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (stack != null) i.putExtra("stack", stack);
            // With request code 0, UPDATE_CURRENT makes an existing matching pending intent take
            // the new stack extra instead of keeping an old one.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            flags |= PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pi = PendingIntent.getActivity(this, 0, i, flags);
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            if (am == null) return false;
            // The alarm fires 400 ms of elapsed time later, after this process has been killed
            // below, so the target starts in a new process.
            am.set(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + 400, pi);
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
            return true;
        } catch (Throwable ignore) {
            return false;
        }
    }

    /** 距上次崩溃不足 60 秒则累计次数，否则重新计数；累计少于 3 次时允许自动重启 */
    private boolean allowAutoRestart() {
        try {
            SharedPreferences sp = getSharedPreferences("flariance_crash", MODE_PRIVATE);
            long last = sp.getLong("last_ms", 0);
            int count = sp.getInt("count", 0);
            long now = System.currentTimeMillis();
            // Worked example: crashes at 0 s, 30 s and 50 s give counts 1, 2 and 3, so the third
            // opens the report page; a crash 90 s after the last resets the count to 1. With no
            // stored time, last is 0 and counting starts at 1.
            if (now - last < 60_000) count++; else count = 1;
            sp.edit().putLong("last_ms", now).putInt("count", count).commit();
            return count < 3;
        } catch (Throwable t) { return false; }
    }

    private String versionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Throwable t) {
            return "?";
        }
    }

    public void applyLanguage() {
        // Any code not matched below, including the default zh, selects Simplified Chinese.
        String lang = Prefs.getString(this, "language", "zh");
        Locale locale;
        if ("en".equals(lang)) locale = Locale.ENGLISH;
        else if ("ja".equals(lang)) locale = Locale.JAPANESE;
        else if ("ko".equals(lang)) locale = Locale.KOREAN;
        else if ("fr".equals(lang)) locale = Locale.FRENCH;
        else if ("es".equals(lang)) locale = new Locale("es");
        else locale = Locale.SIMPLIFIED_CHINESE;
        Locale.setDefault(locale);
        Resources res = getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}

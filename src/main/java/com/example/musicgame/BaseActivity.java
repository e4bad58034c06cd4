/*
 * Base for the app's screens. It applies the saved "language" preference as the locale when the
 * context is attached, and rebuilds the screen when that preference or the configuration changes.
 * It also forces sensor landscape and slides an animated background under whatever content view is
 * set, and installs button press effects on resume. All start-activity overloads share one
 * throttle state, so rapid repeat launches are dropped, and every touch-down on a clickable view
 * plays a click sound at most every 70 ms.
 */
package com.example.musicgame;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class BaseActivity extends Activity {
    /**
     * Language the current context was built with; set in attachBaseContext and compared in
     * onResume.
     */
    private String langAtCreate = "zh";
    /**
     * True while a super start call runs. The framework's start overloads call one another, so
     * without this flag the nested call would fail its own throttle check as a same-target repeat.
     */
    private boolean inLaunch;
    private String lastLaunchKey = null;
    private long lastLaunchMs = 0;
    private AuroraBackgroundView aurora;
    private long lastClickSfxMs = 0;

    @Override protected void attachBaseContext(Context newBase){
        // Any stored value other than en, ja, ko, fr or es falls back to Simplified Chinese.
        String lang = Prefs.getString(newBase, "language", "zh");
        langAtCreate = lang;
        java.util.Locale locale = "en".equals(lang)? java.util.Locale.ENGLISH
                : ("ja".equals(lang)? java.util.Locale.JAPANESE
                : ("ko".equals(lang)? java.util.Locale.KOREAN
                : ("fr".equals(lang)? java.util.Locale.FRENCH
                : ("es".equals(lang)? new java.util.Locale("es") : java.util.Locale.SIMPLIFIED_CHINESE))));
        java.util.Locale.setDefault(locale);
        // The wrapped context carries the chosen locale, so resources resolve in that language
        // from the start.
        super.attachBaseContext(applyLocale(newBase, locale));
    }

    @Override protected void onCreate(Bundle savedInstanceState){ super.onCreate(savedInstanceState); applyOrientation(); }

    // 默认通过重建 Activity 应用配置变更来刷新文案；
    // 子类返回 true 时由 Activity 自行处理 configChanges，不再重建。
    protected boolean handlesConfigChanges() { return false; }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (handlesConfigChanges()) return; // 子类自行处理
        // recreate is skipped for screens already finishing or destroyed, and any error it throws
        // is swallowed.
        if (!isFinishing() && !isDestroyed()) {
            try { recreate(); } catch (Throwable ignored) {}
        }
    }

    /**
     * The background is installed after super so the layout root already exists as the first child
     * of the content frame.
     */
    @Override public void setContentView(int layoutResID){ super.setContentView(layoutResID); installAuroraBackground(); }
    @Override public void setContentView(View view){ super.setContentView(view); installAuroraBackground(); }

    // 全 App 动态渐变背景（可在子类覆写返回 false 以禁用）
    protected boolean useAuroraBackground(){ return true; }

    /**
     * Inserts the background view at index 0 of the content frame so it draws beneath the layout
     * root. A tag on the root stops a second install for the same root, and clearing the root's
     * background lets the animation show through.
     */
    private void installAuroraBackground(){
        if (!useAuroraBackground()) return;
        ViewGroup content = findViewById(android.R.id.content);
        if (content == null || content.getChildCount()==0) return;
        View root = content.getChildAt(0);
        if (root == null) return;
        // 防止重复安装
        if (root.getTag(R.id.tag_aurora_host)!=null) return;
        root.setTag(R.id.tag_aurora_host, Boolean.TRUE);
        root.setBackground(null); // 让动态背景透出
        aurora = new AuroraBackgroundView(this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        content.addView(aurora, 0, lp);
    }

    // 是否对所有按钮应用按压动效
    protected boolean usePressFx(){ return true; }
    @Override protected void onResume(){ super.onResume();
        String cur = Prefs.getString(this, "language", "zh");
        // Catches a language change made by another screen while this one was paused. It returns
        // right after recreate, so this instance skips the press-effect and background steps.
        if (!cur.equals(langAtCreate)) { langAtCreate = cur; recreate(); return; }
        // 安装按钮按压动效
        if (usePressFx()) { ViewGroup content = findViewById(android.R.id.content); if (content!=null) PressFx.install(content); }
        // Resumes the animation that onPause stopped.
        if (aurora!=null) aurora.setRunning(true);
    }

    // 防抖：避免短时间内多次重复点击同一入口造成重复打开
    private boolean throttleLaunch(Intent intent){
        return throttleLaunch(intent, 800);
    }
    /**
     * Returns true to block a launch. It blocks a repeat of the same target within the window, or
     * any launch within 120 ms of the last accepted one; only accepted launches update the state.
     * Accept A at 0 ms: A at 500 is blocked, B at 100 is blocked, and B at 200 is allowed.
     */
    private boolean throttleLaunch(Intent intent, long sameTargetWindowMs){
        if (intent == null) return false;
        ComponentName cn = intent.getComponent();
        // The key is the component name if set, else the action, else the intent's string form.
        String key = cn != null ? cn.flattenToString() : intent.getAction()!=null? intent.getAction() : intent.toString();
        long now = SystemClock.uptimeMillis();
        if (key.equals(lastLaunchKey) && now - lastLaunchMs < sameTargetWindowMs) return true;
        if (now - lastLaunchMs < 120) return true;
        lastLaunchKey = key; lastLaunchMs = now; return false;
    }
    @Override public void startActivity(Intent intent){ if (!inLaunch && throttleLaunch(intent)) return; inLaunch = true; try { super.startActivity(intent); } finally { inLaunch = false; } }
    /**
     * Always checks the throttle, even inside another launch, and tells the caller whether the
     * start went ahead.
     */
    protected boolean startActivityIfAllowed(Intent intent){ if (throttleLaunch(intent)) return false; inLaunch = true; try { super.startActivity(intent); } finally { inLaunch = false; } return true; }
    @Override public void startActivity(Intent intent, Bundle options){ if (!inLaunch && throttleLaunch(intent)) return; inLaunch = true; try { super.startActivity(intent, options); } finally { inLaunch = false; } }
    /**
     * Result launches use a shorter 400 ms same-target window.
     */
    @Override public void startActivityForResult(Intent intent, int requestCode){ if (!inLaunch && throttleLaunch(intent, 400)) return; inLaunch = true; try { super.startActivityForResult(intent, requestCode); } finally { inLaunch = false; } }
    @Override public void startActivityForResult(Intent intent, int requestCode, Bundle options){ if (!inLaunch && throttleLaunch(intent, 400)) return; inLaunch = true; try { super.startActivityForResult(intent, requestCode, options); } finally { inLaunch = false; } }

    @Override protected void onPause(){ if(aurora!=null) aurora.setRunning(false); super.onPause(); }

    /**
     * Every screen is locked to landscape, either way up, following the sensor; failures are
     * ignored.
     */
    private void applyOrientation(){ try { setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); } catch (Exception ignored) {} }

    // 全局点击音效（简单节流），避免连点太吵
    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only touch-down counts as a click; the 70 ms gate drops the sound for rapid taps.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            try {
                long now = android.os.SystemClock.uptimeMillis();
                if (now - lastClickSfxMs >= 70) { // 节流 70ms
                    lastClickSfxMs = now;
                    // 仅当触点落在可点击控件上时触发点击音
                    int[] loc = new int[2];
                    getWindow().getDecorView().getLocationOnScreen(loc);
                    // Raw screen coordinates are converted to coordinates relative to the decor
                    // view's on-screen position before the hit test.
                    android.view.View v = viewAt(getWindow().getDecorView(), (int) ev.getRawX() - loc[0], (int) ev.getRawY() - loc[1]);
                    if (v != null && v.isClickable()) Sfx.click(this);
                }
            } catch (Throwable ignored) {}
        }
        // The event is always passed on, whether or not a sound played or an error occurred.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Hit test by layout bounds, with edges inclusive; x and y are in the parent's coordinates and
     * are moved into the container's own (less its scroll) for its children. Children are tried
     * from the last index down, so later-added children win. If no child matches, the container
     * itself is returned.
     */
    private android.view.View viewAt(android.view.View v, int x, int y){
        if (v == null) return null;
        if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom()) return null;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                android.view.View c = g.getChildAt(i);
                android.view.View hit = viewAt(c, x - v.getLeft() + v.getScrollX(), y - v.getTop() + v.getScrollY());
                if (hit != null) return hit;
            }
        }
        return v;
    }

    /**
     * Copies the current configuration and sets both locale and layout direction, then returns a
     * context built from it.
     */
    private static Context applyLocale(Context context, java.util.Locale locale){
        Configuration cfg = new Configuration(context.getResources().getConfiguration());
        cfg.setLocale(locale);
        cfg.setLayoutDirection(locale);
        return context.createConfigurationContext(cfg);
    }
}

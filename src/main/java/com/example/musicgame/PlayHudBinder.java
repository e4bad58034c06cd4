/*
 * The shared in-play HUD and pause panel of the taiko, osu! and catch screens. bind finds the
 * view_play_hud and view_play_pause blocks in the activity (or inflates them over the content
 * frame), wires the pause button and the panel's buttons to the Host, applies the HUD mask from
 * Prefs and draws the first values. refresh redraws score, combo, stats and HP from the Host after
 * every judgement. The settings button opens PlaySettingsDialog through a Target over the Host.
 */
package com.example.musicgame;

import android.app.Activity;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class PlayHudBinder {

    /** What the HUD reads from and reports to the play screen. */
    public interface Host {
        float speed();
        void speed(float v);
        String speedPrefKey();
        /** Offset in seconds. */
        double offset();
        void offset(double v);
        boolean auto();
        void auto(boolean on);
        int score();
        int combo();
        /** 0..1 fraction. */
        double accuracy();
        AccuracyStats stats();
        String statText(int which);
        float hp();
        boolean lifeMode();
        boolean supportsStatChoice();
        void onPausePressed();
        void onResumePressed();
        void onRestartPressed();
        void onQuitPressed();
        /** 0 none / 1 DT / 2 HT. */
        int timeMod();
        void timeMod(int m);
        boolean isResultShowing();

        /** True when the play view draws the combo itself, so the HUD hides its own. */
        default boolean comboInCanvas() { return false; }
        default boolean supportsOsuJudgeMode() { return false; }
        default void osuJudgeMode(int m) {}
        default boolean supportsOsuDifficulty() { return false; }
        default float osuAr() { return 8f; }
        default float osuCs() { return 4f; }
        default float chartAr() { return 8f; }
        default float chartCs() { return 4f; }
        default float overrideAr() { return -1f; }
        default float overrideCs() { return -1f; }
        default void osuArCs(float ar, float cs) {}
        default boolean supportsCatcherSensitivity() { return false; }
        default void catcherSensitivity(float v) {}
    }

    private final Activity act;
    private final Host host;
    private final View hud;
    private final View pause;
    private final TextView score, combo, acc, stat2;
    private final HpBarView hpBar;
    private final Runnable refresher = this::refresh;

    private PlayHudBinder(Activity act, Host host) {
        this.act = act;
        this.host = host;
        hud = findOrInflate(act, R.id.hud, R.layout.view_play_hud);
        pause = findOrInflate(act, R.id.pauseOverlay, R.layout.view_play_pause);
        score = hud.findViewById(R.id.hudScore);
        combo = hud.findViewById(R.id.hudCombo);
        acc = hud.findViewById(R.id.hudAcc);
        stat2 = hud.findViewById(R.id.hudStat2);
        hpBar = hud.findViewById(R.id.hpBar);
    }

    /** Finds a block by its root id, or inflates its layout on top of the content frame. */
    static View findOrInflate(Activity act, int rootId, int layout) {
        View v = act.findViewById(rootId);
        if (v != null) return v;
        ViewGroup content = act.findViewById(android.R.id.content);
        v = LayoutInflater.from(act).inflate(layout, content, false);
        content.addView(v);
        return v;
    }

    public static PlayHudBinder bind(Activity act, Host host) {
        PlayHudBinder b = new PlayHudBinder(act, host);
        b.wire();
        return b;
    }

    private void wire() {
        click(hud, R.id.hudPause, v -> { if (!host.isResultShowing()) host.onPausePressed(); });
        click(pause, R.id.btnPlayResume, v -> host.onResumePressed());
        click(pause, R.id.btnPlayRestart, v -> host.onRestartPressed());
        click(pause, R.id.btnPlayQuit, v -> host.onQuitPressed());
        click(pause, R.id.btnPlaySettings, v -> PlaySettingsDialog.show(act, target));

        show(score, Prefs.hudOn(act, Prefs.HUD_SCORE));
        show(combo, Prefs.hudOn(act, Prefs.HUD_COMBO) && !host.comboInCanvas());
        show(acc, Prefs.hudOn(act, Prefs.HUD_STAT));
        show(stat2, Prefs.hudOn(act, Prefs.HUD_STAT));
        show(hpBar, Prefs.hudOn(act, Prefs.HUD_HP) && host.lifeMode());
        pause.setVisibility(View.GONE);
        hud.bringToFront();
        pause.bringToFront();
        refresh();
    }

    private static void click(View root, int id, View.OnClickListener l) {
        View v = root.findViewById(id);
        if (v != null) v.setOnClickListener(l);
    }

    private static void show(View v, boolean on) {
        if (v != null) v.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    /** Redraws the HUD from the Host; safe to call from any thread. */
    public void refresh() {
        if (Looper.myLooper() != Looper.getMainLooper()) { hud.removeCallbacks(refresher); hud.post(refresher); return; }
        if (score != null) score.setText(String.valueOf(host.score()));
        if (combo != null) {
            int c = host.combo();
            combo.setText(c > 1 ? act.getString(R.string.hud_combo, c) : "");
        }
        if (acc != null && Prefs.hudOn(act, Prefs.HUD_STAT)) {
            if (host.supportsStatChoice()) {
                int[] sel = AccuracyStats.selected(act);
                acc.setVisibility(sel.length == 0 ? View.GONE : View.VISIBLE);
                if (sel.length > 0) acc.setText(host.statText(sel[0]));
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i < sel.length; i++) {
                    if (i > 1) sb.append("   ");
                    sb.append(host.statText(sel[i]));
                }
                show(stat2, sb.length() > 0);
                if (stat2 != null) stat2.setText(sb.toString());
            } else {
                acc.setText(act.getString(R.string.hud_acc, String.format("%.1f%%", host.accuracy() * 100)));
                show(stat2, false);
            }
        }
        if (hpBar != null) hpBar.setHp(host.hp());
    }

    public void setPauseVisible(boolean on) {
        pause.setVisibility(on ? View.VISIBLE : View.GONE);
        if (on) pause.bringToFront();
    }

    public void hidePause() { setPauseVisible(false); }

    public boolean isPauseShowing() { return pause.getVisibility() == View.VISIBLE; }

    /** The settings dialog works on the Host; the HUD is redrawn after each change. */
    private final PlaySettingsDialog.Target target = new PlaySettingsDialog.Target() {
        @Override public float getSpeed() { return host.speed(); }
        @Override public void setSpeed(float v) { host.speed(v); }
        @Override public double getOffset() { return host.offset(); }
        @Override public void setOffset(double v) { host.offset(v); }
        @Override public String speedPrefKey() { return host.speedPrefKey(); }
        @Override public boolean supportsAuto() { return true; }
        @Override public boolean isAuto() { return host.auto(); }
        @Override public void setAuto(boolean v) { host.auto(v); }
        @Override public int timeMod() { return host.timeMod(); }
        @Override public void timeMod(int v) { host.timeMod(v); }
        @Override public boolean supportsStatChoice() { return host.supportsStatChoice(); }
        @Override public boolean supportsOsuJudgeMode() { return host.supportsOsuJudgeMode(); }
        @Override public void osuJudgeMode(int v) { host.osuJudgeMode(v); }
        @Override public boolean supportsCatcherSensitivity() { return host.supportsCatcherSensitivity(); }
        @Override public void catcherSensitivity(float v) { host.catcherSensitivity(v); }
        @Override public boolean supportsOsuDifficulty() { return host.supportsOsuDifficulty(); }
        @Override public float osuAr() { return host.osuAr(); }
        @Override public float osuCs() { return host.osuCs(); }
        @Override public float chartAr() { return host.chartAr(); }
        @Override public float chartCs() { return host.chartCs(); }
        @Override public float overrideAr() { return host.overrideAr(); }
        @Override public float overrideCs() { return host.overrideCs(); }
        @Override public void osuArCs(float ar, float cs) { host.osuArCs(ar, cs); }
    };
}

/*
 * Builds an AlertDialog of play settings in a scrolling vertical layout and connects each control
 * to a Target and to Prefs. Every control reads its starting value from the Target or from Prefs
 * when the dialog is built. Its listener then writes each change straight back, so there is no
 * save step and the close button only dismisses. Optional sections appear only when the matching
 * supportsXxx method returns true. The private helpers build the repeated widgets and the "label
 * value" text lines.
 */
package com.example.musicgame;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

/** 플레이 설정 대화상자를 한 곳에서 연다.
 *  값은 Prefs 에 즉시 저장된다. */
public final class PlaySettingsDialog {
    /**
     * ARGB text color shared by every value label, checkbox and section title in the dialog; hint
     * lines use their own grey value instead.
     */
    private static final int DIALOG_TEXT = 0xFF1B1B24;

    private PlaySettingsDialog() {}

    /** 설정 대화상자가 조작하는 대상. */
    public interface Target {
        /**
         * Speed is read once when the slider is built, and setSpeed then runs on every progress
         * change, because the speed listener does not check fromUser.
         */
        float getSpeed();
        void setSpeed(float v);

        /**
         * The dialog maps the offset in seconds onto a slider covering -2.00 to +2.00.
         */
        double getOffset();
        void setOffset(double v);

        /** 배속 저장 키 — 기본은 "speed". */
        default String speedPrefKey() { return "speed"; }

        // ── auto
        boolean supportsAuto();
        /**
         * These are consulted by the dialog only when supportsAuto is true, but toggleAuto calls
         * them without checking it.
         */
        boolean isAuto();
        void setAuto(boolean v);

        // ── 시간 모드 (0=없음/1=DT/2=HT)
        default int timeMod() { return 0; }
        /**
         * Called with 0, 1 or 2 by the time mode buttons, using the same numbering as
         * PlaybackRate.rateOf and labelOf; the default does nothing.
         */
        default void timeMod(int v) {}

        // ── 판정 정확도 표시 선택
        default boolean supportsStatChoice() { return false; }

        // ── osu!standard 판정 방식
        default boolean supportsOsuJudgeMode() { return false; }
        /**
         * Receives 0 or 1 from the judge mode buttons, right after the value is saved under
         * "osu_judge_mode".
         */
        default void osuJudgeMode(int v) {}

        // ── 캐처 감도 ("catch_sensitivity")
        default boolean supportsCatcherSensitivity() { return false; }
        /**
         * Receives values from 0.6 to 2.4 on every sensitivity slider change.
         */
        default void catcherSensitivity(float v) {}

        // ── osu!standard 난이도(AR/CS)
        default boolean supportsOsuDifficulty() { return false; }
        default float osuAr() { return 8f; }
        default float osuCs() { return 4f; }
        /**
         * Used as the slider start value when no override is set, and again by the follow-chart
         * button.
         */
        default float chartAr() { return 8f; }        // 보면추종 기본값(맵)
        default float chartCs() { return 4f; }
        /**
         * show treats any negative value as unset and falls back to chartAr or chartCs.
         */
        default float overrideAr() { return -1f; }    // 오버라이드(<0 = 미설정)
        default float overrideCs() { return -1f; }
        /**
         * Always receives the current pair after a user drag; the follow-chart button passes (-1,
         * -1) to clear both.
         */
        default void osuArCs(float ar, float cs) {}
    }

    /** 단순 상태 보관용 기본 구현. supportsXxx 는 모두 false. */
    public static class SimpleTarget implements Target {
        /**
         * Plain state holder whose setters just store the value; because supportsAuto is false,
         * the dialog never shows the auto checkbox for it.
         */
        public float speed = 1f;
        public double offset = 0;
        public boolean auto = false;
        @Override public float getSpeed() { return speed; }
        @Override public void setSpeed(float v) { speed = v; }
        @Override public double getOffset() { return offset; }
        @Override public void setOffset(double v) { offset = v; }
        @Override public boolean supportsAuto() { return false; }
        @Override public boolean isAuto() { return auto; }
        @Override public void setAuto(boolean v) { auto = v; }
    }

    /** 플레이 설정 대화상자를 띄운다. */
    public static void show(Activity act, Target t) {
        // Scale factor from dp to pixels, e.g. 24 dp at density 2.0 gives 48 px of padding.
        float dens = act.getResources().getDisplayMetrics().density;
        android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(act);
        b.setTitle(R.string.play_settings);

        LinearLayout lay = new LinearLayout(act);
        lay.setOrientation(LinearLayout.VERTICAL);
        lay.setPadding((int) (24 * dens), (int) (16 * dens), (int) (24 * dens), (int) (8 * dens));

        // ── 배속
        TextView speedLabel = new TextView(act);
        speedLabel.setTextColor(DIALOG_TEXT);
        final android.app.Activity a = act;
        lay.addView(speedLabel);
        SeekBar speedSb = new SeekBar(act);
        // Progress p maps to speed 0.4 + p/100, so 0..460 covers 0.40x to 5.00x in 0.01 steps;
        // speed 1.0 gives progress 60.
        speedSb.setMax(460);
        // The progress is set before the listener is attached, so building the dialog does not
        // save anything.
        speedSb.setProgress(Math.round((t.getSpeed() - 0.4f) * 100));
        speedLabel.setText(label(a, R.string.speed, String.format("%.2fx", t.getSpeed())));
        speedSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean u) {
                float v = 0.4f + p / 100f;
                t.setSpeed(v);
                // The key comes from the Target, so different targets can store speed under
                // different Prefs keys.
                Prefs.setFloat(a, t.speedPrefKey(), v);
                speedLabel.setText(label(a, R.string.speed, String.format("%.2fx", v)));
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        lay.addView(speedSb);

        // ── 오프셋
        TextView offLabel = new TextView(act);
        offLabel.setTextColor(DIALOG_TEXT);
        offLabel.setPadding(0, (int) (16 * dens), 0, 0);
        lay.addView(offLabel);
        SeekBar offSb = new SeekBar(act);
        // Progress p maps to -2.0 + p/100 seconds; an offset of 0.25 s gives progress 225.
        offSb.setMax(400);
        offSb.setProgress((int) Math.round((t.getOffset() + 2.0) * 100));
        offLabel.setText(label(a, R.string.offset, String.format("%.2fs", t.getOffset())));
        offSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean u) {
                double v = -2.0 + p / 100.0;
                t.setOffset(v);
                // Unlike speed, the offset is always stored under the fixed key "offset", narrowed
                // to float.
                Prefs.setFloat(a, "offset", (float) v);
                offLabel.setText(label(a, R.string.offset, String.format("%.2fs", v)));
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        lay.addView(offSb);

        // ── 타격음 지연 (즉시 저장)
        TextView sfxLabel = new TextView(act);
        sfxLabel.setTextColor(DIALOG_TEXT);
        sfxLabel.setPadding(0, (int) (16 * dens), 0, 0);
        lay.addView(sfxLabel);
        SeekBar sfxSb = new SeekBar(act);
        sfxSb.setMax(300);
        // The delay comes only from Prefs, not from the Target, and is clamped to the slider's
        // 0..300 range for display; the clamped value is written back only once the user drags.
        int sfxVal = Prefs.getInt(a, "sfx_delay", 0);
        if (sfxVal < 0) sfxVal = 0; if (sfxVal > 300) sfxVal = 300;   // 0~300 범위로 보정
        sfxSb.setProgress(sfxVal);
        sfxLabel.setText(label(a, R.string.sfx_delay, sfxVal + "ms"));
        sfxSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean u) {
                // Only user drags are saved; programmatic progress changes leave Prefs untouched.
                if (!u) return;
                Prefs.setInt(a, "sfx_delay", p);
                sfxLabel.setText(label(a, R.string.sfx_delay, p + "ms"));
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        lay.addView(sfxSb);

        // ── osu!standard 난이도 (AR/CS)
        //   초기값은 오버라이드(<0 이면 맵 값)이며, 슬라이더 변경은 즉시 적용된다.
        if (t.supportsOsuDifficulty()) {
            // The array holds the mutable pair for the lambdas and listeners, so both sliders and
            // the follow-chart button always work on and pass the same current AR and CS.
            final float[] oc = {t.overrideAr(), t.overrideCs()};   // [ar, cs] 오버라이드(mutable)
            TextView arLabel = new TextView(act); arLabel.setTextColor(DIALOG_TEXT);
            arLabel.setPadding(0, (int) (16 * dens), 0, 0); lay.addView(arLabel);
            // The slider covers 0.0 to 10.0 in 0.1 steps, with progress = round(value*10); for
            // example, AR 9.3 gives 93.
            SeekBar arSb = new SeekBar(act); arSb.setMax(100);
            float arInit = oc[0] >= 0 ? oc[0] : t.chartAr();
            arSb.setProgress(Math.round(arInit * 10f));
            arLabel.setText(arText(a, oc[0], arInit));
            arSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar s, int p, boolean u) {
                    // This guard matters because the follow-chart button calls setProgress;
                    // without it, that call would turn the chart value back into an override.
                    if (!u) return;
                    // Any drag makes the AR an override, so the label gains the asterisk because
                    // oc[0] is then >= 0.
                    oc[0] = p / 10f;
                    t.osuArCs(oc[0], oc[1]);
                    arLabel.setText(arText(a, oc[0], oc[0]));
                }
                @Override public void onStartTrackingTouch(SeekBar s) {} @Override public void onStopTrackingTouch(SeekBar s) {} });
            lay.addView(arSb);

            TextView csLabel = new TextView(act); csLabel.setTextColor(DIALOG_TEXT);
            // Uses less top padding than the other sections, so CS sits closer to AR.
            csLabel.setPadding(0, (int) (10 * dens), 0, 0); lay.addView(csLabel);
            SeekBar csSb = new SeekBar(act); csSb.setMax(100);
            float csInit = oc[1] >= 0 ? oc[1] : t.chartCs();
            csSb.setProgress(Math.round(csInit * 10f));
            csLabel.setText(csText(a, oc[1], csInit));
            csSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar s, int p, boolean u) {
                    if (!u) return;
                    oc[1] = p / 10f;
                    t.osuArCs(oc[0], oc[1]);
                    csLabel.setText(csText(a, oc[1], oc[1]));
                }
                @Override public void onStartTrackingTouch(SeekBar s) {} @Override public void onStopTrackingTouch(SeekBar s) {} });
            lay.addView(csSb);

            // smallButton's weighted zero-width params only suit a horizontal row, so they are
            // replaced with WRAP_CONTENT width and a 36 dp height.
            android.widget.Button acFollow = smallButton(a, act.getString(R.string.osu_diff_follow_chart), dens);
            LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, (int) (36 * dens)); flp.topMargin = (int) (8 * dens);
            acFollow.setLayoutParams(flp);
            acFollow.setOnClickListener(v -> {
                // Both overrides are cleared first, and the sliders are then moved to the chart
                // values; the fromUser guards keep those setProgress calls from saving anything.
                oc[0] = -1f; oc[1] = -1f; t.osuArCs(-1f, -1f);
                arSb.setProgress(Math.round(t.chartAr() * 10f)); csSb.setProgress(Math.round(t.chartCs() * 10f));
                arLabel.setText(arText(a, -1f, t.chartAr())); csLabel.setText(csText(a, -1f, t.chartCs()));
            });
            lay.addView(acFollow);

            // AR/CS 설명
            TextView arHint = new TextView(act);
            arHint.setText(R.string.osu_ar_desc);
            arHint.setTextColor(0xFF6B7280); arHint.setTextSize(11);
            lay.addView(arHint);
            TextView csHint = new TextView(act);
            csHint.setText(R.string.osu_cs_desc);
            csHint.setTextColor(0xFF6B7280); csHint.setTextSize(11);
            lay.addView(csHint);
        }

        // ── 시간 모드 (없음/DT/HT)
        TextView modLabel = new TextView(act);
        modLabel.setTextColor(DIALOG_TEXT);
        modLabel.setPadding(0, (int) (16 * dens), 0, 0);
        // labelOf turns 0, 1 and 2 into the none, DT and HT labels.
        modLabel.setText(label(a, R.string.time_mod, PlaybackRate.labelOf(a, t.timeMod())));
        lay.addView(modLabel);
        LinearLayout modRow = new LinearLayout(a);
        modRow.setOrientation(LinearLayout.HORIZONTAL);
        // The array index is the mode number stored and passed on, so this order must stay 0 =
        // none, 1 = DT, 2 = HT.
        String[] modNames = {a.getString(R.string.mod_none), a.getString(R.string.mod_dt), a.getString(R.string.mod_ht)};
        for (int i = 0; i < modNames.length; i++) {
            final int mod = i;
            android.widget.Button b2 = new android.widget.Button(a);
            b2.setText(modNames[i]);
            b2.setTextSize(12);
            b2.setAllCaps(false);
            b2.setMinWidth(0); b2.setMinHeight(0);
            // Zero width with weight 1 splits the row into three equal buttons.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, (int) (40 * dens), 1f);
            lp.setMargins(0, 0, (int) (4 * dens), 0);
            b2.setLayoutParams(lp);
            // The Target is updated first, then "time_mod" is stored for
            // PlaybackRate.modFromPrefs; only the label shows which mode is chosen.
            b2.setOnClickListener(v -> {
                t.timeMod(mod);
                Prefs.setInt(a, "time_mod", mod);
                modLabel.setText(label(a, R.string.time_mod, PlaybackRate.labelOf(a, mod)));
            });
            modRow.addView(b2);
        }
        lay.addView(modRow);

        // ── auto
        if (t.supportsAuto()) {
            CheckBox cb = new CheckBox(act);
            cb.setText(R.string.auto_play);
            cb.setTextColor(DIALOG_TEXT);
            cb.setChecked(t.isAuto());
            cb.setPadding(0, (int) (16 * dens), 0, 0);
            // Auto goes only to the Target and is not written to Prefs here.
            cb.setOnCheckedChangeListener((b1, checked) -> t.setAuto(checked));
            lay.addView(cb);
        }

        // ── 판정 정확도 표시 선택
        if (t.supportsStatChoice()) {
            addLabel(lay, act, R.string.stat_display, dens);
            // Keys 0 to 2 are passed to AccuracyStats for the label, the initial check state and
            // the toggle.
            int[] keys = {AccuracyStats.SHOW_ACC, AccuracyStats.SHOW_UR, AccuracyStats.SHOW_AVG_OFFSET};
            for (int k : keys) {
                final int key = k;
                android.widget.CheckBox cb = new android.widget.CheckBox(act);
                cb.setText(act.getString(AccuracyStats.labelRes(k)));
                cb.setTextColor(DIALOG_TEXT);
                cb.setTextSize(14);
                cb.setChecked(AccuracyStats.on(act, k));
                // The checked flag is ignored; only the key is handed to AccuracyStats.toggle.
                cb.setOnCheckedChangeListener((b1, on) -> AccuracyStats.toggle(act, key));
                lay.addView(cb);
            }
        }

        // ── osu!standard 판정 방식
        if (t.supportsOsuJudgeMode()) {
            addLabel(lay, act, R.string.osu_judge_mode, dens);
            LinearLayout jmRow = new LinearLayout(a);
            jmRow.setOrientation(LinearLayout.HORIZONTAL);
            int[] modes = {0 /*분리*/, 1};
            // If nothing is stored, mode 1 is shown as current; index 0 gets the separated label
            // and index 1 the direct label.
            int curMode = Prefs.getInt(a, "osu_judge_mode", 1);
            for (int i = 0; i < modes.length; i++) {
                int m = modes[i];
                Button jb = smallButton(a, act.getString(i == 0 ? R.string.osu_judge_separated : R.string.osu_judge_direct), dens);
                jb.setSelected(m == curMode);
                if (m == curMode) jb.setTypeface(null, Typeface.BOLD);
                final int fm = m, fi = i;
                // The click saves the mode, notifies the Target, then restyles every child of the
                // row so only the clicked one is selected and bold; the cast holds because the row
                // contains only these buttons.
                jb.setOnClickListener(v -> {
                    Prefs.setInt(a, "osu_judge_mode", fm);
                    t.osuJudgeMode(fm);
                    for (int j = 0; j < jmRow.getChildCount(); j++) {
                        TextView c = (TextView) jmRow.getChildAt(j);
                        c.setSelected(j == fi); c.setTypeface(null, j == fi ? Typeface.BOLD : Typeface.NORMAL);
                    }
                });
                jmRow.addView(jb);
            }
            lay.addView(jmRow);
            TextView jmHint = new TextView(act);
            jmHint.setText(R.string.osu_judge_hint);
            jmHint.setTextColor(0xFF6B7280); jmHint.setTextSize(11);
            jmHint.setPadding(0, (int) (4 * dens), 0, 0);
            lay.addView(jmHint);
        }

        // ── 캐처 감도, 즉시 적용·저장
        if (t.supportsCatcherSensitivity()) {
            final TextView sensLabel = new TextView(act);
            sensLabel.setTextColor(DIALOG_TEXT);
            sensLabel.setPadding(0, (int) (16 * dens), 0, 0);
            lay.addView(sensLabel);
            final SeekBar sensSb = new SeekBar(act);
            // Progress p maps to 0.6 + p/100; a stored value of 1.0 gives progress 40.
            sensSb.setMax(180);   // 0.60x ~ 2.40x
            // The start value comes from Prefs rather than the Target, while the listener writes
            // to both.
            float sv = Prefs.getFloat(a, "catch_sensitivity", 1f);
            sensSb.setProgress(Math.round((sv - 0.6f) * 100));
            sensLabel.setText(label(a, R.string.catch_sensitivity, String.format("%.2fx", sv)));
            sensSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar sb, int p, boolean u) {
                    float v = 0.6f + p / 100f;
                    t.catcherSensitivity(v);
                    Prefs.setFloat(a, "catch_sensitivity", v);
                    sensLabel.setText(label(a, R.string.catch_sensitivity, String.format("%.2fx", v)));
                }
                @Override public void onStartTrackingTouch(SeekBar sb) {}
                @Override public void onStopTrackingTouch(SeekBar sb) {}
            });
            lay.addView(sensSb);
        }

        TextView hint = new TextView(act);
        hint.setText(R.string.play_settings_hint);
        hint.setTextColor(0xFF6B7280);
        hint.setTextSize(11);
        hint.setPadding(0, (int) (12 * dens), 0, 0);
        lay.addView(hint);

        ScrollView sv = new ScrollView(act);
        sv.setFillViewport(true);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the content fills the width and scrolls
        // when it is taller than the dialog.
        sv.addView(lay, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        b.setView(sv);
        // A null listener just dismisses, since every value has already been applied.
        b.setPositiveButton(R.string.dialog_close, null);
        b.show();
    }

    /** AR/CS 라벨. 오버라이드 중(ov >= 0)이면 * 표식을 붙인다. */
    private static String arText(android.content.Context c, float ov, float effective) {
        // Locale.US keeps '.' as the decimal separator for AR, e.g. "8.0"; the other labels use
        // the default locale.
        String body = label(c, R.string.osu_ar, String.format(java.util.Locale.US, "%.1f", effective));
        return ov >= 0 ? body + "  *" : body;
    }
    /**
     * Same as arText, but using the CS title resource.
     */
    private static String csText(android.content.Context c, float ov, float effective) {
        String body = label(c, R.string.osu_cs, String.format(java.util.Locale.US, "%.1f", effective));
        return ov >= 0 ? body + "  *" : body;
    }

    /** 대화상자 안 섹션 제목 한 줄(라벨). */
    private static void addLabel(LinearLayout lay, android.content.Context c, int resId, float dens) {
        TextView tv = new TextView(c);
        tv.setText(resId);
        tv.setTextColor(DIALOG_TEXT);
        tv.setPadding(0, (int) (16 * dens), 0, 0);
        lay.addView(tv);
    }

    /** 대화상자 안 작은 버튼. */
    static android.widget.Button smallButton(android.content.Context c, String text, float dens) {
        android.widget.Button b = new android.widget.Button(c);
        b.setText(text);
        b.setTextSize(12);
        b.setAllCaps(false);
        b.setMinWidth(0); b.setMinHeight(0);
        // Zero width with weight 1 shares a horizontal row equally; callers placing the button in
        // a vertical layout must replace these params.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, (int) (40 * dens), 1f);
        lp.setMargins(0, 0, (int) (4 * dens), 0);
        b.setLayoutParams(lp);
        return b;
    }

    /** "라벨  값" 한 줄 — 구분은 두 칸 띄어쓰기(모든 행 동일). */
    private static String label(android.content.Context c, int resId, String value) {
        // Every row uses the same two-space separator, e.g. "Offset  0.25s".
        return c.getString(resId) + "  " + value;
    }

    /** 현재 auto 상태를 뒤집고 새 값을 돌려준다. */
    public static boolean toggleAuto(Target t) { boolean v = !t.isAuto(); t.setAuto(v); return v; }

    /** 빈 View 를 만든다. */
    public static View noopView(Context c) { return new View(c); }
}

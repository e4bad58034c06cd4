/*
 * Global settings, built in code (there is no layout) in the style of PlaySettingsDialog: one
 * scrolling column of sliders, check boxes and button rows in three sections (gameplay, audio,
 * interface). Each control starts from the stored value and writes every change straight to
 * Prefs, under the key and in the type its reader uses, so there is no save step. A language
 * change is applied to the app and this screen at once; other screens follow through
 * BaseActivity.onResume. The last button opens MoreActivity.
 */
package com.example.musicgame;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.IntConsumer;

/**
 * Controls appear in the order the helper calls run in onCreate, because each helper appends to
 * lay. Moving a call moves its control on screen.
 */
public class SettingsActivity extends BaseActivity {
    /**
     * TEXT colours titles, section headings, labels and check boxes. HINT colours the small
     * explanatory lines added by hint.
     */
    private static final int TEXT = 0xFF1B1B24;
    private static final int HINT = 0xFF6B7280;

    /**
     * The one vertical column that every helper appends to. It must exist before any helper runs.
     */
    private LinearLayout lay;
    /**
     * Display density set at the top of onCreate. Paddings multiply dp values by it, so 24 dp
     * becomes 48 px when the density is 2.
     */
    private float dens;

    /** A check box's new state. */
    private interface BoolConsumer { void accept(boolean on); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dens = getResources().getDisplayMetrics().density;
        lay = new LinearLayout(this);
        lay.setOrientation(LinearLayout.VERTICAL);
        lay.setPadding((int) (24 * dens), (int) (16 * dens), (int) (24 * dens), (int) (16 * dens));

        TextView title = text(getString(R.string.settings_title), TEXT);
        title.setTextSize(22);
        lay.addView(title);

        // ── gameplay
        section(R.string.setting_sec_gameplay);
        // Running 0.4 to 5 in 0.01 steps gives the SeekBar round(4.6 / 0.01) = 460 positions.
        floatSlider(getString(R.string.speed_key_slide), Prefs.KEY_SPEED, 0.4f, 5f, 0.01f, 1f, v -> fmt("%.2fx", v));
        // The key/slide speed is read once here and used as the default for each mode speed with
        // no value of its own. Moving the slider above does not change these defaults until the
        // screen is rebuilt.
        float base = Prefs.getFloat(this, Prefs.KEY_SPEED, 1f);
        int[] modeNames = {R.string.taiko_mode, R.string.osu_mode, R.string.catch_mode};
        for (int i = 0; i < 3; i++) {
            // 2 + i gives play modes 2, 3 and 4, which follow the modeNames order of taiko, osu!
            // and catch.
            floatSlider(getString(R.string.speed) + " · " + getString(modeNames[i]), Prefs.speedKeyOf(2 + i),
                    0.4f, 5f, 0.01f, base, v -> fmt("%.2fx", v));
        }
        // The offset is stored in seconds, from -2 to 2, giving 400 positions with 0 as the
        // default.
        floatSlider(getString(R.string.offset), Prefs.KEY_OFFSET, -2f, 2f, 0.01f, 0f, v -> fmt("%.2fs", v));
        // Positions match the label order below. A stored value not in the list highlights index
        // 0.
        String[] judges = {"easy", "normal", "hard"};
        choice(R.string.judge, new int[]{R.string.judge_easy, R.string.judge_normal, R.string.judge_hard},
                indexOf(judges, Prefs.getString(this, Prefs.KEY_JUDGE, "normal")),
                i -> Prefs.setString(this, Prefs.KEY_JUDGE, judges[i]));
        // Tempo values in button order. The matching loop finds the stored float within 0.01,
        // which absorbs float error. If nothing matches, tempoAt stays 2, the 1x button: a stored
        // 0.9 highlights normal.
        float[] tempos = {0.5f, 0.75f, 1f, 1.25f};
        float tempo = Prefs.getFloat(this, Prefs.KEY_TEMPO, 1f);
        int tempoAt = 2;
        for (int i = 0; i < tempos.length; i++) if (Math.abs(tempos[i] - tempo) < 0.01f) tempoAt = i;
        choice(R.string.tempo, new int[]{R.string.tempo_practice, R.string.tempo_slow, R.string.tempo_normal, R.string.tempo_fast},
                tempoAt, i -> Prefs.setFloat(this, Prefs.KEY_TEMPO, tempos[i]));
        // The width is stored as a factor and shown as a percent, so 0.85 reads "85%". The slant
        // default 0.354 reads "35%".
        floatSlider(getString(R.string.track_width), Prefs.KEY_WIDTH, 0.5f, 1.2f, 0.01f, 1f, SettingsActivity::percent);
        floatSlider(getString(R.string.track_slant), Prefs.KEY_SLANT, 0.1f, 1f, 0.01f, 0.354f, SettingsActivity::percent);
        boolCheck(R.string.mirror_mode, R.string.mirror_mode_desc, Prefs.KEY_MIRROR, false);
        boolCheck(R.string.hidden_mode, R.string.hidden_mode_desc, Prefs.KEY_HIDDEN, false);
        boolCheck(R.string.upside_down, R.string.upside_down_desc, Prefs.KEY_UPSIDE_DOWN, false);
        boolCheck(R.string.life_mode, R.string.life_mode_desc, Prefs.KEY_LIFE_MODE, false);
        boolCheck(R.string.auto_mode, R.string.auto_mode_desc, Prefs.KEY_AUTO, false);
        // The shield amount is stored as 0 to 1 and shown as a percent.
        floatSlider(getString(R.string.shield), Prefs.KEY_SHIELD, 0f, 1f, 0.01f, 0f, SettingsActivity::percent);
        floatSlider(getString(R.string.slide_key_size), Prefs.KEY_SLIDE_KEY_SIZE, 0.5f, 2f, 0.01f, 1f, v -> fmt("%.2fx", v));
        hint(R.string.slide_key_size_hint);
        boolCheck(R.string.double_tap_pause, R.string.double_tap_pause_hint, Prefs.KEY_DOUBLE_TAP_PAUSE, false);
        floatSlider(getString(R.string.catch_sensitivity), Prefs.KEY_CATCH_SENS, 0.6f, 2.4f, 0.01f, 1f, v -> fmt("%.2fx", v));
        // osu!: practice 0 normal / 1 auto-aim / 2 relax-overlay (OsuPlayView), judge mode 0/1.
        choice(R.string.osu_practice, new int[]{R.string.osu_practice_normal, R.string.osu_practice_ap, R.string.osu_practice_rx},
                Prefs.getInt(this, Prefs.KEY_OSU_PRACTICE, 0), i -> Prefs.setInt(this, Prefs.KEY_OSU_PRACTICE, i));
        // The stored int is both the highlighted button index and the value written, so the button
        // order fixes the stored numbers.
        choice(R.string.osu_judge_mode, new int[]{R.string.osu_judge_separated, R.string.osu_judge_direct},
                Prefs.getInt(this, Prefs.KEY_OSU_JUDGE, Prefs.OSU_JUDGE_DIRECT), i -> Prefs.setInt(this, Prefs.KEY_OSU_JUDGE, i));
        // AR/CS/OD overrides: the leftmost step stores -1, which OsuActivity reads as "follow the chart".
        int[] diffNames = {R.string.osu_ar, R.string.osu_cs, R.string.osu_od};
        // diffKeys pairs by index with diffNames.
        String[] diffKeys = {Prefs.KEY_OSU_AR, Prefs.KEY_OSU_CS, Prefs.KEY_OSU_OD};
        for (int i = 0; i < 3; i++) {
            // key is copied into a per-iteration local so each write lambda keeps its own key.
            String key = diffKeys[i];
            // From -0.1 to 10 in 0.1 steps gives 101 positions, and position 0 (-0.1) is the only
            // negative value. A stored -1 maps to round((-1 + 0.1) / 0.1) = -9, which clamps to 0,
            // so "follow chart" is shown.
            slider(getString(diffNames[i]), -0.1f, 10f, 0.1f, Prefs.getFloat(this, key, -1f),
                    v -> v < 0 ? getString(R.string.osu_diff_follow_chart) : String.format(Locale.US, "%.1f", v),
                    v -> Prefs.setFloat(this, key, v < 0 ? -1f : (float) v));
        }

        // ── audio
        section(R.string.setting_sec_audio);
        floatSlider(getString(R.string.music_volume), Prefs.KEY_MUSIC_VOL, 0f, 1f, 0.01f, 1f, SettingsActivity::percent);
        floatSlider(getString(R.string.sfx_volume), Prefs.KEY_SFX_VOL, 0f, 1f, 0.01f, 0.7f, SettingsActivity::percent);
        // The delay is stored as whole milliseconds from 0 to 300. The stored int is widened to
        // float for the start position, and each new value is rounded back to an int.
        slider(getString(R.string.sfx_delay), 0f, 300f, 1f, Prefs.getInt(this, Prefs.KEY_SFX_DELAY, 0),
                v -> Math.round(v) + "ms", v -> Prefs.setInt(this, Prefs.KEY_SFX_DELAY, (int) Math.round(v)));
        hint(R.string.sfx_delay_desc);
        // hit_sfx: 1 default, 2 crisp, 3 punch (Sfx).
        choice(R.string.hit_sfx, new int[]{R.string.hit_sfx_default, R.string.hit_sfx_crisp, R.string.hit_sfx_punch},
                Prefs.getInt(this, Prefs.KEY_HIT_SFX, 1) - 1, i -> Prefs.setInt(this, Prefs.KEY_HIT_SFX, i + 1));
        // Passing hintRes 0 makes boolCheck add no hint line.
        boolCheck(R.string.ui_sound, 0, Prefs.KEY_UI_SOUND, true);

        // ── interface
        section(R.string.setting_sec_ui);
        // Language codes in the same order as the labels. "zh" is the default when nothing is
        // stored.
        String[] langs = {"zh", "en", "ja", "ko", "fr", "es"};
        choice(R.string.language, new int[]{R.string.language_zh, R.string.language_en, R.string.language_ja,
                        R.string.language_ko, R.string.language_fr, R.string.language_es},
                indexOf(langs, Prefs.getString(this, Prefs.KEY_LANGUAGE, "zh")), i -> {
                    // choice calls pick even for the button already selected. This early return
                    // keeps a tap on the current language from rebuilding the screen.
                    if (langs[i].equals(Prefs.getString(this, Prefs.KEY_LANGUAGE, "zh"))) return;
                    // The code is stored, then applied app-wide, then recreate runs onCreate
                    // again, so every string on this screen is fetched in the new language.
                    Prefs.setString(this, Prefs.KEY_LANGUAGE, langs[i]);
                    ((App) getApplication()).applyLanguage();
                    recreate();
                });
        // The layout codes "h" and "v" pair by index with the two labels.
        String[] layouts = {"h", "v"};
        choice(R.string.main_layout, new int[]{R.string.layout_horizontal, R.string.layout_vertical},
                indexOf(layouts, Prefs.getString(this, Prefs.KEY_MAIN_LAYOUT, "h")),
                i -> Prefs.setString(this, Prefs.KEY_MAIN_LAYOUT, layouts[i]));
        boolCheck(R.string.show_fps, 0, Prefs.KEY_SHOW_FPS, false);
        boolCheck(R.string.simplify_fx, R.string.simplify_fx_hint, Prefs.KEY_SIMPLIFY_FX, false);
        boolCheck(R.string.colorblind_mode, R.string.colorblind_hint, Prefs.KEY_COLORBLIND, false);
        // Colour sets as GameView and DemoRenderer number them: 0 blue, 1 purple, 2 gold.
        choice(R.string.color_preset, new int[]{R.string.preset_blue, R.string.preset_purple, R.string.preset_gold},
                Prefs.getInt(this, Prefs.KEY_COLOR_SET, 0), i -> Prefs.setInt(this, Prefs.KEY_COLOR_SET, i));
        // CoverLoader.blur shrinks the background by 1 + radius; 0 keeps it sharp.
        floatSlider(getString(R.string.bg_blur), Prefs.KEY_BG_BLUR, 0f, 20f, 1f, 0f, v -> String.valueOf(Math.round(v)));
        // The label heads the HUD check boxes that follow.
        addLabel(getString(R.string.hud_elements));
        // hudBits and hudNames pair by index. Each check box toggles one bit of the stored HUD
        // mask.
        int[] hudBits = {Prefs.HUD_SCORE, Prefs.HUD_COMBO, Prefs.HUD_STAT, Prefs.HUD_HP, Prefs.HUD_INFO, Prefs.HUD_CHART};
        int[] hudNames = {R.string.hud_show_score, R.string.hud_show_combo, R.string.hud_show_stat,
                R.string.hud_show_hp, R.string.hud_show_info, R.string.hud_show_chart};
        for (int i = 0; i < hudBits.length; i++) {
            int bit = hudBits[i];
            // The mask is read again at toggle time, not captured, so several toggles combine. If
            // the mask is 7 and a box for bit 2 is unchecked, 7 & ~2 = 5 is written.
            check(getString(hudNames[i]), (Prefs.hudMask(this) & bit) != 0, on -> {
                int m = Prefs.hudMask(this);
                Prefs.setInt(this, Prefs.KEY_HUD_MASK, on ? m | bit : m & ~bit);
            });
        }

        Button more = new Button(this);
        more.setText(R.string.settings_more);
        more.setAllCaps(false);
        more.setOnClickListener(v -> startActivity(new Intent(this, MoreActivity.class)));
        lay.addView(more);
        Button back = new Button(this);
        back.setText(R.string.back);
        back.setAllCaps(false);
        back.setOnClickListener(v -> finish());
        lay.addView(back);

        // The whole column is wrapped in a ScrollView so it can scroll past the screen height.
        ScrollView sv = new ScrollView(this);
        sv.addView(lay);
        setContentView(sv);
    }

    /**
     * Locale.US keeps '.' as the decimal mark in every language, so 1.5 with "%.2fx" gives
     * "1.50x".
     */
    private static String fmt(String f, double v) { return String.format(Locale.US, f, v); }
    /**
     * The fraction is rounded to a whole percent: 0.354 gives "35%".
     */
    private static String percent(double v) { return Math.round(v * 100) + "%"; }

    /**
     * Gives the position of v in values. A missing or null v gives 0.
     */
    private static int indexOf(String[] values, String v) {
        for (int i = 0; i < values.length; i++) if (values[i].equals(v)) return i;
        return 0;
    }

    private TextView text(String s, int color) {
        TextView tv = new TextView(this);
        tv.setText(s);
        tv.setTextColor(color);
        return tv;
    }

    /**
     * A section heading is bold 18sp with 24 dp of space above it.
     */
    private void section(int resId) {
        TextView tv = text(getString(resId), TEXT);
        tv.setTextSize(18);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setPadding(0, (int) (24 * dens), 0, 0);
        lay.addView(tv);
    }

    /**
     * The label is returned so slider can rewrite its text as the value changes.
     */
    private TextView addLabel(String s) {
        TextView tv = text(s, TEXT);
        tv.setPadding(0, (int) (16 * dens), 0, 0);
        lay.addView(tv);
        return tv;
    }

    /**
     * Hints are small grey lines placed under the control they explain.
     */
    private void hint(int resId) {
        TextView tv = text(getString(resId), HINT);
        tv.setTextSize(11);
        lay.addView(tv);
    }

    /**
     * Reads the stored float with def as the default, and each change is cast back to float under
     * the same key.
     */
    private void floatSlider(String label, String key, float min, float max, float step, float def, DoubleFunction<String> show) {
        slider(label, min, max, step, Prefs.getFloat(this, key, def), show, v -> Prefs.setFloat(this, key, (float) v));
    }

    /**
     * Progress p stands for min + p·step. The start position is set before the listener, so only
     * a change writes; each change writes at once.
     */
    private void slider(String label, float min, float max, float step, float cur, DoubleFunction<String> show, DoubleConsumer write) {
        TextView tv = addLabel(label + "  " + show.apply(cur));
        SeekBar sb = new SeekBar(this);
        // The number of positions is the range divided by the step, rounded. For example, 0 to 20
        // in steps of 1 gives 20.
        int steps = Math.round((max - min) / step);
        sb.setMax(steps);
        // A stored value outside the range is clamped to the nearest end, so the bar never starts
        // out of bounds.
        sb.setProgress(Math.max(0, Math.min(steps, Math.round((cur - min) / step))));
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean u) {
                // min and step are floats, so min + p·step picks up binary error. Rounding to
                // three decimals turns 0.4 + 37·0.01 back into exactly 0.77 before it is stored
                // and shown.
                double v = Math.round((min + p * (double) step) * 1000) / 1000.0;
                // This writes whether the user or code moved the bar, because the fromUser flag u
                // is not checked.
                write.accept(v);
                tv.setText(label + "  " + show.apply(v));
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        lay.addView(sb);
    }

    /**
     * A hintRes of 0 means no hint line is added under the check box.
     */
    private void boolCheck(int labelRes, int hintRes, String key, boolean def) {
        check(getString(labelRes), Prefs.getBoolean(this, key, def), on -> Prefs.setBoolean(this, key, on));
        if (hintRes != 0) hint(hintRes);
    }

    private void check(String label, boolean cur, BoolConsumer write) {
        CheckBox cb = new CheckBox(this);
        cb.setText(label);
        cb.setTextColor(TEXT);
        // The initial state is set before the listener is attached, so showing the stored value
        // writes nothing.
        cb.setChecked(cur);
        cb.setOnCheckedChangeListener((b, on) -> write.accept(on));
        lay.addView(cb);
    }

    /** A row of buttons of which one is selected (shown bold); a tap selects it and calls pick. */
    private void choice(int labelRes, int[] names, int selected, IntConsumer pick) {
        // Selection state lives only in the buttons. No field records which one is chosen.
        addLabel(getString(labelRes));
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < names.length; i++) {
            // A copy of i for the click lambda, so each button reports its own index.
            final int at = i;
            Button b = PlaySettingsDialog.smallButton(this, getString(names[i]), dens);
            b.setSelected(i == selected);
            b.setTypeface(null, i == selected ? Typeface.BOLD : Typeface.NORMAL);
            b.setOnClickListener(v -> {
                // Each tap restyles every button in the row, leaving only the tapped one selected
                // and bold. The cast holds because Button extends TextView.
                for (int j = 0; j < row.getChildCount(); j++) {
                    TextView c = (TextView) row.getChildAt(j);
                    c.setSelected(j == at);
                    c.setTypeface(null, j == at ? Typeface.BOLD : Typeface.NORMAL);
                }
                // pick runs even when the tapped button was already selected, so callers that must
                // skip no-op taps check for them themselves.
                pick.accept(at);
            });
            row.addView(b);
        }
        lay.addView(row);
    }
}

/*
 * Central names and typed accessors for the app's SharedPreferences. General settings live in the
 * SETTINGS file and go through the get/set helpers, which take a key from the constants here and a
 * default returned when the key is absent. High scores use the separate HIGH_SCORE file with keys
 * built from the chart source, optionally extended by judge and tempo. Writes use apply, so the
 * in-memory value changes at once while the disk write happens in the background. hudMask adds a
 * one-time upgrade of a stored bit mask, and rankOf maps accuracy to a letter grade.
 */
package com.example.musicgame;

import android.content.Context;
import android.content.SharedPreferences;

/** 全局设置存取：统一读写 SharedPreferences */
public final class Prefs {
    /**
     * Private constructor: the class holds only static members and is never instantiated.
     */
    private Prefs() {}
    public static final String SETTINGS = "flariance_settings";
    /** 高分存档所在的 SharedPreferences 文件名 */
    public static final String HIGH_SCORE = "flariance";

    public static final String KEY_SKIN = "skin";
    public static final String KEY_SKIN_STYLE = "skin_style";
    public static final String KEY_COLOR_SET = "skin_color_set";
    public static final String KEY_SKIN_CUSTOM_ENABLE = "skin_custom_enable";
    public static final String KEY_SKIN_CUSTOM_TAP = "skin_custom_tap";
    public static final String KEY_SKIN_CUSTOM_HOLD = "skin_custom_hold";
    public static final String KEY_SKIN_CUSTOM_DRAG = "skin_custom_drag";
    public static final String KEY_SKIN_CUSTOM_TRACK = "skin_custom_track";
    public static final String KEY_SKIN_CUSTOM_BG = "skin_custom_bg";
    public static final String KEY_SKIN_CUSTOM_FX = "skin_custom_fx";
    public static final String KEY_MAIN_LAYOUT = "main_layout";
    public static final String KEY_LANGUAGE = "language";
    public static final String KEY_ORIENTATION = "orientation";
    public static final String KEY_OFFSET = "offset";
    public static final String KEY_SPEED = "speed";
    public static final String KEY_JUDGE = "judge_level";
    public static final String KEY_HIDDEN = "hidden_mode";
    public static final String KEY_TEMPO = "game_tempo";
    public static final String KEY_TIME_MOD = "time_mod";
    public static final String KEY_AUTO = "auto_mode";
    public static final String KEY_SLANT = "track_slant";
    public static final String KEY_WIDTH = "track_width";
    public static final String KEY_MIRROR = "mirror";
    public static final String KEY_UPSIDE_DOWN = "upside_down";
    public static final String KEY_HIT_SFX = "hit_sfx";
    public static final String KEY_BG_BLUR = "bg_blur";
    public static final String KEY_SIMPLIFY_FX = "simplify_fx";
    public static final String KEY_SHOW_FPS = "show_fps";
    public static final String KEY_MUSIC_VOL = "music_volume";
    public static final String KEY_SFX_VOL = "sfx_volume";
    public static final String KEY_SFX_DELAY = "sfx_delay";

    public static final String KEY_DOUBLE_TAP_PAUSE = "double_tap_pause";
    public static final String KEY_COLORBLIND = "colorblind_mode";
    public static final String KEY_CATCH_SENS = "catch_sensitivity";
    public static final String KEY_UI_SOUND = "ui_sound_enabled";
    public static final String KEY_SLIDE_KEY_SIZE = "slide_key_size";
    public static final String KEY_FALL_CURVE = "fall_curve";
    public static final String KEY_SHIELD = "shield";
    public static final String KEY_LIFE_MODE = "life_mode";
    public static final String KEY_NET_MODE = "net_mode";
    public static final String KEY_SERVER = "server_url";
    public static final String KEY_RATING = "rating";
    public static final String KEY_SORT = "song_sort";
    public static final String KEY_CHALLENGE = "challenge_mode";

    public static final String KEY_STAT_DISPLAY = "stat_display";
    public static final String KEY_STAT_DISPLAY2 = "stat_display_2";
    public static final String KEY_STAT_MASK = "stat_mask";

    /** HUD 各项显隐位掩码 */
    public static final String KEY_HUD_MASK = "hud_mask";
    /** 标记旧掩码是否已补上 HUD_CHART 位 */
    private static final String KEY_HUD_MIGRATED_CHART = "hud_migrated_chart";
    /**
     * Each HUD element owns one bit so a single int can hold all visibility flags.
     */
    public static final int HUD_SCORE = 1, HUD_COMBO = 2, HUD_STAT = 4, HUD_HP = 8, HUD_INFO = 16, HUD_FPS = 32, HUD_CHART = 64;
    /**
     * The default mask is 95: every element except HUD_FPS.
     */
    public static final int HUD_DEFAULT = HUD_SCORE | HUD_COMBO | HUD_STAT | HUD_HP | HUD_INFO | HUD_CHART;

    public static final String KEY_FENFU_UNLOCKED = "fenfu_unlocked";
    public static final String KEY_SPEED_TAIKO = "speed_taiko";
    public static final String KEY_SPEED_OSU = "speed_osu";
    public static final String KEY_SPEED_CATCH = "speed_catch";

    /**
     * Modes 2, 3 and 4 keep their own speed setting; every other mode value shares KEY_SPEED.
     */
    public static String speedKeyOf(int playMode) {
        switch (playMode) {
            case 2: return KEY_SPEED_TAIKO;
            case 3: return KEY_SPEED_OSU;
            case 4: return KEY_SPEED_CATCH;
            default: return KEY_SPEED;
        }
    }

    public static final String KEY_OSU_PRACTICE = "osu_practice" ;
    public static final String KEY_OSU_JUDGE = "osu_judge_mode";   // int：0=分判 1=直出

    /**
     * Values stored under KEY_OSU_JUDGE.
     */
    public static final int OSU_JUDGE_SEPARATED = 0;
    public static final int OSU_JUDGE_DIRECT = 1;

    public static final String KEY_OSU_AR = "osu_ar_override" ;
    public static final String KEY_OSU_OD = "osu_od_override" ;
    public static final String KEY_OSU_CS = "osu_cs_override" ;

    /**
     * Every general accessor goes through this one file, so all settings keys share one namespace
     * and must not collide.
     */
    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
    }

    // — 通用读写（键由调用方传入） —
    public static float getFloat(Context c, String key, float def) { return sp(c).getFloat(key, def); }
    public static void setFloat(Context c, String key, float v) { sp(c).edit().putFloat(key, v).apply(); }
    public static boolean getBoolean(Context c, String key, boolean def) { return sp(c).getBoolean(key, def); }
    public static void setBoolean(Context c, String key, boolean v) { sp(c).edit().putBoolean(key, v).apply(); }
    public static String getString(Context c, String key, String def) { return sp(c).getString(key, def); }
    public static void setString(Context c, String key, String v) { sp(c).edit().putString(key, v).apply(); }
    /**
     * The getters return def only when the key is missing, not when a stored value happens to
     * equal it.
     */
    public static int getInt(Context c, String key, int def) { return sp(c).getInt(key, def); }
    public static void setInt(Context c, String key, int v) { sp(c).edit().putInt(key, v).apply(); }
    /**
     * On first call the HUD_CHART bit is forced on and stored, then the migration flag is set so
     * later calls keep whatever the user chooses: a stored mask of 31 becomes 95 once, and if the
     * user later clears bit 64 it stays cleared; with no stored mask the default already includes
     * the bit.
     */
    public static int hudMask(Context c) { int m = getInt(c, KEY_HUD_MASK, HUD_DEFAULT); if (!getBoolean(c, KEY_HUD_MIGRATED_CHART, false)) { m |= HUD_CHART; setInt(c, KEY_HUD_MASK, m); setBoolean(c, KEY_HUD_MIGRATED_CHART, true); } return m; }
    public static boolean hudOn(Context c, int bit) { return (hudMask(c) & bit) != 0; }
    /**
     * Lets callers tell an unset key apart from one saved with the default value.
     */
    public static boolean has(Context c, String key) { return sp(c).contains(key); }

    // — 高分：只按谱面计 —
    public static int getHighScore(Context c, String chartSource) {
        // Plain per-chart score keyed "hs_" plus the chart source; a chart never played reads 0.
        return c.getSharedPreferences(HIGH_SCORE, Context.MODE_PRIVATE).getInt("hs_" + chartSource, 0);
    }
    public static void setHighScore(Context c, String chartSource, int score) {
        // Stores the score as given without comparing it to the old one, so callers must decide
        // whether it is a new best.
        c.getSharedPreferences(HIGH_SCORE, Context.MODE_PRIVATE).edit().putInt("hs_" + chartSource, score).apply();
    }
    // 按 谱面 + 判定(judge) + 速度(tempo) 单独计分，键名加后缀
    public static int getHighScore(Context c, String chartSource, String judge, float tempo) {
        // Same file, but the key also carries judge and tempo, so each combination keeps its own
        // best.
        return c.getSharedPreferences(HIGH_SCORE, Context.MODE_PRIVATE).getInt("hs_" + keySuffix(chartSource, judge, tempo), 0);
    }
    public static void setHighScore(Context c, String chartSource, String judge, float tempo, int score) {
        c.getSharedPreferences(HIGH_SCORE, Context.MODE_PRIVATE).edit().putInt("hs_" + keySuffix(chartSource, judge, tempo), score).apply();
    }
    private static String keySuffix(String chartSource, String judge, float tempo) {
        // A null judge becomes "normal", and the tempo is appended with Java's float formatting:
        // source "a", judge null, tempo 1.0f gives "a_normal_1.0".
        return chartSource + "_" + (judge == null ? "normal" : judge) + "_" + tempo;
    }
    /** 清空单张谱面的最高分（只去掉那一键） */
    public static void clearHighScore(Context c, String chartSource) {
        // Judge and tempo variants written through keySuffix are left in place.
        c.getSharedPreferences(HIGH_SCORE, Context.MODE_PRIVATE).edit().remove("hs_" + chartSource).apply();
    }

    /** 按准确率评级 */
    public static String rankOf(double accuracy) {
        // Accuracy is a fraction in 0..1 checked from the top grade down: 0.85 gives A, 0.59 gives
        // D, and anything at or above 0.9999 counts as SS.
        if (accuracy >= 0.9999) return "SS";
        if (accuracy >= 0.9) return "S";
        if (accuracy >= 0.8) return "A";
        if (accuracy >= 0.7) return "B";
        if (accuracy >= 0.6) return "C";
        return "D";
    }
}

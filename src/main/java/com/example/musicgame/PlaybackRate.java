/*
 * Maps stored time mode numbers 0, 1 and 2 to playback rates and display labels, and applies a
 * rate to a MediaPlayer or a PcmPlayer through PlaybackParams. The mode comes from "time_mod",
 * which the settings dialog writes.
 */
package com.example.musicgame;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;

/** 시간 모드(배속)를 한 곳에서 정의. */
public final class PlaybackRate {

    /** 더블 타임 1.5배. */
    public static final float RATE_DT = 1.50f;
    /** 하프 타임 0.75배. */
    public static final float RATE_HT = 0.75f;
    /** 기본(1배속). */
    public static final float RATE_NORMAL = 1.00f;

    private PlaybackRate() {}

    /** rate를 음원에 적용. 성공 시 true, 실패 시 false. */
    public static boolean apply(MediaPlayer mp, float rate) {
        if (mp == null) return false;
        try {
            PlaybackParams p = mp.getPlaybackParams();
            p.setSpeed(rate);
            // Pitch stays at 1, so DT and HT change the tempo and keep the music's pitch.
            p.setPitch(1f);
            mp.setPlaybackParams(p);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Restores speed and pitch to 1; a null player or a failure is ignored.
     */
    public static void reset(MediaPlayer mp) { if (mp != null) { try {
        PlaybackParams p = mp.getPlaybackParams(); p.setSpeed(RATE_NORMAL); p.setPitch(RATE_NORMAL); mp.setPlaybackParams(p); } catch (Exception ignored) {} } }

    /** PCM 오디오 플레이어에 배속 적용. */
    public static boolean apply(PcmPlayer pcmPlayer, float rate) {
        if (pcmPlayer == null) return false;
        try {
            // A fresh PlaybackParams is built here instead of reading the current one, so every
            // other parameter stays at its default.
            PlaybackParams p = new PlaybackParams();
            p.setSpeed(rate);
            p.setPitch(1f);
            pcmPlayer.setPlaybackParams(p);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void reset(PcmPlayer pcmPlayer) {
        if (pcmPlayer != null) {
            try { PlaybackParams p = new PlaybackParams(); p.setSpeed(RATE_NORMAL); p.setPitch(RATE_NORMAL); pcmPlayer.setPlaybackParams(p); } catch (Exception ignored) {}
        }
    }

    /** 저장된 시간 모드(0=없음/1=더블/2=하프). */
    public static int modFromPrefs(Context c) { return Prefs.getInt(c, "time_mod", 0); }

    /** 모드 → 재생 배율. */
    public static float rateOf(int mod) {
        // Any mode other than 1 or 2, e.g. 3, plays at the normal rate.
        if (mod == 1) return RATE_DT;
        if (mod == 2) return RATE_HT;
        return RATE_NORMAL;
    }

    /** 모드 표시 라벨. */
    public static String labelOf(Context c, int mod) {
        if (mod == 1) return c.getString(R.string.mod_dt);
        if (mod == 2) return c.getString(R.string.mod_ht);
        return c.getString(R.string.mod_none);
    }
}

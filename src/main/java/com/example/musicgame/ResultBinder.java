/*
 * Fills and shows the result overlay (view_result_overlay) for the taiko, osu! and catch screens,
 * after GameActivity.showResult: the judgement rows, max combo, score, rank, the selected accuracy
 * stats, a failure badge, and a right-hand card with the cover, song info, player and time.
 * positionChrome sizes the cards from the screen size and is shared with GameActivity, whose
 * layout includes the same overlay. The activities save their own high scores, so the new-record
 * badges stay hidden here, and no result music is played (the binder has no release hook).
 */
package com.example.musicgame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ResultBinder {

    /** One judgement line of the result, e.g. ("良", "120", green). */
    public static class Row {
        public final String label;
        public final String value;
        public final int color;
        public Row(String label, String value, int color) { this.label = label; this.value = value; this.color = color; }
    }

    private static final int[] ROW_IDS = {R.id.resultPerfect, R.id.resultGreat, R.id.resultGood, R.id.resultBad, R.id.resultMiss};

    private final Activity act;
    private final View overlay;

    public ResultBinder(Activity act) {
        this.act = act;
        overlay = PlayHudBinder.findOrInflate(act, R.id.resultOverlay, R.layout.view_result_overlay);
        overlay.setVisibility(View.GONE);
        ImageView avatar = overlay.findViewById(R.id.resultAvatar);
        if (avatar != null) avatar.setClipToOutline(true);
    }

    private TextView text(int id) { return overlay.findViewById(id); }

    public void bind(String rank, int score, List<Row> rows, int maxCombo, AccuracyStats stats,
                     String title, String artist, String difficulty, String creator, String mode,
                     Bitmap cover, boolean failed) {
        for (int i = 0; i < ROW_IDS.length; i++) {
            TextView tv = text(ROW_IDS[i]);
            if (tv == null) continue;
            Row r = rows != null && i < rows.size() ? rows.get(i) : null;
            tv.setVisibility(r == null ? View.GONE : View.VISIBLE);
            if (r == null) continue;
            tv.setText(r.label + "  " + r.value);
            tv.setTextColor(r.color);
        }
        text(R.id.resultMaxCombo).setText(act.getString(R.string.result_max_combo, maxCombo));
        text(R.id.resultScore).setText(act.getString(R.string.result_score, score));
        TextView rating = text(R.id.resultRating);
        rating.setText(rank);

        // The selected stats: the first under its short label, the rest on one line.
        int[] sel = AccuracyStats.selected(act);
        TextView accLabel = text(R.id.resultAccLabel), acc = text(R.id.resultAcc), stat2 = text(R.id.resultStat2);
        accLabel.setVisibility(sel.length == 0 ? View.GONE : View.VISIBLE);
        if (sel.length > 0) accLabel.setText(AccuracyStats.shortLabel(sel[0]));
        acc.setVisibility(sel.length == 0 || stats == null ? View.GONE : View.VISIBLE);
        if (sel.length > 0 && stats != null) acc.setText(stats.text(sel[0]));
        StringBuilder sb = new StringBuilder();
        for (int i = 1; stats != null && i < sel.length; i++) {
            if (i > 1) sb.append("   ");
            sb.append(stats.text(sel[i]));
        }
        stat2.setVisibility(sb.length() > 0 ? View.VISIBLE : View.GONE);
        stat2.setText(sb.toString());

        TextView badge = text(R.id.resultFullCombo);
        if (failed) pop(badge, act.getString(R.string.result_failed_short), 1.8f);
        else badge.setVisibility(View.GONE);
        text(R.id.resultNewRecord).setVisibility(View.GONE);
        text(R.id.resultNewRecordSolo).setVisibility(View.GONE);

        ImageView cv = overlay.findViewById(R.id.resultCover);
        if (cover != null) cv.setImageBitmap(cover); else cv.setImageResource(R.drawable.default_cover);
        text(R.id.resultSongTitle).setText(title);
        text(R.id.resultSongArtist).setText(artist);
        String by = creator != null && !creator.isEmpty() ? creator : "—";
        text(R.id.resultSongDifficulty).setText((difficulty == null ? "" : difficulty) + "  " + by);
        text(R.id.resultSongMode).setText(mode);
        boolean loggedIn = AccountApi.isLoggedIn(act);
        text(R.id.resultUsername).setText(loggedIn ? AccountApi.getCurrentDisplayName(act) : act.getString(R.string.guest));
        text(R.id.resultTime).setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date()));
        Bitmap avatarBmp = AccountApi.getAvatarBitmap(act);
        ImageView avatar = overlay.findViewById(R.id.resultAvatar);
        if (avatarBmp != null) avatar.setImageBitmap(avatarBmp); else avatar.setImageResource(R.drawable.default_avatar);

        positionChrome(act);
        overlay.setVisibility(View.VISIBLE);
        overlay.bringToFront();
        AuroraBackgroundView aurora = overlay.findViewById(R.id.resultAurora);
        if (aurora != null) aurora.setRunning(true);
        ScrollView bottom = overlay.findViewById(R.id.resultBottomScroll);
        if (bottom != null) bottom.post(() -> bottom.fullScroll(View.FOCUS_DOWN));
        AlphaAnimation a = new AlphaAnimation(0f, 1f); a.setDuration(400);
        overlay.startAnimation(a);
        pop(rating, rank, 1.5f);
    }

    /** Restart / replay / home; a null listener hides its button. */
    public void buttons(View.OnClickListener restart, View.OnClickListener replay, View.OnClickListener home) {
        setButton(R.id.btnResultRestart, restart);
        setButton(R.id.btnResultReplay, replay);
        setButton(R.id.btnResultHome, home);
    }

    private void setButton(int id, View.OnClickListener l) {
        Button b = overlay.findViewById(id);
        if (b == null) return;
        b.setVisibility(l == null ? View.GONE : View.VISIBLE);
        b.setOnClickListener(l);
    }

    public void hide() {
        overlay.clearAnimation();
        overlay.setVisibility(View.GONE);
        AuroraBackgroundView aurora = overlay.findViewById(R.id.resultAurora);
        if (aurora != null) aurora.setRunning(false);
    }

    private static void pop(TextView v, String text, float overshoot) {
        v.setVisibility(View.VISIBLE);
        v.setText(text);
        v.setScaleX(0.4f); v.setScaleY(0.4f);
        v.animate().scaleX(1f).scaleY(1f).setDuration(450)
                .setInterpolator(new OvershootInterpolator(overshoot)).start();
    }

    /**
     * Sizes the result cards from the screen, so it works before the overlay is measured: the right
     * panel takes about a third of a landscape screen (most of a portrait one), and the cover is a
     * square that fits both the panel and about 40% of the height.
     */
    public static void positionChrome(Activity act) {
        DisplayMetrics dm = act.getResources().getDisplayMetrics();
        int w = dm.widthPixels, h = dm.heightPixels;
        float d = dm.density;
        int panelW = (int) (w >= h ? w * 0.34f : w * 0.5f);
        size(act.findViewById(R.id.resultRightPanel), panelW, null);
        size(act.findViewById(R.id.resultSongBox), ViewGroup.LayoutParams.MATCH_PARENT, null);
        int side = Math.max((int) (48 * d), Math.min(panelW - (int) (16 * d), (int) (h * 0.4f)));
        size(act.findViewById(R.id.resultCover), side, side);
    }

    /** Sets a view's size; a null height keeps the one it has. */
    private static void size(View v, int width, Integer height) {
        if (v == null || v.getLayoutParams() == null) return;
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.width = width;
        if (height != null) lp.height = height;
        v.setLayoutParams(lp);
    }
}

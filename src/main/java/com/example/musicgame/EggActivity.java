/*
 * Builds a screen showing three special song cards in a horizontal row, each found in the shared
 * App.songs list by its exact audio source key. findSongIndex turns a key into a list index, and
 * addEggCard turns that index into either a clickable SongCardView or a plain text placeholder
 * when the song is absent. Card callbacks lead to openCharts, or to openUrl for the one card given
 * a long-press link. Card size is worked out once in onCreate from screen density and passed down
 * to every card.
 */
package com.example.musicgame;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class EggActivity extends BaseActivity {

    private static final String CLOUD_URL = "https://ys.mihoyo.com/cloud/";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_egg);

        TextView tvTitle = findViewById(R.id.eggTitle);
        Button btnBack = findViewById(R.id.btnBack);
        LinearLayout row = findViewById(R.id.cardRow);

        tvTitle.setText(R.string.egg_title);
        btnBack.setOnClickListener(v -> finish());

        // Sizes are in dp converted to pixels; at density 2.0 each card is 400 by 480 pixels.
        final float d = getResources().getDisplayMetrics().density;
        final int cardW = (int)(200 * d);
        final int cardH = (int)(240 * d);

        // An index of -1 means the song is not in the list, and addEggCard then shows a
        // placeholder instead of a card.
        int idxFenfu = findSongIndex("asset:1726154404.ogg");
        int idxZeroflare = findSongIndex("asset:zeroflare.mp3");
        int idxCloud = findSongIndex("asset:yy.mp3");

        addEggCard(row, idxFenfu, cardW, cardH, getString(R.string.egg_fenfu), null);
        addEggCard(row, idxZeroflare, cardW, cardH, getString(R.string.egg_zeroflare), null);
        // Only this card passes a URL, so only its long press opens the link instead of the charts
        // screen.
        addEggCard(row, idxCloud, cardW, cardH, getString(R.string.egg_cloud_title), CLOUD_URL);
    }

    /**
     * Linear scan returning the first index whose audioSource equals the key exactly; a null list
     * or no match gives -1, and null entries are skipped.
     */
    private int findSongIndex(String sourceKey) {
        if (App.songs == null) return -1;
        for (int i = 0; i < App.songs.size(); i++) {
            Song s = App.songs.get(i);
            if (s == null) continue;
            if (sourceKey.equals(s.audioSource)) return i;
        }
        return -1;
    }

    private void addEggCard(LinearLayout row, int index, int cardW, int cardH, String fallbackTitle, String longPressUrl) {
        float d = getResources().getDisplayMetrics().density;
        // The placeholder keeps the card's width and height but gets no side margins, unlike a
        // real card.
        if (index < 0) {
            LinearLayout placeholder = new LinearLayout(this);
            placeholder.setOrientation(LinearLayout.VERTICAL);
            placeholder.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cardW, cardH);
            placeholder.setLayoutParams(lp);
            TextView tv = new TextView(this);
            tv.setText(fallbackTitle + "\n" + getString(R.string.egg_moved_to_store));
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(0xFF1B1B24);
            tv.setTextSize(14);
            placeholder.addView(tv);
            row.addView(placeholder);
            return;
        }

        // Callbacks receive the card's bound index; favourite toggling does nothing on this
        // screen.
        SongCardView card = new SongCardView(this, false, cardW, cardH, new SongCardView.Callbacks() {
            @Override public void onOpen(int idx) { openCharts(idx); }
            @Override public void onLongPress(int idx) {
                if (longPressUrl != null) openUrl(longPressUrl);
                else openCharts(idx);
            }
            @Override public void onToggleFavorite(int idx) { /* no-op for egg cards */ }
        });
        card.bind(index);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cardW, cardH);
        // 12 dp on each side, so two neighbouring cards sit 24 dp apart.
        lp.setMargins((int)(12 * d), 0, (int)(12 * d), 0);
        card.setLayoutParams(lp);
        row.addView(card);
    }

    private void openUrl(String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK lets the external viewer run in its own task; any exception, such as no app
            // handling the link, is caught and reported with a short toast.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception e) {
            Toast.makeText(this, R.string.egg_open_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void openCharts(int songIndex) {
        Intent i = new Intent(this, SongChartsActivity.class);
        // Passes the App.songs index under the extra key songIndex.
        i.putExtra("songIndex", songIndex);
        startActivity(i);
    }
}

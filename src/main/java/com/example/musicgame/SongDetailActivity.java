/*
 * Shows one song's details taken from Intent extras: cover, title, artist, creator, BPM,
 * difficulty and the stored high score. Three seconds later it opens GameActivity with the same
 * extras and finishes itself. The pending start sits on a main-looper handler and is removed in
 * onDestroy, so leaving early cancels it.
 */
package com.example.musicgame;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

public class SongDetailActivity extends BaseActivity {

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a field so that the same instance posted in onCreate can be removed in onDestroy.
     */
    private final Runnable autoStart = new Runnable() {
        @Override public void run() { enterGame(); }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_detail);

        Intent it = getIntent();
        String chartSource = it.getStringExtra("chartSource");
        String title   = it.getStringExtra("songTitle");
        String artist  = it.getStringExtra("songArtist");
        String creator = it.getStringExtra("songCreator");
        // Missing extras default to 120 BPM and difficulty 1. enterGame uses the same defaults, so
        // the game receives the values shown here.
        double bpm     = it.getDoubleExtra("bpm", 120);
        int difficulty = it.getIntExtra("difficulty", 1);
        String coverSource = it.getStringExtra("coverSource");

        ImageView coverBg     = findViewById(R.id.coverBg);
        TextView  dTitle      = findViewById(R.id.dTitle);
        TextView  dArtist     = findViewById(R.id.dArtist);
        TextView  dCreator    = findViewById(R.id.dCreator);
        TextView  dBpm        = findViewById(R.id.dBpm);
        TextView  dDifficulty = findViewById(R.id.dDifficulty);
        TextView  dHighScore  = findViewById(R.id.dHighScore);

        // 预加载高清封面；加载失败时回退到内置默认封面
        Bitmap cover = CoverLoader.load(this, coverSource, 2048);
        if (cover == null) cover = CoverLoader.load(this, "drawable:default_cover", 720);
        coverBg.setImageBitmap(cover);

        dTitle.setText(title != null && !title.isEmpty() ? title : getString(R.string.unnamed));
        dArtist.setText(artist != null && !artist.isEmpty() ? artist : getString(R.string.unknown_artist));
        dCreator.setText(getString(R.string.creator_label,
                creator != null && !creator.isEmpty() ? creator : "—"));
        // BPM is shown with one decimal place, so 120 appears as "120.0".
        dBpm.setText(getString(R.string.bpm_label, String.format("%.1f", bpm)));
        dDifficulty.setText(getString(R.string.difficulty_value, difficulty));
        // The high score is looked up under the key its mode's play screen writes, as the chart
        // screen shows it. Zero or less is shown as a dash.
        dHighScore.setText(getString(R.string.history_best,
                SongChartsActivity.best(this, chartSource, it.getIntExtra("playMode", 0))));

        // The game starts automatically after 3000 ms, with no user action needed.
        handler.postDelayed(autoStart, 3000);
    }

    /**
     * Rebuilds the extras from this activity's own Intent. finish() removes the detail screen, so
     * pressing back from the game skips it.
     */
    private void enterGame() {
        Intent it = getIntent();
        Intent g = new Intent(this, GameActivity.class);
        g.putExtra("chartSource", it.getStringExtra("chartSource"));
        g.putExtra("audioSource", it.getStringExtra("audioSource"));
        g.putExtra("songTitle", it.getStringExtra("songTitle"));
        g.putExtra("songArtist", it.getStringExtra("songArtist"));
        g.putExtra("songCreator", it.getStringExtra("songCreator"));
        g.putExtra("chartName", it.getStringExtra("chartName"));
        g.putExtra("bpm", it.getDoubleExtra("bpm", 120));
        g.putExtra("difficulty", it.getIntExtra("difficulty", 1));
        g.putExtra("coverSource", it.getStringExtra("coverSource"));
        startActivity(g);
        finish();
    }

    @Override protected void onDestroy() {
        // Removing the callback stops enterGame from running after destruction, for example when
        // the user backs out within three seconds.
        handler.removeCallbacks(autoStart);
        super.onDestroy();
    }
}

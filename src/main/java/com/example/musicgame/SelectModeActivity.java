/*
 * Mode picker shown while creating a chart from audio. It returns RESULT_OK with "laneCount"
 * (4-7 for key charts, -1 for slide/free-fall) and "playMode" (-1 for key and slide, 2 taiko,
 * 3 osu!, 4 catch), which MainActivity passes on to finishCreate. Back returns RESULT_CANCELED.
 */
package com.example.musicgame;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

public class SelectModeActivity extends BaseActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_mode);

        findViewById(R.id.btnSelectModeBack).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.btnKey).setOnClickListener(v -> pickLanes());
        findViewById(R.id.btnSlide).setOnClickListener(v -> finishWith(-1, -1));
        findViewById(R.id.btnTaiko).setOnClickListener(v -> finishWith(1, 2));
        findViewById(R.id.btnOsu).setOnClickListener(v -> finishWith(1, 3));
        findViewById(R.id.btnCatch).setOnClickListener(v -> finishWith(1, 4));
    }

    /** Key mode: choose 4, 5, 6 or 7 lanes. */
    private void pickLanes() {
        String[] items = { getString(R.string.lane_4), getString(R.string.lane_5),
                getString(R.string.lane_6), getString(R.string.lane_7) };
        new AlertDialog.Builder(this)
                .setTitle(R.string.mode_key)
                .setItems(items, (d, which) -> finishWith(4 + which, -1))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void finishWith(int laneCount, int playMode) {
        Intent data = new Intent();
        data.putExtra("laneCount", laneCount);
        data.putExtra("playMode", playMode);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
